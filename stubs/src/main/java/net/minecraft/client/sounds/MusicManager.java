// Stand-in for Minecraft's MusicManager: plays music through the SoundManager (so it prints and can be
// cancelled by PlaySoundEvent); picks no music by itself.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;

public class MusicManager {
    public final Minecraft minecraft;
    public SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void startPlaying(SoundEvent music) {
        stopPlaying();
        SoundInstance sound = SimpleSoundInstance.forMusic(music);
        currentMusic = sound;
        minecraft.getSoundManager().play(sound);
        if (!minecraft.getSoundManager().isActive(sound)) {
            currentMusic = null;
        }
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            minecraft.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
    }

    public boolean isPlayingMusic() {
        return currentMusic != null;
    }

    public void tick() {
        if (currentMusic != null && !minecraft.getSoundManager().isActive(currentMusic)) {
            currentMusic = null;
        }
    }
}
