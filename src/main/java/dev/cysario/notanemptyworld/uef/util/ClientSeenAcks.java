package dev.cysario.notanemptyworld.uef.util;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Per-player seen-ack marks, keyed by event id.
 */
public final class ClientSeenAcks {

    /**
     * Event ids are stored as strings, so mark and consume must agree on the id's toString form.
     */
    private static final Map<UUID, Set<String>> SEEN = new ConcurrentHashMap<>();

    private ClientSeenAcks() {}

    public static void mark(UUID player, String eventId) {
        // The per-player set is concurrent too, so marks and consumes for one player can
        // interleave.
        SEEN.computeIfAbsent(player, uuid -> ConcurrentHashMap.newKeySet()).add(eventId);
    }

    /** Consumes the seen-acked mark for {@code eventId}; returns whether it existed. */
    public static boolean consume(UUID player, ResourceLocation eventId) {
        Set<String> seen = SEEN.get(player);
        // Removal doubles as the test, so a mark answers true at most once.
        return seen != null && seen.remove(eventId.toString());
    }

    /** Drops any seen-ack mark for {@code eventId}. */
    public static void clear(UUID player, ResourceLocation eventId) {
        // Same as consume with the result discarded; an absent player or mark is a no-op.
        consume(player, eventId);
    }
}
