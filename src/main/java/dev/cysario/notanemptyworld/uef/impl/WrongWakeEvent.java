/*
 * When a player wakes naturally, the game sometimes advances the world's day time to the next
 * midnight. A static listener on the wake-up event checks for a natural wake, then eligibility
 * (config, progression, cooldown, director load and dimension), then rolls an 8% chance. It either
 * force-starts the event through a director, whose onStart applies the shift and starts the
 * cooldown, or applies the shift directly through executeShift. TimeAccessor lets the shift logic
 * run against a live level or an in-memory clock.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.director.EventDirector;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.registry.EventRegistry;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

@EventBusSubscriber(modid = "notanemptyworld")
public class WrongWakeEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "wrong_wake");

    /**
     * 18000 is midnight in the vanilla 24000-tick day.
     */
    public static final long MIDNIGHT_DAY_TIME = 18000L;
    public static final long DAY_LENGTH_TICKS = 24000L;
    public static final long COOLDOWN_TICKS = DAY_LENGTH_TICKS * 3L; // 3 in-game days
    /**
     * Chance checked once per eligible natural wake-up.
     */
    public static final double TRIGGER_CHANCE = 0.08;

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                0,
                EventCategory.CONCURRENT,
                (int) COOLDOWN_TICKS,
                1,
                1,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionBetweenUntilFinale(0L, 10L))
        );
    }

    /**
     * Set by onStart so that execute can report how far the clock moved; stays 0 until then.
     */
    private int appliedShiftTicks = 0;
    /**
     * Becomes true once onStart has run, which is what makes isComplete succeed.
     */
    private boolean executed = false;

    public WrongWakeEvent(EventConfig config) {
        super(config);
    }

    public interface TimeAccessor {
        long getDayTime();
        void setDayTime(long dayTime);
        long getGameTime();

        static TimeAccessor of(ServerLevel level) {
            return new TimeAccessor() {
                @Override public long getDayTime() {
                    return level.getDayTime();
                }

                @Override public void setDayTime(long dayTime) {
                    level.setDayTime(dayTime);
                }

                @Override public long getGameTime() {
                    return level.getGameTime();
                }
            };
        }

        /**
         * Keeps day time in memory while game time stays fixed. The consumer may be null; when
         * present, it sees every new day time that is set.
         */
        static TimeAccessor of(long initialDayTime, long fixedGameTime, DayTimeConsumer consumer) {
            return new TimeAccessor() {
                private long dayTime = initialDayTime;

                @Override
                public long getDayTime() {
                    return dayTime;
                }

                @Override
                public void setDayTime(long dayTime) {
                    this.dayTime = dayTime;
                    if (consumer != null) {
                        consumer.accept(dayTime);
                    }
                }

                @Override
                public long getGameTime() {
                    return fixedGameTime;
                }
            };
        }
    }

    @FunctionalInterface
    public interface DayTimeConsumer {
        void accept(long dayTime);
    }

    /**
     * Returns the ticks to add to reach the next midnight, always between 1 and 24000. floorMod
     * also handles negative day times. Examples: day time 1000 gives 17000; 20000 gives 22000;
     * 42000 is already at midnight, so it gives a full 24000 instead of 0.
     */
    public static int shiftToMidnight(long dayTime) {
        long timeOfDay = Math.floorMod(dayTime, DAY_LENGTH_TICKS);
        long shift = Math.floorMod(MIDNIGHT_DAY_TIME - timeOfDay, DAY_LENGTH_TICKS);
        return (int) (shift == 0 ? DAY_LENGTH_TICKS : shift);
    }

    /**
     * Adds to the current time instead of setting the time of day, so the day counter moves
     * forward too. For example, 25000 + 17000 = 42000, which is midnight of the next day.
     */
    public static void applyTimeShift(TimeAccessor time, int shiftTicks) {
        if (time == null) return;
        long current = time.getDayTime();
        time.setDayTime(current + shiftTicks);
    }

    public static void applyTimeShift(ServerLevel level, int shiftTicks) {
        if (level == null) return;
        long current = level.getDayTime();
        level.setDayTime(current + shiftTicks);
    }

    /**
     * A forced wake never counts. Otherwise, sleeping long enough or a sleep timer of at least 100
     * makes the wake natural.
     */
    public static boolean isNaturalWakeUp(boolean wakeImmediately, boolean sleepingLongEnough, int sleepTimer) {
        if (wakeImmediately) return false;
        return sleepingLongEnough || sleepTimer >= 100;
    }

    public static boolean isNaturalWakeUp(PlayerWakeUpEvent event) {
        if (event == null || event.wakeImmediately()) return false;
        // Only server players qualify, which is what lets the listener cast safely after this
        // check.
        if (event.getEntity() instanceof ServerPlayer player) {
            return player.isSleepingLongEnough() || player.getSleepTimer() >= 100;
        }
        return false;
    }

    /**
     * A disabled event, progression above 10, an active cooldown, an already-running copy, a blocking exclusive
     * event, four or more concurrent events, or the wrong dimension all refuse.
     */
    public static boolean isEligible(
            ServerLevel level,
            EventDirector director,
            EventDirectorSavedData savedData,
            long gameTime
    ) {
        // Saved-data checks (config switch, progression cap, cooldown) run before the director's
        // load checks. A missing director skips the load checks entirely.
        if (savedData == null) return false;
        if (ServerConfig.isEventDisabled(EVENT_ID)) return false;
        if (savedData.getProgression() > 10) return false;

        if (savedData.isOnCooldown(EVENT_ID, gameTime)) return false;

        if (director != null) {
            if (director.isAlreadyActive(EVENT_ID)) return false;
            if (director.getExclusiveEvent() != null && director.getExclusiveEvent().blocksOtherEvents()) {
                return false;
            }
            // Four or more concurrent events already running blocks this one.
            if (director.getConcurrentEvents().size() >= 4) {
                return false;
            }
        }

        if (level != null) {
            // A config from the registry can change the dimension. Without one, the default config
            // limits the event to the overworld.
            EventConfig config = EventRegistry.getConfig(EVENT_ID).orElseGet(WrongWakeEvent::createDefaultConfig);
            if (config.dimension().isPresent() && !level.dimension().equals(config.dimension().get())) {
                return false;
            }
        }
        return true;
    }

    /** Overload reading level and saved data from the director. */
    public static boolean isEligible(EventDirector director, long gameTime) {
        if (director == null) return false;
        return isEligible(director.getLevel(), director, director.getSavedData(), gameTime);
    }

    /** Overload without a director. */
    public static boolean isEligible(ServerLevel level, EventDirectorSavedData savedData, long gameTime) {
        return isEligible(level, null, savedData, gameTime);
    }

    /**
     * A null random never triggers. The roll must be strictly below 0.08.
     */
    public static boolean rollTrigger(RandomSource random) {
        if (random == null) return false;
        return random.nextDouble() < TRIGGER_CHANCE;
    }

    /**
     * Makes the same decision as the listener's natural-wake, cooldown and roll steps, but takes
     * the roll as a number. A roll of exactly 0.08 does not trigger.
     */
    public static boolean shouldTrigger(
            boolean wakeImmediately,
            boolean sleepingLongEnough,
            int sleepTimer,
            boolean onCooldown,
            double randomRoll
    ) {
        if (!isNaturalWakeUp(wakeImmediately, sleepingLongEnough, sleepTimer)) return false;
        if (onCooldown) return false;
        return randomRoll < TRIGGER_CHANCE;
    }

    /**
     * time must not be null. The shift is applied first, and the cooldown and trigger count are
     * recorded only when saved data is present.
     */
    public static int executeShift(
            TimeAccessor time,
            EventDirectorSavedData savedData,
            RandomSource random,
            long gameTime
    ) {
        int shiftTicks = shiftToMidnight(time.getDayTime());
        applyTimeShift(time, shiftTicks);
        if (savedData != null) {
            savedData.startCooldown(EVENT_ID, gameTime, COOLDOWN_TICKS);
            savedData.incrementTriggerCount(EVENT_ID);
        }
        return shiftTicks;
    }

    public static int executeShift(
            ServerLevel level,
            EventDirectorSavedData savedData,
            RandomSource random,
            long gameTime
    ) {
        // A null level applies no shift and reports 0.
        if (level == null) return 0;
        return executeShift(TimeAccessor.of(level), savedData, random, gameTime);
    }

    @SubscribeEvent
    public static void onPlayerWakeUp(PlayerWakeUpEvent event) {
        if (!isNaturalWakeUp(event)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ServerLevel level = player.serverLevel();
        if (level == null) return;

        // With per-player arcs, use the waking player's own director.
        EventDirector director = EventDirectorManager.usesPlayerArcs(level.getServer())
                ? EventDirectorManager.directorFor(player)
                : EventDirectorManager.getDirector(level).orElse(null);
        EventDirectorSavedData savedData =
                director != null ? director.getSavedData() : EventDirectorManager.worldData(level);
        long gameTime = level.getGameTime();
        if (!isEligible(level, director, savedData, gameTime)) return;

        if (!rollTrigger(level.getRandom())) return;

        // The same level random serves both the trigger roll and execute.
        execute(level, director, savedData, level.getRandom(), gameTime);
    }

    /**
     * Executes the wrong-wake time shift. When a {@link EventDirector} is available the event is
     * force-started through it; otherwise the shift is applied directly. Returns the applied
     * shift amount in ticks.
     */
    public static int execute(
            ServerLevel level,
            EventDirector director,
            EventDirectorSavedData savedData,
            RandomSource random,
            long gameTime
    ) {
        // If the registry gives nothing, an instance built from the default config is used. When
        // the director refuses the forced start, the code falls through to the direct shift below.
        if (director != null) {
            WorldEvent candidate = EventRegistry.create(EVENT_ID);
            if (candidate == null) {
                candidate = new WrongWakeEvent(createDefaultConfig());
            }
            if (director.forceStartEvent(candidate)) {
                if (candidate instanceof WrongWakeEvent wrongWake) {
                    return wrongWake.getAppliedShiftTicks();
                }
                return shiftToMidnight(level.getDayTime());
            }
        }
        // This path also starts the cooldown and counts the trigger, through executeShift.
        return executeShift(level, savedData, random, gameTime);
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // The progression cap of 10 here matches the one in isEligible.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) return false;
        return ctx != null && ctx.level() != null && ctx.persistentState().getProgression() <= 10;
    }

    @Override
    protected void onStart(EventContext ctx) {
        // The shift is recorded before it is applied so execute can return it. The cooldown is
        // started here and again in onComplete, which moves its start to the completion time.
        appliedShiftTicks = shiftToMidnight(ctx.level().getDayTime());
        applyTimeShift(ctx.level(), appliedShiftTicks);
        if (ctx.persistentState() != null) {
            ctx.persistentState().startCooldown(EVENT_ID, ctx.gameTime(), COOLDOWN_TICKS);
            ctx.persistentState().incrementTriggerCount(EVENT_ID);
        }
        executed = true;
    }

    @Override
    protected void onTick(EventContext ctx) {
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // The event finishes as soon as onStart has run; onTick does nothing.
        return executed;
    }

    /** Starts the 3-day cooldown once the event has completed. */
    @Override
    protected void onComplete(EventContext ctx) {
        if (ctx.persistentState() != null) {
            ctx.persistentState().startCooldown(EVENT_ID, ctx.gameTime(), COOLDOWN_TICKS);
        }
    }

    @Override
    public java.util.OptionalInt cooldownOverrideTicks() {
        // Always passes true as confirmed, unlike events that wait for a client acknowledgement.
        return retryCooldownIfUnconfirmed(true);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
    }

    /**
     * 0 until onStart has run on this instance.
     */
    public int getAppliedShiftTicks() {
        return appliedShiftTicks;
    }

    /** Test helper that simulates event completion. */
    @com.google.common.annotations.VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        // Runs only onComplete, so the only effect is restarting the cooldown.
        onComplete(ctx);
    }
}
