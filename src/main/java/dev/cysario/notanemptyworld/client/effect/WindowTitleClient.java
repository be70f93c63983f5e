package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.network.ClientSeenPayload;
import dev.cysario.notanemptyworld.uef.impl.WindowTitleEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side GLFW window-title swap.
 *
 * <h3>Phases</h3>
 * <ol>
 *   <li><b>Armed</b>: counter &gt; 0 after {@link #arm()}. We wait for
 *       the window to lose focus while a level is loaded.</li>
 *   <li><b>Showing-void</b>: window unfocused while armed. We set
 *       {@link #TITLE} every client tick.</li>
 *   <li><b>Fired</b>: window becomes focused while in showing-void.
 *       We call {@link Minecraft#updateTitle()} to restore the vanilla
 *       title and send {@link ClientSeenPayload} to the server.</li>
 * </ol>
 *
 * <p>If the window never loses focus within {@link #ARM_TICKS} client
 * ticks, the counter expires and nothing happens.</p>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class WindowTitleClient {
    private WindowTitleClient() {}

    public static final String TITLE = "void";
    public static final int ARM_TICKS = 6000;

    /** Arm-counter: when &gt; 0 we are "armed"; counter decrements per tick. */
    private static int armedTicks = 0;
    /** True after we stamp the title; cleared after the alt-tab back. */
    private static boolean shown = false;

    /**
     * Arms the title swap for {@link #ARM_TICKS} ticks when enabled in the
     * client config.
     */
    public static void arm() {
        if (!ClientConfig.windowTitle()) return;
        armedTicks = ARM_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The shown phase runs even with no level loaded and does not use the arm counter, so it
        // lasts until refocus or logout.
        if (shown) {
            // Title already stamped. If the player has just focused the
            // window again, restore the real title and notify the server.
            // Otherwise re-apply it every tick in case something reset it.
            if (mc.isWindowActive()) {
                shown = false;
                mc.updateTitle();
                // The server is told only after the title was shown and then seen again on
                // refocus, at most once per arm.
                PacketDistributor.sendToServer(new ClientSeenPayload(WindowTitleEvent.EVENT_ID.toString()));
            } else {
                // Reapplied every tick because the vanilla title can be rewritten while the window
                // is unfocused.
                mc.getWindow().setTitle(TITLE);
            }
            return;
        }

        // At 20 ticks per second, 6000 ticks gives the player about five minutes to lose focus.
        if (armedTicks <= 0) return;
        armedTicks--;

        // Armed: waiting for a focus loss.
        if (mc.level == null) return;
        if (!mc.isWindowActive()) {
            mc.getWindow().setTitle(TITLE);
            shown = true;
            // Clear the arm counter - we are shown and now wait for focus.
            armedTicks = 0;
        }
    }

    /**
     * Reset the internal state on disconnect, restoring the vanilla title
     * if it is currently replaced.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Restoring the vanilla title here stops the replacement title from staying on the menu
        // screens after disconnect.
        armedTicks = 0;
        if (shown) {
            shown = false;
            Minecraft.getInstance().updateTitle();
        }
    }
}
