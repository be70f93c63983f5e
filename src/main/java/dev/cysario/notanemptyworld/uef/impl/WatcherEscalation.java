/*
 * Turns a count of recent watcher sightings into escalation decisions: which tiers are eligible,
 * how opaque the watcher should look and what multiplier applies. It also works out where a
 * watcher should step when it approaches a player. countWithinWindow produces the effective
 * sighting count that the tier, opacity and multiplier functions take as input. No state is kept;
 * callers pass in times, positions and flags.
 */
package dev.cysario.notanemptyworld.uef.impl;

import net.minecraft.world.phys.Vec3;

public final class WatcherEscalation {

    public static final long SIGHTING_WINDOW_TICKS = 72000L;

    public static final int MAX_TRACKED_SIGHTINGS = 5;

    public static final int TIER_B_MIN_SIGHTINGS = 3;

    public static final double TIER_B_CHANCE = 0.5;

    public static final int LOOK_AWAY_TICKS_REQUIRED = 10;

    public static final int STARE_LIMIT_TICKS = 4;

    public static final int TIER_C_MIN_SIGHTINGS = 4;

    public static final double TIER_C_CHANCE = 0.5;

    public static final int MAX_APPROACHES = 3;

    public static final double APPROACH_FACTOR = 0.6;

    public static final double MIN_APPROACH_DISTANCE = 10.0;

    public static final double MIN_APPROACH_RATIO = 0.10416666666666667;

    public static final double ABSOLUTE_MIN_APPROACH_DISTANCE = 6.0;

    public static final int RECONFIRM_WINDOW_TICKS = 200;

    public static final double LOWEST_TARGET_OPACITY = 0.62;

    /**
     * The result grows with the movement radius but never drops below 6.0. For example, radius 48
     * gives 48 × ratio = 5.0, so 6.0 is returned; radius 96 gives 10.0.
     */
    public static double minApproachDistance(double movementRadius) {
        return Math.max(ABSOLUTE_MIN_APPROACH_DISTANCE, movementRadius * MIN_APPROACH_RATIO);
    }

    /**
     * Fixed 10.0 that ignores any radius; use the one-argument overload when the distance should
     * scale.
     */
    public static double minApproachDistance() {
        return MIN_APPROACH_DISTANCE;
    }

    private WatcherEscalation() {}

    public static boolean tierBEligible(int effectiveSightings) {
        return effectiveSightings >= TIER_B_MIN_SIGHTINGS;
    }

    public static boolean tierCEligible(int effectiveSightings) {
        return effectiveSightings >= TIER_C_MIN_SIGHTINGS;
    }

    /**
     * Moves the watcher along the horizontal line toward the player and keeps the watcher's own Y.
     * For example, a watcher 30 blocks east with factor 0.6 and minimum 10 gets a target of 18, so
     * it lands 18 blocks east of the player. At 15 blocks away, 15 × 0.6 = 9 is raised to 10.
     */
    public static Vec3 computeApproachPosition(Vec3 playerPos, Vec3 watcherPos,
            double approachFactor, double minApproachDistance) {
        if (playerPos == null || watcherPos == null) {
            return null;
        }
        double dx = watcherPos.x - playerPos.x;
        double dz = watcherPos.z - playerPos.z;
        double currentHorizontalDist = Math.sqrt(dx * dx + dz * dz);
        // The 1e-6 guard keeps the unit-vector division below from dividing by zero when both
        // points share a column. A watcher already inside the minimum distance is not moved.
        if (currentHorizontalDist <= 1e-6 || currentHorizontalDist <= minApproachDistance) {
            return null;
        }
        double targetDist = Math.max(minApproachDistance, currentHorizontalDist * approachFactor);
        // With a factor of 1 or more, or a minimum close to the current distance, the target would
        // not be any closer, so null means "no approach".
        if (targetDist >= currentHorizontalDist) {
            return null;
        }
        double unitX = dx / currentHorizontalDist;
        double unitZ = dz / currentHorizontalDist;
        return new Vec3(
                playerPos.x + unitX * targetDist,
                watcherPos.y,
                playerPos.z + unitZ * targetDist);
    }

    /**
     * The caller supplies the required number of look-away ticks. A confirmed sighting with 10
     * away ticks against a requirement of 10 completes.
     */
    public static boolean shouldCompleteTierB(boolean sightingConfirmed,
            int consecutiveAwayTicks, int requiredAwayTicks) {
        return sightingConfirmed && consecutiveAwayTicks >= requiredAwayTicks;
    }

    public static boolean staredTooLong(boolean sightingConfirmed, int staredTicks) {
        return sightingConfirmed && staredTicks >= STARE_LIMIT_TICKS;
    }

    /**
     * Counts timestamps whose age is from 0 up to, but not including, 72000 ticks. Future
     * timestamps give a negative delta and are skipped. The result is capped at 5. Example:
     * {now-100, now-80000, now+5} gives 1.
     */
    public static int countWithinWindow(long[] sightingTimes, long nowGameTime) {
        if (sightingTimes == null || sightingTimes.length == 0) {
            return 0;
        }
        int count = 0;
        for (long t : sightingTimes) {
            long delta = nowGameTime - t;
            if (delta >= 0 && delta < SIGHTING_WINDOW_TICKS) {
                count++;
            }
        }
        return Math.max(0, Math.min(MAX_TRACKED_SIGHTINGS, count));
    }

    /**
     * Negative counts are treated as 0. Opacity drops by 0.08 per sighting, from 0.88 down to
     * 0.62, and stays there from 3 sightings on.
     */
    public static double targetOpacity(int effectiveSightings) {
        int clamped = Math.max(0, effectiveSightings);
        return switch (clamped) {
            case 0 -> 0.88;
            case 1 -> 0.80;
            case 2 -> 0.72;
            default -> LOWEST_TARGET_OPACITY;
        };
    }

    /**
     * Same clamping as targetOpacity. The multiplier falls from 1.00 to 0.59 and is flat from 3
     * sightings on.
     */
    public static double escalationMultiplier(int effectiveSightings) {
        int clamped = Math.max(0, effectiveSightings);
        return switch (clamped) {
            case 0 -> 1.00;
            case 1 -> 0.87;
            case 2 -> 0.73;
            default -> 0.59;
        };
    }
}
