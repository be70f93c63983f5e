package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.registry.ModSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Looping hiss that accompanies the static. The volume follows the current intensity and the sound stops
 * once the static is gone. Plays on the ambient channel at a relative position, without attenuation.
 */
public final class StaticHissSound extends AbstractTickableSoundInstance {

    /** Peak gain. */
    public static final float MAX_VOLUME = 0.45F;

    public StaticHissSound() {
        // Ambient is a muted silence channel, but the mod namespace keeps this sound audible
        // during the silence.
        super(ModSounds.STATIC_HISS.get(), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
        this.looping = true;
        this.delay = 0;
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.volume = volumeFor(StaticEffectState.intensity());
    }

    /**
     * @param intensity [0,1]
     * @return The gain, proportional to the intensity squared
     */
    public static float volumeFor(final float intensity) {
        // Squared so quiet static stays quieter: intensity 0.5 gives 0.45 times 0.25, about 0.11.
        return MAX_VOLUME * intensity * intensity;
    }

    @Override
    public void tick() {
        if (!StaticEffectState.isActive()) {
            // Stopping ends the loop; the client starts a new instance the next time static
            // appears.
            stop();
            return;
        }
        volume = volumeFor(StaticEffectState.intensity());
    }

    @Override
    public boolean canStartSilent() {
        // Allows starting when the first volume is near zero, as at the very start of a rise.
        return true;
    }
}
