// Stand-in for Minecraft's AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    public final ResourceLocation location;
    public final SoundSource source;
    public final RandomSource random;
    public float volume = 1.0F;
    public float pitch = 1.0F;
    public double x;
    public double y;
    public double z;
    public boolean looping;
    /**
     * Delay and attenuation have no getters on SoundInstance here, unlike Minecraft's interface,
     * so they are read as fields.
     */
    public int delay;
    public SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    public boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.getLocation(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }

    @Override
    public String toString() {
        return "SoundInstance[" + location + "]";
    }
}
