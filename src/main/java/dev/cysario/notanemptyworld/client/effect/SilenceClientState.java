package dev.cysario.notanemptyworld.client.effect;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Client-side bookkeeping for the silence: whether it is active and how many ticks remain.
 *
 * <p>While active, sounds on the {@link #MUTED_SOURCES muted channels} are cancelled as they start, except the
 * Creeper-primed hiss and this mod's own sounds. The countdown is tick-based and entirely local.
 */
public final class SilenceClientState {

    /** The sound channels muted while the silence is active. */
    public static final Set<SoundSource> MUTED_SOURCES = Collections.unmodifiableSet(EnumSet.of(
            SoundSource.AMBIENT, SoundSource.WEATHER, SoundSource.NEUTRAL, SoundSource.HOSTILE,
            SoundSource.MUSIC, SoundSource.RECORDS));

    private static boolean active = false;
    private static int remainingTicks = 0;

    private SilenceClientState() {
    }

    /**
     * Activates the silence with a countdown. Called by {@link SilenceClientHandler} for a
     * {@link dev.cysario.notanemptyworld.network.SilencePayload Silence payload}.
     *
     * @param durationTicks silence duration; a non-positive value clears the state
     */
    public static void activate(final int durationTicks) {
        // Zero or negative durations arm nothing, so a payload with 0 ticks acts like a clear.
        active = durationTicks > 0;
        // Clamped so the countdown never starts negative.
        remainingTicks = Math.max(0, durationTicks);
    }

    /** Drops the silence. A double-deactivate stays a no-op. */
    public static void deactivate() {
        active = false;
        remainingTicks = 0;
    }

    public static boolean isActive() {
        return active;
    }

    public static int getRemainingTicks() {
        return remainingTicks;
    }

    /**
     * Counts down and expires the silence when the duration runs out.
     */
    public static void tick() {
        if (!active) {
            return;
        }
        // A silence of N ticks stays active for N calls to tick: with 3, the counts go 2, 1, 0 and
        // the third call deactivates.
        if (remainingTicks > 0) {
                remainingTicks--;
            }
        if (remainingTicks <= 0) {
            deactivate();
        }
    }

    /**
     * Whether the sound the game is about to play should be muted.
     *
     * @param sound the sound about to play (from {@link net.neoforged.neoforge.client.event.sound.PlaySoundEvent})
     * @return {@code true} if muting should cancel this sound; {@code false} for the Creeper-primed hiss and for
     *         this mod's sounds
     */
    public static boolean shouldMute(final SoundInstance sound) {
        if (!active || sound == null) {
            return false;
        }
        // Channel is checked first; sounds on unmuted channels such as the player's own pass
        // untouched.
        if (!isMutedSource(sound.getSource())) {
            return false;
        }
        // the creeper fuse hiss stays audible as a warning
        if (isCreeperPrimed(sound.getLocation())) {
            return false;
        }
        // Mod sounds are kept audible, including the static hiss, which plays on the muted ambient
        // channel.
        return !isModSound(sound.getLocation());
    }

    /** @return {@code true} for {@link SoundEvents#CREEPER_PRIMED the priming hiss itself} -- the one hostile cue left audible. */
    public static boolean isCreeperPrimed(final ResourceLocation soundId) {
        return soundId != null && SoundEvents.CREEPER_PRIMED.getLocation().equals(soundId);
    }

    /** @return {@code true} if the channel is one the silence mutes. */
    public static boolean isMutedSource(final SoundSource source) {
        return source != null && MUTED_SOURCES.contains(source);
    }

    /** @return {@code true} for this mod's sounds, which stay audible during the silence. */
    public static boolean isModSound(final ResourceLocation soundId) {
        return soundId != null && "notanemptyworld".equals(soundId.getNamespace());
    }

    /**
     * @return {@code true} if the silence must be cut because the player's current dimension differs from the dimension
     *         it was armed in. A {@code null} on either side never counts as a hop.
     */
    public static boolean shouldClearForDimension(final ResourceKey<Level> activeDimension, final ResourceKey<Level> currentDimension) {
        // Either side null means the dimension is unknown, so it never counts as a hop; only a
        // known change clears.
        return activeDimension != null && currentDimension != null
                && !activeDimension.equals(currentDimension);
    }

    /** Resets to the inactive state. */
    @VisibleForTesting
    public static void resetForTesting() {
        deactivate();
    }
}
