package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.MenuMomentPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Watches the player's inventory open/close and relays it to the server as a
 * {@link MenuMomentPayload}.
 *
 * It only sends on a CHANGE, by polling {@code minecraft.screen instanceof
 * InventoryScreen} once per client tick.
 */
@OnlyIn(Dist.CLIENT)
public final class MenuMomentClient {

    /** Last reported state; {@code null} = not part of a world yet. */
    private static Boolean lastInventoryOpen = null;

    private MenuMomentClient() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            /* Not in a world (title screen etc.): reset so the next join's first
               observation doesn't fire a spurious transition. */
            lastInventoryOpen = null;
            return;
        }

        // Only the player inventory screen counts; other containers read as closed.
        boolean open = minecraft.screen instanceof InventoryScreen;
        // Unboxes the Boolean for comparison; guarded against null beforehand.
        if (lastInventoryOpen != null && lastInventoryOpen == open) {
            return; // no change
        }
        boolean firstObservation = lastInventoryOpen == null;
        lastInventoryOpen = open;
        // The first observation is recorded but is only sent if the inventory is already open.
        if (firstObservation && !open) {
            return; // already closed when we joined: nothing to report
        }

        DebugLog.client("MENU", "inventory open=" + open);
        PacketDistributor.sendToServer(new MenuMomentPayload(open));
    }

    /** Drop the edge detector on disconnect so rejoining a world sends a fresh
     *  first observation rather than comparing against a stale screen. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The tick handler also resets when player or level goes null; this covers a logout that
        // happens between ticks.
        lastInventoryOpen = null;
    }
}
