package dev.cysario.notanemptyworld.uef.api;

import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Base class for world events.
 * Subclasses implement the protected lifecycle hooks and signal completion
 * through {@link #isComplete(EventContext)}. Time limits come from
 * {@link EventConfig}: when an event starts, {@link #driveInit(EventContext)} chooses
 * {@code plannedDurationTicks} from the inclusive range between the configured minimum
 * and maximum (or the maximum itself, see {@link #usesMaxPlannedDuration()}).
 * Framework-managed ticking forces completion after {@code plannedDurationTicks}, even if
 * {@link #isComplete(EventContext)} returns false.
 *
 * <p>Cleanup is idempotent; repeated calls after cleanup has started are no-ops.</p>
 */
public abstract class WorldEvent {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int UNCONFIRMED_RETRY_COOLDOWN_TICKS = 3600;
    public static final int QUICK_UNCONFIRMED_RETRY_COOLDOWN_TICKS = 1200;
    public static final long SIGHTING_PROGRESSION_AWARD = 2L;
    public static final long STANDARD_PROGRESSION_AWARD = 1L;
    public static final int ACT_THREE_BASE_DISTURBANCE_WEIGHT_PERCENT = 50;

    private final EventConfig config;
    private final AtomicBoolean cleanedUp = new AtomicBoolean(false);

    /** Current lifecycle state (volatile for thread-safe polling). */
    private volatile EventLifecycleState state = EventLifecycleState.DORMANT;

    /** Planned duration in ticks set during initialization. */
    private volatile int plannedDurationTicks = 0;

    /** Why the last {@link #canStart} returned false, if it declined. */
    private volatile String lastRefusal = null;

    /**
     * Ticks elapsed since the event became {@link EventLifecycleState#ACTIVE}. Reset by
     * {@link #driveInit} and incremented once per {@link #driveTick} while the event is ACTIVE;
     * cleanup does not reset it. Read via {@link #ticksActive()}.
     */
    private volatile int ticksActive = 0;

    /**
     * True only when the event reached its own completion point (isComplete true, or the
     * {@code plannedDurationTicks} deadline) and onComplete returned normally without a
     * cancel having run cleanup first. Cleanup never sets it.
     */
    private volatile boolean completedNaturally = false;

    /**
     * False when the last call to {@link #retryCooldownIfUnconfirmed(boolean)} reported an
     * unconfirmed run; true otherwise.
     */
    private volatile boolean lastRunConfirmed = true;

    /**
     * Snapshot of {@link #cooldownOverrideTicks()} taken when cleanup starts; null until then.
     * Read through {@link #finishedCooldownOverrideTicks()}.
     */
    private volatile OptionalInt cooldownOverrideBeforeCleanup = null;

    /**
     * Constructor for subclasses.
     */
    protected WorldEvent(EventConfig config) {
        this.config = Objects.requireNonNull(config, "EventConfig must not be null");
    }

    // ---- Lifecycle hooks (implement these in subclasses) ----

    /**
     * Returns whether this event is currently eligible to start. Implementations may
     * record why they declined through {@link #refuse} or {@link #noteRefusal}.
     *
     * @param ctx event context (server state at time of check)
     * @return true if the event may start; false to defer
     */
    public abstract boolean canStart(EventContext ctx);

    /**
     * Why the last {@link #canStart} pass declined this event, or null. A reason from
     * {@link EventGuarantees#refusalReason} takes precedence over the recorded one.
     */
    public String getCanStartFailureReason() {
        String guaranteeReason = EventGuarantees.refusalReason(config().id());
        // A guarantee reason wins even when this instance recorded its own, and lastRefusal is not
        // cleared by later successful checks, so it may describe an older refusal.
        return guaranteeReason != null ? guaranteeReason : lastRefusal;
    }

    /**
     * Records a refusal reason and returns false – the usual shape of a failing
     * {@link #canStart} early-return: {@code return refuse("not enough players");}.
     */
    protected final boolean refuse(String reason) {
        lastRefusal = reason;
        return false;
    }

    /**
     * Records a refusal reason without returning.
     */
    protected final void noteRefusal(String reason) {
        lastRefusal = reason;
    }

    /**
     * Optional extra debug details for this event; null by default.
     */
    public String debugDetails() {
        return null;
    }

    /**
     * Called when the event starts. Override this for one-time setup.
     *
     * @param ctx event context (server state at time of start)
     */
    protected abstract void onStart(EventContext ctx);

    /**
     * Called on every drive tick while the event is active. Implement per-tick
     * behavior (position checks, particle effects, entity syncing, etc.).
     *
     * @param ctx event context (server state at current tick)
     */
    protected abstract void onTick(EventContext ctx);

    /**
     * Returns true when the event should transition to completion. The framework also
     * forces completion after {@link #plannedDurationTicks} as a safety net.
     *
     * @param ctx event context (server state at current tick)
     * @return true if the event is complete
     */
    protected abstract boolean isComplete(EventContext ctx);

    /**
     * Called once when the event completes naturally (before cleanup).
     * Use this to perform final visual effects or state changes.
     *
     * @param ctx event context (server state at time of completion)
     */
    protected abstract void onComplete(EventContext ctx);

    /**
     * Called once after {@link #onComplete} on natural finish, or on forcible cancel.
     * Despawn entities, spawn "leaving" particle effects, reset blocks, etc.
     *
     * @param ctx event context (server state at time of cleanup)
     */
    protected abstract void onCleanup(EventContext ctx);

    /**
     * Whether the configured maximum is also this event's planned duration. When false,
     * the planned duration is rolled from the inclusive configured range.
     */
    protected boolean usesMaxPlannedDuration() {
        return false;
    }

    // ---- Drive methods ----

    /**
     * Transitions this event to INITIALIZING and calls {@link #onStart}.
     * Selects a planned duration from the event's configured range.
     *
     * @param ctx event context
     * @throws IllegalStateException if the event is not in DORMANT
     */
    public final void driveInit(EventContext ctx) {
        // An instance runs through its lifecycle once; after cleanup the state stays FINISHED, so
        // a second init is rejected rather than restarting it.
        if (state != EventLifecycleState.DORMANT) {
            throw new IllegalStateException(
                    "Cannot initialize event in state " + state + "; must be DORMANT");
        }

        // Planned duration: the maximum, or a roll in the inclusive [min, max] range.
        int min = config.minDurationTicks();
        int max = config.maxDurationTicks();
        plannedDurationTicks = usesMaxPlannedDuration() ? max
                : min >= max ? min : min + ctx.random().nextInt(max - min + 1);
        ticksActive = 0;
        state = EventLifecycleState.INITIALIZING;

        if (DebugLog.isEnabled()) {
            DebugLog.eventStart(ctx, config.id(), config.category().toString(), plannedDurationTicks);
        }

        try {
            onStart(ctx);
            // If onStart changed the state itself, keep that state.
            // Only transition to ACTIVE if we're still in INITIALIZING.
            if (state == EventLifecycleState.INITIALIZING) {
                state = EventLifecycleState.ACTIVE;
            }
        } catch (Throwable t) {
            LOGGER.error("Exception during onStart for event '{}'; forcing cancellation", config.id(), t);
            cancel(ctx);
            // The exception is rethrown after cancel, so the caller still sees it while the event
            // is already FINISHED and cleaned up.
            throw t;
        }
    }

    /**
     * Drives the event lifecycle: calls {@link #onTick} and checks {@link #isComplete}.
     * Automatically invokes {@link #onComplete} and {@link #onCleanup} on
     * completion. Does nothing if the event is not ACTIVE.
     *
     * @param ctx event context
     * @return the current or final lifecycle state after this tick
     */
    public final EventLifecycleState driveTick(EventContext ctx) {
        // DORMANT, INITIALIZING, COMPLETING, CLEANUP and FINISHED all return unchanged, so ticking
        // a finished event is harmless.
        if (state != EventLifecycleState.ACTIVE) {
            return state; // No-op if not ACTIVE
        }

        // Count this tick before deciding completion.
        ticksActive++;

        try {
            onTick(ctx);
        } catch (Throwable t) {
            LOGGER.error("Exception during onTick for event '{}'; forcing cancellation", config.id(), t);
            cancel(ctx);
            throw t;
        }

        // If onTick caused a state change (e.g. cancelled), do not check completion.
        if (state != EventLifecycleState.ACTIVE) {
            return state;
        }

        boolean naturalComplete;
        try {
            // Because ticksActive is counted before this check, a planned duration of 100
            // completes on the hundredth drive tick, and isComplete is not consulted on that tick.
            // A planned duration of 0 or 1 completes on the very first tick.
            naturalComplete = ticksActive >= plannedDurationTicks || isComplete(ctx);
        } catch (Throwable t) {
            LOGGER.error("Exception during isComplete for event '{}'; forcing cancellation", config.id(), t);
            cancel(ctx);
            throw t;
        }

        // If isComplete triggered a cancellation, do not run onComplete.
        if (state != EventLifecycleState.ACTIVE) {
            return state;
        }

        if (naturalComplete) {
            state = EventLifecycleState.COMPLETING;
            try {
                onComplete(ctx);
                // A cancel during onComplete means this was not a natural finish.
                if (!cleanedUp.get()) {
                    completedNaturally = true;
                }
            } catch (Throwable t) {
                LOGGER.error("Exception during onComplete for event '{}'; proceeding to cleanup", config.id(), t);
            } finally {
                // Runs whether onComplete returned or threw; if onComplete already cancelled, the
                // compare-and-set makes this call a no-op.
                performCleanup(ctx);
            }
        }
        return state;
    }

    /**
     * Forcibly cancels the event and runs cleanup.
     * Bypasses normal completion checks; {@link #onCleanup} runs at most once per instance.
     *
     * @param ctx event context
     */
    public final void cancel(EventContext ctx) {
        performCleanup(ctx);
    }

    /**
     * Private helper: guarded cleanup logic, ensuring onCleanup runs exactly once.
     */
    private void performCleanup(EventContext ctx) {
        // The compare-and-set lets only the first caller through, so onCleanup runs at most once
        // even when cancel and natural completion overlap or a hook cancels from inside another
        // hook.
        if (!cleanedUp.compareAndSet(false, true)) {
            return; // Already cleaned up
        }

        // Set before onCleanup so driveTick and its state checks see the event as no longer ACTIVE
        // while cleanup runs.
        state = EventLifecycleState.CLEANUP;
        // Taken before onCleanup so that state changed during cleanup cannot alter the cooldown
        // reported afterwards.
        cooldownOverrideBeforeCleanup = cooldownOverrideTicks();

        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "cleanup " + config.id() + " ticksActive=" + ticksActive
                    + " completedNaturally=" + completedNaturally);
        }

        try {
            onCleanup(ctx);
        } catch (Throwable t) {
            LOGGER.error("Exception during onCleanup for event '{}'", config.id(), t);
        } finally {
            // The event becomes FINISHED even on exception.
            state = EventLifecycleState.FINISHED;
        }
    }

    // ---- Public API ----

    /**
     * Returns the current lifecycle state of this event.
     *
     * @return the lifecycle state
     */
    public final EventLifecycleState state() {
        return state;
    }

    /**
     * Returns the number of ticks this event has been active ({@link EventLifecycleState#ACTIVE}).
     *
     * @return ticks ACTIVE so far; {@code 0} before {@link #driveInit} and after a cancel that
     *         ended life before any tick ran
     */
    public final int ticksActive() {
        return ticksActive;
    }

    /**
     * Returns the planned duration for this event instance.
     * Set during {@link #driveInit} by selecting a value from the configured range.
     *
     * @return planned duration in ticks, or 0 if not yet initialized
     */
    public final int plannedDurationTicks() {
        return plannedDurationTicks;
    }

    /**
     * Returns the configuration for this event.
     *
     * @return the event configuration
     */
    public final EventConfig config() {
        return config;
    }

    /**
     * Returns true when this instance ran to completion rather than being cancelled mid-life.
     * A still-active event reads false.
     *
     * @return true for a natural finish, false while still running or after a cancel
     */
    public final boolean completedNaturally() {
        return completedNaturally;
    }

    /**
     * Returns whether the most recent attempt was confirmed, as last recorded by
     * {@link #retryCooldownIfUnconfirmed(boolean)}.
     *
     * @return true unless the last recorded attempt was unconfirmed
     */
    public final boolean lastRunConfirmed() {
        return lastRunConfirmed;
    }

    /**
     * Optional per-instance cooldown override (in game ticks). Snapshotted when cleanup
     * starts and read back through {@link #finishedCooldownOverrideTicks()}.
     * Default returns {@link OptionalInt#empty()}.
     *
     * @return the override cooldown in ticks, or empty for the default
     */
    public OptionalInt cooldownOverrideTicks() {
        return OptionalInt.empty();
    }

    /**
     * Returns the cooldown override recorded when cleanup started, or the current
     * {@link #cooldownOverrideTicks()} if cleanup has not run yet.
     *
     * @return the override cooldown in ticks, or empty for the default
     */
    public final OptionalInt finishedCooldownOverrideTicks() {
        OptionalInt recorded = cooldownOverrideBeforeCleanup;
        // Before cleanup, no snapshot exists (null), so the live override is returned; afterwards
        // the snapshot is returned even if the subclass's live value has changed.
        return recorded != null ? recorded : cooldownOverrideTicks();
    }

    /**
     * Whether an unconfirmed run uses {@link #QUICK_UNCONFIRMED_RETRY_COOLDOWN_TICKS}
     * instead of {@link #UNCONFIRMED_RETRY_COOLDOWN_TICKS} as its retry cooldown.
     *
     * @return true for the shorter retry cooldown
     */
    public boolean retriesQuicklyWhenMissed() {
        return false;
    }

    /**
     * Records whether this attempt was confirmed and returns the cooldown to use. An
     * unconfirmed attempt gets the retry cooldown when that is shorter than the configured
     * normal cooldown; otherwise the result is empty.
     *
     * @param confirmed true when this attempt should use the ordinary finish time
     * @return a replacement effective cooldown, or empty for the normal finish time
     */
    protected final OptionalInt retryCooldownIfUnconfirmed(boolean confirmed) {
        // Recorded before any early return so lastRunConfirmed always reflects the latest call,
        // including confirmed runs.
        lastRunConfirmed = confirmed;
        if (!confirmed) {
            int normalCooldown = config().cooldownTicks();
            int retryCooldown = retriesQuicklyWhenMissed()
                    ? QUICK_UNCONFIRMED_RETRY_COOLDOWN_TICKS
                    : UNCONFIRMED_RETRY_COOLDOWN_TICKS;
            // With a normal cooldown of 2400 and the quick retry of 1200, the result is 1200; with
            // a normal cooldown of 1000 the configured one is already shorter, so the result is
            // empty and it is kept.
            if (normalCooldown <= retryCooldown) {
                return OptionalInt.empty();
            }
            return OptionalInt.of(retryCooldown);
        }
        return OptionalInt.empty();
    }

    /**
     * Whether this event blocks other events from starting while it is active.
     * Default {@code false}.
     *
     * @return true if this event blocks other events from starting while it is active
     */
    public boolean blocksOtherEvents() {
        return false;
    }

    /**
     * Whether the scheduler should pick this event ahead of random selection.
     * Default {@code false}.
     *
     * @return true if the scheduler should pick this event ahead of any random throw
     */
    public boolean isPriorityPick() {
        return false;
    }

    /**
     * Context-carrying overload of {@link #isPriorityPick()}; defaults to that method.
     */
    public boolean isPriorityPick(EventContext ctx) {
        return isPriorityPick();
    }

    /**
     * Whether this event has nothing left to give and should be excluded from selection.
     * Default {@code false}.
     *
     * @param ctx event context
     * @return true if this event is finished for good
     */
    public boolean isSpent(EventContext ctx) {
        return false;
    }

    /**
     * Whether this event originates from below ground. Default {@code false}.
     *
     * @return true if the event is underground-sourced, false otherwise
     */
    public boolean comesFromBelow() {
        return false;
    }

    /**
     * Scheduler weight as a percentage at the given progression. Acts are derived from
     * the progression by {@link UefActs}.
     * <ul>
     *   <li>100 = normal, the default;</li>
     *   <li>50 = lessened;</li>
     *   <li>0 = dormant.</li>
     * </ul>
     * @param progression the world's progression value
     * @return weight percentage (0-100)
     */
    public int weightPercentAt(long progression) {
        return 100;
    }

    /** Scheduler-facing weight using the context's persistent progression. */
    public int weightPercentAt(EventContext ctx) {
        // Uses the persistent progression so weight follows the world's stored value rather than
        // anything held by this instance.
        return weightPercentAt(ctx.persistentState().getProgression());
    }

    /**
     * Default disturbance weight curve: normal before Act Three, then
     * {@link #ACT_THREE_BASE_DISTURBANCE_WEIGHT_PERCENT} from Act Three on.
     *
     * @param progression the world's progression value
     * @return 100 before Act Three; 50 from Act Three on
     */
    protected static int baseDisturbanceWeightPercentAt(long progression) {
        // Acts three and above get 50 percent; earlier acts keep the full 100.
        return UefActs.actFor(progression) >= 3
                ? ACT_THREE_BASE_DISTURBANCE_WEIGHT_PERCENT : 100;
    }
}
