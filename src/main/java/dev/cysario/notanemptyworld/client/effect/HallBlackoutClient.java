/*
 * Drives the Hall blackout on the client. A packet starts or clears the timer in HallBlackoutState
 * and records the dimension it began in. Each client tick either clears it when the level, the
 * player or the dimension check fails, or ticks the state with whether the player's chunk is
 * loaded. While the state is active, each GUI frame is filled black, and logout or a player clone
 * clears everything.
 */
package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.HallBlackoutPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side owner for the timed Hall blackout.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class HallBlackoutClient {

    /**
     * Packed ARGB with alpha FF, so the fill fully hides the world underneath.
     */
    private static final int BLACK = 0xFF000000;

    /**
     * Dimension seen when the blackout began; null if no level was loaded then or after clear().
     */
    private static ResourceKey<Level> activeDimension = null;

    private HallBlackoutClient() {
    }

    /**
     * Handles the blackout packet on the client main thread.
     */
    public static void onBlackoutPayload(HallBlackoutPayload payload) {
        DebugLog.client("FOG", "blackout active=" + payload.active() + " duration=" + payload.durationTicks() + "t");
        if (payload.active()) {
            HallBlackoutState.activate(payload.durationTicks());
            final Minecraft minecraft = Minecraft.getInstance();
            // Kept next to the timer so later ticks can compare it with the current dimension.
            activeDimension = minecraft != null && minecraft.level != null
                ? minecraft.level.dimension()
                : null;
        } else {
            clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!HallBlackoutState.isActive()) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        // Missing world or player, or shouldClearForDimension returning true for the recorded and
        // current dimension, ends the blackout at once instead of letting it run to its cap.
        if (minecraft == null || minecraft.level == null || minecraft.player == null
            || VoidFogClientState.shouldClearForDimension(activeDimension, minecraft.level.dimension())) {
            clear();
            return;
        }
        // A loaded chunk at the player's position ends the blackout this tick; otherwise the state
        // counts down toward its cap.
        HallBlackoutState.tick(minecraft.level.hasChunkAt(minecraft.player.blockPosition()));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!HallBlackoutState.isActive()) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) {
            return;
        }
        // GUI-scaled width and height match the coordinates GuiGraphics uses, so the fill covers
        // the whole window at any GUI scale.
        event.getGuiGraphics().fill(
            0,
            0,
            minecraft.getWindow().getGuiScaledWidth(),
            minecraft.getWindow().getGuiScaledHeight(),
            BLACK
        );
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        clear();
    }

    /**
     * Resets the shared timer and the recorded dimension together so no stale dimension outlives
     * the blackout.
     */
    private static void clear() {
        HallBlackoutState.clear();
        activeDimension = null;
    }
}
