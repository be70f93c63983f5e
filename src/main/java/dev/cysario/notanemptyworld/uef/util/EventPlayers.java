package dev.cysario.notanemptyworld.uef.util;

import dev.cysario.notanemptyworld.uef.api.EventContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player resolution and targeting shared by every UEF subtype. {@link #of} and {@link #shuffled} return the
 * delivery-target population for the given {@link EventContext} (which honors optional arc-player scoping); the
 * validity predicate lives here too so audiences use one shared definition.
 */
public final class EventPlayers {

    private EventPlayers() {}

    /** The server player for {@code uuid} in {@code level}, or null if none. Prefers the server's player list; falls
     *  back to the level's player lookup when the server is unavailable or does not know the player. */
    public static ServerPlayer resolve(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) return null;
        if (level.getServer() != null) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) return player;
        }
        // The pattern test also rejects a non-server player returned by the level.
        return level.getPlayerByUUID(uuid) instanceof ServerPlayer player ? player : null;
    }

    /** A delivery-target player that is still acting as a player: present, not removed, alive, not a spectator and
     *  not disconnected. Alive, spectator and disconnect state are read under {@link #answerOr}, so a check that
     *  throws falls back to a fixed answer instead of propagating. */
    public static boolean isValid(ServerPlayer player) {
        return player != null
                && !player.isRemoved()
                && answerOr(player::isAlive, true)
                && !answerOr(player::isSpectator, false)
                && !answerOr(player::hasDisconnected, false);
    }

    /** Calls {@code check}, yielding {@code fallback} if it throws. */
    private static boolean answerOr(BooleanSupplier check, boolean fallback) {
        try {
            return check.getAsBoolean();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Without an arc player the level's own list is returned, not a copy; callers must not modify
     * it.
     */
    public static List<ServerPlayer> of(ServerLevel level, EventContext ctx) {
        if (ctx.arcPlayer() == null) return level.players();
        // Capacity 1 because an arc scope usually admits a single player.
        List<ServerPlayer> players = new ArrayList<>(1);
        for (ServerPlayer player : level.players()) {
            if (ctx.allowsPlayer(player.getUUID())) players.add(player);
        }
        return players;
    }

    public static List<ServerPlayer> shuffled(ServerLevel level, EventContext ctx) {
        // Copied first because the unscoped list from of belongs to the level and must not be
        // shuffled in place.
        List<ServerPlayer> players = new ArrayList<>(of(level, ctx));
        // Shuffled with the context's random source, so the order follows that source's state.
        Util.shuffle(players, ctx.random());
        return players;
    }
}
