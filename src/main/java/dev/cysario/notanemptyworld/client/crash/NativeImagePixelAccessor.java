package dev.cysario.notanemptyworld.client.crash;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * {@link PixelAccessor} over a {@link NativeImage}. Rows are passed through as they are, and
 * pixels are read and written in the image's own ABGR order; {@link #fromArgb} turns an ARGB
 * colour into that order, so a red stamp stays red in the saved image.
 */
public final class NativeImagePixelAccessor implements PixelAccessor {

    private final NativeImage image;

    public NativeImagePixelAccessor(NativeImage image) {
        this.image = image;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getPixel(int x, int y) {
        // The value stays in ABGR order, so compare it only with colours passed through fromArgb.
        return image.getPixelRGBA(x, y);
    }

    @Override
    public void setPixel(int x, int y, int argb) {
        image.setPixelRGBA(x, y, argb);
    }

    /**
     * The masks drop the sign bits that >> 16 copies in and keep alpha and green in place.
     * Applying the swap twice gives back the input.
     */
    @Override
    public int fromArgb(int argb) {
        // Swaps red and blue: 0xFFAA1414 becomes 0xFF1414AA.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
