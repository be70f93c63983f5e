package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.VoidFogPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side void fog arming. Receives {@link VoidFogPayload}s and spawns
 * the ash particles around the player while it's active. Cancels
 * the moment the player crosses {@code clearAboveY} or changes dimension.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class VoidFogClientHandler {
    private VoidFogClientHandler() {}

    /**
     * Dimension captured when {@link #onVoidFogPayload(VoidFogPayload)}
     * armed the fog. The fog is cleared once the player is in a different
     * dimension.
     */
    private static ResourceKey<Level> activeDimension = null;

    /**
     * Arms or disarms the fog from a server payload. An active payload with a duration of zero or
     * less still records the Y cutoff and dimension, but the state stays inactive, so nothing is
     * drawn.
     */
    public static void onVoidFogPayload(VoidFogPayload payload) {
        if (payload.active()) {
            // Pure state transition lives in VoidFogClientState; this
            // handler only owns the Minecraft-bound bits.
            VoidFogClientState.activate(payload.clearAboveY(), payload.durationTicks());
            Minecraft mc = Minecraft.getInstance();
            // A null dimension here disables the dimension check in shouldClearForDimension, so
            // only height, expiry or the Clone event can end the fog.
            activeDimension = (mc != null && mc.level != null) ? mc.level.dimension() : null;
            DebugLog.client("FOG", "void fog on clearAboveY=" + payload.clearAboveY()
                + " duration=" + payload.durationTicks() + "t");
        } else {
            DebugLog.client("FOG", "void fog off");
            clear();
        }
    }

    /**
     * Resets both the shared state and the captured dimension together, so a later arm never
     * compares against a stale dimension.
     */
    private static void clear() {
        VoidFogClientState.deactivate();
        activeDimension = null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!VoidFogClientState.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no level or player there is nothing to anchor the effect to, so the fog is dropped
        // instead of kept waiting.
        if (mc == null || mc.level == null || mc.player == null) {
            clear();
            return;
        }

        // Always-clear rules first: dimension change or climbing past
        // the cutoff drops the effect regardless of remaining ticks.
        if (VoidFogClientState.shouldClearForDimension(activeDimension, mc.level.dimension())
            || VoidFogClientState.shouldClearForHeight(mc.player.getY())) {
            clear();
            return;
        }

        // Ticks only after the clear checks, so a tick that crosses the cutoff clears without
        // spending a counter step.
        VoidFogClientState.tick();
        if (!VoidFogClientState.isActive()) {
            // Expiry already deactivated the state; this also forgets the captured dimension.
            clear();
            return;
        }

        spawnParticles(mc);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        VoidFogClientState.onDisconnect();
        clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Triggers on dimension change and respawn. Tear down either way.
        clear();
    }

    private static void spawnParticles(Minecraft mc) {
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return;
        RandomSource rnd = level.random;
        int count = VoidFogClientState.nextParticleCount(rnd);
        double r = VoidFogClientState.PARTICLE_RADIUS;
        for (int i = 0; i < count; i++) {
            double x = player.getX() + (rnd.nextDouble() * 2.0 - 1.0) * r;
            // Centred one block above the feet, with half the horizontal spread: with radius 8, y
            // falls within player Y + 1 ± 4 and x/z within ± 8.
            double y = player.getY() + 1.0 + (rnd.nextDouble() * 2.0 - 1.0) * (r * 0.5);
            double z = player.getZ() + (rnd.nextDouble() * 2.0 - 1.0) * r;
            // Slow drift, slightly downward, no directional bias.
            double vx = (rnd.nextDouble() - 0.5) * 0.01;
            // Always downward, between -0.005 and -0.015 blocks per tick; horizontal drift stays
            // within ± 0.005.
            double vy = -0.005 - rnd.nextDouble() * 0.01;
            double vz = (rnd.nextDouble() - 0.5) * 0.01;
            level.addParticle(ParticleTypes.ASH, x, y, z, vx, vy, vz);
        }
    }
}
