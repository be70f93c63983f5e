package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.config.ClientConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * One-shot beta notice. On every join the client waits a few seconds — so the
 * notice isn't swallowed by the join screen — then prints a grey line naming
 * the build. The notice is a client-config value.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "notanemptyworld")
public final class BetaNotice {

    /** Client ticks between the join and the message. */
    private static final int DELAY_AFTER_JOIN_TICKS = 60;

    /** Countdown to the message; negative = idle. */
    private static int ticksUntilNotice = -1;

    private BetaNotice() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Re-armed on each join, so a disabled config leaves the countdown idle rather than firing
        // from an earlier session.
        ticksUntilNotice = ClientConfig.betaNotice() ? DELAY_AFTER_JOIN_TICKS : -1;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (ticksUntilNotice < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();

        // Checked before decrementing, so time spent loading the world does not count toward the
        // delay.
        if (minecraft.player == null) {
            // Joined but not fully in (loading world): hold the countdown.
            return;
        }

        // Post-decrement: with 60 it returns for 60 ticks and fires on the 61st, leaving the
        // counter at -1 so it never fires again until the next join.
        if (ticksUntilNotice-- > 0) {
            return;
        }

        // Fire once, then idle until the next join.
        minecraft.player.displayClientMessage(
                Component.translatable("notanemptyworld.beta_notice", modVersion())
                        .withStyle(ChatFormatting.GRAY),
                false);
    }

    /** The display version from the mod info, or "?" if the mod isn't found. */
    public static String modVersion() {
        // Falls back to "?" so the notice still prints if the container lookup fails.
        return ModList.get()
                .getModContainerById("notanemptyworld")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("?");
    }
}
