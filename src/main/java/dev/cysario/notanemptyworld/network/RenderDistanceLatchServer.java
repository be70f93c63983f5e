/*
 * Decides for each player whether a render-distance latch is active, keeps its expiry game time in
 * the player's persistent NBT, mirrors it in memory and tells the client. On login and on every
 * 20th player tick, the watcher sighting count is read from the event director's saved data and
 * passed to evaluateLatch. That method keeps an unexpired latch, clears an expired one, or starts
 * a new 72,000-tick latch once sightings reach the threshold. Two concurrent maps keyed by UUID
 * hold the cached expiry and the last state sent. Logout drops both entries, and resetPlayer also
 * erases the stored expiry.
 */
package dev.cysario.notanemptyworld.network;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks the render distance latch state on the server.
 * When a player has 4+ watcher sightings, they are "latched"
 * for 72,000 ticks.
 *
 * State is persisted in the player's persistent NBT data.
 * Status is synced to the client via RenderDistanceLatchPayload packets.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class RenderDistanceLatchServer {
    /**
     * Holds only static members and is never instantiated.
     */
    private RenderDistanceLatchServer() {}

    /**
     * Key for the expiry game time; a missing key or a value of 0 means no latch.
     */
    public static final String PERSISTENT_DATA_KEY = "notanemptyworld:rd_latched_until";

    /**
     * Nested compound that readLatchedUntil checks before falling back to a key on the root.
     */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    /**
     * At the standard 20 ticks per second this is one hour of game time.
     */
    public static final long LATCH_DURATION_TICKS = 72000L;
    /**
     * Three sightings never start a latch; four or more do.
     */
    public static final int SIGHTING_THRESHOLD = 4;
    /**
     * onPlayerTick runs tickPlayer only when the player's tickCount is a multiple of this value.
     */
    public static final int TICK_INTERVAL = 20;

    /**
     * Presence of a key is what isPlayerLatched reports; the value is refreshed on each evaluation
     * and removed when the latch ends.
     */
    private static final ConcurrentHashMap<UUID, Long> PLAYER_LATCHED_UNTIL = new ConcurrentHashMap<>();
    /**
     * Lets tickPlayer send a packet only when the boolean changes, instead of every 20 ticks.
     */
    private static final ConcurrentHashMap<UUID, Boolean> LAST_SENT_STATE = new ConcurrentHashMap<>();

    /**
     * Returns 0 for a null root or when neither location holds a long. If both locations hold one,
     * the nested value wins.
     */
    public static long readLatchedUntil(CompoundTag root) {
        if (root == null) {
            return 0L;
        }
        if (root.contains(PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            CompoundTag persisted = root.getCompound(PERSISTED_NBT_TAG);
            if (persisted.contains(PERSISTENT_DATA_KEY, Tag.TAG_LONG)) {
                return persisted.getLong(PERSISTENT_DATA_KEY);
            }
        }
        if (root.contains(PERSISTENT_DATA_KEY, Tag.TAG_LONG)) {
            return root.getLong(PERSISTENT_DATA_KEY);
        }
        return 0L;
    }

    /**
     * Putting the compound back matters when the nested tag was absent, because the compound that
     * getCompound returns is then not yet part of root.
     */
    public static void writeLatchedUntil(CompoundTag root, long latchedUntil) {
        if (root == null) {
            return;
        }
        CompoundTag persisted = root.getCompound(PERSISTED_NBT_TAG);
        persisted.putLong(PERSISTENT_DATA_KEY, latchedUntil);
        root.put(PERSISTED_NBT_TAG, persisted);
    }

    /**
     * Clears both locations, so readLatchedUntil cannot fall back to a root-level value
     * afterwards.
     */
    public static void removeLatchedUntil(CompoundTag root) {
        if (root == null) {
            return;
        }
        if (root.contains(PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            root.getCompound(PERSISTED_NBT_TAG).remove(PERSISTENT_DATA_KEY);
        }
        root.remove(PERSISTENT_DATA_KEY);
    }

    /**
     * True for any positive stored value, even one already in the past.
     */
    public static boolean hasLatchedUntil(CompoundTag root) {
        return readLatchedUntil(root) > 0L;
    }

    public static long getLatchedUntil(CompoundTag root) {
        return readLatchedUntil(root);
    }

    /**
     * Evaluates the latch decision, clearing an expired latch and persisting a new one
     * in the given data when possible.
     */
    public static boolean evaluateLatch(CompoundTag persistentData, long gameTime, int sightings) {
        // Example at gameTime 200,000: a stored 250,000 returns true at once. A stored 150,000 is
        // removed; then 4 sightings store 272,000 and return true, while 3 return false. At
        // gameTime equal to the expiry, the latch counts as expired.
        long latchedUntil = readLatchedUntil(persistentData);

        // If already latched and still active, return true
        if (latchedUntil > gameTime) {
            return true;
        }

        // If latch has expired, clean it up (if we have persistent data to modify)
        if (latchedUntil > 0L && persistentData != null) {
            removeLatchedUntil(persistentData);
        }

        // Latch when the sightings threshold is met; persist only if we have data to write to
        if (sightings >= SIGHTING_THRESHOLD) {
            // Only reached when no active latch exists, so an active latch is never extended here.
            long newLatchedUntil = gameTime + LATCH_DURATION_TICKS;
            if (persistentData != null) {
                writeLatchedUntil(persistentData, newLatchedUntil);
            }
            // With null data the result is still true, but nothing is stored, so the next call
            // decides from sightings alone.
            return true;
        }

        return false;
    }

    /**
     * Server-side tick for a player to check and apply latch state.
     * Called periodically (every TICK_INTERVAL ticks) from player tick events.
     * Caches the result and sends RenderDistanceLatchPayload on state transitions.
     */
    public static boolean tickPlayer(ServerPlayer player, long gameTime, int sightings) {
        CompoundTag persistentData = player.getPersistentData();
        UUID uuid = player.getUUID();

        boolean latched = evaluateLatch(persistentData, gameTime, sightings);

        if (latched) {
            // Read again after evaluateLatch, because it may have just written a new expiry.
            long currentLatchedUntil = readLatchedUntil(persistentData);
            PLAYER_LATCHED_UNTIL.put(uuid, currentLatchedUntil);
        } else {
            PLAYER_LATCHED_UNTIL.remove(uuid);
        }

        // Only send payload on state transition
        Boolean lastSent = LAST_SENT_STATE.get(uuid);
        // A null entry means nothing was sent yet this session, so the first evaluation always
        // sends.
        if (lastSent == null || lastSent != latched) {
            LAST_SENT_STATE.put(uuid, latched);
            sendLatchPayload(player, latched);
        }

        return latched;
    }

    /**
     * Sightings fall back to 0 when the director has no saved data, so only a stored, unexpired
     * latch can keep the player latched.
     */
    public static boolean tickPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();

        EventDirectorSavedData savedData = EventDirectorManager.directorFor(player).getSavedData();
        int sightings = savedData != null ? savedData.getWatcherSightings(gameTime) : 0;

        return tickPlayer(player, gameTime, sightings);
    }

    /**
     * Same evaluation as tickPlayer, but it always sends and overwrites the cached sent state, so
     * a new connection gets the current state.
     */
    public static boolean handlePlayerLoggedIn(ServerPlayer player, long gameTime, int sightings) {
        CompoundTag persistentData = player.getPersistentData();
        UUID uuid = player.getUUID();

        boolean latched = evaluateLatch(persistentData, gameTime, sightings);

        if (latched) {
            long currentLatchedUntil = readLatchedUntil(persistentData);
            PLAYER_LATCHED_UNTIL.put(uuid, currentLatchedUntil);
        } else {
            PLAYER_LATCHED_UNTIL.remove(uuid);
        }

        // Always send payload on login, regardless of the cached state.
        LAST_SENT_STATE.put(uuid, latched);
        sendLatchPayload(player, latched);

        return latched;
    }

    public static boolean handlePlayerLoggedIn(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();

        EventDirectorSavedData savedData = EventDirectorManager.directorFor(player).getSavedData();
        int sightings = savedData != null ? savedData.getWatcherSightings(gameTime) : 0;

        return handlePlayerLoggedIn(player, gameTime, sightings);
    }

    /**
     * Drops only in-memory entries; the NBT expiry remains, so an unexpired latch comes back at
     * the next login.
     */
    public static void cleanupPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        PLAYER_LATCHED_UNTIL.remove(playerUuid);
        LAST_SENT_STATE.remove(playerUuid);
    }

    /**
     * Because cleanupPlayer removes the sent-state entry, the next tick sends whichever state
     * evaluateLatch then yields.
     */
    public static void resetPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        removeLatchedUntil(player.getPersistentData());
        cleanupPlayer(player.getUUID());
        sendLatchPayload(player, false);
    }

    /**
     * Sends only when a connection exists and the client has the channel; callers record the state
     * in LAST_SENT_STATE whether or not this sends.
     */
    public static void sendLatchPayload(ServerPlayer player, boolean latched) {
        if (player.connection != null && player.connection.hasChannel(RenderDistanceLatchPayload.TYPE)) {
            ModNetwork.send(player, new RenderDistanceLatchPayload(latched));
        }
    }

    /**
     * Reflects the last evaluation, which can be up to TICK_INTERVAL ticks old.
     */
    public static boolean isPlayerLatched(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        return PLAYER_LATCHED_UNTIL.containsKey(playerUuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players carry latch state; client-side tick events are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Periodic tick every TICK_INTERVAL ticks
        if (player.tickCount % TICK_INTERVAL == 0) {
            // tickCount is per player, so different players are checked on different server ticks.
            tickPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Sends the initial state even when it matches what an earlier session sent.
        handlePlayerLoggedIn(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() == null) {
            return;
        }
        // Only the UUID is needed, so any entity type reaching this event is cleaned up.
        cleanupPlayer(event.getEntity().getUUID());
    }

    @VisibleForTesting
    public static void resetForTesting() {
        // Clears in-memory caches only; player NBT is untouched.
        PLAYER_LATCHED_UNTIL.clear();
        LAST_SENT_STATE.clear();
    }
}
