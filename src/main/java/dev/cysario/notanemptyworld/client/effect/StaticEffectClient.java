package dev.cysario.notanemptyworld.client.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.slf4j.Logger;

/**
 * Client-side host for {@link StaticEffectState}. Each tick it feeds the distance to the nearest watcher into the
 * state; at non-zero intensity it applies {@code shaders/post/static.json} as a {@link PostChain} drawn at
 * {@link RenderGuiEvent.Post}. The shader is loaded lazily on first use; if loading fails, the effect turns off for
 * the rest of the session with a warning instead of crashing in the render loop.
 *
 * <p>Also starts a looping {@link StaticHissSound} whose volume follows the intensity.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class StaticEffectClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation CHAIN_LOCATION =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "shaders/post/static.json");

    /** Lazily created post-processing chain. */
    private static PostChain chain = null;

    /** If post-processing fails, the effect stays off for the session instead of retrying every frame. */
    private static boolean chainFailed = false;

    /** Window size that the chain was last resized to in {@link #ensureChain}, {@code -1} means none yet. */
    private static int chainWidth = -1;
    private static int chainHeight = -1;

    /** The currently playing {@link StaticHissSound}, so it starts at most once until it expires. */
    private static StaticHissSound hiss = null;

    private StaticEffectClient() {
    }

    /**
     * Advances the static state from the nearest watcher's distance and starts the hiss loop when static shows.
     * Clears the state when the effect is disabled or no world is loaded.
     */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final boolean configEnabled = ClientConfig.staticEffect();
        // Clearing here also resets the met-watcher flag, so false alarms must be earned again
        // after re-entering a world.
        if (!configEnabled || mc.level == null || mc.player == null) {
            // feature is off or we've left a world
            StaticEffectState.clear();
            return;
        }
        final double nearestWatcherDistance = nearestWatcherDistance(mc);
        // the config toggle gates false alarms only; real watchers still reveal static at their own distance
        final boolean falseAlarms = ClientConfig.staticFalseAlarms() && !mc.isPaused();
        StaticEffectState.tick(nearestWatcherDistance, falseAlarms);

        // a single hiss loop, started as soon as static kicks in. the sound scales its own volume each tick and
        // stops itself once the static is gone
        if (StaticEffectState.isActive() && (hiss == null || !mc.getSoundManager().isActive(hiss))) {
            hiss = new StaticHissSound();
            mc.getSoundManager().play(hiss);
        }
    }

    /**
     * Nearest living watcher among the level's entities for rendering.
     * @return the nearest distance, or {@link Double#POSITIVE_INFINITY} when none
     */
    private static double nearestWatcherDistance(final Minecraft mc) {
        double nearest = Double.POSITIVE_INFINITY;
        // Only entities the client renders are seen, so the distance is infinite when no watcher
        // is loaded nearby.
        for (final Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof WatcherEntity && entity.isAlive()) {
                nearest = Math.min(nearest, entity.distanceTo(mc.player));
            }
        }
        return nearest;
    }

    /**
     * Lowest priority so the static is drawn over every other GUI overlay.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGui(final RenderGuiEvent.Post event) {
        final float intensity = StaticEffectState.intensity();
        // The same 0.001 threshold as the state's isActive, so near-zero tails of the fade are not
        // drawn.
        if (intensity <= 0.001F || chainFailed || !ClientConfig.staticEffect()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final PostChain activeChain = ensureChain(mc);
        if (activeChain == null) {
            return;
        }

        // GUI pass: hand vanilla a known blend state, then restore its expectations afterwards.
        event.getGuiGraphics().flush();
        activeChain.setUniform("Intensity", intensity);
        // grain seed: with a new value each frame, the noise never repeats
        activeChain.setUniform("Seed", mc.level != null ? mc.level.getRandom().nextFloat() : 0.0F);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        activeChain.process(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Rebinds the main target because processing leaves its own targets bound; later GUI
        // drawing would otherwise go elsewhere.
        mc.getMainRenderTarget().bindWrite(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Returns the {@link PostChain} sized to the current window. It is created on first use and resized whenever the
     * window size changes. On failure, the effect is turned off for the session.
     * @param mc client
     * @return the chain, or {@code null} if post-processing is now off
     */
    private static PostChain ensureChain(final Minecraft mc) {
        final int w = mc.getWindow().getWidth();
        final int h = mc.getWindow().getHeight();
        if (chain == null) {
            // created lazily; after a failure everything is turned off for the rest of the session
            try {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                        mc.getMainRenderTarget(), CHAIN_LOCATION);
            } catch (final IOException | RuntimeException e) {
                LOGGER.warn("Static shader could not be loaded; the effect is off for this session", e);
                chainFailed = true;
                return null;
            }
            // A fresh chain has not been sized yet, so this forces a resize even if the window
            // matches the old chain's size.
            chainWidth = -1; // force the resize below
        }
        if (w != chainWidth || h != chainHeight) {
            chain.resize(w, h);
            chainWidth = w;
            chainHeight = h;
        }
        return chain;
    }

    /**
     * Drop the effect on logout.
     */
    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        StaticEffectState.clear();
        hiss = null;
        // The chain is closed on logout and rebuilt lazily on next use, with chainFailed kept as
        // is.
        if (chain != null) {
            chain.close();
            chain = null;
        }
    }
}
