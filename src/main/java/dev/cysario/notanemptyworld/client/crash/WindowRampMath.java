package dev.cysario.notanemptyworld.client.crash;

/**
 * Pure-function exponential window ramp for a flip window.
 *
 * <p>Computes the current flip-window period (in ms) between {@code startMs}
 * and {@code endMs} over {@code totalDurationMs} at elapsed time
 * {@code elapsedMs}, using exponential interpolation:</p>
 *
 * <pre>window = startMs * (endMs / startMs) ^ progress</pre>
 *
 * <p>so the window SHORTENS over time (frequency rises) — fast turbulence
 * accumulating. Defaults: start 100 ms, end 5 ms, duration 1400 ms.</p>
 *
 * <p>Clamps progress to [0,1]. Returns {@code endMs} when duration ≤ 0. No
 * Minecraft types. The interpolation is O(1) per call.</p>
 */
public final class WindowRampMath {

    /** Default window-ramp start period: 100 ms = 10 Hz flip rate. */
    public static final double DEFAULT_START_WINDOW_MS = 100.0;

    /** Default window-ramp end period: 5 ms = 200 Hz flip rate. */
    public static final double DEFAULT_END_WINDOW_MS = 5.0;

    /** Default window-ramp duration: 1400 ms = 28 ticks at 50 ms/tick. */
    public static final int DEFAULT_DURATION_MS = 1400;

    private WindowRampMath() {
    }

    /**
     * Computes the current flip-window period for the given elapsed time.
     *
     * <p>Uses exponential interpolation: the window period goes from
     * {@code startMs} to {@code endMs} over {@code totalDurationMs}, with
     * the window EXPONENTIALLY SHORTENING (frequency rises).</p>
     *
     * @param elapsedMs         elapsed time since the ramp started, in milliseconds
     * @param totalDurationMs   total ramp duration, in milliseconds
     * @param startWindowMs     period at progress=0, in milliseconds
     * @param endWindowMs       period at progress=1, in milliseconds
     * @return the current window period, between endMs and startMs
     */
    public static double computeWindow(double elapsedMs, double totalDurationMs,
                                       double startWindowMs, double endWindowMs) {
        if (totalDurationMs <= 0.0) {
            return endWindowMs;
        }
        // Progress is clamped so times before the start or past the end hold at the start or end
        // window.
        double progress = Math.max(0.0, Math.min(1.0, elapsedMs / totalDurationMs));
        // Non-positive windows would make the ratio undefined or zero in the power, so they fall
        // back to the other bound.
        if (startWindowMs <= 0.0) {
            return endWindowMs;
        }
        if (endWindowMs <= 0.0) {
            return startWindowMs;
        }
        // e.g. with the defaults at 700 ms, progress 0.5 gives 100 * 0.05^0.5 ≈ 22.4 ms, about 45
        // Hz.
        return startWindowMs * Math.pow(endWindowMs / startWindowMs, progress);
    }

    /**
     * Overload using the default constants.
     */
    public static double computeWindow(double elapsedMs, double totalDurationMs) {
        return computeWindow(elapsedMs, totalDurationMs,
            DEFAULT_START_WINDOW_MS, DEFAULT_END_WINDOW_MS);
    }

    /**
     * Converts a flip-window period (ms) to a Hz frequency.
     *
     * @param windowMs  the flip-window period in milliseconds
     * @return 1000 / windowMs
     */
    public static double computeFrequency(double windowMs) {
        // The floor of 0.001 ms keeps a zero or negative window from dividing by zero, capping the
        // result at 1,000,000 Hz.
        return 1000.0 / Math.max(0.001, windowMs);
    }
}
