package dev.cysario.notanemptyworld.client.sky;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.FrozenSkyPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side owner for the frozen sky: the client's day time is pinned, so sun, moon and stars
 * stand still, for the payload's duration. Released by an inactive payload, expiry, a dimension
 * change or logout.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class FrozenSkyClient {

    private static int remainingTicks = 0;
    private static long pinnedDayTime = 0L;
    private static ResourceKey<Level> activeDimension = null;

    private FrozenSkyClient() {
    }

    /**
     * Handles the frozen sky packet on the client main thread.
     */
    public static void onFrozenSkyPayload(FrozenSkyPayload payload) {
        DebugLog.client("FAKE", "frozen_sky active=" + payload.active() + " duration=" + payload.durationTicks() + "t");
        final Minecraft minecraft = Minecraft.getInstance();
        // An inactive payload, a zero or negative duration, or a missing level releases the sky
        // instead of pinning it.
        if (!payload.active() || payload.durationTicks() <= 0 || minecraft.level == null) {
            clear();
            return;
        }
        // A new payload restarts the count and pins whatever time the client shows at that moment.
        remainingTicks = payload.durationTicks();
        pinnedDayTime = minecraft.level.getDayTime();
        activeDimension = minecraft.level.dimension();
    }

    /** Runs first, so the fog handler's tick reads the pinned time, not the server's sync. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(ClientTickEvent.Post event) {
        if (remainingTicks <= 0) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !minecraft.level.dimension().equals(activeDimension)) {
            clear();
            return;
        }
        // Set back after every tick, so neither the level's own clock nor the server's time
        // updates move the sky.
        minecraft.level.setDayTime(pinnedDayTime);
        // Counted down after setting, so a duration of 200 pins the time for 200 ticks, about 10
        // seconds at 20 ticks per second.
        remainingTicks--;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * pinnedDayTime is left as it is; it is only read while remainingTicks is above 0.
     */
    private static void clear() {
        remainingTicks = 0;
        activeDimension = null;
    }
}
