package dev.cysario.notanemptyworld.client.subtitle;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.GhostSubtitlePayload;
import dev.cysario.notanemptyworld.network.SubtitleStatePayload;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side ghost subtitle: one line drawn where the game's subtitles appear, bottom right, for
 * as long as a subtitle stays up. Also reports the subtitle setting to the server on login and
 * whenever it changes, since the server only sends these lines to players who have subtitles on.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class GhostSubtitleClient {
    /** How long the line stays up, as long as a subtitle does. */
    public static final int SHOW_MS = 3000;
    public static final int TEXT_COLOR = 0xFFFFFFFF;
    public static final int BACKGROUND_COLOR = 0xCC000000;

    private static Component line;
    private static long startMillis;
    /** Last subtitle setting sent; null until the first report after login. */
    private static Boolean lastSentEnabled = null;

    private GhostSubtitleClient() {
    }

    public static void show(GhostSubtitlePayload payload) {
        // The player name fills the translation's first argument. A new line replaces the old one
        // and restarts the timer.
        line = Component.translatable(payload.langKey(), payload.playerName());
        startMillis = Util.getMillis();
        DebugLog.client("FAKE", "ghost_subtitle shown key=" + payload.langKey());
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (line == null) {
            return;
        }
        // Expiry is checked only while the GUI renders, so the line is dropped on the first frame
        // at or past 3000 ms.
        if (Util.getMillis() - startMillis >= SHOW_MS) {
            line = null;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int width = minecraft.font.width(line);
        // Same corner as the game's subtitles: 2 pixels from the right, 35 from the bottom.
        int x = minecraft.getWindow().getGuiScaledWidth() - width - 2;
        // Centred on the point 35 pixels up. With a scaled height of 270 and a line height of 9, y
        // = 270 - 35 - 4 = 231.
        int y = minecraft.getWindow().getGuiScaledHeight() - 35 - minecraft.font.lineHeight / 2;
        // One pixel of background padding on the left, right and top.
        event.getGuiGraphics().fill(x - 1, y - 1, x + width + 1, y + minecraft.font.lineHeight, BACKGROUND_COLOR);
        event.getGuiGraphics().drawString(minecraft.font, line, x, y, TEXT_COLOR);
    }

    /** Sends the subtitle setting on the first tick in a world and whenever it changes. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        boolean enabled = minecraft.options.showSubtitles().get();
        // Boolean.valueOf(...).equals(null) is false, so the first tick after login always sends.
        if (!Boolean.valueOf(enabled).equals(lastSentEnabled)) {
            lastSentEnabled = enabled;
            PacketDistributor.sendToServer(new SubtitleStatePayload(enabled));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset so the next server gets a report at once.
        lastSentEnabled = null;
        // Dropped so that a line from the old server does not show on the next one.
        line = null;
    }
}
