package dev.cysario.notanemptyworld.client.effect;

import com.google.common.annotations.VisibleForTesting;

/**
 * Client-side timer state for the Hall's brief black screen.
 *
 * <p>It clears when the player's current chunk is ready or when the hard
 * 40-tick cap expires.</p>
 */
public final class HallBlackoutState {

    private static boolean active = false;
    private static int remainingTicks = 0;

    private HallBlackoutState() {
    }

    /**
     * Starts or refreshes the blackout timer.
     *
     * @param durationTicks requested duration; capped to 1..40 when positive.
     */
    public static void activate(int durationTicks) {
        // e.g. 100 becomes 40, and 0 or a negative value leaves the blackout inactive.
        remainingTicks = Math.min(Math.max(0, durationTicks), 40);
        active = remainingTicks > 0;
    }

    /**
     * Clears any pending blackout.
     */
    public static void clear() {
        active = false;
        remainingTicks = 0;
    }

    /**
     * Returns whether the renderer should draw the black overlay.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * Returns the remaining hard-cap ticks, mainly for tests.
     */
    public static int getRemainingTicks() {
        return remainingTicks;
    }

    /**
     * Advances one client tick.
     *
     * @param currentChunkReady whether the player's current chunk is ready
     */
    public static void tick(boolean currentChunkReady) {
        if (!active) {
            return;
        }
        // A ready chunk ends the blackout before the counter is used, so a blackout can end on its
        // first tick.
        if (currentChunkReady) {
            clear();
            return;
        }
        // Once the counter reaches zero the state is cleared, so at most 40 ticks pass without a
        // ready chunk.
        remainingTicks--;
        if (remainingTicks <= 0) {
            clear();
        }
    }

    /** Test-only reset hook. */
    @VisibleForTesting
    public static void resetForTesting() {
        clear();
    }
}
