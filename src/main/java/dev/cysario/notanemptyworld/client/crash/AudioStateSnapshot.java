/*
 * Stores saved OpenAL source states keyed by source id in a concurrent map, so they can be
 * recorded during capture and replayed later. Recording an id that is already present replaces the
 * earlier entry.
 */
package dev.cysario.notanemptyworld.client.crash;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AudioStateSnapshot {
    private final Map<Integer, SourceSavedState> savedStates = new ConcurrentHashMap<>();

    /**
     * A null state is ignored.
     */
    public void record(SourceSavedState state) {
        if (state != null) {
            savedStates.put(state.sourceId(), state);
        }
    }

    public void record(int sourceId, float initialOffsetSeconds, int state, int looping) {
        savedStates.put(sourceId, new SourceSavedState(sourceId, initialOffsetSeconds, state, looping));
    }

    public boolean hasSource(int sourceId) {
        return savedStates.containsKey(sourceId);
    }

    public SourceSavedState get(int sourceId) {
        return savedStates.get(sourceId);
    }

    /**
     * Read-only view over the live map values, so it reflects later records and clears.
     */
    public Collection<SourceSavedState> getAll() {
        return Collections.unmodifiableCollection(savedStates.values());
    }

    public void clear() {
        savedStates.clear();
    }

    public boolean isEmpty() {
        return savedStates.isEmpty();
    }

    public int size() {
        return savedStates.size();
    }
}
