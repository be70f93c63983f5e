/*
 * Keeps a client-side silence in step with server payloads. A payload either arms the silence,
 * storing the current dimension in the shared activeDimension field and stopping sounds already
 * playing on muted channels, or clears it. PlaySoundEvent then cancels new sounds that
 * SilenceClientState marks for muting. Each client tick first cuts the silence if the player's
 * dimension differs from the stored one, then counts it down. Logging out or a player clone resets
 * both the state and the stored dimension.
 */
package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.network.SilencePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class SilenceClientHandler {

    /** Dimension the silence was armed in, so a cross-dimension hop can cut it. */
    private static ResourceKey<Level> activeDimension = null;

    private SilenceClientHandler() {
    }

    /** Handles a {@link SilencePayload}: arms the silence (if enabled in the client config) or clears it. */
    public static void onSilencePayload(final SilencePayload payload) {
        if (payload.active()) {
            // With muting turned off, an arming payload changes nothing, so any silence already
            // running carries on.
            if (!ClientConfig.gameSoundMuting()) {
                return;
            }
            // A non-positive duration leaves the state inactive, but the dimension is still stored
            // and current sounds are still stopped.
            SilenceClientState.activate(payload.durationTicks());
            final Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                // With no level loaded this stores null, and a null never counts as a hop, so that
                // silence is never cut by a dimension change.
                activeDimension = mc.level != null ? mc.level.dimension() : null;
                stopMutedSounds(mc);
            }
        } else {
            SilenceClientState.deactivate();
            activeDimension = null;
        }
    }

    /** Stops sounds already playing on the muted channels; {@link PlaySoundEvent} only catches new ones. */
    private static void stopMutedSounds(final Minecraft mc) {
        if (mc.getSoundManager() != null) {
            for (final SoundSource source : SilenceClientState.MUTED_SOURCES) {
                // A null sound id stops every sound on that channel, not one particular sound.
                mc.getSoundManager().stop(null, source);
            }
        }
        if (mc.getMusicManager() != null) {
            mc.getMusicManager().stopPlaying();
        }
    }

    @SubscribeEvent
    public static void onPlaySound(final PlaySoundEvent event) {
        if (SilenceClientState.shouldMute(event.getSound())) {
            // A null sound means nothing plays for this event.
            event.setSound(null);
        }
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // The dimension check runs before the countdown, so a hop clears the silence even on what
        // would be its last tick.
        if (SilenceClientState.isActive()) {
            final Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.level != null
                    && SilenceClientState.shouldClearForDimension(activeDimension, mc.level.dimension())) {
                SilenceClientState.deactivate();
                activeDimension = null;
            }
        }
        // counts the silence down every tick
        SilenceClientState.tick();
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        SilenceClientState.deactivate();
        activeDimension = null;
    }

    @SubscribeEvent
    public static void onClone(final ClientPlayerNetworkEvent.Clone event) {
        SilenceClientState.deactivate();
        activeDimension = null;
    }
}
