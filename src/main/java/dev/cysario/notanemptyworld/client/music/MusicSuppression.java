package dev.cysario.notanemptyworld.client.music;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Pure predicate for "should this {@link SoundInstance} be suppressed by the music blocker?".
 * Extracted from {@link ClientMusicHandler#onPlaySound} so the decision is unit-testable.
 */
public final class MusicSuppression {
    /** Categories the {@link ClientMusicHandler} should swallow when {@link ClientConfig#suppressMusic()} is true.
     *  Immutable {@link Set} so the category set cannot be mutated from elsewhere. */
    public static final Set<SoundSource> SUPPRESSED_SOURCES = Collections.unmodifiableSet(EnumSet.of(SoundSource.MUSIC));

    private MusicSuppression() {}

    /** {@code true} iff music suppression is on, a level is loaded, and the sound's source is in
     *  {@link #SUPPRESSED_SOURCES}. Null-safe for {@code sound}. */
    public static boolean shouldSuppress(final SoundInstance sound, final boolean suppressMusic, final boolean levelLoaded) {
        // With no level loaded nothing is suppressed, so menu music plays normally.
        if (!suppressMusic || !levelLoaded) return false;
        if (sound == null) return false;
        return isSuppressedSource(sound.getSource());
    }

    /** @return {@code true} iff {@code source} is one of the suppressed categories. Null-safe (returns {@code false}). */
    public static boolean isSuppressedSource(final SoundSource source) {
        // Adding categories to SUPPRESSED_SOURCES widens the suppression; a null source is never
        // suppressed.
        return source != null && SUPPRESSED_SOURCES.contains(source);
    }
}
