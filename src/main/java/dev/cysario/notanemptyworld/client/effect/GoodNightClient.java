package dev.cysario.notanemptyworld.client.effect;

import net.minecraft.ChatFormatting;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side "Good night" whisper.
 *
 * <ul>
 *   <li>the line is formatted like vanilla's gray-italic incoming whisper
 *       ({@code commands.message.display.incoming}); and</li>
 *   <li>a {@link #onClientTick} watcher removes the line from chat once the
 *       player is no longer sleeping.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class GoodNightClient {

    /** Translation key of the whispered text. */
    public static final String WHISPER_KEY = "notanemptyworld.whisper.good_night";

    /** The currently-displayed whisper instance; null while none is pending. */
    private static GuiMessage shownWhisper = null;

    private GoodNightClient() {
    }

    /**
     * Adds the whisper to the local chat and remembers its message so it can
     * be removed later.
     */
    public static void whisper() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        final ChatComponent chat = mc.gui.getChat();
        // The whisper appears to come from the local player's own name.
        chat.addMessage(whisperLine(mc.player.getGameProfile().getName()));
        // The newly added line sits at the front of the message history.
        shownWhisper = chat.allMessages.isEmpty() ? null : chat.allMessages.get(0);
    }

    /**
     * The whisper formatted like an incoming whisper from {@code playerName}:
     * vanilla's {@code commands.message.display.incoming} with the whisper
     * text, gray and italic.
     */
    public static Component whisperLine(String playerName) {
        return Component.translatable("commands.message.display.incoming", Component.literal(playerName), Component.translatable(WHISPER_KEY))
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (GoodNightClient.shownWhisper == null) return;

        final Minecraft mc = Minecraft.getInstance();
        // The whisper stays visible while the player sleeps.
        if (mc.player != null && mc.player.isSleeping()) return;

        final ChatComponent chat = mc.gui.getChat();
        final GuiMessage whisper = GoodNightClient.shownWhisper;
        // The field is cleared before removal so the watcher tries only once, even if chat no
        // longer holds the line.
        GoodNightClient.shownWhisper = null;
        if (chat.allMessages.removeIf(message -> message == whisper)) {
            // Rebuild the displayed lines from the history so no blank gap remains.
            chat.refreshTrimmedMessages();
        }
    }
}
