package dev.cysario.notanemptyworld.client.crash;

/**
 * Minimal pixel access seam for the text stamper.
 *
 * <p>Coordinates are native framebuffer pixels. Y=0 is the bottom row.</p>
 */
public interface PixelAccessor {

    int getWidth();

    int getHeight();

    /** Returns packed ARGB in the usual 8.8.8.8 layout. */
    int getPixel(int x, int y);

    /** Writes packed ARGB in the usual 8.8.8.8 layout. */
    void setPixel(int x, int y, int argb);

    /**
     * Combines three 8-bit channel values into ARGB, keeping the alpha carried
     * by {@code gSource}.
     */
    default int combineChannels(int rSource, int gSource, int bSource) {
        // Each source gives only its own channel; e.g. r=0x11223344, g=0xAA556677, b=0x00000099
        // yields 0xAA225699.
        return (rSource & 0x00FF0000)
            | (gSource & 0x0000FF00)
            | (bSource & 0x000000FF)
            | (gSource & 0xFF000000);
    }

    /**
     * Converts a packed ARGB color to the value written by {@link #setPixel};
     * identity by default.
     */
    default int fromArgb(int argb) {
        // Implementations whose framebuffer uses another byte order override this; every fill
        // colour goes through it before setPixel.
        return argb;
    }
}
