package dev.cysario.notanemptyworld.uef.api;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Immutable context given to event conditions and lifecycle hooks.
 *
 * @param level           Current level; may be {@code null}.
 * @param random          Source for event randomness.
 * @param gameTime        Current game tick.
 * @param persistentState Reference to {@link EventDirectorSavedData}.
 * @param arcPlayer       The one player this context is about, or {@code null}
 *                        if it is not player-scoped; see {@link #allowsPlayer}.
 */
public record EventContext(
        @Nullable ServerLevel level,
        RandomSource random,
        long gameTime,
        EventDirectorSavedData persistentState,
        @Nullable UUID arcPlayer
) {

    /** Full constructor; random and persistent state are required. */
    public EventContext {
        // level and arcPlayer may be null; these two may not, since conditions read
        // persistentState without a null check.
        Objects.requireNonNull(random, "RandomSource must not be null");
        Objects.requireNonNull(persistentState, "EventDirectorSavedData must not be null");
    }

    /** Convenience constructor without an arc player. */
    public EventContext(
            @Nullable ServerLevel level,
            RandomSource random,
            long gameTime,
            EventDirectorSavedData persistentState
    ) {
        this(level, random, gameTime, persistentState, null);
    }

    /**
     * Whether an event from this context is allowed to affect the given player:
     * always when no arc player is set, otherwise only for the arc's own player.
     */
    public boolean allowsPlayer(UUID playerUuid) {
        // With no arc player every player passes, including a null argument.
        return arcPlayer == null || arcPlayer.equals(playerUuid);
    }

    /**
     * Creates a context with no level for tests, without requiring a live
     * {@link ServerLevel}.
     */
    @VisibleForTesting
    public static EventContext forTesting(RandomSource random, long gameTime, EventDirectorSavedData persistentState) {
        // Conditions that need a level return false on this context, while progression conditions
        // still run.
        return new EventContext(null, random, gameTime, persistentState);
    }
}
