// Stand-in for Minecraft's SoundManager: prints each played sound once and starts it on the sound engine; prints stops.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    public final SoundEngine soundEngine;

    public SoundManager(Options options) {
        this.soundEngine = new SoundEngine(options);
    }

    public void play(SoundInstance sound) {
        if (sound == null) {
            return;
        }
        PlaySoundEvent event = new PlaySoundEvent(soundEngine, sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance toPlay = event.getSound();
        if (toPlay == null) {
            return;
        }
        System.out.println(describe(toPlay));
        soundEngine.play(toPlay);
    }

    public static String describe(SoundInstance s) {
        String source = s.getSource() == null ? "master" : s.getSource().getName();
        return String.format(Locale.ROOT, "[sound] %s %s at %.1f %.1f %.1f %.2f %.2f",
                s.getLocation(), source, s.getX(), s.getY(), s.getZ(), s.getVolume(), s.getPitch());
    }

    /** Stops the sound; prints "[stopsound] id source" if it was playing. */
    public void stop(SoundInstance sound) {
        if (sound == null) {
            return;
        }
        if (isActive(sound)) {
            System.out.println("[stopsound] " + sound.getLocation() + " " + (sound.getSource() == null ? "*" : sound.getSource().getName()));
        }
        soundEngine.stop(sound);
    }

    /** Stops the sounds of an id and a source (null: any); prints "[stopsound] id source" with * for any. */
    public void stop(ResourceLocation id, SoundSource source) {
        System.out.println("[stopsound] " + (id == null ? "*" : id) + " " + (source == null ? "*" : source.getName()));
        soundEngine.stop(id, source);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }
}
