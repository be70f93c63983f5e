/*
 * Reads glyph shapes from a font sheet laid out as a 16×16 grid of character cells and answers
 * per-character pixel and advance-width queries. loadDefault loads the default ascii.png texture
 * through the resource manager and returns null on any failure. The constructor derives the cell
 * size from the sheet size, then precomputes every advance by scanning each cell with isPixelSet.
 * close frees the image only when this instance owns it.
 */
package dev.cysario.notanemptyworld.client.crash;

import com.mojang.blaze3d.platform.NativeImage;

public final class AsciiFontGlyphSource implements GlyphSource, AutoCloseable {
    private static final int GRID_SIZE = 16;
    private final NativeImage fontSheet;
    private final int cellWidth;
    private final int cellHeight;
    /**
     * One advance per character code 0..255; characters are mapped with c & 0xFF, so higher code
     * points fold into this range.
     */
    private final int[] advances = new int[256];
    /**
     * Decides whether close frees fontSheet. loadDefault passes true because it created the image
     * itself.
     */
    private final boolean ownsImage;

    public static AsciiFontGlyphSource loadDefault() {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getResourceManager() == null) {
                return null;
            }
            java.util.Optional<net.minecraft.server.packs.resources.Resource> resource =
                    mc.getResourceManager().getResource(net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/font/ascii.png"));
            if (!resource.isPresent()) {
                return null;
            }
            // The stream is closed after reading, but the decoded image stays open and is owned by
            // the new instance.
            try (java.io.InputStream is = resource.get().open()) {
                NativeImage image = NativeImage.read(is);
                return new AsciiFontGlyphSource(image, true);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    public AsciiFontGlyphSource(NativeImage fontSheet, boolean ownsImage) {
        this.fontSheet = fontSheet;
        this.ownsImage = ownsImage;
        if (fontSheet != null) {
            // Example: a 128×128 sheet gives 8×8 cells.
            this.cellWidth = fontSheet.getWidth() / GRID_SIZE;
            this.cellHeight = fontSheet.getHeight() / GRID_SIZE;
            computeAdvances();
        } else {
            // Without a sheet the cells default to 8×8, computeAdvances is not run so every
            // advance stays 0, and isPixelSet always returns false.
            this.cellWidth = 8;
            this.cellHeight = 8;
        }
    }

    /**
     * Must run after cellWidth and cellHeight are set, because isPixelSet bounds-checks against
     * them.
     */
    private void computeAdvances() {
        for (int c = 0; c < 256; c++) {
            if (c == 32) {
                advances[c] = 4;
                continue;
            }
            int maxX = -1;
            for (int y = 0; y < cellHeight; y++) {
                for (int x = 0; x < cellWidth; x++) {
                    if (isPixelSet((char) c, x, y)) {
                        if (x > maxX) {
                            maxX = x;
                        }
                    }
                }
            }
            if (maxX >= 0) {
                // Rightmost lit column plus one for the glyph width, plus one pixel of spacing.
                // Example: a glyph lit up to column 4 gets an advance of 6.
                advances[c] = maxX + 1 + 1;
            } else {
                // Cells with no lit pixels get the same advance of 4 as the space character.
                advances[c] = 4;
            }
        }
    }

    @Override
    public int getCellWidth() {
        return cellWidth;
    }

    @Override
    public int getCellHeight() {
        return cellHeight;
    }

    @Override
    public boolean isPixelSet(char c, int x, int y) {
        if (fontSheet == null || x < 0 || x >= cellWidth || y < 0 || y >= cellHeight) {
            return false;
        }
        // Example: code 65 gives gridX 1 and gridY 4, so with 8-pixel cells the cell origin is (8,
        // 32).
        int code = c & 0xFF;
        int gridX = code % GRID_SIZE;
        int gridY = code / GRID_SIZE;
        int px = gridX * cellWidth + x;
        int py = gridY * cellHeight + y;
        int pixel = fontSheet.getPixelRGBA(px, py);
        // The top byte is read as alpha, and only values above 128 count as set, so faint edge
        // pixels read as empty.
        int alpha = (pixel >> 24) & 0xFF;
        return alpha > 128;
    }

    @Override
    public int getAdvance(char c) {
        int code = c & 0xFF;
        return advances[code];
    }

    @Override
    public void close() {
        if (ownsImage && fontSheet != null) {
            fontSheet.close();
        }
    }
}
