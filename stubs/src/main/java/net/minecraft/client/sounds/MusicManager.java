// Stand-in for Minecraft's MusicManager: plays music through the SoundManager (so it prints and can be
// cancelled by PlaySoundEvent); when none plays it starts the situational music (menu or game) after a pause.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class MusicManager {
    public final Minecraft minecraft;
    public SoundInstance currentMusic;
    /** Ticks until the next situational music starts. */
    public int nextSongDelay = 100;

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
        if (currentMusic == null && --nextSongDelay <= 0) {
            // A fixed 600-tick pause here; Minecraft picks the delay at random from the music's
            // own range.
            nextSongDelay = 600;
            startPlaying(SoundEvent.createVariableRangeEvent(
                    ResourceLocation.withDefaultNamespace(minecraft.level == null ? "music.menu" : "music.game")));
        }
    }
}
