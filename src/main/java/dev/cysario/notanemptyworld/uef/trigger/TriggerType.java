package dev.cysario.notanemptyworld.uef.trigger;

/**
 * The trigger types that can initiate trigger-only UEF events.
 *
 * <p>Each type has its own candidate list in {@link TriggerRegistry}
 * and its own chance/debounce parameters.
 */
public enum TriggerType {
    /** A door that can be opened by hand was opened. */
    DOOR_OPENED(0.04D, 400),

    /** A door that can be opened by hand was closed. */
    DOOR_CLOSED(0.05D, 400),

    /** A player has been asleep long enough to reach the sleep timer threshold. */
    SLEEP_ENTERED(0.15D, 24_000),

    /** A player has just returned home. */
    HOME_RETURNED(0.5D, 6_000);

    /** [0,1] probability that the trigger roll succeeds. */
    private final double chance;

    /** Per-player debounce window in server game ticks. */
    private final int debounceTicks;

    /**
     * Example: DOOR_OPENED succeeds on about 4 of every 100 permitted clicks, and after an event
     * starts, that player's door-open triggers are blocked for the next 400 ticks.
     */
    TriggerType(double chance, int debounceTicks) {
        this.chance = chance;
        this.debounceTicks = debounceTicks;
    }

    /**
     * Compared as random.nextDouble() >= chance to miss, so 0 never succeeds and 1 always
     * succeeds.
     */
    public double chance() {
        return chance;
    }

    /**
     * Applies only to unarmed attempts, measured from the last dispatch that started an event.
     */
    public int debounceTicks() {
        return debounceTicks;
    }
}
