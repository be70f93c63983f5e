package dev.cysario.notanemptyworld.uef.director;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.registry.EventConfigReloadListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Static holder for every director and player arc on the server; subscribed to the game event bus,
 * so all state lives in the static maps below and is reset only by unload, stop or the test hooks.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class EventDirectorManager {

    /**
     * Distance in blocks within which one arc's noticeable start also stamps
     * the noticeable-start clock of other players' arcs.
     */
    public static final double SHARED_SPACING_DISTANCE = 64.0;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One shared director per dimension key, used only when player arcs are off; keyed by
     * dimension rather than ServerLevel so a reloaded level finds and rebinds its entry.
     */
    private static final Map<ResourceKey<Level>, EventDirector> DIRECTORS = new ConcurrentHashMap<>();

    /** Player arcs: dimension key -> (player UUID -> arc). */
    private static final Map<ResourceKey<Level>, Map<UUID, EventDirector>> ARCS = new ConcurrentHashMap<>();

    /**
     * Null means no override; only setPlayerArcsForTesting writes it.
     */
    private static Boolean perPlayerArcsOverride = null;

    private EventDirectorManager() {}

    /**
     * Whether directors run one arc per player. A test override wins; a null
     * server (unit tests, pre-init) stays on the shared path.
     */
    public static boolean usesPlayerArcs(MinecraftServer server) {
        if (perPlayerArcsOverride != null) {
            return perPlayerArcsOverride;
        }
        // A dedicated or singleplayer server uses player arcs; any other server, and a null one,
        // uses the shared director.
        return server != null && (server.isDedicatedServer() || server.isSingleplayer());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        if (!usesPlayerArcs(serverLevel.getServer())) {
            getOrCreateDirector(serverLevel).tick();
            return;
        }

        // One arc per player in this dimension, each pacing itself against its
        // own player. Arcs of players no longer in the dimension are shut down.
        Map<UUID, EventDirector> arcs = arcsIn(serverLevel);
        Set<UUID> present = new HashSet<>();
        // Copies the player list so ticking an arc cannot disturb iteration if an event moves or
        // removes a player.
        for (ServerPlayer player : List.copyOf(serverLevel.players())) {
            present.add(player.getUUID());
            arcFor(serverLevel, player.getUUID()).tick();
        }
        // Iterates a copy so removing from the live map inside the loop is allowed; each arc is
        // removed before shutdown so no tick reaches it afterwards.
        for (Map.Entry<UUID, EventDirector> entry : new ArrayList<>(arcs.entrySet())) {
            if (!present.contains(entry.getKey())) {
                arcs.remove(entry.getKey());
                entry.getValue().shutdown();
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        EventDirector director = DIRECTORS.remove(serverLevel.dimension());
        if (director != null) {
            LOGGER.debug("Level unloaded: shutting down director for dimension {}",
                    serverLevel.dimension().location());
            director.shutdown();
        }
        // Player arcs of the unloaded dimension are dropped too; otherwise arcFor would later find
        // them bound to the dead level.
        Map<UUID, EventDirector> arcs = ARCS.remove(serverLevel.dimension());
        if (arcs != null) arcs.values().forEach(EventDirector::shutdown);
    }

    /**
     * Shuts down every director and player arc when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The count logged covers shared directors only; player arcs are shut down as well but not
        // counted.
        LOGGER.info("Server stopping: shutting down all active UEF directors across {} loaded dimension(s)...", DIRECTORS.size());
        // Collects everything into one list first so one failing shutdown, caught below, cannot
        // skip the rest or leave the maps half cleared.
        List<EventDirector> all = new ArrayList<>(DIRECTORS.values());
        ARCS.values().forEach(arcs -> all.addAll(arcs.values()));
        for (EventDirector director : all) {
            try {
                director.shutdown();
            } catch (Throwable t) {
                LOGGER.error("Error shutting down director for level {}",
                        director.getLevel().dimension().location(), t);
            }
        }
        DIRECTORS.clear();
        ARCS.clear();
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        LOGGER.debug("Registering UEF EventConfigReloadListener.");
        event.addListener(new EventConfigReloadListener());
    }

    /** Returns the director for a level without creating one. */
    public static Optional<EventDirector> getDirector(ServerLevel level) {
        return Optional.ofNullable(DIRECTORS.get(level.dimension()));
    }

    /** Returns the director for a level, creating and binding it on first use. */
    public static EventDirector getOrCreateDirector(ServerLevel level) {
        // Compares levels by identity: a new ServerLevel object for the same dimension counts as
        // stale.
        EventDirector director = DIRECTORS.get(level.dimension());
        // The cached director may still hold an old ServerLevel; rebind to a
        // fresh director rather than ticking events into a dead world.
        if (director != null && director.getLevel() != level) {
            LOGGER.warn("Stale ServerLevel binding detected for dimension {}; replacing director.",
                    level.dimension().location());
            director.shutdown();
            director = null;
        }
        if (director == null) {
            director = new EventDirector(level);
            DIRECTORS.put(level.dimension(), director);
        }
        return director;
    }

    private static Map<UUID, EventDirector> arcsIn(ServerLevel level) {
        // Creates the per-dimension map lazily and concurrently, so two callers never end up with
        // separate maps for one dimension.
        return ARCS.computeIfAbsent(level.dimension(), key -> new ConcurrentHashMap<>());
    }

    /** Returns the player's arc in this dimension, creating and binding it on first use. */
    public static EventDirector arcFor(ServerLevel level, UUID playerUuid) {
        Map<UUID, EventDirector> arcs = arcsIn(level);
        EventDirector arc = arcs.get(playerUuid);
        // Stale-binding guard, mirroring getOrCreateDirector: a cached arc may
        // hold an old ServerLevel.
        if (arc != null && arc.getLevel() != level) {
            arc.shutdown();
            arc = null;
        }
        if (arc == null) {
            // A new arc is bound to this level and player; its saved data comes from the
            // EventDirector constructor.
            arc = new EventDirector(level, playerUuid);
            arcs.put(playerUuid, arc);
        }
        return arc;
    }

    /**
     * The arc that paces a player's world: their own when player arcs are in
     * use, the level's single shared director otherwise.
     */
    public static EventDirector directorFor(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        return usesPlayerArcs(level.getServer()) ? arcFor(level, player.getUUID()) : getOrCreateDirector(level);
    }

    /**
     * The level's shared EventDirectorSavedData, created on first use.
     * Player arcs keep their own data (see savedDataFor).
     */
    public static EventDirectorSavedData worldData(ServerLevel level) {
        // Data name "uef_event_director" must match the shared-save name PlayerArcStorage reads
        // when migrating a shared arc.
        return level.getDataStorage().computeIfAbsent(EventDirectorSavedData.FACTORY, "uef_event_director");
    }

    /**
     * Save data for a player's arc in this dimension, where that arc lives.
     * Falls back to the shared data where arcs don't exist.
     */
    public static EventDirectorSavedData savedDataFor(ServerLevel level, UUID playerUuid) {
        // A null UUID, or player arcs being off, always falls back to the shared director,
        // creating it if needed.
        if (playerUuid == null || !usesPlayerArcs(level.getServer())) {
            return getOrCreateDirector(level).getSavedData();
        }
        Map<UUID, EventDirector> arcs = ARCS.get(level.dimension());
        EventDirector arc = arcs != null ? arcs.get(playerUuid) : null;
        // Reads a live arc's data when one exists; otherwise loads or creates the stored arc
        // without creating a director, which can claim the shared arc for this player.
        return arc != null ? arc.getSavedData() : PlayerArcStorage.load(level, playerUuid);
    }

    /** The player arcs paced in this level; empty when there are none. */
    public static Collection<EventDirector> arcsInLevel(ServerLevel level) {
        Map<UUID, EventDirector> arcs = ARCS.get(level.dimension());
        // Returns a snapshot, so callers may iterate while arcs are added or removed.
        return arcs != null ? List.copyOf(arcs.values()) : List.of();
    }

    /**
     * Whether any OTHER player's arc in this level currently has the event
     * running. Always false for a shared director.
     */
    public static boolean isActiveInAnotherArc(EventDirector director, ResourceLocation eventId) {
        // A shared director has no arc player and so never conflicts; a null level also yields
        // false.
        if (director.getArcPlayer() == null || director.getLevel() == null) {
            return false;
        }
        for (EventDirector other : arcsInLevel(director.getLevel())) {
            if (other != director && other.isAlreadyActive(eventId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A per-player arc just started a noticeable event at {@code gameTime};
     * stamp the noticeable-start clock of every OTHER arc whose player is within
     * {@link #SHARED_SPACING_DISTANCE}. A no-op on a shared director.
     */
    public static void shareNoticeableStart(EventDirector director, long gameTime) {
        UUID owner = director.getArcPlayer();
        ServerLevel level = director.getLevel();
        if (owner == null || level == null) return;
        ServerPlayer source = level.getServer().getPlayerList().getPlayer(owner);
        // The source player must be online; without their position no distance can be measured.
        if (source == null) return;

        for (EventDirector other : arcsInLevel(level)) {
            if (other == director) continue;
            ServerPlayer nearby = level.getServer().getPlayerList().getPlayer(other.getArcPlayer());
            // Compares squared distances to avoid a square root: 64 * 64 = 4096, so a player 60
            // blocks away (3600) is stamped and one 70 away (4900) is not.
            if (nearby != null && nearby.level() == level
                    && nearby.distanceToSqr(source) <= SHARED_SPACING_DISTANCE * SHARED_SPACING_DISTANCE
                    && other.getSavedData().getLastNoticeableStartGameTime() < gameTime) {
                other.getSavedData().setLastNoticeableStartGameTime(gameTime);
            }
        }
    }

    // --- test hooks ---

    @VisibleForTesting
    public static void setPlayerArcsForTesting(Boolean enabled) {
        perPlayerArcsOverride = enabled;
        // Turning the override off or clearing it shuts down and drops all player arcs; enabling
        // it keeps existing ones.
        if (enabled == null || !enabled) {
            ARCS.values().forEach(arcs -> arcs.values().forEach(EventDirector::shutdown));
            ARCS.clear();
        }
    }

    @VisibleForTesting
    public static void setDirectorForTesting(ResourceKey<Level> dimensionKey, EventDirector director) {
        if (director == null) {
            DIRECTORS.remove(dimensionKey);
        } else {
            DIRECTORS.put(dimensionKey, director);
        }
    }

    @VisibleForTesting
    public static void clearForTesting() {
        // Drops entries without calling shutdown.
        DIRECTORS.clear();
        ARCS.clear();
    }
}
