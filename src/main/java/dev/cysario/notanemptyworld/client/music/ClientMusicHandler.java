package dev.cysario.notanemptyworld.client.music;

import dev.cysario.notanemptyworld.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Suppresses vanilla music client-side, gated by {@link ClientConfig#suppressMusic()}.
 *
 * <p>Two paths:
 * <ul>
 *   <li>{@link PlaySoundEvent}: if the sound is in a suppressed category
 *       ({@link MusicSuppression#shouldSuppress}), cancel it and stop the music manager.</li>
 *   <li>{@link ClientPlayerNetworkEvent.LoggingIn}: stop the music manager on joining.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class ClientMusicHandler {
    private ClientMusicHandler() {}

    @SubscribeEvent
    public static void onPlaySound(final PlaySoundEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        // The null check lets a missing client be ignored instead of failing.
        if (mc == null) return;
        if (!MusicSuppression.shouldSuppress(
                event.getOriginalSound(),
                ClientConfig.suppressMusic(),
                mc.level != null)) return;
        event.setSound(null); // null means the sound is not played
        // Cancelling only stops this one sound, so a music track that is already playing is
        // stopped as well.
        stopMusic(mc);
    }

    @SubscribeEvent
    public static void onLoggingIn(final ClientPlayerNetworkEvent.LoggingIn event) {
        // Music that started in the menus is stopped on join, because the PlaySoundEvent path only
        // suppresses once a level is loaded.
        if (!ClientConfig.suppressMusic()) return;
        stopMusic(Minecraft.getInstance());
    }

    private static void stopMusic(final Minecraft mc) {
        if (mc == null || mc.getMusicManager() == null) return;
        mc.getMusicManager().stopPlaying();
    }
}
