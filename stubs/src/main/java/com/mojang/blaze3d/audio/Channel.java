// Stand-in for Mojang's audio Channel: one real OpenAL source.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL10;

import net.minecraft.client.sounds.AudioStream;

public class Channel {
    public final int source;
    /** Non-null only for streaming channels; this stand-in plays every sound from a static buffer. */
    public AudioStream stream;
    private boolean destroyed;

    public Channel(int source) {
        this.source = source;
    }

    public void attachStaticBuffer(int buffer) {
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
    }

    public void setLooping(boolean looping) {
        AL10.alSourcei(source, AL10.AL_LOOPING, looping ? AL10.AL_TRUE : AL10.AL_FALSE);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, Math.max(0.0F, volume));
    }

    public void setPitch(float pitch) {
        // Clamps pitch to 0.5–2.0 itself; in the game the sound engine clamps and Channel passes
        // the pitch through unchanged.
        AL10.alSourcef(source, AL10.AL_PITCH, Math.max(0.5F, Math.min(2.0F, pitch)));
    }

    public void setSelfPosition(double x, double y, double z) {
        AL10.alSource3f(source, AL10.AL_POSITION, (float) x, (float) y, (float) z);
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public boolean stopped() {
        return destroyed || AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }

    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            AL10.alSourceStop(source);
            AL10.alDeleteSources(source);
        }
    }
}
