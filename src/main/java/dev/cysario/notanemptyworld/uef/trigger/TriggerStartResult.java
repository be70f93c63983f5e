package dev.cysario.notanemptyworld.uef.trigger;

/**
 * Result of attempting to start a trigger-only event through
 * {@code EventDirector#tryStartTriggered}.
 *
 * <p>Trigger dispatches are never queued or retried: on any non-{@link #STARTED}
 * outcome the dispatcher moves on to the next candidate.
 */
public enum TriggerStartResult {
    /** Event started successfully. */
    STARTED,

    /** Called off the server thread. */
    WRONG_THREAD,

    /** Candidate was null (registry lookup miss). */
    NULL_CANDIDATE,

    /** Startup grace period is active; candidate was dropped (not queued). */
    STARTUP_GRACE,

    /** Event is already active. */
    ALREADY_ACTIVE,

    /** The candidate's category slot is already occupied; candidate was dropped (not queued). */
    CATEGORY_SLOT_OCCUPIED,

    /** Event floor is currently held; candidate was dropped (not queued). */
    FLOOR_HELD,

    /** Event is still on cooldown; candidate was dropped (not queued). */
    ON_COOLDOWN,

    /** Event is in a trigger quiet period after recent trigger activity; candidate was dropped (not queued). */
    TRIGGER_QUIET_PERIOD,

    /** The destination director is not dormant; candidate was dropped (not queued). */
    NOT_DORMANT,

    /** Configured start conditions are not met for this candidate. */
    CONFIG_CONDITIONS_UNMET,

    /** The candidate cannot start (disabled in server config or its own start check failed). */
    CANNOT_START,

    /** Event failed to initialise. */
    INIT_FAILED,

    /** No {@link dev.cysario.notanemptyworld.uef.director.EventDirector} is available. */
    NO_DIRECTOR,

    /** No events are registered for the trigger type. */
    NO_EVENTS_REGISTERED;

    /** Convenience check for callers that only care about pass/fail. */
    public boolean started() {
        // Every result other than STARTED counts as a failure, including WRONG_THREAD and
        // INIT_FAILED.
        return this == STARTED;
    }
}
