package dev.cysario.notanemptyworld.client.crash;

/**
 * Draws glyphs from a {@link GlyphSource} directly into a framebuffer with plain
 * pixel writes: each set glyph pixel becomes a filled
 * {@code pixelScale}x{@code pixelScale} block in the caller's frame.
 */
public final class TextStamper implements AutoCloseable {

    private final GlyphSource glyphSource;

    /** Stamper over the bundled {@link AsciiFontGlyphSource} font. */
    public TextStamper() {
        this(AsciiFontGlyphSource.loadDefault());
    }

    /** Stamper over a caller-supplied glyph source (tests, alternate fonts). */
    public TextStamper(GlyphSource glyphSource) {
        this.glyphSource = glyphSource;
    }

    /** The glyph source backing this stamper. */
    public GlyphSource getGlyphSource() {
        return glyphSource;
    }

    /** Rendered pixel width of {@code str} at the source's native 1x scale. */
    public int getLineWidth(String str) {
        if (str == null || glyphSource == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += glyphSource.getAdvance(str.charAt(i));
        }
        return width;
    }

    /** Rendered pixel width of {@code chars} at the source's native 1x scale. */
    public int getLineWidth(char[] chars) {
        if (chars == null || glyphSource == null) {
            return 0;
        }
        int width = 0;
        for (char ch : chars) {
            width += glyphSource.getAdvance(ch);
        }
        return width;
    }

    /** Stamps {@code str} purely from {@code leftX} - no centering math. */
    public void drawText(PixelAccessor frame, String str, int leftX, int topY, int pixelScale, int argb) {
        if (frame == null || str == null || glyphSource == null) {
            return;
        }
        // Scales below 1 are treated as 1 so the pen always advances and glyphs are never empty.
        int scale = Math.max(1, pixelScale);
        int penX = leftX;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            stampGlyph(frame, ch, penX, topY, scale, argb);
            penX += glyphSource.getAdvance(ch) * scale;
        }
    }

    /**
     * Stamps per-character ({@code chars}/{@code shiftY}) starting at
     * {@code leftX}. {@code fullString} is the uncorrupted line: a replaced glyph
     * may have a different width, so the pen advances by the ORIGINAL character's
     * width, read from {@code fullString} even when {@code chars[i] != fullString.charAt(i)}.
     */
    public void drawText(PixelAccessor frame, String fullString, char[] chars,
                         int[] shiftY, int leftX, int topY, int pixelScale, int argb) {
        if (frame == null || chars == null || glyphSource == null) {
            return;
        }
        int scale = Math.max(1, pixelScale);
        int penX = leftX;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // A per-character shift is in glyph pixels and is scaled with the glyph; missing
            // entries mean no shift.
            int drawY = topY + (shiftY != null && i < shiftY.length ? shiftY[i] * scale : 0);
            stampGlyph(frame, ch, penX, drawY, scale, argb);
            // Advancing by the original character keeps the remaining glyphs at their usual
            // positions when a replacement has another width.
            char advanceChar = fullString != null && i < fullString.length() ? fullString.charAt(i) : ch;
            penX += glyphSource.getAdvance(advanceChar) * scale;
        }
    }

    /**
     * Blacks out the cell of the {@code index}-th character of {@code str}.
     * Advances with the string's widths (like {@link #drawText}), and covers
     * {@code max(advance, cell width)}px so even zero-advance glyphs fully vanish.
     */
    public void blackoutLetter(PixelAccessor frame, String str, int index, int leftX, int topY, int pixelScale, int argb) {
        if (frame == null || str == null || glyphSource == null || index < 0 || index >= str.length()) {
            return;
        }
        int scale = Math.max(1, pixelScale);
        int penX = leftX;
        for (int i = 0; i < index; i++) {
            // Advancing the same way drawText does puts the blackout exactly over the drawn
            // letter.
            penX += glyphSource.getAdvance(str.charAt(i)) * scale;
        }
        // e.g. advance 0 and cell width 6 at scale 2 gives a 12px wide block.
        int letterWidth = Math.max(glyphSource.getAdvance(str.charAt(index)), glyphSource.getCellWidth()) * scale;
        int cellHeight = glyphSource.getCellHeight() * scale;
        blackoutCell(frame, penX, topY, letterWidth, cellHeight, argb);
    }

    /**
     * Writes a solid {@code widthPx}x{@code heightPx} block at ({@code leftX}, {@code topY}),
     * top-aligned in screen space, clipped to the frame.
     */
    public void blackoutCell(PixelAccessor frame, int leftX, int topY, int widthPx, int heightPx, int argb) {
        if (frame == null) {
            return;
        }
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // Screen-space top is flipped to the framebuffer's bottom-up rows: frame height 100, top
        // 10 and height 16 give rows 74..89.
        int bottomY = frameHeight - topY - heightPx;
        int fillArgb = frame.fromArgb(argb);
        int x0 = Math.max(0, leftX);
        int x1 = Math.min(frameWidth, leftX + widthPx);
        int y0 = Math.max(0, bottomY);
        int y1 = Math.min(frameHeight, bottomY + heightPx);
        for (int py = y0; py < y1; py++) {
            for (int px = x0; px < x1; px++) {
                frame.setPixel(px, py, fillArgb);
            }
        }
    }

    /**
     * Stamps one glyph's set pixels as {@code pixelScale}x{@code pixelScale} fill blocks.
     * {@code topY} is a screen-space row; converted here to the bottom-up framebuffer
     * rows of the glyph cell. Centering and shadow math are left to the caller.
     */
    public void stampGlyph(PixelAccessor frame, char c, int leftX, int topY, int pixelScale, int argb) {
        if (frame == null || glyphSource == null) {
            return;
        }
        int cellWidth = glyphSource.getCellWidth();
        int cellHeight = glyphSource.getCellHeight();
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // Cell row 0 (top of glyph) lands at the TOP of the scaled block in screen
        // space, then the block is mirrored onto its bottom-up framebuffer slot.
        int scaledCellHeight = cellHeight * pixelScale;
        // e.g. frame height 100, topY 10, cell height 8 at scale 2 gives base row 74; glyph row 0
        // then lands on rows 88..89, the top of the block.
        int baseFY = frameHeight - topY - scaledCellHeight;
        int fillArgb = frame.fromArgb(argb);

        for (int fy = 0; fy < cellHeight; fy++) {
            for (int fx = 0; fx < cellWidth; fx++) {
                if (!glyphSource.isPixelSet(c, fx, fy)) {
                    continue;
                }
                for (int sy = 0; sy < pixelScale; sy++) {
                    for (int sx = 0; sx < pixelScale; sx++) {
                        int px = leftX + fx * pixelScale + sx;
                        // Glyph rows count downward while framebuffer rows count upward, so the
                        // row index is inverted within the cell.
                        int fyFinal = baseFY + (cellHeight - 1 - fy) * pixelScale + sy;
                        // Each pixel is clipped on its own, so glyphs partly off the frame still
                        // draw their visible part.
                        if (px >= 0 && px < frameWidth && fyFinal >= 0 && fyFinal < frameHeight) {
                            frame.setPixel(px, fyFinal, fillArgb);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        // Only sources that are closeable need releasing; the stamper owns the source it was
        // given.
        if (glyphSource instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
                // failures while closing the glyph source are ignored
            }
        }
    }
}
