package dev.cysario.notanemptyworld.client.effect;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;

/**
 * Client-side, tick-driven state of the screen "static" effect.
 * Static appears when a watcher is within {@link #PRESENCE_DISTANCE} and is stronger within {@link #NEAR_DISTANCE}.
 * Each exposure rolls its own delay, duration, rise/fall times, peak and flicker chance, and may be skipped entirely,
 * so the effect does not become predictable. After the player has met a watcher, rare false alarms can show a short
 * flash of static with no watcher around.
 */
public final class StaticEffectState {

    // fixed timing used by the steady profile and the forced mode
    public static final int RISE_TICKS = 60;
    /**
     * Steady profile exposure length; with RISE and FALL at 60 each, a full rise or fall from 0 to
     * 1 takes 60 ticks.
     */
    public static final int MAX_EXPOSURE_TICKS = 100;
    public static final int FALL_TICKS = 60;

    /** At or below this distance, static is at full intensity. */
    public static final double NEAR_DISTANCE = 16.0D;
    /** Beyond this distance, there is no static. */
    public static final double PRESENCE_DISTANCE = 96.0D;
    /** Peak intensity in "presence" mode, noticeable but not yet aggressive. */
    public static final float FAR_PEAK = 0.85F;
    /** Peak intensity near to the watcher, full static. */
    public static final float NEAR_PEAK = 1.0F;

    /** Chance that a rolled exposure shows no static at all. */
    public static final float SKIP_CHANCE = 0.55F;
    /**
     * Delay is rolled from 0 to this inclusive, so up to 3 seconds at 20 ticks per second.
     */
    public static final int MAX_DELAY_TICKS = 60;
    public static final int MIN_RISE_TICKS = 25;
    public static final int MAX_RISE_TICKS = 90;
    public static final int MIN_EXPOSURE_TICKS = 40;
    public static final int MAX_ROLLED_EXPOSURE_TICKS = 140;
    public static final int MIN_FALL_TICKS = 30;
    public static final int MAX_FALL_TICKS = 90;
    /** The rolled peak scale ranges from here to 1. */
    public static final float MIN_PEAK_SCALE = 0.55F;
    /** Upper bound of the per-tick chance of a brief flicker within the static. */
    public static final float MAX_FLICKER_CHANCE = 0.06F;
    public static final int MAX_FLICKER_TICKS = 4;
    /** The intensity scale during a flicker. */
    public static final float FLICKER_LEVEL = 0.3F;

    // false alarm constants; the mean is the average number of eligible ticks between false alarms
    public static final int FALSE_ALARM_MEAN_TICKS = 24_000;
    /**
     * A false alarm's exposure lasts 10 to 40 ticks, well under a real exposure's 40 to 140.
     */
    public static final int MIN_FALSE_ALARM_TICKS = 10;
    public static final int MAX_FALSE_ALARM_TICKS = 40;
    public static final int MIN_FALSE_ALARM_RISE_TICKS = 8;
    public static final int MAX_FALSE_ALARM_RISE_TICKS = 20;
    public static final int MIN_FALSE_ALARM_FALL_TICKS = 20;
    public static final int MAX_FALSE_ALARM_FALL_TICKS = 50;
    /**
     * False-alarm peaks are applied to FAR_PEAK: 0.85 times 0.35 to 0.7 gives about 0.30 to 0.60.
     */
    public static final float MIN_FALSE_ALARM_PEAK_SCALE = 0.35F;
    public static final float MAX_FALSE_ALARM_PEAK_SCALE = 0.7F;

    /**
     * A single "manifestation" of the effect, rolled at the start of an exposure and played to completion
     * before the next roll.
     */
    public record Profile(boolean skipped, int delayTicks, int riseTicks, int exposureTicks, int fallTicks,
                          float peakScale, float flickerChance) {

        /**
         * Fixed profile used before the first roll and after a clear.
         */
        public static final Profile STEADY =
                new Profile(false, 0, RISE_TICKS, MAX_EXPOSURE_TICKS, FALL_TICKS, NEAR_PEAK, 0.0F);

        /**
         * Each roll takes seven random draws in a fixed order; changing the order changes which
         * values a seeded source yields.
         */
        public static Profile roll(final RandomSource random) {
            return new Profile(
                    random.nextFloat() < SKIP_CHANCE,
                    random.nextInt(MAX_DELAY_TICKS + 1),
                    random.nextIntBetweenInclusive(MIN_RISE_TICKS, MAX_RISE_TICKS),
                    random.nextIntBetweenInclusive(MIN_EXPOSURE_TICKS, MAX_ROLLED_EXPOSURE_TICKS),
                    random.nextIntBetweenInclusive(MIN_FALL_TICKS, MAX_FALL_TICKS),
                    MIN_PEAK_SCALE + random.nextFloat() * (1.0F - MIN_PEAK_SCALE),
                    random.nextFloat() * MAX_FLICKER_CHANCE);
        }

        /**
         * Profile for a false alarm: no delay, no skip, no flicker, a random peak scale (applied to
         * {@link StaticEffectState#FAR_PEAK}) and shorter times.
         */
        public static Profile rollFalseAlarm(final RandomSource random) {
            return new Profile(
                    false,
                    0,
                    random.nextIntBetweenInclusive(MIN_FALSE_ALARM_RISE_TICKS, MAX_FALSE_ALARM_RISE_TICKS),
                    random.nextIntBetweenInclusive(MIN_FALSE_ALARM_TICKS, MAX_FALSE_ALARM_TICKS),
                    random.nextIntBetweenInclusive(MIN_FALSE_ALARM_FALL_TICKS, MAX_FALSE_ALARM_FALL_TICKS),
                    MIN_FALSE_ALARM_PEAK_SCALE
                            + random.nextFloat() * (MAX_FALSE_ALARM_PEAK_SCALE - MIN_FALSE_ALARM_PEAK_SCALE),
                    0.0F);
        }
    }

    /**
     * One shared source for profiles, false alarms and flickers; not seeded, so runs differ.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Profile rolled fresh at the start of each exposure. Tests hook in fixed profiles here and reset afterwards.
     */
    private static Supplier<Profile> profileSource = () -> Profile.roll(RANDOM);

    /**
     * Per-tick false-alarm check. Default: a 1/{@link #FALSE_ALARM_MEAN_TICKS} chance. Replaceable in tests.
     */
    private static BooleanSupplier falseAlarmRoll = () -> RANDOM.nextInt(FALSE_ALARM_MEAN_TICKS) == 0;

    /** Current intensity, [0,1]. */
    private static float intensity = 0.0F;
    /** Ticks of the current watcher exposure. */
    private static int exposureTicks = 0;
    /** Remaining forced ticks; while positive, the distance logic is bypassed. */
    private static int forcedTicks = 0;
    private static float forcedPeak = 0.0F;
    /** Current profile. */
    private static Profile profile = Profile.STEADY;
    /** Ticks since the current false alarm started, 0 when none is running. */
    private static int falseAlarmTicks = 0;
    /**
     * Whether the player has met a watcher since the last clear. False alarms only start after that.
     */
    private static boolean metWatcher = false;
    /** Remaining flicker ticks. */
    private static int flickerTicks = 0;

    private StaticEffectState() {
    }

    /** Replaces the profile source with a custom one (tests). Pass a function that returns a constant profile. */
    public static void setProfileSourceForTesting(final Supplier<Profile> source) {
        profileSource = source;
    }

    /** Restores the default random profile roll. */
    public static void resetProfileSource() {
        profileSource = () -> Profile.roll(RANDOM);
    }

    /** Replaces the false alarm chance check (tests). */
    public static void setFalseAlarmRollForTesting(final BooleanSupplier roll) {
        falseAlarmRoll = roll;
    }

    /** Restores the default, random roll (tests). */
    public static void resetFalseAlarmRoll() {
        falseAlarmRoll = () -> RANDOM.nextInt(FALSE_ALARM_MEAN_TICKS) == 0;
    }

    /**
     * Target intensity for the current watcher distance.
     * @param nearestWatcherDistance Distance to nearest watcher, {@link Double#POSITIVE_INFINITY} for none
     * @return Target intensity [0,1]
     */
    public static float targetFor(final double nearestWatcherDistance) {
        // Boundaries: exactly 96 is still presence and exactly 16 is near; infinity falls in the
        // first branch.
        if (nearestWatcherDistance > PRESENCE_DISTANCE) {
            return 0.0F;
        } else if (nearestWatcherDistance <= NEAR_DISTANCE) {
            return NEAR_PEAK;
        } else {
            return FAR_PEAK;
        }
    }

    /**
     * Steps toward a target with the fixed rise and fall times.
     * @param current Current intensity
     * @param target Target intensity
     * @return Updated intensity, clamped to target
     */
    public static float step(final float current, final float target) {
        return step(current, target, RISE_TICKS, FALL_TICKS);
    }

    /**
     * Steps toward a target with the given rise and fall times.
     * @param current Current intensity
     * @param target Target intensity
     * @return Updated intensity, clamped to target
     */
    public static float step(final float current, final float target, final int riseTicks, final int fallTicks) {
        if (current < target) {
            // Each tick moves by 1 over the rise time: with 60 ticks, 0.5 reaches 1.0 in 30 ticks.
            // Zero rise or fall ticks would give infinity, clamped to target.
            return Math.min(target, current + 1.0F / riseTicks);
        }
        // Also covers current equal to target, returning target unchanged.
        return Math.max(target, current - 1.0F / fallTicks);
    }

    /**
     * Forces static toward a peak for a number of ticks, bypassing the distance logic meanwhile.
     * @param durationTicks Tick duration, non-positive ends the forcing
     * @param peak Peak intensity [0,1]
     */
    public static void force(final int durationTicks, final float peak) {
        forcedTicks = Math.max(0, durationTicks);
        // The peak is stored as given; the step clamps to it, so intensity only leaves [0,1] if
        // the peak does.
        forcedPeak = peak;
    }

    /**
     * Advances one tick without false alarms.
     * @param nearestWatcherDistance Distance to nearest watcher, or positive infinity for none
     */
    public static void tick(final double nearestWatcherDistance) {
        tick(nearestWatcherDistance, false);
    }

    /**
     * Advances one tick: forced mode, or exposure tracking with the current profile, or a false alarm.
     * @param nearestWatcherDistance Distance to nearest watcher, {@link Double#POSITIVE_INFINITY} for none
     * @param allowFalseAlarms Whether a new false alarm may start this tick
     */
    public static void tick(final double nearestWatcherDistance, final boolean allowFalseAlarms) {
        // Forcing skips all exposure, false-alarm and flicker bookkeeping, so those counters
        // freeze until forcing ends.
        if (forcedTicks > 0) {
            forcedTicks--;
            intensity = step(intensity, forcedPeak);
            return;
        }

        final float watcherTarget = targetFor(nearestWatcherDistance);

        // a real presence cancels any running false alarm and rolls a profile at the start of an exposure
        float target;
        if (watcherTarget > 0.0F) {
            metWatcher = true;
            falseAlarmTicks = 0;
            // A profile is rolled only when an exposure starts; it is kept through the whole fade
            // until intensity reaches zero.
            if (exposureTicks == 0) {
                profile = profileSource.get();
            }
            exposureTicks++;
            target = watcherTarget;
        } else {
            // A watcher that leaves and returns before the static fades continues the same
            // exposure and profile.
            if (intensity <= 0.0F) {
                // an exposure only counts until static really disappears
                exposureTicks = 0;
            }
            if (falseAlarmTicks > 0) {
                // A running false alarm keeps counting even when alarms are disallowed, so a pause
                // never strands one midway.
                falseAlarmTicks++;
            } else if (allowFalseAlarms && metWatcher && intensity <= 0.0F && falseAlarmRoll.getAsBoolean()) {
                // only from zero intensity, and only after a watcher has been met
                profile = Profile.rollFalseAlarm(RANDOM);
                falseAlarmTicks = 1;
            }
            target = 0.0F;
        }

        // false alarm: show for its exposure ticks, then fall to zero
        final boolean showing;
        if (falseAlarmTicks > 0) {
            // With an exposure of 10, ticks 1 through 10 target the peak and from tick 11 the
            // target is zero while it fades.
            showing = falseAlarmTicks <= profile.exposureTicks();
            target = showing ? FAR_PEAK * profile.peakScale() : 0.0F;
        } else {
            // real presence: show after the delay for the exposure window; a skipped exposure stays at 0
            showing = target > 0.0F && !profile.skipped()
                    && exposureTicks > profile.delayTicks()
                    && exposureTicks <= profile.delayTicks() + profile.exposureTicks();
            target = showing ? target * profile.peakScale() : 0.0F;
        }

        // Rise and fall come from the current profile, so a false alarm fades with its own shorter
        // times.
        intensity = step(intensity, target, profile.riseTicks(), profile.fallTicks());
        // a false alarm ends once it has faded back to zero
        if (falseAlarmTicks > 0 && !showing && intensity <= 0.0F) {
            falseAlarmTicks = 0;
        }

        // flicker: a brief dip in the static; a running flicker counts down even outside the exposure window
        if (flickerTicks > 0) {
            flickerTicks--;
        } else if (showing && profile.flickerChance() > 0.0F && RANDOM.nextFloat() < profile.flickerChance()) {
            // Flicker lasts 1 to 4 ticks.
            flickerTicks = 1 + RANDOM.nextInt(MAX_FLICKER_TICKS);
        }
    }

    public static float intensity() {
        // Flicker scales only the reported value; the stored intensity keeps stepping so the fade
        // is not disturbed.
        if (flickerTicks > 0) {
            return intensity * FLICKER_LEVEL;
        }
        return intensity;
    }

    public static boolean isActive() {
        // Reads the raw intensity, so a flicker never stops the hiss or its restart.
        return intensity > 0.001F;
    }

    /**
     * Resets all state.
     */
    public static void clear() {
        intensity = 0.0F;
        exposureTicks = 0;
        forcedTicks = 0;
        flickerTicks = 0;
        falseAlarmTicks = 0;
        // Resets met-watcher too, so false alarms stay off until a watcher is met again.
        metWatcher = false;
        profile = Profile.STEADY;
    }
}
