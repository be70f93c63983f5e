package dev.cysario.notanemptyworld.client;

import net.minecraft.util.Mth;

/**
 * Pure math utilities for the Alpha-style fog.
 *
 * All methods are <code>static</code> - no mutable state, no side effects.
 */
public final class AlphaFogMath {

    /** Vanilla minimum build height (Y=-64). */
    public static final int VANILLA_MIN_BUILD_HEIGHT = -64;

    private AlphaFogMath() {
        // Utility class - no instantiation
    }

    // ===================================================================
    // Bedrock floor / void darkening
    // ===================================================================

    /**
     * Returns the floor Y to use for void darkening: the dimension's minBuildHeight,
     * but never lower than {@link #VANILLA_MIN_BUILD_HEIGHT}.
     *
     * @param minBuildHeight the dimension's actual minBuildHeight
     * @return the Y level to treat as the base for the gradient start
     */
    public static int naturalBedrockFloorY(int minBuildHeight) {
        // Dimensions that reach below the vanilla floor still start darkening at -64, not at their
        // own deeper floor.
        return Math.max(minBuildHeight, VANILLA_MIN_BUILD_HEIGHT);
    }

    /**
     * Computes a Y-position-based sky/fog darkening factor.
     *
     * @param cameraY           Camera Y coordinate
     * @param emptyWorldFloorY  Lowest Y of the base world
     * @param clearColorScale   Scale applied to the height above the floor
     * @return 0.0 (full black) to 1.0 (fully lit)
     */
    public static float voidDarkeningFactor(double cameraY, int emptyWorldFloorY, float clearColorScale) {
        // The clear colour scale sets how fast brightness grows per block above the floor. For
        // example, 0.03125 reaches full brightness 32 blocks above it.
        float factor = (float) (cameraY - emptyWorldFloorY) * clearColorScale;

        // Values at or above 1 return early, so the curve below only shapes the dark range.
        if (factor >= 1.0f) return 1.0f;
        // Cameras below the floor get a factor of 0, which is full black.
        if (factor < 0.0f) factor = 0.0f;

        // Squared curve below full brightness.
        return factor * factor;
    }

    // ===================================================================
    // Dimming / brightness
    // ===================================================================

    /**
     * Computes the day/night factor from the time of day.
     *
     * @param timeOfDay the normalized time of day [0.0, 1.0) from {@code level.getTimeOfDay(partialTick)}
     * @return factor in [0.0, 1.0] where 1.0 = full day, 0.0 = full night
     */
    public static float computeDayNightFactor(float timeOfDay) {
        // The cosine is doubled and offset by 0.5, so the result stays at 1 through most of the
        // day and at 0 through most of the night, with a short transition near dusk and dawn. Noon
        // (0.0) gives 2.5, which is clamped to 1.
        return Mth.clamp(Mth.cos(timeOfDay * Mth.TWO_PI) * 2.0f + 0.5f, 0.0f, 1.0f);
    }

    /**
     * Computes the red channel of the Alpha sky gradient.
     * Formula: 0.7529412f * (dayNight * 0.94f + 0.06f)
     *
     * @param dayNight the day/night factor from {@link #computeDayNightFactor(float)}
     * @return red channel value [~0.045, ~0.753]
     */
    public static float computeRed(float dayNight) {
        return 0.7529412f * (dayNight * 0.94f + 0.06f);
    }

    /**
     * Computes the green channel of the Alpha sky gradient.
     *
     * @param dayNight the day/night factor
     * @return green channel value [~0.051, ~0.847]
     */
    public static float computeGreen(float dayNight) {
        return 0.84705883f * (dayNight * 0.94f + 0.06f);
    }

    /**
     * Computes the blue channel of the Alpha sky gradient.
     *
     * @param dayNight the day/night factor
     * @return blue channel value [0.09, 1.0]
     */
    public static float computeBlue(float dayNight) {
        // At night (0) blue keeps 0.09, more than red and green keep, so the night fog has a blue
        // tint.
        return 1.0f * (dayNight * 0.91f + 0.09f);
    }

    /**
     * Computes the per-tier blend between the level's sky color and Alpha's flat sky gradient.
     * The blend is largest at tier 0 and reaches 0.0 at tier 3.
     *
     * @param tier effective Alpha tier (clamped to [0, 3])
     * @return blend factor in [0.0, 1.0] for lerp between flat gradient and sky color
     */
    public static float skyBlendForTier(int tier) {
        // 1 - (1 / (4 - tier))^0.25: about 0.29 / 0.24 / 0.16 / 0.0
        return 1.0f - (float) Math.pow(1.0 / (4.0 - Mth.clamp(tier, 0, 3)), 0.25);
    }

    /**
     * Computes the dimming brightness target for a given tier and light sample.
     *
     * <p>Tier 0 always returns 1.0; tier 3 returns the clamped light level; the tiers in between
     * blend linearly between the two.
     *
     * @param tier effective Alpha tier (clamped to [0, 3])
     * @param light light sample value
     * @return brightness target in the range [light, 1.0]
     */
    public static float dimTargetForTier(int tier, float light) {
        // Out-of-range tiers and light values are clamped, so the result is always in [0, 1].
        int clampedTier = Mth.clamp(tier, 0, 3);
        float clampedLight = Mth.clamp(light, 0.0f, 1.0f);
        // Tier 0 gives a weight of 1 (always 1.0), tier 3 gives 0 (pure light). For example, tier
        // 1 with light 0.4 gives 0.4*(1/3)+2/3 = 0.8.
        float dimLerp = (3 - clampedTier) / 3.0f;
        return clampedLight * (1.0f - dimLerp) + dimLerp;
    }

    /**
     * Performs a single-step exponential-style smoothing of the dimming brightness toward a
     * target.
     *
     * <p>Formula: {@code current + (target - current) * smooth}. This advances {@code smooth} of
     * the remaining distance per call. At {@code smooth=0.1} from {@code current=1.0} toward
     * {@code target=0.0}, one call returns {@code 0.9}; ten calls converge geometrically to
     * approximately {@code 0.349}. The smoothing is asymptotic, not linear.
     *
     * @param current prior brightness value
     * @param target brightness the smoother is steering toward
     * @param smooth per-step blend factor (typically {@link AlphaFogHandler#DIM_SMOOTHING})
     * @return new brightness value, one step closer to {@code target}
     */
    public static float stepBrightness(float current, float target, float smooth) {
        return current + (target - current) * smooth;
    }

    /**
     * Linearly interpolates between the previous and current brightness values for sub-tick
     * rendering. Pure helper used by {@link AlphaFogHandler#onComputeFogColor}.
     *
     * @param prev brightness sampled at the prior client tick
     * @param current brightness sampled at the current client tick
     * @param partialTick frame partial tick (typically in {@code [0, 1]})
     * @return interpolated brightness value
     */
    public static float interpolateBrightness(float prev, float current, float partialTick) {
        return Mth.lerp(partialTick, prev, current);
    }

    // ===================================================================
    // Fog distance
    // ===================================================================

    /**
     * Computes the effective fog end distance from the base and thickened ends and the effect intensity.
     *
     * @param baseEnd     the base fog end distance
     * @param thickenedEnd thickened fog end distance
     * @param intensity    the blended intensity factor [0.0, 1.0]
     * @return the effective fog end distance in blocks
     */
    public static float computeFogEnd(float baseEnd, float thickenedEnd, float intensity) {
        // Intensity is clamped first, so values outside [0, 1] cannot push the end past either
        // configured bound.
        return Mth.lerp(Mth.clamp(intensity, 0.0f, 1.0f), baseEnd, thickenedEnd);
    }

    /**
     * Computes the fog start distance from the fog end.
     * The fog begins at 25% of the fog end.
     *
     * @param end the fog end distance
     * @return the fog start distance
     */
    public static float computeFogStart(float end) {
        return end * 0.25f;
    }

    /**
     * Computes the sky fog far plane distance for a given fog end: 80% of the fog end.
     *
     * @param fogEnd the current terrain fog end distance
     * @return the sky fog far plane distance
     */
    public static float computeSkyFogEnd(float fogEnd) {
        return fogEnd * 0.8f;
    }

    // ===================================================================
    // Fog intensity interpolation
    // ===================================================================

    /**
     * Decays a fog effect intensity by one tick step, clamping at 0.
     *
     * @param current         current logical intensity
     * @param decayPerTick    amount to subtract per tick
     * @return decayed intensity, never below 0.0
     */
    public static float decayFogIntensity(float current, float decayPerTick) {
        // Clamps at 0, so repeated decay never makes the intensity negative.
        return Math.max(0.0f, current - decayPerTick);
    }

    /**
     * Interpolates fog effect intensity between previous and current tick values
     * for sub-tick rendering.
     *
     * @param prev            intensity at previous tick
     * @param current         intensity at current tick
     * @param partialTick     sub-tick fraction [0.0, 1.0]
     * @return interpolated intensity
     */
    public static float interpolateFogIntensity(float prev, float current, float partialTick) {
        return Mth.lerp(partialTick, prev, current);
    }

    // ===================================================================
    // Render distance
    // ===================================================================

    /**
     * Returns the view distance in blocks for a given Alpha render distance tier.
     * The base is 256 blocks (16 chunks x 16 blocks per chunk), and each
     * tier step right-shifts by one: 256, 128, 64, 32.
     *
     * @param tier the Alpha render distance tier
     * @return view distance in blocks
     */
    public static int tierToDistance(int tier) { return 256 >> Mth.clamp(tier, 0, 3); }

    /**
     * Returns the view distance in chunks for a given Alpha render distance tier.
     *
     * @param tier the Alpha render distance tier
     * @return view distance in chunks (2-16)
     */
    public static int tierToChunks(int tier) { return 16 >> Mth.clamp(tier, 0, 3); }

    /**
     * Returns the nearest Alpha tier (0-3) for a given chunk count.
     * Used to snap a vanilla chunk count to the closest Alpha tier value.
     *
     * @param chunks the chunk count (clamped to [2, 32])
     * @return the nearest tier ID in [0, 3]
     */
    public static int nearestTierForChunks(int chunks) {
        // Input is clamped to 2..32 first, so a vanilla setting of 32 chunks snaps to tier 0 (16
        // chunks).
        int clamped = Mth.clamp(chunks, 2, 32);
        int bestTier = 0;
        int minDiff = Integer.MAX_VALUE;
        for (int t = 0; t <= 3; t++) {
            int tierChunks = tierToChunks(t);
            int diff = Math.abs(clamped - tierChunks);
            // The strict less-than keeps the lower tier on ties. For example, 12 chunks is 4 away
            // from both 16 and 8 and resolves to tier 0.
            if (diff < minDiff) {
                minDiff = diff;
                bestTier = t;
            }
        }
        return bestTier;
    }

    /**
     * Computes the thickened fog end distance as a fraction of the base fog end.
     * The ratio is clamped to [0.05, 0.99] to prevent degenerate values.
     *
     * @param baseEnd  the base fog end distance
     * @param ratio    the thickened fog end ratio
     * @return the thickened fog end distance in blocks
     */
    public static float computeThickenedFogEnd(float baseEnd, float ratio) {
        // Clamping the ratio keeps the thickened end above zero and strictly below the base end.
        float clampedRatio = Mth.clamp(ratio, 0.05f, 0.99f);
        return baseEnd * clampedRatio;
    }

    // ===================================================================
    // Smoothstep
    // ===================================================================

    /**
     * Cubic Hermite interpolation curve to compute opacity that facilitates smooth fade-out.
     *
     * @param t value in [0.0, 1.0] where 0 = fully transparent, 1 = fully opaque
     * @return smoothed opacity value
     */
    public static double smoothstep(double t) {
        // NaN and values at or below 0 map to 0, so the result stays in [0, 1].
        if (Double.isNaN(t) || t <= 0) return 0;
        if (t >= 1) return 1;
        return (t * t * (3 - 2 * t));
    }

    /**
     * Computes smoothstep interpolation between left and right endpoints.
     *
     * @param left  the left endpoint value
     * @param right the right endpoint value
     * @param val   the value to compute the smoothstep of, which is between left and right
     * @return smoothed opacity value
     */
    public static double smoothstep(double left, double right, double val) {
        if (left == right) {
            // Equal endpoints would divide by zero, so this becomes a hard step at left.
            return val < left ? 0 : 1;
        }
        double t = (val - left) / (right - left);
        return smoothstep(t);
    }

    /**
     * Inverse of smoothstep: given a smoothstep value, find the input.
     *
     * @param y the output of smoothstep
     * @return the input to smoothstep
     */
    public static double inverseSmoothstep(double y) {
        if (Double.isNaN(y) || y <= 0) return 0;
        if (y >= 1) return 1;
        // Closed-form inverse of 3t^2 - 2t^3 on [0, 1], using the trigonometric solution of the
        // cubic.
        return 0.5 - Math.sin(Math.asin(1.0 - 2.0 * y) / 3.0);
    }

    /**
     * Computes the fraction of fog opacity that applies at a given distance.
     * Fog starts at 25% of distance from camera to fog end.
     *
     * @param fogEnd   the distance from camera to where fog ends
     * @param distance the distance from camera to the fogged object
     * @return how fogged the object should be, in [0.0, 1.0]
     */
    public static double fogOpacityAtDistance(double fogEnd, double distance) {
        // Fog opacity starts at 25% of the fog end, the same start used by computeFogStart.
        return smoothstep(0.25 * fogEnd, fogEnd, distance);
    }
}
