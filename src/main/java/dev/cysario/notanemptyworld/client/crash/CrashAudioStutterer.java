/*
 * Drives the audio part of the crash effect: a non-positional burst sound plus a stutter that
 * keeps jumping already-playing sounds back to captured offsets. The expected order is start to
 * set the reset clock, captureAudio to snapshot eligible OpenAL sources, repeated stepAudio calls
 * to rewind those sources each time the window from WindowRampMath has elapsed, and restore to
 * stop the burst, rewind the sources once more and empty the snapshot. OpenAL calls run inside the
 * sound engine's executeOnChannels callback. Failures there call the caller's onAbort instead of
 * propagating.
 */
package dev.cysario.notanemptyworld.client.crash;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.NotanEmptyWorld;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

public final class CrashAudioStutterer {
    public static final DeferredHolder<SoundEvent, SoundEvent> BURST_SOUND = ModSounds.CRASH_BURST_BRIGHT;
    public static final float BURST_VOLUME = 1.0F;
    public static final float BURST_PITCH = 1.0F;

    /**
     * Static, so the burst sound chosen by the test hooks is shared by every instance.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> activeBurstSound = BURST_SOUND;

    public static DeferredHolder<SoundEvent, SoundEvent> getBurstSound() {
        return activeBurstSound;
    }

    @VisibleForTesting
    public static void setBurstSoundForTesting(DeferredHolder<SoundEvent, SoundEvent> sound) {
        activeBurstSound = sound;
    }

    @VisibleForTesting
    public static void resetBurstSoundForTesting() {
        activeBurstSound = BURST_SOUND;
    }

    private final AudioStateSnapshot snapshot = new AudioStateSnapshot();
    private long lastResetNanos;
    /**
     * Smallest real interval seen between rewinds. It starts at the default start window and
     * stepAudio only ever lowers it.
     */
    private double lowestAchievedWindowMs = WindowRampMath.DEFAULT_START_WINDOW_MS;
    private SoundInstance burstInstance;
    /**
     * Boxed so that null means no test override is set.
     */
    private Boolean burstPlayingOverrideForTesting;

    /**
     * Must be called before stepAudio. If lastResetNanos were still 0, the first step would see a
     * huge interval and rewind at once.
     */
    public void start(long startNanos) {
        lastResetNanos = startNanos;
        lowestAchievedWindowMs = WindowRampMath.DEFAULT_START_WINDOW_MS;
    }

    public SoundInstance playBurst() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // If the sound registry entry is not bound yet, nothing plays and null is returned.
            if (mc == null || mc.getSoundManager() == null || !activeBurstSound.isBound()) {
                return null;
            }
            // forUI makes a non-positional sound at the fixed volume and pitch.
            SoundInstance sound = SimpleSoundInstance.forUI(activeBurstSound.value(), BURST_VOLUME, BURST_PITCH);
            mc.getSoundManager().play(sound);
            DebugLog.client("SOUND", "client burst id=" + activeBurstSound.getId() + " volume=" + BURST_VOLUME + " source=MASTER non-positional");
            // Kept so that isBurstPlaying and restore can find this sound's channel.
            burstInstance = sound;
            return sound;
        } catch (Throwable t) {
            NotanEmptyWorld.LOGGER.warn("Failed to play crash burst sound", t);
            return null;
        }
    }

    public boolean hasBurst() {
        return burstInstance != null;
    }

    @VisibleForTesting
    public void setBurstInstanceForTesting(SoundInstance instance) {
        this.burstInstance = instance;
    }

    /**
     * The test override wins. Otherwise the method follows the burst instance to its engine
     * channel and asks OpenAL for the source state directly. Any missing link or any exception
     * gives false.
     */
    public boolean isBurstPlaying() {
        if (burstPlayingOverrideForTesting != null) {
            return burstPlayingOverrideForTesting;
        }
        if (burstInstance == null) {
            return false;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getSoundManager() == null) {
                return false;
            }
            SoundEngine soundEngine = mc.getSoundManager().soundEngine;
            if (soundEngine == null || soundEngine.instanceToChannel == null) {
                return false;
            }
            ChannelAccess.ChannelHandle handle = soundEngine.instanceToChannel.get(burstInstance);
            if (handle == null || handle.isStopped() || handle.channel == null) {
                return false;
            }
            int sourceId = handle.channel.source;
            if (sourceId <= 0 || !AL10.alIsSource(sourceId)) {
                return false;
            }
            return AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
        } catch (Throwable t) {
            return false;
        }
    }

    @VisibleForTesting
    public void setBurstPlayingForTesting(Boolean playing) {
        this.burstPlayingOverrideForTesting = playing;
    }

    /**
     * Accepts only static sources that are playing with a bound buffer and at most one buffer
     * queued. Example: a source with 3 buffers queued is rejected.
     */
    public static boolean isEligibleSource(int sourceType, int sourceState, int queued, int bufferId) {
        return sourceType == AL11.AL_STATIC
                && sourceState == AL10.AL_PLAYING
                && queued <= 1
                && bufferId > 0;
    }

    /**
     * Adds entries to the snapshot without clearing old ones, so a repeated capture overwrites
     * entries by source id.
     */
    public void captureAudio(Runnable onAbort) {
        ChannelAccess channelAccess = resolveChannelAccess();
        if (channelAccess == null) {
            return;
        }

        try {
            channelAccess.executeOnChannels(channels -> {
                try {
                    channels.forEach(channel -> {
                        // Channels that have a stream are skipped.
                        if (channel == null || channel.stream != null) {
                            return;
                        }
                        int sourceId = channel.source;
                        if (sourceId <= 0 || !AL10.alIsSource(sourceId)) {
                            return;
                        }
                        int sourceType = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_TYPE);
                        int sourceState = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
                        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
                        int bufferId = AL10.alGetSourcei(sourceId, AL10.AL_BUFFER);
                        if (!isEligibleSource(sourceType, sourceState, queued, bufferId)) {
                            return;
                        }
                        // The offset read here is the point every later rewind returns to.
                        float offset = AL11.alGetSourcef(sourceId, AL11.AL_SEC_OFFSET);
                        int looping = AL10.alGetSourcei(sourceId, AL10.AL_LOOPING);
                        snapshot.record(sourceId, offset, sourceState, looping);
                    });
                } catch (Throwable t) {
                    onAbort.run();
                }
            });
        } catch (Throwable t) {
            onAbort.run();
        }
    }

    public void stepAudio(double elapsedMs, int durationMs, Runnable onAbort) {
        if (snapshot.isEmpty()) {
            return;
        }

        // Target interval between rewinds for this point in the effect, supplied by
        // WindowRampMath.
        double targetWindowMs = WindowRampMath.computeWindow(elapsedMs, durationMs);
        long now = System.nanoTime();
        double sinceLastResetMs = (now - lastResetNanos) / 1_000_000.0;
        // Example: with a 120 ms target window and 130 ms since the last reset, a rewind happens
        // and the lowest window becomes min(previous, 130). The clock is reset before channel
        // access is attempted, so a failed access still waits a full window before the next try.
        if (sinceLastResetMs >= targetWindowMs) {
            lowestAchievedWindowMs = Math.min(lowestAchievedWindowMs, sinceLastResetMs);
            lastResetNanos = now;

            ChannelAccess channelAccess = resolveChannelAccess();
            if (channelAccess != null) {
                try {
                    channelAccess.executeOnChannels(channels -> {
                        try {
                            for (SourceSavedState saved : snapshot.getAll()) {
                                int sourceId = saved.sourceId();
                                // Sources deleted since capture are skipped.
                                if (!AL10.alIsSource(sourceId)) {
                                    continue;
                                }
                                AL11.alSourcef(sourceId, AL11.AL_SEC_OFFSET, saved.initialOffsetSeconds());
                                // A source that has finished is restarted, so short sounds keep
                                // stuttering instead of going silent.
                                if (AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED) {
                                    AL10.alSourcePlay(sourceId);
                                }
                            }
                        } catch (Throwable t) {
                            onAbort.run();
                        }
                    });
                } catch (Throwable t) {
                    onAbort.run();
                }
            }
        }
    }

    /**
     * Stops the burst and clears the test override, then rewinds each saved source to its captured
     * offset. A source is restarted only if it was playing at capture and is not playing now.
     */
    public void restore() {
        if (burstInstance != null) {
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.getSoundManager() != null) {
                    mc.getSoundManager().stop(burstInstance);
                }
            } catch (Throwable ignored) {
            }
            burstInstance = null;
        }
        burstPlayingOverrideForTesting = null;

        ChannelAccess channelAccess = resolveChannelAccess();
        // Without channel access the snapshot is simply discarded.
        if (channelAccess == null || snapshot.isEmpty()) {
            snapshot.clear();
            return;
        }

        try {
            channelAccess.executeOnChannels(channels -> {
                try {
                    for (SourceSavedState saved : snapshot.getAll()) {
                        int sourceId = saved.sourceId();
                        if (!AL10.alIsSource(sourceId)) {
                            continue;
                        }
                        AL11.alSourcef(sourceId, AL11.AL_SEC_OFFSET, saved.initialOffsetSeconds());
                        if (saved.state() == AL10.AL_PLAYING
                                && AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                            AL10.alSourcePlay(sourceId);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // The finally block empties the snapshot even if an OpenAL call throws partway
                    // through.
                    snapshot.clear();
                }
            });
        } catch (Throwable t) {
            // The snapshot is also emptied if executeOnChannels itself throws.
            snapshot.clear();
        }
    }

    /**
     * Walks Minecraft to its sound manager, sound engine and channel access, and returns null if
     * any link is missing or anything throws.
     */
    public ChannelAccess resolveChannelAccess() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getSoundManager() == null) {
                return null;
            }
            SoundEngine soundEngine = mc.getSoundManager().soundEngine;
            if (soundEngine == null) {
                return null;
            }
            return soundEngine.channelAccess;
        } catch (Throwable t) {
            return null;
        }
    }

    public AudioStateSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Reports the tightest interval actually observed, which can exceed the target because rewinds
     * happen only when stepAudio is called.
     */
    public double getLowestAchievedWindowMs() {
        return lowestAchievedWindowMs;
    }
}
