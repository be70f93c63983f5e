// Stand-in for Minecraft's SoundEngine: opens an OpenAL device (OpenAL Soft's null output when there is
// no sound card) and gives each playing sound a real AL source over a short silent buffer.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    private static final int SAMPLE_RATE = 44100;
    /** Seconds of silence each non-looping sound plays for. */
    private static final float SOUND_SECONDS = 2.0F;

    public final Options options;
    public final ChannelAccess channelAccess = new ChannelAccess();
    public final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    public final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    public boolean loaded;
    public boolean initTried;
    public long device;
    public long context;
    public int silentBuffer;

    public SoundEngine(Options options) {
        this.options = options;
    }

    /** Opens the OpenAL device once; leaves loaded false if none can be opened. */
    public void init() {
        if (initTried) {
            return;
        }
        initTried = true;
        if ("off".equals(System.getProperty("standin.sound"))) {
            return;
        }
        try {
            if (System.getenv("ALSOFT_DRIVERS") == null) {
                setenv("ALSOFT_DRIVERS", System.getProperty("standin.alsoft.drivers", "null"));
            }
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                return;
            }
            ALCCapabilities caps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L) {
                return;
            }
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
            silentBuffer = AL10.alGenBuffers();
            ShortBuffer data = MemoryUtil.memCallocShort((int) (SAMPLE_RATE * SOUND_SECONDS));
            try {
                AL10.alBufferData(silentBuffer, AL10.AL_FORMAT_MONO16, data, SAMPLE_RATE);
            } finally {
                MemoryUtil.memFree(data);
            }
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
            org.slf4j.LoggerFactory.getLogger(SoundEngine.class).warn("No OpenAL device: {}", t.toString());
        }
    }

    /** Sets an environment variable of this process through libc, so OpenAL Soft reads it when it starts. */
    private static void setenv(String name, String value) {
        try (SharedLibrary libc = Library.loadNative(SoundEngine.class, "org.lwjgl", "libc.so.6");
             MemoryStack stack = MemoryStack.stackPush()) {
            long fn = libc.getFunctionAddress("setenv");
            if (fn != 0L) {
                JNI.invokePPI(MemoryUtil.memAddress(stack.UTF8(name)), MemoryUtil.memAddress(stack.UTF8(value)), 1, fn);
            }
        } catch (Throwable ignored) {
        }
    }

    public float calculateVolume(SoundInstance sound) {
        SoundSource source = sound.getSource();
        float category = source == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(source);
        return Math.max(0.0F, Math.min(1.0F, sound.getVolume() * category * options.getSoundSourceVolume(SoundSource.MASTER)));
    }

    /** Starts the sound on a fresh AL source (if a device is open) and tracks it. */
    public void play(SoundInstance sound) {
        init();
        if (sound instanceof TickableSoundInstance tickable) {
            tickingSounds.add(tickable);
        }
        // Each sound gets a new AL source here, even when its computed volume is zero; Minecraft
        // skips a sound whose volume works out to zero unless that sound may start silent.
        Channel channel = null;
        if (loaded) {
            channel = new Channel(AL10.alGenSources());
            channel.attachStaticBuffer(silentBuffer);
            channel.setLooping(sound.isLooping());
            channel.setVolume(calculateVolume(sound));
            channel.setPitch(sound.getPitch());
            if (!sound.isRelative()) {
                channel.setSelfPosition(sound.getX(), sound.getY(), sound.getZ());
            }
            channel.play();
        }
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle(channel);
        if (channel == null) {
            handle.stopped = !sound.isLooping() && !(sound instanceof TickableSoundInstance);
        }
        if (!handle.isStopped()) {
            instanceToChannel.put(sound, handle);
        }
    }

    public boolean isActive(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
        return handle != null && !handle.isStopped();
    }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) {
            handle.release();
        }
        tickingSounds.remove(sound);
    }

    /** Stops sounds matching the id and the source; a null id or source matches any. */
    public void stop(ResourceLocation id, SoundSource source) {
        for (SoundInstance sound : new ArrayList<>(instanceToChannel.keySet())) {
            if ((id == null || id.equals(sound.getLocation())) && (source == null || source == sound.getSource())) {
                stop(sound);
            }
        }
    }

    public void stopAll() {
        for (SoundInstance sound : new ArrayList<>(instanceToChannel.keySet())) {
            stop(sound);
        }
        tickingSounds.clear();
    }

    /** One client tick: ticks tickable sounds and drops finished ones. */
    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (TickableSoundInstance sound : new ArrayList<>(tickingSounds)) {
            if (!sound.isStopped()) {
                sound.tick();
            }
            ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
            if (sound.isStopped()) {
                stop(sound);
            } else if (handle != null && handle.channel != null) {
                handle.channel.setVolume(calculateVolume(sound));
                handle.channel.setPitch(sound.getPitch());
                if (!sound.isRelative()) {
                    handle.channel.setSelfPosition(sound.getX(), sound.getY(), sound.getZ());
                }
            }
        }
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : new ArrayList<>(instanceToChannel.entrySet())) {
            ChannelAccess.ChannelHandle handle = entry.getValue();
            if (handle.isStopped() || (handle.channel != null && handle.channel.stopped())) {
                stop(entry.getKey());
            }
        }
        channelAccess.scheduleTick();
    }
}
