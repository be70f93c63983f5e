package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.impl.DistortedCaveEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Client-side distorted cave noise: played once, non-positional, on the source and at the volume
 * and pitch that {@link DistortedCaveEvent} declares.
 */
public final class DistortedCaveClient {

    private DistortedCaveClient() {
    }

    /**
     * The false and 0 after the random mean no looping and no delay, so each call plays the noise
     * once. The final true makes the position relative.
     */
    public static void play() {
        // Relative at the origin without attenuation, like StaticHissSound, so it plays at the
        // listener wherever they stand.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                ModSounds.DISTORTED_CAVE.getId(),
                DistortedCaveEvent.DISTORTED_CAVE_SOURCE,
                DistortedCaveEvent.DISTORTED_CAVE_VOLUME,
                DistortedCaveEvent.DISTORTED_CAVE_PITCH,
                SoundInstance.createUnseededRandom(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0D,
                0.0D,
                0.0D,
                true));
    }
}
