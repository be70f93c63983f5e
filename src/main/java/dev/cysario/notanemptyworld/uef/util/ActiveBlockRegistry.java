package dev.cysario.notanemptyworld.uef.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Active block-bound event instances, keyed by {@code (dimension, position)}, with a
 * {@link #get(ResourceKey,BlockPos) get}/{@link #unregister(ResourceKey,BlockPos) unregister}/{@link #clear() clear}
 * lifecycle. Operates over any event type {@code E}.
 *
 * <p>A {@code null} argument skips the call.
 */
public final class ActiveBlockRegistry<E> {

    /**
     * The record supplies equals and hashCode over both fields, so the same position in two
     * dimensions stays two entries.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Concurrent so register and lookup may run from different threads without external locking.
     */
    private final Map<Key, E> active = new ConcurrentHashMap<>();

    /** Registers {@code event} as the active instance bound to {@code pos} in {@code dimension}. */
    public void register(ResourceKey<Level> dimension, BlockPos pos, E event) {
        if (dimension == null || pos == null || event == null) return;
        // A second register at the same key replaces the earlier instance; only one event is
        // active per block.
        active.put(new Key(dimension, pos), event);
    }

    /** Returns the active instance bound to {@code pos} in {@code dimension}, or {@code null}. */
    public E get(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) return null;
        return active.get(new Key(dimension, pos));
    }

    /** Unregisters the instance bound to {@code pos} in {@code dimension} (no-op if none). */
    public void unregister(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) return;
        active.remove(new Key(dimension, pos));
    }

    /** Clears the whole registry. */
    public void clear() {
        active.clear();
    }
}
