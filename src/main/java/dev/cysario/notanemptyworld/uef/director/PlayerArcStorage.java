package dev.cysario.notanemptyworld.uef.director;

import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;

/**
 * Persistence for per-player arcs. Each player paces their own
 * {@link EventDirector}, stored as its own {@link EventDirectorSavedData} file
 * keyed by their UUID.
 *
 * <p>Migration: worlds that played the shared arc carry their progression in
 * the shared save. The FIRST player to claim it CONTINUES that arc (copied);
 * everyone after starts fresh.
 */
public final class PlayerArcStorage {

    private static final Logger LOGGER = LogUtils.getLogger();

    private PlayerArcStorage() {}

    /** Save-data file name for a player's arc. */
    public static String dataName(UUID playerUuid) {
        // The UUID's string form is appended, so each player gets a separate save file per
        // dimension.
        return "uef_event_director_" + playerUuid;
    }

    /**
     * Whether the shared arc has ever played: any progression, or a start
     * timestamp. A fresh world has none of the three and is never claimable.
     */
    public static boolean hasPlayedArc(EventDirectorSavedData world) {
        return world.getProgression() > 0
                || world.getLastExclusiveStartGameTime() > 0
                || world.getLastConcurrentStartGameTime() > 0;
    }

    /**
     * Loads the player's stored arc, or creates one for them. A new arc that
     * is the FIRST to claim a shared arc that already played inherits a copy
     * of it. Other players get a fresh arc.
     */
    public static EventDirectorSavedData load(ServerLevel level, UUID playerUuid) {
        DimensionDataStorage storage = level.getDataStorage();
        String name = dataName(playerUuid);
        // Uses get rather than computeIfAbsent so a missing file can be told apart from an
        // existing one and the migration below can run.
        EventDirectorSavedData own = storage.get(EventDirectorSavedData.FACTORY, name);
        if (own != null) {
            return own;
        }

        EventDirectorSavedData world = storage.get(EventDirectorSavedData.FACTORY,
                "uef_event_director");
        EventDirectorSavedData created;
        // The claim is tried only after the played check, so a fresh shared save is never claimed;
        // if claimForPlayerArc returns false, another player already took it and this one starts
        // fresh.
        if (world != null && hasPlayedArc(world) && world.claimForPlayerArc()) {
            // A copy, so later changes to this player's arc do not change the shared save.
            created = world.copy(level.registryAccess());
            LOGGER.info("Player {} continues this world's existing arc at progression {}",
                    playerUuid, created.getProgression());
        } else {
            created = new EventDirectorSavedData();
        }
        // Marked dirty so the new file is written at the next save even when nothing else changes
        // it.
        created.setDirty();
        storage.set(name, created);
        return created;
    }
}
