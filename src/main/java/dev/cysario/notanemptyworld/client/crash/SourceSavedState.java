package dev.cysario.notanemptyworld.client.crash;

/**
 * A saved audio source position and playback state.
 */
public record SourceSavedState(int sourceId, float initialOffsetSeconds, int state, int looping) {
}
