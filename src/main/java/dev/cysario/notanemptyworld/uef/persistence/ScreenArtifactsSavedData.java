package dev.cysario.notanemptyworld.uef.persistence;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists which {@code screen_artifacts} phrases have already been shown to each
 * player.
 *
 * <p>Keyed by player {@link UUID} → set of shown phrases (case-sensitive).</p>
 */
public class ScreenArtifactsSavedData extends SavedData {

    public static final String DATA_NAME   = "uef_screen_artifacts";
    private static final String PLAYERS_KEY = "players";

    public static final SavedData.Factory<ScreenArtifactsSavedData> FACTORY =
            new SavedData.Factory<>(ScreenArtifactsSavedData::new,
                    ScreenArtifactsSavedData::load, null);

    /** Map from player UUID to the set of phrases they have already seen. */
    private final Map<UUID, Set<String>> shownPhrases = new HashMap<>();

    // ── Accessor ─────────────────────────────────────────────────────────────

    public static ScreenArtifactsSavedData get(ServerLevel level) {
        // The first call on a level creates an empty instance through the factory. Later calls
        // return the same stored object.
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /** Returns {@code true} if {@code phrase} has already been shown to {@code player}. */
    public boolean hasSeen(UUID player, String phrase) {
        // Null inputs count as not seen and are never recorded, in line with markShown.
        if (player == null || phrase == null) return false;
        Set<String> shown = shownPhrases.get(player);
        return shown != null && shown.contains(phrase);
    }

    /** Returns the number of distinct phrases shown to {@code player} so far. */
    public int shownCountFor(UUID player) {
        Set<String> shown = shownPhrases.get(player);
        return shown != null ? shown.size() : 0;
    }

    /** Returns an unmodifiable copy of the phrases already shown to {@code player}. */
    public java.util.Set<String> shownFor(UUID player) {
        Set<String> shown = shownPhrases.get(player);
        // Returns a copy so callers cannot change the tracked set; unknown players get an empty
        // set.
        return shown != null ? java.util.Set.copyOf(shown) : java.util.Set.of();
    }

    /**
     * Records that {@code phrase} was shown to {@code player}.
     * Marks this data dirty so the change is persisted on the next save.
     */
    public void markShown(UUID player, String phrase) {
        if (player == null || phrase == null) return;
        // The set ignores duplicates, so the shown count grows only by distinct phrases.
        shownPhrases.computeIfAbsent(player, k -> new HashSet<>()).add(phrase);
        // setDirty runs even if the phrase was already recorded.
        setDirty();
    }

    // ── Testing support ──────────────────────────────────────────────────────

    /** Clears all tracked state. Only for test use. */
    @VisibleForTesting
    public void resetForTesting() {
        // No setDirty here, so the cleared state is not queued for saving.
        shownPhrases.clear();
    }

    // ── NBT serialization ────────────────────────────────────────────────────

    /**
     * Deserializes from a {@link CompoundTag}.
     *
     * <p>Format:
     * <pre>{@code
     * { players: { "<uuid>": ["phrase1", "phrase2", ...], ... } }
     * }</pre>
     *
     * <p>Invalid UUIDs are silently skipped.</p>
     */
    public static ScreenArtifactsSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ScreenArtifactsSavedData data = new ScreenArtifactsSavedData();
        // getCompound gives an empty compound when the key is missing, so a fresh tag loads with
        // no players.
        CompoundTag players = tag.getCompound(PLAYERS_KEY);
        for (String key : players.getAllKeys()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                // A key that does not parse as a UUID drops only that player's list.
                continue;
            }
            Set<String> shown = new HashSet<>();
            // Elements that are not strings make getList return an empty list, so that player
            // loads with no phrases.
            ListTag list = players.getList(key, net.minecraft.nbt.Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                shown.add(list.getString(i));
            }
            // A player saved with an empty list still gets an entry, with a count of zero.
            data.shownPhrases.put(uuid, shown);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, Set<String>> entry : shownPhrases.entrySet()) {
            ListTag list = new ListTag();
            for (String phrase : entry.getValue()) {
                list.add(StringTag.valueOf(phrase));
            }
            // Keys are written with UUID.toString so that load can parse them back with
            // UUID.fromString.
            players.put(entry.getKey().toString(), list);
        }
        tag.put(PLAYERS_KEY, players);
        return tag;
    }
}
