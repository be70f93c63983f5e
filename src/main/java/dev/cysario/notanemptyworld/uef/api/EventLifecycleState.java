package dev.cysario.notanemptyworld.uef.api;

/**
 * Event lifecycle states.
 */
public enum EventLifecycleState {
    /** Not started. */
    DORMANT,
    /** Setting up. */
    INITIALIZING,
    /** Running. */
    ACTIVE,
    /** Winding down. */
    COMPLETING,
    /** Cleaning up temporary state. */
    CLEANUP,
    /** Done. */
    FINISHED
}
