// Stand-in for Minecraft's Mth.
package net.minecraft.util;

public final class Mth {
    public static final float TWO_PI = (float) (Math.PI * 2);

    private Mth() {
    }

    /**
     * This uses exact Math.cos, whereas Minecraft's Mth.cos reads a precomputed sine table, so
     * results can differ slightly.
     */
    public static float cos(float r) {
        return (float) Math.cos(r);
    }

    /**
     * This uses plain Math.atan2, whereas Minecraft's Mth.atan2 uses its own table-based
     * approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float w = deg % 360.0f;
        if (w >= 180.0f) {
            w -= 360.0f;
        }
        if (w < -180.0f) {
            w += 360.0f;
        }
        return w;
    }

    public static double wrapDegrees(double deg) {
        double w = deg % 360.0;
        if (w >= 180.0) {
            w -= 360.0;
        }
        if (w < -180.0) {
            w += 360.0;
        }
        return w;
    }

    public static float degreesDifference(float a, float b) {
        return wrapDegrees(b - a);
    }

    public static float degreesDifferenceAbs(float a, float b) {
        return Math.abs(degreesDifference(a, b));
    }

}
