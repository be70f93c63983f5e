package dev.cysario.notanemptyworld.uef.director;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventLifecycleState;
import dev.cysario.notanemptyworld.uef.api.UefActs;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.impl.BedrockDoorEvent;
import dev.cysario.notanemptyworld.uef.impl.BehindYouEvent;
import dev.cysario.notanemptyworld.uef.impl.FogThickeningEvent;
import dev.cysario.notanemptyworld.uef.impl.SleeplessNightEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.registry.EventRegistry;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.trigger.TriggerDispatcher;
import dev.cysario.notanemptyworld.uef.trigger.TriggerRegistry;
import dev.cysario.notanemptyworld.uef.trigger.TriggerStartResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

/**
 * Per-world controller for UEF world events.
 * <p>
 * Ticks active events every server tick, evaluates new starts every
 * {@link #EVALUATION_INTERVAL_TICKS} ticks, and enforces quiet periods
 * between exclusive and concurrent events.
 */
public class EventDirector {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How often (in ticks) the director evaluates eligible events. */
    public static final int EVALUATION_INTERVAL_TICKS = 20;

    /** Maximum number of concurrently running events. */
    public static final int MAX_CONCURRENT_MODIFIERS = 4;

    /** No new rolls while the world is settling — gives a fresh join a quiet open. */
    public static final long STARTUP_GRACE_TICKS = 20L * 60L * 2L; // 2 minutes

    /** Fresh-world opening: about 5 minutes plus up to another 2. */
    public static final long FRESH_WORLD_OPENING_BASE_TICKS = 20L * 60L * 5L;
    public static final long FRESH_WORLD_OPENING_JITTER_TICKS = 20L * 60L * 2L;

    /** Exclusive quiet in act 1. */
    public static final long ACT_1_EXCLUSIVE_QUIET_BASE_TICKS = 20L * 60L * 10L;
    public static final long ACT_1_EXCLUSIVE_QUIET_JITTER_TICKS = 20L * 60L * 20L / 6L;

    /** Concurrent quiet in act 1. */
    public static final long ACT_1_CONCURRENT_QUIET_BASE_TICKS = 20L * 60L * 5L;
    public static final long ACT_1_CONCURRENT_QUIET_JITTER_TICKS = 20L * 30L;

    /** Exclusive quiet in act 2. */
    public static final long ACT_2_EXCLUSIVE_QUIET_BASE_TICKS = 20L * 60L * 25L / 2L;
    public static final long ACT_2_EXCLUSIVE_QUIET_JITTER_TICKS = 20L * 60L * 5L;

    /** Concurrent quiet in act 2. */
    public static final long ACT_2_CONCURRENT_QUIET_BASE_TICKS = 20L * 60L * 25L / 3L;
    public static final long ACT_2_CONCURRENT_QUIET_JITTER_TICKS = 20L * 60L * 20L / 6L;

    /** Exclusive quiet in act 3. */
    public static final long ACT_3_EXCLUSIVE_QUIET_BASE_TICKS = 20L * 60L * 15L / 2L;
    public static final long ACT_3_EXCLUSIVE_QUIET_JITTER_TICKS = 20L * 60L * 20L / 6L;

    /** Concurrent quiet in act 3. */
    public static final long ACT_3_CONCURRENT_QUIET_BASE_TICKS = 20L * 60L * 5L;
    public static final long ACT_3_CONCURRENT_QUIET_JITTER_TICKS = 20L * 60L * 5L / 2L;

    /** Finale wind-down exclusive quiet. */
    public static final long WIND_DOWN_EXCLUSIVE_QUIET_BASE_TICKS = 20L * 60L * 15L;
    public static final long WIND_DOWN_EXCLUSIVE_QUIET_JITTER_TICKS = 20L * 60L * 5L;

    /** Finale wind-down concurrent quiet. */
    public static final long WIND_DOWN_CONCURRENT_QUIET_BASE_TICKS = 20L * 60L * 8L;
    public static final long WIND_DOWN_CONCURRENT_QUIET_JITTER_TICKS = 20L * 60L * 4L;

    /** Responsive trigger-service quiet window. */
    public static final long TRIGGER_QUIET_BASE_TICKS = 20L * 60L;
    public static final long TRIGGER_QUIET_JITTER_TICKS = 20L * 60L;

    /** A guaranteed spacing floor between any two directly noticeable events. */
    public static final long NOTICEABLE_EVENT_SPACING_TICKS = 20L * 90L;

    /** Missed scheduled events get a longer, but not brutal, re-roll delay. */
    public static final long MISSED_EVENT_RETRY_BASE_TICKS = 20L * 60L * 3L;
    public static final long MISSED_EVENT_RETRY_JITTER_TICKS = 20L * 60L * 2L;

    /** Events that retry quickly when missed still wait a little. */
    public static final long QUICK_MISSED_EVENT_RETRY_BASE_TICKS = 20L * 60L;
    public static final long QUICK_MISSED_EVENT_RETRY_JITTER_TICKS = 20L * 30L;

    /** After this many consecutive misses in one scheduler, stop bunching rolls. */
    public static final int MAX_MISSED_EVENT_RETRIES = 2;

    /** Weight ramps up towards this extra bonus after enough quiet time. */
    public static final long STALENESS_RAMP_TICKS = 20L * 60L * 20L;
    public static final long STALENESS_MAX_BONUS_PERCENT = 300L;

    /** Repeat falloff offset: weight is 200 / (this + runs) percent. */
    public static final long REPEAT_FALLOFF_RUNS = 2;

    /** Below this Y, from-below events are weighted higher. */
    public static final int DEEP_Y = 0;

    /** Below this Y, from-below events are weighted higher still. */
    public static final int VERY_DEEP_Y = -40;

    /** Repeat-falloff floor, in percent. */
    public static final long REPEAT_FLOOR_PERCENT = 20L;

    /** Act 1 safety net: one progression nudge per this many ticks of play. */
    public static final long ACT_1_SAFETY_NET_INTERVAL_TICKS = 20L * 60L * 15L;

    /** Concurrent quiet applied after the first exclusive start in a fresh world. */
    public static final long OPENING_CONCURRENT_QUIET_TICKS = 20L * 60L * 2L;

    /** Act 3 gate valve: release the gate this long after it was armed. */
    public static final long ACT_THREE_GATE_VALVE_TICKS = 20L * 60L * 20L;

    /** Finale valve: release the finale after this long in act 3. */
    public static final long FINALE_VALVE_TICKS = 20L * 60L * 40L;

    /** How long a waiting priority candidate holds off weighted exclusive picks. */
    public static final long PRIORITY_HOLD_TICKS = 20L * 60L * 5L;

    /** Last candidate-rejection reason logged per arc+event. */
    private static final Map<String, String> LAST_LOGGED_PICK_REFUSALS =
            new ConcurrentHashMap<>();

    /** Rate limit for the "nothing could start" log line. */
    public static final long SKIP_LOG_INTERVAL_TICKS = 1200L;

    /** Fallback safety heartbeat for the opt-in director trace. */
    public static final long DEBUG_EVAL_HEARTBEAT_TICKS = 1200L;

    /** Progression source for the act-1 safety net. */
    private static final ResourceLocation ACT_1_SAFETY_NET_SOURCE =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "act1_safety_net");

    private final ServerLevel level;
    private final UUID arcPlayer;
    private volatile WorldEvent exclusiveEvent = null;
    private final List<WorldEvent> concurrentEvents = new CopyOnWriteArrayList<>();
    private long tickCounter = 0;
    private long freshWorldOpeningTicks = -1;
    /** When the exclusive-priority hold began; -1 while nothing waits on it. */
    private long priorityHoldStartGameTime = -1;
    /**
     * Runtime acknowledgement that the direct startup grace window has ended.
     * Persisted quiet/cooldown state remains authoritative after this point.
     */
    private boolean startupGraceCleared;

    /** Optional event-id gate for tests; production paths use the full registry. */
    private Predicate<ResourceLocation> eventFilter = null;

    /** Saved data, resolved lazily and cached. */
    private volatile EventDirectorSavedData cachedSavedData = null;

    // Test-only overrides for the no-level test constructor path
    private LongSupplier clockForTesting = null;
    private RandomSource randomForTesting = null;
    private BooleanSupplier playerPresentForTesting = null;
    private long lastSkipLogGameTime = Long.MIN_VALUE;
    private final Map<ResourceLocation, EventEligibility.Refusal> debugCandidateReasons =
            new HashMap<>();
    private String debugEvalSignature = null;
    private long debugEvalLastLogGameTime = Long.MIN_VALUE;

    public EventDirector(ServerLevel level) {
        this(level, (EventDirectorSavedData) null);
    }

    /** Test constructor — pass a saved-data instance directly. */
    @VisibleForTesting
    public EventDirector(ServerLevel level, EventDirectorSavedData savedData) {
        this(level, savedData, null);
    }

    /** An arc director scoped to one player. */
    public EventDirector(ServerLevel level, UUID arcPlayer) {
        this(level, null, arcPlayer);
    }

    /** Test constructor with a scoped arc player. */
    @VisibleForTesting
    public EventDirector(ServerLevel level, EventDirectorSavedData savedData, UUID arcPlayer) {
        this.level = level;
        this.cachedSavedData = savedData;
        this.arcPlayer = arcPlayer;
    }

    /** The player this arc is scoped to, or null for the shared scheduler. */
    public UUID getArcPlayer() {
        return arcPlayer;
    }

    /**
     * Called once per server tick.
     * Ticks all active events and, every {@link #EVALUATION_INTERVAL_TICKS},
     * evaluates whether to start a new one.
     */
    public void tick() {
        tickCounter++;
        EventContext ctx = buildContext();

        tickActiveEvents(ctx);
        tickActOneSafetyNet(ctx);
        tickSleeplessNight(ctx);
        tickActThreeGate(ctx);
        tickFinaleValve(ctx);

        // No new starts during the startup grace; afterwards evaluate on the interval.
        if (tickCounter <= currentGraceTicks(ctx)
                || tickCounter % EVALUATION_INTERVAL_TICKS != 0) {
            return;
        }

        evaluateAndStart(ctx);
    }

    /**
     * Fresh worlds get the longer of the normal grace and the configured quiet-start plus jitter.
     * The jitter is rolled once per director and cached. Example: 5 minutes configured plus 1000
     * ticks of jitter gives 7000 ticks at scale 1.0.
     */
    public long currentGraceTicks(EventContext ctx) {
        int quietStartMinutes = ServerConfig.quietStartMinutes();
        // Once the grace is cleared, a zero config or a non-fresh world falls back to the plain
        // scaled startup grace.
        if (!startupGraceCleared
                && quietStartMinutes > 0
                && ctx.persistentState().isFreshWorld()) {
            if (freshWorldOpeningTicks < 0L) {
                // The sentinel -1 means not yet rolled; the value stays fixed across ticks so the
                // grace end does not move.
                freshWorldOpeningTicks = quietStartMinutes * 20L * 60L
                        + ctx.random().nextInt((int) FRESH_WORLD_OPENING_JITTER_TICKS + 1);
            }
            return Math.max(startupGraceTicks(), scalePacingTicks(freshWorldOpeningTicks));
        }
        return startupGraceTicks();
    }

    /** Act 1 safety net: nudge progression after enough time played in act 1. */
    private void tickActOneSafetyNet(EventContext ctx) {
        EventDirectorSavedData savedData = ctx.persistentState();
        if (UefActs.actFor(savedData.getProgression()) != 1) {
            if (savedData.getAct1SafetyNetTicks() != 0L) {
                savedData.setAct1SafetyNetTicks(0L);
            }
            return;
        }
        if (!hasLivingPlayer(ctx)) {
            // The safety-net clock only runs while a player is present.
            return;
        }
        double scale = ServerConfig.pacingScale();
        if (savedData.getAct1SafetyNetScale() != scale) {
            savedData.setAct1SafetyNetScale(scale);
            savedData.setAct1SafetyNetTicks(0L);
        }
        long gameTime = ctx.gameTime();
        long lastAdvance = savedData.getAct1SafetyNetLastAdvanceGameTime();
        long elapsed;
        // Long.MIN_VALUE marks an old save with no marker; one tick is counted so the marker gets
        // written now.
        if (lastAdvance == Long.MIN_VALUE) {
            // Saves without a marker start accumulating from now.
            elapsed = 1L;
        } else {
            elapsed = gameTime - lastAdvance;
            if (elapsed <= 0L) {
                return;
            }
            // Cap the catch-up so one gap cannot jump past the interval.
            elapsed = Math.min(elapsed, EVALUATION_INTERVAL_TICKS);
        }
        savedData.updateAct1SafetyNetLastAdvanceGameTime(gameTime);
        long interval = safetyNetIntervalTicks();
        long ticks = savedData.getAct1SafetyNetTicks() + elapsed;
        // The remainder carries over. Example: an interval of 18000 reached at 18010 leaves 10
        // ticks counted toward the next point.
        if (ticks >= interval) {
            savedData.setAct1SafetyNetTicks(ticks - interval);
            savedData.addProgression(1L, ACT_1_SAFETY_NET_SOURCE);
        } else if (ticks % EVALUATION_INTERVAL_TICKS != 0L && elapsed <= 1L) {
            savedData.updateAct1SafetyNetTicks(ticks);
        } else {
            // Persist on interval boundaries and after catch-up jumps.
            savedData.setAct1SafetyNetTicks(ticks);
        }
    }

    /**
     * Releases the act 3 gate once the bedrock hall is visited, the bedrock
     * door event is done, or the valve expires.
     */
    private void tickActThreeGate(EventContext ctx) {
        EventDirectorSavedData savedData = ctx.persistentState();
        if (savedData.isActThreeGateReleased()) {
            return;
        }
        long gameTime = ctx.gameTime();
        if (savedData.isBedrockHallVisited()) {
            savedData.releaseActThreeGate("bedrock_door", gameTime);
            return;
        }
        // The bedrock door event has run its course and is not running now.
        if (BedrockDoorEvent.isDone(savedData)
                && !isAlreadyActive(BedrockDoorEvent.EVENT_ID)) {
            savedData.releaseActThreeGate("bedrock_door_cap", gameTime);
            return;
        }
        // Arm the valve once progression is high enough or some is pending.
        if (savedData.getProgression() >= EventDirectorSavedData.ACT_THREE_GATE_PROGRESSION
                || savedData.getPendingProgression() > 0L) {
            // Called every tick while armed; the later read relies on the saved data keeping the
            // first armed time. Armed time 0 is treated as unset.
            savedData.setActThreeGateArmedGameTime(gameTime);
            long armed = savedData.getActThreeGateArmedGameTime();
            if (armed > 0L && gameTime - armed
                    >= scalePacingTicks(ACT_THREE_GATE_VALVE_TICKS)) {
                savedData.releaseActThreeGate("valve", gameTime);
            }
        }
    }

    /** Releases the finale after a long enough stay in act 3. */
    private void tickFinaleValve(EventContext ctx) {
        EventDirectorSavedData savedData = ctx.persistentState();
        if (savedData.isFinaleComplete()
                || UefActs.actFor(savedData.getProgression()) < 3) {
            return;
        }
        long gameTime = ctx.gameTime();
        // Called every act-3 tick; the elapsed time below relies on the saved data keeping the
        // first mark.
        savedData.markActThreeStartGameTime(gameTime);
        // While Behind You runs, the valve waits so that its natural finish, handled in
        // onEventFinished, completes the finale instead.
        if (exclusiveEvent != null
                && BehindYouEvent.EVENT_ID.equals(exclusiveEvent.config().id())) {
            return; // wait for its own natural-completion handler
        }
        long inActThree = gameTime - savedData.getActThreeStartGameTime();
        if (inActThree >= scalePacingTicks(FINALE_VALVE_TICKS)) {
            savedData.setFinaleComplete(true);
            LOGGER.info("UEF finale released by valve after {} ticks in act 3", inActThree);
        }
    }

    /**
     * Starts the armed sleepless-night event once its conditions hold,
     * bypassing weighted selection but respecting noticeable-event spacing.
     */
    private void tickSleeplessNight(EventContext ctx) {
        EventDirectorSavedData savedData = ctx.persistentState();
        if (!savedData.isSleeplessNightPending() || savedData.isSleeplessNightDone()) {
            return;
        }
        ServerLevel level = ctx.level();
        if (level == null || ServerConfig.isEventDisabled(SleeplessNightEvent.EVENT_ID)) {
            return;
        }
        EventConfig config = EventRegistry.getConfig(SleeplessNightEvent.EVENT_ID).orElse(null);
        if (config == null) {
            return;
        }
        if (config.dimension().isPresent()
                && !level.dimension().equals(config.dimension().get())) {
            return;
        }
        if (!SleeplessNightEvent.shouldStart(
                savedData.isSleeplessNightPending(),
                savedData.isSleeplessNightDone(),
                savedData.getProgression(),
                level.isNight(),
                hasLivingPlayer(ctx))) {
            return;
        }
        if (isAlreadyActive(SleeplessNightEvent.EVENT_ID)) {
            return;
        }
        if (!isQuietPeriodPermitted(
                savedData.getLastNoticeableStartGameTime(),
                ctx.gameTime(),
                scalePacingTicks(NOTICEABLE_EVENT_SPACING_TICKS))) {
            return;
        }

        WorldEvent candidate = EventRegistry.create(SleeplessNightEvent.EVENT_ID);
        if (candidate == null || !candidate.canStart(ctx)) {
            return;
        }
        try {
            candidate.driveInit(ctx);
            // Always placed in the concurrent list regardless of its configured category, and it
            // does not count against the concurrent quiet.
            concurrentEvents.add(candidate);
            savedData.setLastStartGameTime(candidate.config().id(), ctx.gameTime());
            savedData.setLastNoticeableStartGameTime(ctx.gameTime());
            EventDirectorManager.shareNoticeableStart(this, ctx.gameTime());
            LOGGER.info("Starting armed world event: '{}' in level {}",
                    candidate.config().id(), level.dimension().location());
        } catch (Throwable t) {
            LOGGER.error("Failed to initialize armed event '{}'",
                    SleeplessNightEvent.EVENT_ID, t);
            // A failed init is recorded as an unnatural finish so cooldown and miss bookkeeping
            // still apply.
            onEventFinished(candidate, ctx, false);
        }
    }

    /**
     * Builds an event context snapshot for the current tick.
     */
    public EventContext buildContext() {
        EventDirectorSavedData savedData = getSavedData();
        // The no-level path falls back to a fixed seed and time 0 when no test override is set, so
        // unconfigured tests are deterministic.
        if (level != null) {
            return new EventContext(level, level.getRandom(), level.getGameTime(), savedData, arcPlayer);
        } else {
            // Test-only path: use overridable suppliers so tests can inject time and RNG.
            RandomSource random = randomForTesting != null ? randomForTesting : RandomSource.create(42L);
            long gameTime = clockForTesting != null ? clockForTesting.getAsLong() : 0L;
            return new EventContext(null, random, gameTime, savedData, arcPlayer);
        }
    }

    /**
     * Retrieves the director-scoped persisted data. An arc director loads its per-player
     * data via {@link PlayerArcStorage}; the shared director reads the level-scoped SavedData.
     */
    public EventDirectorSavedData getSavedData() {
        EventDirectorSavedData data = cachedSavedData;
        if (data == null) {
            if (level == null) {
                data = new EventDirectorSavedData();
                cachedSavedData = data;
                return data;
            }
            data = (arcPlayer != null)
                    ? PlayerArcStorage.load(level, arcPlayer)
                    : level.getDataStorage().computeIfAbsent(
                            EventDirectorSavedData.FACTORY, "uef_event_director");
            cachedSavedData = data;
        }
        return data;
    }

    /** Is an event with this id already running, in either slot? */
    public boolean isAlreadyActive(ResourceLocation id) {
        WorldEvent exclusive = this.exclusiveEvent;
        if (exclusive != null && exclusive.config().id().equals(id)) {
            return true;
        }
        for (WorldEvent event : concurrentEvents) {
            if (event.config().id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void tickActiveEvents(EventContext ctx) {
        // Tick exclusive event if active
        WorldEvent exclusive = this.exclusiveEvent;
        if (exclusive != null) {
            try {
                EventLifecycleState state = exclusive.driveTick(ctx);
                if (state == EventLifecycleState.FINISHED && this.exclusiveEvent == exclusive) {
                    this.exclusiveEvent = null;
                    boolean natural = exclusive.completedNaturally();
                    LOGGER.debug("Exclusive event '{}' finished (natural: {}).",
                            exclusive.config().id(), natural);
                    onEventFinished(exclusive, ctx, natural);
                }
            } catch (Throwable t) {
                LOGGER.error("Exception ticking exclusive event '{}'",
                        exclusive.config().id(), t);
                if (this.exclusiveEvent == exclusive) {
                    this.exclusiveEvent = null;
                    onEventFinished(exclusive, ctx, false);
                }
            }
        }

        // Tick concurrent events and remove finished ones
        List<WorldEvent> activeConcurrent = new ArrayList<>(concurrentEvents);
        for (WorldEvent event : activeConcurrent) {
            try {
                EventLifecycleState state = event.driveTick(ctx);
                if (state == EventLifecycleState.FINISHED && concurrentEvents.remove(event)) {
                    boolean natural = event.completedNaturally();
                    LOGGER.debug("Concurrent event '{}' finished (natural: {}).",
                            event.config().id(), natural);
                    onEventFinished(event, ctx, natural);
                }
            } catch (Throwable t) {
                LOGGER.error("Exception ticking concurrent event '{}'",
                        event.config().id(), t);
                concurrentEvents.remove(event);
                onEventFinished(event, ctx, false);
            }
        }
    }

    /**
     * Returns true when a new world event may be interjected.
     *
     * @param lastStartTime  game-time of the most recent event start
     * @param currentGameTime current server/level game-time
     * @param quietDuration  minimum quiet period in game-ticks
     */
    public static boolean isQuietPeriodPermitted(long lastStartTime, long currentGameTime, long quietDuration) {
        if (lastStartTime <= 0) {
            return true;
        }
        return (currentGameTime - lastStartTime) >= quietDuration;
    }

    /** Ticks left in a quiet window. Never negative. */
    public static long quietTicksRemaining(long lastStartTime, long currentGameTime, long quietDuration) {
        if (lastStartTime <= 0) {
            return 0L;
        }
        long elapsed = currentGameTime - lastStartTime;
        // A last start in the future, such as after a clock rewind, reports the full window
        // remaining.
        if (elapsed < 0) {
            return quietDuration;
        }
        return Math.max(0L, quietDuration - elapsed);
    }

    /**
     * The current act derived from UEF progression.
     */
    public static int actFor(long progression) {
        return UefActs.actFor(progression);
    }

    /**
     * One multiplier for every director-owned quiet-time constant. Scale 1.0
     * is a cheap identity; a scale above 1.0 shortens every window and must
     * not let an already tiny tick interval truncate to zero.
     */
    @VisibleForTesting
    public static long scalePacingTicks(long ticks) {
        double scale = ServerConfig.pacingScale();
        if (scale == 1.0) {
            return ticks;
        }
        return Math.max(1L, (long) ((double) ticks / scale));
    }

    /** The scaled equivalent of the "brief" startup grace. */
    public static long startupGraceTicks() {
        return scalePacingTicks(STARTUP_GRACE_TICKS);
    }

    /** Deliberately unscaled. */
    public static long openingConcurrentQuietTicks() {
        return OPENING_CONCURRENT_QUIET_TICKS;
    }

    public static long safetyNetIntervalTicks() {
        return scalePacingTicks(ACT_1_SAFETY_NET_INTERVAL_TICKS);
    }

    /** Quiet base for an act; act 3 and beyond share the act 3 values. */
    private static long quietBaseForAct(int act, boolean exclusive) {
        return switch (act) {
            case 1 -> exclusive ? ACT_1_EXCLUSIVE_QUIET_BASE_TICKS : ACT_1_CONCURRENT_QUIET_BASE_TICKS;
            case 2 -> exclusive ? ACT_2_EXCLUSIVE_QUIET_BASE_TICKS : ACT_2_CONCURRENT_QUIET_BASE_TICKS;
            default -> exclusive ? ACT_3_EXCLUSIVE_QUIET_BASE_TICKS : ACT_3_CONCURRENT_QUIET_BASE_TICKS;
        };
    }

    private static long quietJitterForAct(int act, boolean exclusive) {
        return switch (act) {
            case 1 -> exclusive ? ACT_1_EXCLUSIVE_QUIET_JITTER_TICKS : ACT_1_CONCURRENT_QUIET_JITTER_TICKS;
            case 2 -> exclusive ? ACT_2_EXCLUSIVE_QUIET_JITTER_TICKS : ACT_2_CONCURRENT_QUIET_JITTER_TICKS;
            default -> exclusive ? ACT_3_EXCLUSIVE_QUIET_JITTER_TICKS : ACT_3_CONCURRENT_QUIET_JITTER_TICKS;
        };
    }

    /** Base plus a uniform jitter in [0, jitter]; the finale wind-down has its own values. */
    private static long rollQuietTicks(RandomSource random, long progression, boolean exclusive, boolean finaleComplete) {
        long base = finaleComplete
                ? (exclusive ? WIND_DOWN_EXCLUSIVE_QUIET_BASE_TICKS : WIND_DOWN_CONCURRENT_QUIET_BASE_TICKS)
                : quietBaseForAct(actFor(progression), exclusive);
        long jitter = finaleComplete
                ? (exclusive ? WIND_DOWN_EXCLUSIVE_QUIET_JITTER_TICKS : WIND_DOWN_CONCURRENT_QUIET_JITTER_TICKS)
                : quietJitterForAct(actFor(progression), exclusive);
        // A null random gives the base with no jitter, which makes results deterministic.
        if (random == null) {
            return base;
        }
        // The jitter is inclusive, hence the +1. The (int) cast is fine because every jitter
        // constant fits an int.
        return base + random.nextInt((int) jitter + 1);
    }

    /** A rolled act-based quiet window for the exclusive scheduler. */
    public static long rollExclusiveQuietTicks(RandomSource random, long progression) {
        return rollQuietTicks(random, progression, true, false);
    }

    /** A rolled act-based quiet window for the concurrent scheduler. */
    public static long rollConcurrentQuietTicks(RandomSource random, long progression) {
        return rollQuietTicks(random, progression, false, false);
    }

    /**
     * Rolls an exclusive quiet window from the saved-data facade. A finished
     * finale winds down rather than resuming the same pre-finale quiet curve.
     */
    public static long rollExclusiveQuietTicks(RandomSource random, EventDirectorSavedData savedData) {
        return rollQuietTicks(random, savedData.getProgression(), true, savedData.isFinaleComplete());
    }

    /** Rolls a concurrent quiet window from the saved-data facade. */
    public static long rollConcurrentQuietTicks(RandomSource random, EventDirectorSavedData savedData) {
        return rollQuietTicks(random, savedData.getProgression(), false, savedData.isFinaleComplete());
    }

    /** A trigger-service quiet window, independent of act pacing. */
    public static long rollTriggerQuietTicks(RandomSource random) {
        if (random == null) {
            return TRIGGER_QUIET_BASE_TICKS;
        }
        return TRIGGER_QUIET_BASE_TICKS + random.nextInt((int) TRIGGER_QUIET_JITTER_TICKS + 1);
    }

    /**
     * Rolls a re-arm window after a scheduled candidate is missed.
     */
    public static long rollMissedEventRetryTicks(RandomSource random) {
        if (random == null) {
            return MISSED_EVENT_RETRY_BASE_TICKS;
        }
        return MISSED_EVENT_RETRY_BASE_TICKS + random.nextInt((int) MISSED_EVENT_RETRY_JITTER_TICKS + 1);
    }

    public static long rollQuickMissedEventRetryTicks(RandomSource random) {
        if (random == null) {
            return QUICK_MISSED_EVENT_RETRY_BASE_TICKS;
        }
        return QUICK_MISSED_EVENT_RETRY_BASE_TICKS
                + random.nextInt((int) QUICK_MISSED_EVENT_RETRY_JITTER_TICKS + 1);
    }

    /**
     * Escalates selection pressure for a selectable event that has been quiet
     * for a long time, without changing its configured base weight.
     */
    public static int stalenessMultiplierPercent(OptionalLong lastStartGameTime, long gameTime) {
        if (lastStartGameTime.isEmpty()) {
            return (int) (100L + STALENESS_MAX_BONUS_PERCENT);
        }
        long ticksSinceLastStart = Math.max(0L, gameTime - lastStartGameTime.getAsLong());
        long bonusPercent = Math.min(STALENESS_MAX_BONUS_PERCENT,
                ticksSinceLastStart * 100L / STALENESS_RAMP_TICKS);
        return (int) (100L + bonusPercent);
    }

    /** A rarely-run candidate pushes harder; a repeated candidate backs off. */
    private static long pickWeight(WorldEvent candidate, EventContext ctx) {
        EventDirectorSavedData savedData = ctx.persistentState();
        long stalenessWeight = effectiveStalenessWeight(
                candidate.config().weight(),
                savedData.getLastStartGameTime(candidate.config().id()),
                ctx.gameTime());
        // Repeat falloff only applies after the finale; before it, repeats are not penalised.
        long repeatPercent = savedData.isFinaleComplete()
                ? repeatPercent(savedData.getTriggerCount(candidate.config().id()))
                : 100L;
        long depthPercent = candidate.comesFromBelow() ? depthPercent(arcPlayerOf(ctx)) : 100L;
        // Multiplication runs left to right with integer division, so each factor truncates in
        // turn. Example: 10 × 400 = 4000, then × 100/100, × 66/100 = 2640, then × 150/100 = 3960.
        return stalenessWeight * candidate.weightPercentAt(ctx) / 100L * repeatPercent / 100L
                * depthPercent / 100L;
    }

    /** The arc's own player, resolved from the level — never consult someone else's elevation. */
    private static ServerPlayer arcPlayerOf(EventContext ctx) {
        if (ctx.level() == null || ctx.arcPlayer() == null) {
            return null;
        }
        return ctx.level().getPlayerByUUID(ctx.arcPlayer())
                instanceof ServerPlayer player ? player : null;
    }

    /**
     * Below-surface events are scheduled relative to the arc's own depth. They
     * become more likely in deeper dark and less likely under open sky, without
     * exempting them from timing, cooldowns, or eligibility.
     */
    private static long depthPercent(ServerPlayer player) {
        if (player == null) {
            return 100L;
        }
        return depthPercent(player.getBlockY(),
                player.level().canSeeSky(player.blockPosition().above()));
    }

    /** The depth multiplier given the arc's own y and sky exposure. */
    public static long depthPercent(int y, boolean underOpenSky) {
        // The two y checks are strict less-than. Example: y = -40 gets 150%, y = -41 gets 200%;
        // sky exposure only counts at y ≥ 0.
        if (y < VERY_DEEP_Y) return 200L;
        if (y < DEEP_Y) return 150L;
        return underOpenSky ? 75L : 100L;
    }

    /**
     * Repeat falloff by completed runs: 100%, then 66%, 50% and so on.
     * It never drops below the floor.
     */
    public static long repeatPercent(int timesRun) {
        // Example: 0 runs gives 200/2 = 100; 1 run gives 66; 2 runs give 50; 9 runs give 18, which
        // the floor raises to 20. Negative counts are treated as 0.
        long percent = 200L / (REPEAT_FALLOFF_RUNS + Math.max(0, timesRun));
        return Math.max(REPEAT_FLOOR_PERCENT, percent);
    }

    /** The actually-effective base-weight used by weighted pick, exposed for tests. */
    public static long effectiveStalenessWeight(int baseWeight, OptionalLong lastStartGameTime, long gameTime) {
        // Zero or negative base weights always yield 0, so staleness can never revive a disabled
        // weight.
        if (baseWeight <= 0) {
            return 0L;
        }
        return (long) baseWeight * stalenessMultiplierPercent(lastStartGameTime, gameTime);
    }

    private void evaluateAndStart(EventContext ctx) {
        EventDirectorSavedData savedData = ctx.persistentState();
        long gameTime = ctx.gameTime();

        boolean exclusiveQuietPermitted = isQuietPeriodPermitted(
                savedData.getLastExclusiveStartGameTime(),
                gameTime,
                savedData.getExclusiveQuietTicks());
        boolean concurrentQuietPermitted = isQuietPeriodPermitted(
                savedData.getLastConcurrentStartGameTime(),
                gameTime,
                savedData.getConcurrentQuietTicks());
        // Minimum spacing between noticeable events, shared by both slots.
        long noticeableSpacingTicks = scalePacingTicks(NOTICEABLE_EVENT_SPACING_TICKS);
        boolean noticeableSpacingPermitted = isQuietPeriodPermitted(
                savedData.getLastNoticeableStartGameTime(),
                gameTime,
                noticeableSpacingTicks);

        boolean exclusiveFree = exclusiveEvent == null && exclusiveQuietPermitted
                && noticeableSpacingPermitted;
        boolean concurrentFree = concurrentEvents.size() < MAX_CONCURRENT_MODIFIERS
                && concurrentQuietPermitted && noticeableSpacingPermitted;

        if (DebugLog.isEnabled()) {
            logDebugEvaluation(ctx, exclusiveFree, concurrentFree);
        }

        // Floor-held blocks any other scheduled inserts.
        if (exclusiveEvent != null && exclusiveEvent.blocksOtherEvents()) {
            logSkipIfDue(ctx);
            return;
        }

        // Neither slot is free — nothing to roll. Skip the candidate collection
        // entirely; this is the common case on every evaluation inside a quiet period.
        if (!exclusiveFree && !concurrentFree) {
            logSkipIfDue(ctx);
            return;
        }

        List<WorldEvent> exclusiveCandidates = new ArrayList<>();
        List<WorldEvent> concurrentCandidates = new ArrayList<>();

        for (EventConfig config : EventRegistry.getAllConfigs()) {
            try {
                // Zero-weight, trigger-only, test-filtered and config-disabled events are never
                // scheduled here; trigger-only events start only through tryStartTriggered.
                if (config.weight() <= 0 || TriggerRegistry.isTriggerOnly(config.id())
                        || (eventFilter != null && !eventFilter.test(config.id()))
                        || ServerConfig.isEventDisabled(config.id())) {
                    continue;
                }
                if (config.category() == EventCategory.EXCLUSIVE && !exclusiveFree) {
                    continue;
                }
                if (config.category() == EventCategory.CONCURRENT && !concurrentFree) {
                    continue;
                }
                // Same event is not allowed to stack while already active in this
                // director, or while another local arc-player has claimed it.
                if (isAlreadyActive(config.id())
                        || EventDirectorManager.isActiveInAnotherArc(this, config.id())) {
                    continue;
                }
                // Check event's own cooldown
                if (ctx.persistentState().isOnCooldown(config.id(), ctx.gameTime())) {
                    continue;
                }
                // World filter mirror: a dimension-specific event can never start in the
                // wrong world.
                if (!matchesConfig(config, ctx)) {
                    continue;
                }

                WorldEvent candidate = EventRegistry.create(config.id());
                if (candidate == null) {
                    continue;
                }
                // A factory must hand back a fresh DORMANT instance; reusing a live one would give
                // two slots the same object.
                if (candidate.state() != EventLifecycleState.DORMANT) {
                    LOGGER.warn("Event factory for '{}' returned candidate in state {}; skipping.",
                            config.id(), candidate.state());
                    continue;
                }
                if (candidate.isSpent(ctx)) {
                    continue;
                }
                if (config.category() == EventCategory.EXCLUSIVE) {
                    exclusiveCandidates.add(candidate);
                } else {
                    concurrentCandidates.add(candidate);
                }
            } catch (Throwable t) {
                // A buggy candidate must not abort candidate collection and leave
                // every other eligible event unrollable for the session.
                LOGGER.error("Error evaluating candidate event '{}'", config.id(), t);
            }
        }

        // Tally refusals up front only when there is a pool to pick from.
        String refusalTally = (exclusiveCandidates.isEmpty() && concurrentCandidates.isEmpty())
                ? null : buildRefusalTally(ctx);

        boolean startedSomething = false;
        boolean openingQuietApplied = false;
        if (exclusiveFree && !exclusiveCandidates.isEmpty()) {
            List<WorldEvent> eligiblePool = List.copyOf(exclusiveCandidates);
            String eligibleSummary = formatEligiblePool(eligiblePool, ctx);
            ResourceLocation avoidExclusive = savedData.getLastScheduledExclusiveId();
            // Priority candidates wait a bounded hold before weighted picks resume.
            boolean priorityWaiting = hasPriorityCandidate(exclusiveCandidates, ctx, avoidExclusive);
            // Priority picks run first and remove every priority candidate they try from the list,
            // so the weighted fallback only sees ones they did not try.
            WorldEvent selected = pickPriority(exclusiveCandidates, ctx, avoidExclusive);
            // A waiting priority candidate that cannot start yet holds weighted picks off for up
            // to PRIORITY_HOLD_TICKS (scaled), measured from the first evaluation that saw it
            // waiting.
            if (selected == null && priorityWaiting) {
                if (priorityHoldStartGameTime < 0) {
                    priorityHoldStartGameTime = gameTime;
                }
                if (gameTime - priorityHoldStartGameTime >= scalePacingTicks(PRIORITY_HOLD_TICKS)) {
                    selected = pickStartable(exclusiveCandidates, ctx, avoidExclusive);
                }
            } else if (selected == null) {
                selected = pickStartable(exclusiveCandidates, ctx, avoidExclusive);
            }
            // The hold clock resets on any start or once nothing priority waits, so a later wait
            // gets a full hold again.
            if (selected != null || !priorityWaiting) {
                priorityHoldStartGameTime = -1L;
            }
            if (selected != null) {
                LOGGER.info("Starting EXCLUSIVE world event: '{}' in level {}",
                        selected.config().id(),
                        level != null ? level.dimension().location() : "test_level");
                try {
                    selected.driveInit(ctx);
                    exclusiveEvent = selected;
                    savedData.setLastScheduledExclusiveId(selected.config().id());
                    savedData.setLastStartGameTime(selected.config().id(), ctx.gameTime());
                    savedData.setLastNoticeableStartGameTime(ctx.gameTime());
                    EventDirectorManager.shareNoticeableStart(this, ctx.gameTime());
                    long quietTicks = rollExclusiveQuietTicks(ctx.random(), savedData);
                    savedData.setLastExclusiveStartGameTime(ctx.gameTime());
                    savedData.setExclusiveQuietTicks(quietTicks);
                    // The first exclusive start in a fresh world also fences the concurrent slot
                    // for a fixed, unscaled window. Max(1, time) keeps the stamp above 0, which
                    // isQuietPeriodPermitted would treat as "never started".
                    if (savedData.consumeFreshWorld()) {
                        savedData.setLastConcurrentStartGameTime(Math.max(1L, ctx.gameTime()));
                        savedData.setConcurrentQuietTicks(openingConcurrentQuietTicks());
                        openingQuietApplied = true;
                    }
                    startedSomething = true;
                    logPick("exclusive", selected, eligiblePool.size(), eligibleSummary,
                            refusalTally != null ? refusalTally : buildRefusalTally(ctx));
                    logDebugPick(ctx, "exclusive", selected, eligiblePool, quietTicks);
                } catch (Throwable t) {
                    // A broken event must not escape the server tick.
                    LOGGER.error("Failed to initialize exclusive event '{}'", selected.config().id(), t);
                    onEventFinished(selected, ctx, false);
                }
            }
        }

        // The noticeable spacing is checked again because an exclusive start in this same
        // evaluation just stamped it; this keeps the two slots from starting together.
        if (!openingQuietApplied
                && concurrentFree
                && !concurrentCandidates.isEmpty()
                && isQuietPeriodPermitted(savedData.getLastNoticeableStartGameTime(),
                gameTime, noticeableSpacingTicks)) {
            List<WorldEvent> eligiblePool = List.copyOf(concurrentCandidates);
            String eligibleSummary = formatEligiblePool(eligiblePool, ctx);
            ResourceLocation avoidConcurrent = savedData.getLastScheduledConcurrentId();
            WorldEvent selected = pickPriority(concurrentCandidates, ctx, avoidConcurrent);
            if (selected == null) {
                selected = pickStartable(concurrentCandidates, ctx, avoidConcurrent);
            }
            if (selected != null) {
                LOGGER.info("Starting CONCURRENT world event: '{}' in level {}",
                        selected.config().id(),
                        level != null ? level.dimension().location() : "test_level");
                try {
                    selected.driveInit(ctx);
                    concurrentEvents.add(selected);
                    savedData.setLastScheduledConcurrentId(selected.config().id());
                    savedData.setLastStartGameTime(selected.config().id(), ctx.gameTime());
                    // Fog is not noticeable, so it neither stamps nor shares the spacing other
                    // events must respect.
                    if (isNoticeableEvent(selected)) {
                        savedData.setLastNoticeableStartGameTime(ctx.gameTime());
                        EventDirectorManager.shareNoticeableStart(this, ctx.gameTime());
                    }
                    long quietTicks = rollConcurrentQuietTicks(ctx.random(), savedData);
                    // Act-1 fog still gets its per-event start time, but the slot quiet is left as
                    // it was and the debug line reports a zero wait.
                    if (consumesConcurrentQuiet(selected, savedData)) {
                        savedData.setLastConcurrentStartGameTime(ctx.gameTime());
                        savedData.setConcurrentQuietTicks(quietTicks);
                    } else {
                        quietTicks = 0L;
                    }
                    startedSomething = true;
                    logPick("concurrent", selected, eligiblePool.size(), eligibleSummary,
                            refusalTally != null ? refusalTally : buildRefusalTally(ctx));
                    logDebugPick(ctx, "concurrent", selected, eligiblePool, quietTicks);
                } catch (Throwable t) {
                    // Same isolation as the exclusive branch.
                    LOGGER.error("Failed to initialize concurrent event '{}'", selected.config().id(), t);
                    onEventFinished(selected, ctx, false);
                }
            }
        }

        if (!startedSomething) {
            logSkipIfDue(ctx, refusalTally);
        }
    }

    /**
     * Fog in act 1 runs alongside the scheduler without consuming the
     * concurrent quiet; in later acts it consumes it like any other event.
     */
    private static boolean consumesConcurrentQuiet(WorldEvent event,
                                                   EventDirectorSavedData savedData) {
        if (event == null || savedData == null
                || !FogThickeningEvent.EVENT_ID.equals(event.config().id())) {
            return true;
        }
        return UefActs.actFor(savedData.getProgression()) != 1;
    }

    private static boolean isNoticeableEvent(WorldEvent event) {
        return event != null
                && !FogThickeningEvent.EVENT_ID.equals(event.config().id());
    }

    private String formatEligiblePool(List<WorldEvent> pool, EventContext ctx) {
        StringBuilder weights = new StringBuilder();
        for (WorldEvent candidate : pool) {
            if (weights.length() > 0) {
                weights.append(", ");
            }
            long effectiveWeight = pickWeight(candidate, ctx);
            weights.append(candidate.config().id()).append(" w=").append(effectiveWeight);
        }
        return weights.toString();
    }

    /**
     * Compact quiet-state summary for the optional debug trace. State lines are
     * change-gated, with a periodic heartbeat.
     */
    private void logDebugEvaluation(EventContext ctx, boolean exclusiveFree, boolean concurrentFree) {
        EventDirectorSavedData savedData = ctx.persistentState();
        long gameTime = ctx.gameTime();
        long exclusiveQuietLeft = quietTicksRemaining(savedData.getLastExclusiveStartGameTime(),
                gameTime, savedData.getExclusiveQuietTicks());
        long concurrentQuietLeft = quietTicksRemaining(savedData.getLastConcurrentStartGameTime(),
                gameTime, savedData.getConcurrentQuietTicks());
        long noticeableQuietLeft = quietTicksRemaining(savedData.getLastNoticeableStartGameTime(),
                gameTime, scalePacingTicks(NOTICEABLE_EVENT_SPACING_TICKS));

        // The signature leaves out the remaining-time values, so countdowns alone do not re-log;
        // only the heartbeat does.
        String signature = exclusiveFree + "|" + concurrentFree + "|" + isFloorHeld()
                + "|" + (exclusiveEvent != null ? exclusiveEvent.config().id() : "none")
                + "|" + concurrentEvents.size()
                + "|" + savedData.getProgression()
                + "|" + UefActs.actFor(savedData.getProgression());
        if (debugEvaluationDue(signature, debugEvalSignature, gameTime,
                debugEvalLastLogGameTime, DEBUG_EVAL_HEARTBEAT_TICKS)) {
            debugEvalSignature = signature;
            debugEvalLastLogGameTime = gameTime;
            DebugLog.log(ctx, "DIRECTOR", "eval exclusiveFree=" + exclusiveFree
                    + " concurrentFree=" + concurrentFree
                    + " floorHeld=" + isFloorHeld()
                    + " exclusiveQuietLeft=" + exclusiveQuietLeft + "t"
                    + " concurrentQuietLeft=" + concurrentQuietLeft + "t"
                    + " noticeableQuietLeft=" + noticeableQuietLeft + "t"
                    + " exclusiveSlot=" + (exclusiveEvent != null ? exclusiveEvent.config().id() : "none")
                    + " concurrentSlots=" + concurrentEvents.size() + "/" + MAX_CONCURRENT_MODIFIERS
                    + " progression=" + savedData.getProgression()
                    + " act=" + UefActs.actFor(savedData.getProgression()));
        }

        for (EventConfig config : EventRegistry.getAllConfigs()) {
            EventEligibility.Refusal reason;
            String detail;
            try {
                EventEligibility.Assessment assessment = EventEligibility.assess(this, ctx, config);
                reason = assessment.refusal();
                detail = assessment.describe();
                // Show the remaining cooldown time.
                if (reason == EventEligibility.Refusal.COOLDOWN) {
                    detail += " cooldownLeft="
                            + (savedData.getCooldownExpiry(config.id()) - gameTime) + "t";
                }
            } catch (Throwable t) {
                reason = EventEligibility.Refusal.ERROR;
                detail = "evaluation error (" + t + ")";
            }
            // Candidate reasons are edge-triggered: only a changed reason is logged.
            if (debugCandidateReasonChanged(
                    debugCandidateReasons.get(config.id()), reason)) {
                debugCandidateReasons.put(config.id(), reason);
                DebugLog.log(ctx, "DIRECTOR", "candidate " + config.id() + ": " + detail);
            }
        }
    }

    @VisibleForTesting
    public static boolean debugEvaluationDue(String currentSignature, String lastSignature,
                                             long gameTime, long lastLogGameTime,
                                             long heartbeatTicks) {
        if (!Objects.equals(currentSignature, lastSignature)) {
            return true;
        }
        if (lastLogGameTime == Long.MIN_VALUE) {
            return true;
        }
        return gameTime - lastLogGameTime >= heartbeatTicks;
    }

    @VisibleForTesting
    public static boolean debugCandidateReasonChanged(EventEligibility.Refusal previous,
                                                      EventEligibility.Refusal current) {
        return previous != current;
    }

    /** Logs a scheduled choice and the weights that shaped it. */
    private void logDebugPick(EventContext ctx, String slot, WorldEvent selected,
                              List<WorldEvent> pool, long quietTicks) {
        if (!DebugLog.isEnabled()) {
            return;
        }
        StringBuilder weights = new StringBuilder();
        for (WorldEvent candidate : pool) {
            long effectiveWeight = pickWeight(candidate, ctx);
            if (weights.length() > 0) {
                weights.append(", ");
            }
            weights.append(candidate.config().id()).append("=").append(effectiveWeight);
        }
        DebugLog.log(ctx, "DIRECTOR", "pick slot=" + slot
                + " event=" + selected.config().id()
                + " weights=[" + weights + "]"
                + " nextWait=" + quietTicks + "t");
    }

    /**
     * A scheduled pick just started an event. One line says what was eligible,
     * what the pick looked like, and which candidates refused and why.
     */
    private void logPick(String slot, WorldEvent selected, int eligibleCount,
                         String eligibleSummary, String tally) {
        if (!LOGGER.isInfoEnabled()) {
            return;
        }
        String effectiveTally = tally != null ? tally : "refusals=none ready=0";
        LOGGER.info("[pick] slot={} event={} eligible={} [{}] {}",
                slot, selected.config().id(), eligibleCount, eligibleSummary, effectiveTally);
    }

    /**
     * The scheduler has nothing to start this cycle. Gated to one line per
     * {@link #SKIP_LOG_INTERVAL_TICKS}: visible enough to refute "the mod is
     * not ticking", short enough not to drown a log.
     */
    private void logSkipIfDue(EventContext ctx) {
        logSkipIfDue(ctx, null);
    }

    private void logSkipIfDue(EventContext ctx, String preparedTally) {
        if (!LOGGER.isInfoEnabled()) {
            return;
        }
        long gameTime = ctx.gameTime();
        if (lastSkipLogGameTime != Long.MIN_VALUE
                && gameTime - lastSkipLogGameTime < SKIP_LOG_INTERVAL_TICKS) {
            return;
        }
        // Logging is rate-limited first and only then tallied, so the tally is skipped between log
        // lines. A null tally does not advance the log timer.
        String tally = preparedTally != null ? preparedTally : buildRefusalTally(ctx);
        if (tally == null) {
            return; // nothing assessed in this dimension
        }
        lastSkipLogGameTime = gameTime;
        LOGGER.info("[skip] {}", tally);
    }

    /**
     * "refusals=&lt;reason&gt;=&lt;count&gt;,... ready=&lt;count&gt;" — every event
     * assessed, the reason counted. Same-dimension only: foreign-dimension events
     * are never considered at all, so tallying them would drown the real story.
     */
    @VisibleForTesting
    public String buildRefusalTally(EventContext ctx) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int assessed = 0;
        for (EventConfig config : EventRegistry.getAllConfigs()) {
            // Foreign-dimension configs are skipped only when a level exists; without one, every
            // config counts.
            if (isForeignDimension(ctx, config)) {
                continue;
            }
            assessed++;
            try {
                EventEligibility.Assessment assessment =
                        EventEligibility.assess(this, ctx, config);
                counts.merge(assessment.ready() ? "ready" : assessment.tallyKey(), 1, Integer::sum);
            } catch (Throwable t) {
                counts.merge("error", 1, Integer::sum);
            }
        }
        if (assessed == 0) {
            return null; // nothing evaluable in this dimension
        }
        StringBuilder refusals = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if ("ready".equals(entry.getKey())) {
                continue;
            }
            if (refusals.length() > 0) {
                refusals.append(',');
            }
            refusals.append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (refusals.length() == 0) {
            refusals.append("none");
        }
        return "refusals=" + refusals
                + " ready=" + counts.getOrDefault("ready", 0);
    }

    private static boolean isForeignDimension(EventContext ctx, EventConfig config) {
        return ctx.level() != null && config.dimension().isPresent()
                && !ctx.level().dimension().equals(config.dimension().get());
    }

    /** Whether a priority candidate, other than the one to avoid, is waiting. */
    private static boolean hasPriorityCandidate(List<WorldEvent> candidates, EventContext ctx,
                                                ResourceLocation avoidId) {
        for (WorldEvent candidate : candidates) {
            // Avoiding the last scheduled id only applies when another candidate exists; a lone
            // candidate is never avoided.
            if (candidate.isPriorityPick(ctx)
                    && !(avoidId != null && candidates.size() > 1 && avoidId.equals(candidate.config().id()))) {
                return true;
            }
        }
        return false;
    }

    /** The first startable priority candidate; every tried priority candidate leaves the pool. */
    private static WorldEvent pickPriority(List<WorldEvent> candidates, EventContext ctx,
                                           ResourceLocation avoidId) {
        // Each tried candidate is removed and the index stepped back so that none are skipped.
        // Candidates that throw also leave the pool.
        for (int i = 0; i < candidates.size(); i++) {
            WorldEvent candidate = candidates.get(i);
            if (!candidate.isPriorityPick(ctx)
                    || (avoidId != null && candidates.size() > 1 && avoidId.equals(candidate.config().id()))) {
                continue;
            }
            candidates.remove(i);
            i--;
            boolean canStart;
            try {
                canStart = candidate.canStart(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error evaluating priority candidate event '{}'", candidate.config().id(), t);
                continue;
            }
            if (canStart) {
                return candidate;
            }
            DebugLog.log(ctx, "DIRECTOR", "priority " + candidate.config().id()
                    + " refused: " + candidate.getCanStartFailureReason());
        }
        return null;
    }

    private static WorldEvent pickStartable(List<WorldEvent> candidates, EventContext ctx,
                                            ResourceLocation avoidId) {
        // Weights are computed once per candidate object before any draws, so they stay stable as
        // refused entries drop out. Identity keys are used because distinct instances may be
        // equal.
        Map<WorldEvent, Long> effectiveWeights = new IdentityHashMap<>();
        for (WorldEvent candidate : candidates) {
            effectiveWeights.put(candidate, pickWeight(candidate, ctx));
        }

        WorldEvent avoided = null;
        // The last scheduled event is held back from the draws unless it is the only candidate,
        // and it is tried only after every other candidate has refused.
        if (avoidId != null && candidates.size() > 1) {
            for (int i = 0; i < candidates.size(); i++) {
                if (avoidId.equals(candidates.get(i).config().id())) {
                    avoided = candidates.remove(i);
                    break;
                }
            }
        }

        // Weighted draws until one candidate can start; refused candidates leave the pool.
        while (!candidates.isEmpty()) {
            WorldEvent candidate = weightedPick(candidates, ctx.random(),
                    c -> effectiveWeights.getOrDefault(c, 0L));
            if (candidate == null) {
                break;
            }
            boolean canStart;
            try {
                canStart = candidate.canStart(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error evaluating candidate event '{}'", candidate.config().id(), t);
                candidates.remove(candidate);
                continue;
            }
            if (canStart) {
                return candidate;
            }
            logPickRefusal(ctx, candidate);
            candidates.remove(candidate);
        }
        // The previously scheduled event is the last resort.
        if (avoided != null) {
            boolean canStart;
            try {
                canStart = avoided.canStart(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error evaluating previously started candidate event '{}'", avoided.config().id(), t);
                canStart = false;
            }
            if (canStart) {
                return avoided;
            }
        }
        return null;
    }

    /**
     * Why the weighted candidate refused. Edge-triggered by reason — a
     * candidate refused minute after minute for the same reason logs once;
     * a changed reason reports again.
     */
    private static void logPickRefusal(EventContext ctx, WorldEvent candidate) {
        if (!DebugLog.isEnabled()) {
            return;
        }
        String reason = Objects.requireNonNullElse(
                candidate.getCanStartFailureReason(), "canStart false, no reason given");
        String key = ctx.arcPlayer() + "|" + candidate.config().id();
        // The map is static and shared by all directors; keying by arc player keeps arcs apart.
        // Put returns the previous reason, so an unchanged reason is not logged again.
        if (reason.equals(LAST_LOGGED_PICK_REFUSALS.put(key, reason))) {
            return;
        }
        DebugLog.log(ctx, "DIRECTOR", "pick " + candidate.config().id() + " refused: " + reason);
    }

    /**
     * Selects one candidate with weight proportional to its base-weight.
     * Exposed as a public static method for unit testing.
     */
    public static WorldEvent weightedPick(List<WorldEvent> candidates, RandomSource random) {
        return weightedPick(candidates, random, c -> Math.max(0, c.config().weight()));
    }

    /** Weighted select with explicit weight supplier (supports staleness multiplier). */
    public static WorldEvent weightedPick(List<WorldEvent> candidates, RandomSource random,
                                          ToLongFunction<WorldEvent> weightFunction) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        long totalWeight = 0;
        for (WorldEvent c : candidates) {
            totalWeight += Math.max(0, weightFunction.applyAsLong(c));
        }
        // Zero total weight, or one that overflows int, falls back to a uniform pick. nextInt
        // takes an int bound, so the cumulative walk needs the total to fit.
        if (totalWeight <= 0 || totalWeight > Integer.MAX_VALUE) {
            return candidates.get(random.nextInt(candidates.size()));
        }

        // Example: weights 1 and 3 give a roll in 0..3; roll 0 picks the first, rolls 1 to 3 pick
        // the second.
        int roll = random.nextInt((int) totalWeight);
        long cumulative = 0;
        for (WorldEvent c : candidates) {
            cumulative += Math.max(0, weightFunction.applyAsLong(c));
            if (roll < cumulative) {
                return c;
            }
        }
        // Reached only if weights change between the two passes.
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Records a finished, failed or cancelled run: sets its cooldown, updates miss streaks and may
     * re-arm the slot quiet. Every removal path in this class calls it exactly once per run, after
     * the event has left its slot, so a second call would double-count misses.
     */
    private void onEventFinished(WorldEvent event, EventContext ctx, boolean natural) {
        EventDirectorSavedData savedData = ctx.persistentState();
        ResourceLocation id = event.config().id();
        // An event-supplied override wins for confirmed runs and short retries; the unconfirmed
        // finale-complete and miss-cap cases below replace it with the configured cooldown.
        long cooldownTicks = event.finishedCooldownOverrideTicks()
                .orElse(event.config().cooldownTicks());
        boolean confirmed = event.lastRunConfirmed();
        int eventMissStreak = savedData.getEventMissStreak(id);

        // A naturally finished Behind You completes the finale and starts the
        // wind-down quiet on both slots.
        if (natural && BehindYouEvent.EVENT_ID.equals(id)) {
            savedData.setFinaleComplete(true);
            long quietFrom = ctx.gameTime();
            savedData.setLastExclusiveStartGameTime(quietFrom);
            savedData.setExclusiveQuietTicks(rollExclusiveQuietTicks(ctx.random(), savedData));
            savedData.setLastConcurrentStartGameTime(quietFrom);
            savedData.setConcurrentQuietTicks(rollConcurrentQuietTicks(ctx.random(), savedData));
        }

        // An unconfirmed run after the finale or at the miss cap pays the full
        // configured cooldown.
        String cooldownReason;
        // The reason string only feeds the debug line; the cooldown override logic below mirrors
        // these branches.
        if (confirmed) {
            cooldownReason = "confirmed";
        } else if (savedData.isFinaleComplete()) {
            cooldownReason = "finale-complete";
        } else if (eventMissStreak >= MAX_MISSED_EVENT_RETRIES) {
            cooldownReason = "miss-cap";
        } else {
            cooldownReason = "short-retry";
        }
        if (!confirmed && savedData.isFinaleComplete()) {
            cooldownTicks = event.config().cooldownTicks();
        } else if (!confirmed && eventMissStreak >= MAX_MISSED_EVENT_RETRIES) {
            cooldownTicks = event.config().cooldownTicks();
        }
        savedData.recordEventFinished(id, ctx.gameTime(), cooldownTicks, natural);
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "result " + id + " natural=" + natural
                    + " confirmed=" + confirmed
                    + " category=" + event.config().category()
                    + " missStreak=" + eventMissStreak
                    + " cooldown=" + cooldownTicks + "t reason=" + cooldownReason);
        }

        EventCategory category = event.config().category();
        if (confirmed) {
            savedData.setConsecutiveMisses(category, 0);
            savedData.setEventMissStreak(id, 0);
            return;
        }
        // Act-1 fog neither consumes nor re-arms the concurrent quiet, so its misses leave both
        // the streak and the slot timers alone.
        if (!consumesConcurrentQuiet(event, savedData)) {
            return;
        }

        savedData.setEventMissStreak(id, eventMissStreak + 1);
        // After the finale a miss re-rolls the full wind-down quiet for its own slot rather than
        // taking a short retry.
        if (savedData.isFinaleComplete()) {
            if (category == EventCategory.EXCLUSIVE) {
                savedData.setLastExclusiveStartGameTime(ctx.gameTime());
                savedData.setExclusiveQuietTicks(rollExclusiveQuietTicks(ctx.random(), savedData));
            } else {
                savedData.setLastConcurrentStartGameTime(ctx.gameTime());
                savedData.setConcurrentQuietTicks(rollConcurrentQuietTicks(ctx.random(), savedData));
            }
            return;
        }

        int consecutiveMisses = savedData.getConsecutiveMisses(category);
        // Caps bunched retries: once a category has missed this many times in a row, misses stop
        // pulling the quiet window earlier until a confirmed run resets the count.
        if (consecutiveMisses >= MAX_MISSED_EVENT_RETRIES) {
            // At the cap, leave any already-advanced quiet untouched.
            return;
        }

        long retryAnchor = ctx.gameTime();
        // Anchoring at the event's start makes the retry window partly spent already. Example: an
        // event that ran 600 ticks with a 3600-tick retry leaves about 3000 ticks of quiet after
        // it ends.
        if (UefActs.actFor(savedData.getProgression()) == 1) {
            // In act 1 the retry window is anchored at the event's start.
            retryAnchor = Math.max(0L, ctx.gameTime() - event.ticksActive());
        }
        long retryTicks = event.retriesQuicklyWhenMissed()
                ? rollQuickMissedEventRetryTicks(ctx.random())
                : rollMissedEventRetryTicks(ctx.random());
        // Only the comparison uses the scaled length; the quiet ticks stored below stay unscaled.
        long retryEnd = retryAnchor + scalePacingTicks(retryTicks);
        if (category == EventCategory.EXCLUSIVE) {
            long pendingEnd = savedData.getLastExclusiveStartGameTime()
                    + savedData.getExclusiveQuietTicks();
            // Only shortens the pending quiet, never lengthens it; a window that has already
            // expired is always replaced. Example: pending end 10000, now 8000, retry end 9000
            // wins; a retry end of 12000 is ignored.
            if (pendingEnd <= ctx.gameTime() || retryEnd < pendingEnd) {
                savedData.setLastExclusiveStartGameTime(retryAnchor);
                savedData.setExclusiveQuietTicks(retryTicks);
            }
        } else {
            long pendingEnd = savedData.getLastConcurrentStartGameTime()
                    + savedData.getConcurrentQuietTicks();
            if (pendingEnd <= ctx.gameTime() || retryEnd < pendingEnd) {
                savedData.setLastConcurrentStartGameTime(retryAnchor);
                savedData.setConcurrentQuietTicks(retryTicks);
            }
        }
        savedData.setConsecutiveMisses(category, consecutiveMisses + 1);
    }

    /**
     * Cancels a running event by ID, if it is currently active.
     * Used by admin and external callers.
     * @param id The resource location of the event to cancel.
     * @return true if an active event was cancelled, false otherwise.
     */
    public boolean cancelEvent(ResourceLocation id) {
        // Calls from other threads block for up to 5 seconds on the server thread and return false
        // on interrupt, timeout or failure.
        if (level != null && level.getServer() != null && !level.getServer().isSameThread()) {
            try {
                return level.getServer().submit(() -> cancelEvent(id)).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.error("Interrupted while executing cancelEvent on server thread for '{}'", id, e);
                return false;
            } catch (TimeoutException e) {
                LOGGER.error("Timed out waiting for server thread in cancelEvent for '{}'", id, e);
                return false;
            } catch (Exception e) {
                LOGGER.error("Failed to execute cancelEvent on server thread for '{}'", id, e);
                return false;
            }
        }

        EventContext ctx = buildContext();

        WorldEvent exclusive = this.exclusiveEvent;
        if (exclusive != null && exclusive.config().id().equals(id)) {
            // The slot is cleared before cancel so that the cancel, and any re-entry from it, sees
            // the slot as empty.
            this.exclusiveEvent = null;
            LOGGER.info("Admin/External cancel: EXCLUSIVE event '{}' cancelled.", id);
            exclusive.cancel(ctx);
            onEventFinished(exclusive, ctx, false);
            return true;
        }

        for (WorldEvent event : concurrentEvents) {
            if (event.config().id().equals(id)) {
                if (concurrentEvents.remove(event)) {
                    LOGGER.info("Admin/External cancel: CONCURRENT event '{}' cancelled.", id);
                    event.cancel(ctx);
                    onEventFinished(event, ctx, false);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Force starts a world event by its ID immediately, bypassing quiet timers and cooldowns.
     * Refuses if the event is already active or its category slot is full.
     * Used by admin and external callers.
     * @param id The resource location of the event to force start.
     * @return true if the event was successfully started.
     */
    public boolean forceStartEvent(ResourceLocation id) {
        if (level != null && level.getServer() != null && !level.getServer().isSameThread()) {
            try {
                return level.getServer().submit(() -> forceStartEvent(id)).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.error("Interrupted while executing forceStartEvent on server thread for '{}'", id, e);
                return false;
            } catch (TimeoutException e) {
                LOGGER.error("Timed out waiting for server thread in forceStartEvent for '{}'", id, e);
                return false;
            } catch (Exception e) {
                LOGGER.error("Failed to execute forceStartEvent on server thread for '{}'", id, e);
                return false;
            }
        }

        WorldEvent candidate = EventRegistry.create(id);
        return forceStartEvent(candidate);
    }

    /**
     * Forces a specific world event instance to start immediately.
     * Refuses if the event is already active or its category slot is full.
     * @param candidate The world event instance to start.
     * @return true if the event was successfully started, false otherwise.
     */
    public boolean forceStartEvent(WorldEvent candidate) {
        if (candidate == null) {
            return false;
        }

        if (level != null && level.getServer() != null && !level.getServer().isSameThread()) {
            try {
                return level.getServer().submit(() -> forceStartEvent(candidate)).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.error("Interrupted while executing forceStartEvent on server thread for '{}'", candidate.config().id(), e);
                return false;
            } catch (TimeoutException e) {
                LOGGER.error("Timed out waiting for server thread in forceStartEvent for '{}'", candidate.config().id(), e);
                return false;
            } catch (Exception e) {
                LOGGER.error("Failed to execute forceStartEvent on server thread for '{}'", candidate.config().id(), e);
                return false;
            }
        }

        return forceStartEventInternal(candidate, null);
    }

    /**
     * Eligibility-gated start for the trigger dispatcher. Refusals are checked
     * in this order:
     *
     * <ol>
     *   <li>Event disabled in the server config.</li>
     *   <li>Startup grace window.</li>
     *   <li>Already active (this director or another arc).</li>
     *   <li>Exclusive-floor gate + category slot occupancy.</li>
     *   <li>Per-event cooldown.</li>
     *   <li>Trigger quiet period.</li>
     *   <li>Candidate not DORMANT.</li>
     *   <li>{@link #matchesConfig} — a dimension-specific event can never
     *       start in the wrong world.</li>
     *   <li>The event's own {@link WorldEvent#canStart} check.</li>
     * </ol>
     *
     * Stamps {@code lastStartGameTime} on success; triggered events honour
     * their configured cooldown like any scheduled event. The scheduled-slot
     * quiets are deliberately NOT consulted: triggered events use their own
     * trigger quiet period. Runs on the server thread.
     *
     * @param candidate a fresh DORMANT instance
     */
    public TriggerStartResult tryStartTriggered(WorldEvent candidate, TriggerCause cause) {
        boolean armed = cause != null && cause.player() != null
                && TriggerDispatcher.isArmed(cause.player().getUUID(), cause.type(), cause.gameTime());
        return tryStartTriggered(candidate, cause, armed);
    }

    /**
     * Armed trigger deliveries skip the startup grace and the trigger quiet
     * period. They still cannot cross cooldown, category, floor, or same-event
     * claims.
     */
    public TriggerStartResult tryStartTriggered(WorldEvent candidate, TriggerCause cause,
                                                boolean armed) {
        if (level != null && level.getServer() != null && !level.getServer().isSameThread()) {
            LOGGER.error("tryStartTriggered must be called on the server thread");
            return TriggerStartResult.WRONG_THREAD;
        }
        if (candidate == null) {
            return TriggerStartResult.NULL_CANDIDATE;
        }
        ResourceLocation id = candidate.config().id();
        if (ServerConfig.isEventDisabled(id)) {
            return TriggerStartResult.CANNOT_START;
        }
        // A context is built only for the grace check; the armed path skips it entirely.
        if (!armed && tickCounter <= currentGraceTicks(buildContext())) {
            return TriggerStartResult.STARTUP_GRACE;
        }
        if (isAlreadyActive(id) || EventDirectorManager.isActiveInAnotherArc(this, id)) {
            return TriggerStartResult.ALREADY_ACTIVE;
        }
        if (exclusiveEvent != null && exclusiveEvent.blocksOtherEvents()) {
            return TriggerStartResult.FLOOR_HELD;
        }
        EventConfig config = candidate.config();
        if (config.category() == EventCategory.EXCLUSIVE && exclusiveEvent != null) {
            return TriggerStartResult.CATEGORY_SLOT_OCCUPIED;
        }
        if (config.category() == EventCategory.CONCURRENT
                && concurrentEvents.size() >= MAX_CONCURRENT_MODIFIERS) {
            return TriggerStartResult.CATEGORY_SLOT_OCCUPIED;
        }

        EventContext ctx = buildContext();
        EventDirectorSavedData savedData = ctx.persistentState();
        long gameTime = ctx.gameTime();
        if (savedData.isOnCooldown(id, gameTime)) {
            return TriggerStartResult.ON_COOLDOWN;
        }
        long triggerQuietTicks = savedData.getTriggerQuietTicks();
        if (!armed && !isQuietPeriodPermitted(savedData.getLastTriggerStartGameTime(),
                gameTime, triggerQuietTicks)) {
            return TriggerStartResult.TRIGGER_QUIET_PERIOD;
        }
        if (candidate.state() != EventLifecycleState.DORMANT) {
            return TriggerStartResult.NOT_DORMANT;
        }
        if (!matchesConfig(config, ctx)) {
            return TriggerStartResult.CONFIG_CONDITIONS_UNMET;
        }
        // The cause is handed to the event before canStart so that the check can use it.
        if (candidate instanceof TriggerAware aware && cause != null) {
            aware.acceptTrigger(cause);
        }
        if (!candidate.canStart(ctx)) {
            return TriggerStartResult.CANNOT_START;
        }
        try {
            candidate.driveInit(ctx);
            if (config.category() == EventCategory.EXCLUSIVE) {
                exclusiveEvent = candidate;
            } else {
                concurrentEvents.add(candidate);
            }
            // Triggered starts stamp only the trigger quiet and the per-event time; the scheduled
            // slot quiets and the noticeable spacing are left untouched.
            savedData.setLastTriggerStartGameTime(ctx.gameTime());
            savedData.setTriggerQuietTicks(rollTriggerQuietTicks(ctx.random()));
            savedData.setLastStartGameTime(id, ctx.gameTime());
            LOGGER.info("Started triggered event '{}' in level {}", id,
                    level != null ? level.dimension().location() : "test_level");
            return TriggerStartResult.STARTED;
        } catch (Throwable t) {
            // Same isolation as a broken scheduled start.
            LOGGER.error("Exception during triggered start initialization for '{}'", id, t);
            onEventFinished(candidate, ctx, false);
            return TriggerStartResult.INIT_FAILED;
        }
    }

    /**
     * Force starts an event in the correct category slot, and tracks any occupants it replaced for transactions.
     * @param candidate The event candidate instance to force start.
     * @return List of event Resource Locations that were cancelled/replaced, or null if the force start fails.
     */
    public List<ResourceLocation> forceStartReplacing(WorldEvent candidate) {
        if (candidate == null) {
            return null;
        }

        if (level != null && level.getServer() != null && !level.getServer().isSameThread()) {
            try {
                return level.getServer().submit(() -> forceStartReplacing(candidate)).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.error("Interrupted while executing forceStartReplacing on server thread for '{}'", candidate.config().id(), e);
                return null;
            } catch (TimeoutException e) {
                LOGGER.error("Timed out waiting for server thread in forceStartReplacing for '{}'", candidate.config().id(), e);
                return null;
            } catch (Exception e) {
                LOGGER.error("Failed to execute forceStartReplacing on server thread for '{}'", candidate.config().id(), e);
                return null;
            }
        }

        List<ResourceLocation> stopped = new ArrayList<>();
        if (!forceStartEventInternal(candidate, stopped)) {
            return null;
        }
        return List.copyOf(stopped);
    }

    /**
     * Internal method to check canStart, setup context, and register the forced event in the correct tracking slot.
     * Can track which events were preempted/replaced into the optional list.
     * @param candidate The candidate event to start.
     * @param replacedSink An optional list to accumulate replaced events, or null to refuse when occupied.
     * @return true if the event was successfully started.
     */
    private boolean forceStartEventInternal(WorldEvent candidate, List<ResourceLocation> replacedSink) {
        ResourceLocation id = candidate.config().id();
        EventConfig config = candidate.config();

        if (candidate.state() != EventLifecycleState.DORMANT) {
            return false;
        }

        EventContext ctx = buildContext();
        // canStart runs before any occupant is replaced, so a refused candidate never displaces
        // anything.
        if (!candidate.canStart(ctx)) {
            return false;
        }

        if (replacedSink == null) {
            if (isAlreadyActive(id)) {
                return false;
            }
            if (config.category() == EventCategory.EXCLUSIVE && this.exclusiveEvent != null) {
                return false;
            }
            if (config.category() == EventCategory.CONCURRENT &&
                    this.concurrentEvents.size() >= MAX_CONCURRENT_MODIFIERS) {
                return false;
            }
        } else {
            // When replacing, the same id is checked first; the slot checks below are skipped if
            // it matched, so at most one occupant is replaced.
            if (isAlreadyActive(id)) {
                cancelEvent(id);
                replacedSink.add(id);
            } else if (config.category() == EventCategory.EXCLUSIVE && this.exclusiveEvent != null) {
                ResourceLocation occupant = this.exclusiveEvent.config().id();
                cancelEvent(occupant);
                replacedSink.add(occupant);
            } else if (config.category() == EventCategory.CONCURRENT &&
                    this.concurrentEvents.size() >= MAX_CONCURRENT_MODIFIERS &&
                    !this.concurrentEvents.isEmpty()) {
                // With the concurrent slots full, the first list entry is replaced; additions
                // always append, so it is the oldest.
                ResourceLocation oldest = this.concurrentEvents.get(0).config().id();
                cancelEvent(oldest);
                replacedSink.add(oldest);
            }
        }

        try {
            candidate.driveInit(ctx);

            if (config.category() == EventCategory.EXCLUSIVE) {
                this.exclusiveEvent = candidate;
            } else {
                this.concurrentEvents.add(candidate);
            }

            // Stamp it in saved data to track frequency
            ctx.persistentState().setLastStartGameTime(id, ctx.gameTime());

            LOGGER.info("Admin force-started event '{}' in level {}",
                    id, level != null ? level.dimension().location() : "test_level");
            return true;
        } catch (Throwable t) {
            LOGGER.error("Exception during force-start initialization for '{}'", id, t);
            onEventFinished(candidate, ctx, false);
            return false;
        }
    }

    /**
     * Stops all running world events immediately.
     */
    public int stopAllEvents() {
        if (level != null && level.getServer() != null && !level.getServer().isSameThread()) {
            try {
                return level.getServer().submit(this::stopAllEvents).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.error("Interrupted while executing stopAllEvents on server thread", e);
                return 0;
            } catch (TimeoutException e) {
                LOGGER.error("Timed out waiting for server thread in stopAllEvents", e);
                return 0;
            } catch (Exception e) {
                LOGGER.error("Failed to execute stopAllEvents on server thread", e);
                return 0;
            }
        }

        int stopped = 0;
        EventContext ctx = buildContext();

        WorldEvent exclusive = this.exclusiveEvent;
        if (exclusive != null) {
            this.exclusiveEvent = null;
            LOGGER.info("Admin cancel all: EXCLUSIVE event '{}' cancelled.", exclusive.config().id());
            try {
                exclusive.cancel(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error cancelling exclusive event during stopAllEvents", t);
            } finally {
                onEventFinished(exclusive, ctx, false);
                stopped++;
            }
        }

        List<WorldEvent> activeConcurrent = new ArrayList<>(this.concurrentEvents);
        // The list is cleared before the cancels so that removals during cancel cannot
        // double-finish an event. Each event is still finished even if its cancel throws.
        this.concurrentEvents.clear();
        for (WorldEvent event : activeConcurrent) {
            LOGGER.info("Admin cancel all: CONCURRENT event '{}' cancelled.", event.config().id());
            try {
                event.cancel(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error cancelling concurrent event during stopAllEvents", t);
            } finally {
                onEventFinished(event, ctx, false);
                stopped++;
            }
        }

        return stopped;
    }

    /**
     * Cancels all running events during level unload or server shutdown.
     */
    public void shutdown() {
        EventContext ctx = buildContext();

        WorldEvent exclusive = this.exclusiveEvent;
        if (exclusive != null) {
            this.exclusiveEvent = null;
            LOGGER.debug("Level unload/shutdown: cancelling exclusive event '{}'", exclusive.config().id());
            try {
                exclusive.cancel(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error cancelling exclusive event '{}' during shutdown", exclusive.config().id(), t);
            } finally {
                onEventFinished(exclusive, ctx, false);
            }
        }

        // Unlike stopAllEvents, events are finished while they are still listed, and the list is
        // cleared afterwards.
        for (WorldEvent event : concurrentEvents) {
            LOGGER.debug("Level unload/shutdown: cancelling concurrent event '{}'", event.config().id());
            try {
                event.cancel(ctx);
            } catch (Throwable t) {
                LOGGER.error("Error cancelling concurrent event '{}' during shutdown", event.config().id(), t);
            } finally {
                onEventFinished(event, ctx, false);
            }
        }
        concurrentEvents.clear();
    }

    // --- Accessors ---
    public WorldEvent getExclusiveEvent() {
        return exclusiveEvent;
    }

    public boolean isFloorHeld() {
        return exclusiveEvent != null && exclusiveEvent.blocksOtherEvents();
    }

    public List<WorldEvent> getConcurrentEvents() {
        return List.copyOf(concurrentEvents);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getTickCounter() {
        return tickCounter;
    }

    // --- Testing Hooks ---
    @VisibleForTesting
    public void setExclusiveEventForTesting(WorldEvent event) {
        this.exclusiveEvent = event;
    }

    @VisibleForTesting
    public void addConcurrentEventForTesting(WorldEvent event) {
        this.concurrentEvents.add(event);
    }

    @VisibleForTesting
    public void setEventFilterForTesting(Predicate<ResourceLocation> eventFilter) {
        this.eventFilter = eventFilter;
    }

    @VisibleForTesting
    public void setClockForTesting(LongSupplier clockForTesting) {
        this.clockForTesting = clockForTesting;
    }

    @VisibleForTesting
    public void setRandomForTesting(RandomSource randomForTesting) {
        this.randomForTesting = randomForTesting;
    }

    @VisibleForTesting
    public void setPlayerPresentForTesting(BooleanSupplier playerPresentForTesting) {
        this.playerPresentForTesting = playerPresentForTesting;
    }

    /**
     * Whether a living, non-spectator player allowed by this arc is in the level.
     * Without a level, the test supplier decides.
     */
    public boolean hasLivingPlayer(EventContext ctx) {
        if (ctx.level() != null) {
            for (ServerPlayer player : ctx.level().players()) {
                // Dead players, spectators and players outside this arc do not count.
                if (player.isAlive() && !player.isSpectator() && ctx.allowsPlayer(player.getUUID())) {
                    return true;
                }
            }
            return false;
        } else {
            return playerPresentForTesting != null && playerPresentForTesting.getAsBoolean();
        }
    }

    /**
     * Clears the startup grace.
     */
    public void clearStartupGrace() {
        this.startupGraceCleared = true;
        // The tick counter is moved just past the plain grace, and the cleared flag also disables
        // the fresh-world opening, so the next evaluation boundary can start events.
        this.tickCounter = startupGraceTicks() + 1;
    }

    @VisibleForTesting
    public void clearStartupGraceForTesting() {
        clearStartupGrace();
    }

    @VisibleForTesting
    public void setTickCounterForTesting(long tickCounter) {
        this.tickCounter = tickCounter;
    }

    @VisibleForTesting
    public void evaluateAndStartForTesting(EventContext ctx) {
        evaluateAndStart(ctx);
    }

    /**
     * Whether an event's config-side preconditions hold in the given context.
     * With a level, the config decides; the no-level test path checks
     * progression plus any extra conditions.
     */
    public static boolean matchesConfig(EventConfig config, EventContext ctx) {
        // With a level, config.matches alone decides; the manual checks below only run on the
        // no-level path.
        if (ctx.level() != null) {
            return config.matches(ctx);
        }
        if (ctx.persistentState().getProgression() < config.minProgression()) {
            return false;
        }
        for (EventCondition condition : config.extraConditions()) {
            if (!condition.test(ctx)) {
                return false;
            }
        }
        return true;
    }
}
