package dev.cysario.notanemptyworld.uef.trigger;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

/**
 * Trigger-only event registry keyed by {@link TriggerType}.
 *
 * <p>Callers register trigger-only event IDs here so the trigger
 * dispatcher can build candidate lists.
 */
public final class TriggerRegistry {

    /**
     * Trigger types whose candidates are tried in stable registration order, NOT shuffled.
     * When multiple events are registered for an ordered trigger type, the earliest
     * registered event is tried first.
     *
     * <p>Other trigger types (doors) are shuffled for load balance.
     */
    private static final Set<TriggerType> ORDERED_TYPES = EnumSet.of(
            TriggerType.SLEEP_ENTERED,
            TriggerType.HOME_RETURNED
    );

    /**
     * Copy-on-write snapshot: readers take the current map without locking, and writers,
     * serialised by synchronized, publish a fresh unmodifiable map.
     */
    private static final AtomicReference<Map<TriggerType, List<ResourceLocation>>> TRIGGERS =
            new AtomicReference<>(Map.of());

    private TriggerRegistry() {
    }

    // ── Ordered trigger types ─────────────────────────────────────────────────

    /**
     * Returns true if the given trigger type tries its candidates in stable registration
     * order instead of shuffling.
     */
    public static boolean isOrdered(TriggerType type) {
        return type != null && ORDERED_TYPES.contains(type);
    }

    // ── Registration ──────────────────────────────────────────────────────────

    public static synchronized void register(TriggerType type, ResourceLocation eventId) {
        Objects.requireNonNull(type, "TriggerType must not be null");
        Objects.requireNonNull(eventId, "ResourceLocation must not be null");
        // Every list is copied so readers holding the previous snapshot never see it change.
        Map<TriggerType, List<ResourceLocation>> current = TRIGGERS.get();
        Map<TriggerType, List<ResourceLocation>> updated = new EnumMap<>(TriggerType.class);
        for (Map.Entry<TriggerType, List<ResourceLocation>> entry : current.entrySet()) {
            updated.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        List<ResourceLocation> list = updated.computeIfAbsent(type, k -> new ArrayList<>());
        // Duplicate registrations are ignored and keep the original position, which matters for
        // ordered types.
        if (!list.contains(eventId)) {
            list.add(eventId);
        }
        Map<TriggerType, List<ResourceLocation>> immutable = new EnumMap<>(TriggerType.class);
        for (Map.Entry<TriggerType, List<ResourceLocation>> entry : updated.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        TRIGGERS.set(Collections.unmodifiableMap(immutable));
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    /**
     * Return the event IDs registered for a trigger type. Returns an empty list when
     * no triggers are registered or the type is {@code null}.
     */
    public static List<ResourceLocation> getEventsFor(TriggerType type) {
        if (type == null) {
            return List.of();
        }
        return TRIGGERS.get().getOrDefault(type, List.of());
    }

    /** Returns true if the given event ID is a trigger-only event (registered for any trigger type). */
    public static boolean isTriggerOnly(ResourceLocation eventId) {
        if (eventId == null) {
            return false;
        }
        // Linear scan over all types; an id registered under any trigger counts.
        for (List<ResourceLocation> list : TRIGGERS.get().values()) {
            if (list.contains(eventId)) {
                return true;
            }
        }
        return false;
    }

    // ── Test helpers ──────────────────────────────────────────────────────────

    /** Clear all trigger registrations (for unit tests without a running server). */
    @VisibleForTesting
    public static synchronized void clearForTesting() {
        TRIGGERS.set(Map.of());
    }
}
