package dev.cysario.notanemptyworld.uef.api;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Typed, composable condition function in Java code.
 *
 * <p>Common conditions have dedicated factories. For conditions that cannot be
 * expressed declaratively, use {@link #custom(Predicate)}.
 */
@FunctionalInterface
public interface EventCondition {

    /**
     * Tests the condition.
     *
     * @param ctx Current {@link EventContext}.
     * @return {@code true} if the condition passes.
     */
    boolean test(EventContext ctx);

    /**
     * Developer-facing condition description (used for debugging).
     */
    default String describe() {
        return "custom condition";
    }

    /**
     * Logical AND with another condition.
     */
    default EventCondition and(EventCondition other) {
        // Checked up front so a null shows at composition time rather than on the first test.
        Objects.requireNonNull(other, "other condition must not be null");
        EventCondition self = this;
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                // Short-circuits: other is never evaluated when self fails, so cheaper conditions
                // belong on the left.
                return self.test(ctx) && other.test(ctx);
            }

            @Override
            public String describe() {
                return "(" + self.describe() + " and " + other.describe() + ")";
            }
        };
    }

    /**
     * Logical OR with another condition.
     */
    default EventCondition or(EventCondition other) {
        Objects.requireNonNull(other, "other condition must not be null");
        EventCondition self = this;
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                // Short-circuits: other is skipped once self passes.
                return self.test(ctx) || other.test(ctx);
            }

            @Override
            public String describe() {
                return "(" + self.describe() + " or " + other.describe() + ")";
            }
        };
    }

    /**
     * Inverse of this condition.
     */
    default EventCondition negate() {
        EventCondition self = this;
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                return !self.test(ctx);
            }

            @Override
            public String describe() {
                return "not (" + self.describe() + ")";
            }
        };
    }

    /**
     * Condition: the event runs in the given dimension.
     */
    static EventCondition inDimension(ResourceKey<Level> dimension) {
        Objects.requireNonNull(dimension, "dimension key must not be null");
        String description = "dimension: " + dimension.location();
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                // A context with no level, as from forTesting, always fails rather than throwing.
                return ctx.level() != null && ctx.level().dimension().equals(dimension);
            }

            @Override
            public String describe() {
                return description;
            }
        };
    }

    /**
     * Condition: at least {@code minPlayers} players are online.
     */
    static EventCondition minOnlinePlayers(int minPlayers) {
        String description = "at least " + minPlayers + " player(s) online";
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                return ctx.level() != null && ctx.level().players().size() >= minPlayers;
            }

            @Override
            public String describe() {
                return description;
            }
        };
    }

    /**
     * Condition: current day-time is within {@code [minTime, maxTime]} (both
     * normalized to a single day cycle). Supports periods crossing midnight.
     */
    static EventCondition dayTimeBetween(long minTime, long maxTime) {
        // floorMod keeps negative inputs in range, e.g. -1000 becomes 23000, and 25000 becomes
        // 1000.
        long minNorm = Math.floorMod(minTime, 24000L);
        long maxNorm = Math.floorMod(maxTime, 24000L);
        // The special label only covers exactly 13000 and 23000 after normalization; other
        // night-like ranges print as plain numbers.
        String description = (minNorm == 13000 && maxNorm == 23000)
                ? "night only (13000–23000)"
                : "day time " + minNorm + "–" + maxNorm;
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                if (ctx.level() == null) {
                    return false;
                }
                long t = Math.floorMod(ctx.level().getDayTime(), 24000L);
                // Both ends are inclusive. When min is greater than max the window wraps past
                // midnight: with 22000 and 2000, 23500 and 1000 pass and 12000 fails.
                if (minNorm <= maxNorm) {
                    return t >= minNorm && t <= maxNorm;
                }
                // If min and max normalize to the same value, only that one tick passes, never the
                // whole day.
                return t >= minNorm || t <= maxNorm;
            }

            @Override
            public String describe() {
                return description;
            }
        };
    }

    /**
     * Condition: the world is raining.
     */
    static EventCondition isRaining() {
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                return ctx.level() != null && ctx.level().isRaining();
            }

            @Override
            public String describe() {
                return "raining";
            }
        };
    }

    /**
     * Condition: thunderstorm is occurring.
     */
    static EventCondition isThundering() {
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                return ctx.level() != null && ctx.level().isThundering();
            }

            @Override
            public String describe() {
                return "thundering";
            }
        };
    }

    /**
     * Condition: the instance has reached at least {@code threshold} progression.
     */
    static EventCondition progressionAtLeast(long threshold) {
        String description = "progression at least " + threshold;
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                // Does not look at the level, so it still works on a context with no level.
                return ctx.persistentState().getProgression() >= threshold;
            }

            @Override
            public String describe() {
                return description;
            }
        };
    }

    /**
     * Condition: the instance's current progression falls within
     * {@code [min, max]}.
     */
    static EventCondition progressionBetween(long min, long max) {
        String description = "act band: progression " + min + "–" + max;
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                long current = ctx.persistentState().getProgression();
                return current >= min && current <= max;
            }

            @Override
            public String describe() {
                return description;
            }
        };
    }

    /**
     * Like {@link #progressionBetween}, but once the finale is complete the
     * upper bound no longer applies; progression must still be at least
     * {@code min}.
     */
    static EventCondition progressionBetweenUntilFinale(long min, long max) {
        String description = "act band: progression " + min + "–" + max + ", any progression after the finale";
        return new EventCondition() {
            @Override
            public boolean test(EventContext ctx) {
                long current = ctx.persistentState().getProgression();
                // Progression below min fails even after the finale; only the upper bound is
                // lifted. E.g. with 4 and 8, progression 12 passes once the finale is complete and
                // fails before.
                return current >= min && (current <= max || ctx.persistentState().isFinaleComplete());
            }

            @Override
            public String describe() {
                return description;
            }
        };
    }

    /**
     * Custom predicate — escape hatch for conditions not covered by the API.
     */
    static EventCondition custom(Predicate<EventContext> predicate) {
        Objects.requireNonNull(predicate, "predicate must not be null");
        // The result keeps the default "custom condition" description.
        return predicate::test;
    }
}
