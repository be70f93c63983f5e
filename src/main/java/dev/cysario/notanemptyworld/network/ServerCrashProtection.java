package dev.cysario.notanemptyworld.network;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side source of truth for the fake crash sequence invulnerability.
 *
 * <p>Performs three actions:
 * <ol>
 *   <li>Saves the server's world state to disk.</li>
 *   <li>Protects the player from damage for the duration of the animation.</li>
 *   <li>Sends a {@link FakeCrashPayload} to the target player to trigger the
 *       client-side fake crash sequence.</li>
 * </ol>
 *
 * <h3>Damage protection logic</h3>
 * <p>A {@link ConcurrentHashMap} maps every protected player's UUID to the
 * number of server ticks remaining in their invulnerability window. The map is:
 * <ul>
 *   <li><b>Written</b> inside {@link #triggerCrash}.</li>
 *   <li><b>Read</b> from the {@link LivingIncomingDamageEvent} handler to cancel
 *       incoming damage.</li>
 *   <li><b>Decremented</b> by a {@link ServerTickEvent.Post} handler that removes
 *       expired entries.</li>
 * </ul>
 *
 * <p>All third-party APIs that are difficult to exercise in unit tests
 * ({@link MinecraftServer#saveEverything}, {@link ModNetwork#send}) are
 * abstracted behind {@link Consumer} / {@link BiConsumer} fields so that tests
 * can inject stubs via the {@code @VisibleForTesting} setters.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class ServerCrashProtection {

    private ServerCrashProtection() {}  // utility class — not instantiable

    // ------------------------------------------------------------------
    // Injectable side-effects (replaced in unit tests)
    // ------------------------------------------------------------------

    /**
     * Saves the server world state to disk.
     * Default behaviour: {@code server.saveEverything(false, true, true)}.
     */
    private static Consumer<MinecraftServer> serverSaver =
        server -> { if (server != null) server.saveEverything(false, true, true); };

    /**
     * Sends a {@link FakeCrashPayload} to the target {@link ServerPlayer}.
     * Default behaviour delegates directly to {@link ModNetwork#send}.
     */
    private static BiConsumer<ServerPlayer, FakeCrashPayload> packetSender =
        ModNetwork::send;

    // ------------------------------------------------------------------
    // Damage-protection state
    // ------------------------------------------------------------------

    /**
     * Tracks every currently-protected player.<br>
     * <b>Key</b>: player UUID.<br>
     * <b>Value</b>: ticks of invulnerability remaining (decrements each server tick).
     */
    private static final ConcurrentHashMap<UUID, Integer> PROTECTED_PLAYERS =
        new ConcurrentHashMap<>();

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Public entrypoint for triggering the server-side fake crash sequence.
     *
     * @param server      the current Minecraft server (may be null if
     *                    {@code player} has a valid server reference)
     * @param player      the player who triggered the crash
     * @param durationMs  fake crash animation duration in milliseconds
     * @param terminate   whether the animation ends with a termination
     */
    public static void triggerCrash(
            MinecraftServer server,
            ServerPlayer player,
            int durationMs,
            boolean terminate) {
        // Resolve the server from the player if caller didn't supply one
        if (server == null && player != null) {
            // Any failure leaves server null; serverSaver's default ignores null, so the save is
            // skipped rather than thrown.
            try { server = player.getServer(); } catch (Throwable ignored) { /* keep original null */ }
        }

        // 1. Save world state
        serverSaver.accept(server);

        // Log the crash trigger. Game time read is wrapped in a try/catch so
        // logging never crashes the caller.
        if (player != null) {
            // A value of -1 in the log marks game time that could not be read.
            long gameTime = -1L;
            try {
                if (server != null && server.overworld() != null) {
                    gameTime = server.overworld().getGameTime();
                }
            } catch (Throwable ignored) {
                // leave gameTime = -1
            }
            DebugLog.log(gameTime, DebugLog.playerName(player), "GLITCH",
                    "server crash protection duration=" + durationMs + "ms terminate=" + terminate);
        }

        // 2. Protect the player from incoming damage for the animation window
        if (player != null) {
            // Add 10 ticks (500 ms) of buffer so the invulnerability
            // doesn't expire before the client-side animation is done.
            int invulnerabilityTicks = Math.max(20, (durationMs + 999) / 50 + 10);
            protectPlayer(player.getUUID(), invulnerabilityTicks);

            // 3. Send the FakeCrashPayload packet to trigger the client-side crash UI
            try {
                // Protection is registered before sending so damage is already blocked when the
                // client starts its sequence; send failures are swallowed so the save and
                // protection stand.
                packetSender.accept(player, new FakeCrashPayload(durationMs, terminate));
            } catch (Throwable ignored) {
                // Packet send failure — save already completed, damage blocked
            }
        }
    }

    /**
     * Add or extend the damage-protection window for a player.
     *
     * <p>Using {@link Math#max} when the UUID is already present means
     * consecutive crashes never shorten an already-active protection window.
     *
     * @param uuid  the player's UUID
     * @param ticks number of server ticks of invulnerability
     */
    public static void protectPlayer(UUID uuid, int ticks) {
        // Zero or negative ticks are ignored rather than removing an existing entry.
        if (uuid == null || ticks <= 0) return;
        // merge() atomically applies Math::max:
        //   - If uuid not present: insert with value ticks.
        //   - If uuid present: replace value with max(existing, ticks).
        PROTECTED_PLAYERS.merge(uuid, ticks, Math::max);
    }

    /**
     * Returns {@code true} if the player is currently protected from damage.
     *
     * @param uuid the player's UUID
     */
    public static boolean isPlayerProtected(UUID uuid) {
        return uuid != null && PROTECTED_PLAYERS.containsKey(uuid);
    }

    /** Remove all protection entries. */
    public static void clearProtection() {
        PROTECTED_PLAYERS.clear();
    }

    // ------------------------------------------------------------------
    // @VisibleForTesting setters
    // ------------------------------------------------------------------

    /** Replace the server saver with a stub or spy in unit tests. */
    @VisibleForTesting
    public static void setServerSaverForTesting(Consumer<MinecraftServer> saver) {
        // Null restores the default saver instead of leaving a null consumer that would throw in
        // triggerCrash.
        serverSaver = saver != null ? saver
            : server -> { if (server != null) server.saveEverything(false, true, true); };
    }

    /** Replace the packet sender with a stub or spy in unit tests. */
    @VisibleForTesting
    public static void setPacketSenderForTesting(
            BiConsumer<ServerPlayer, FakeCrashPayload> sender) {
        packetSender = sender != null ? sender : ModNetwork::send;
    }

    /** Reset all mutable state to defaults. */
    @VisibleForTesting
    public static void resetTestingState() {
        serverSaver  = server -> { if (server != null) server.saveEverything(false, true, true); };
        packetSender = ModNetwork::send;
        PROTECTED_PLAYERS.clear();
    }

    // ------------------------------------------------------------------
    // NeoForge event handlers
    // ------------------------------------------------------------------

    /**
     * Cancel any incoming damage event for a player currently under crash
     * protection.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Matches any Player, client or server side, by UUID only.
        if (event.getEntity() instanceof Player player
                && isPlayerProtected(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Decrement every protection timer once per server tick and prune entries
     * that have expired.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Timers count server ticks, not player ticks, so time passes the same for every protected
        // player.
        if (PROTECTED_PLAYERS.isEmpty()) return;   // fast path — nothing to do

        Iterator<Map.Entry<UUID, Integer>> it = PROTECTED_PLAYERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            // An entry set to N ticks blocks damage on N-1 later damage checks; for example 20
            // ticks is removed on the twentieth decrement.
            int remaining = entry.getValue() - 1;
            if (remaining <= 0) {
                // ConcurrentHashMap iterators are weakly consistent, so removing here cannot throw
                // even if protectPlayer runs concurrently; a merge racing with setValue may be
                // overwritten.
                it.remove();
            } else {
                entry.setValue(remaining);
            }
        }
    }
}
