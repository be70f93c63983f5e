/*
 * Holds a single glyph string received over the network and draws it over the in-game HUD until
 * its duration runs out. show copies the payload into static fields, and onRenderGui reads those
 * fields on every frame after the GUI has rendered. The message is cleared when it expires, when
 * no level is loaded, when the dimension no longer matches the one active at show time, and on
 * logout or player clone. Only one message exists at a time, so a later show replaces the current
 * one.
 */
package dev.cysario.notanemptyworld.client.artifacts;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.ScreenArtifactsPayload;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class ScreenArtifactsClient {
    public static final int WHITE = 0xFFFFFFFF;
    private static String glyphs;
    private static float xNormalized;
    private static float yNormalized;
    private static long startMillis;
    private static int durationMs;
    /**
     * Dimension that was loaded when show ran. It is null if no level existed then, and in that
     * case the dimension check in onRenderGui is skipped.
     */
    private static ResourceKey<Level> activeDimension;

    private ScreenArtifactsClient() {
    }

    /**
     * A payload that is null, has a duration of zero or less, or has null or empty glyphs clears
     * any current message instead of showing one, so such a payload works as a hide command.
     */
    public static void show(ScreenArtifactsPayload payload) {
        if (payload == null
                || payload.durationMs() <= 0
                || payload.glyphs() == null
                || payload.glyphs().isEmpty()) {
            clear();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        glyphs = payload.glyphs();
        // Position is a fraction of the screen size, so values outside 0..1 are pinned to the
        // nearest edge.
        xNormalized = Mth.clamp(payload.x(), 0.0F, 1.0F);
        yNormalized = Mth.clamp(payload.y(), 0.0F, 1.0F);
        // Start time uses Util.getMillis, the same clock onRenderGui checks against.
        startMillis = Util.getMillis();
        durationMs = payload.durationMs();
        activeDimension = minecraft != null && minecraft.level != null
                ? minecraft.level.dimension()
                : null;
        DebugLog.client("FAKE", "screen_artifacts shown glyphs=\"" + glyphs
                + "\" at=(" + xNormalized + ", " + yNormalized + ") duration=" + durationMs + "ms");
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (glyphs == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) {
            return;
        }

        // Expiry is checked before the open-screen check, so a message still expires while a menu
        // is open. Example: shown at 10000 with a duration of 3000, it clears on the first frame
        // at or after 13000.
        if (Util.getMillis() - startMillis >= durationMs) {
            clear();
            return;
        }

        // While any screen is open the message is kept but not drawn.
        if (minecraft.screen != null) {
            return;
        }

        if (minecraft.level == null
                || (activeDimension != null && !activeDimension.equals(minecraft.level.dimension()))) {
            clear();
            return;
        }

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int textWidth = minecraft.font.width(glyphs);
        // Example: xNormalized 1.0, width 320, text 40 gives 320, clamped to max(2, 278) = 278. If
        // the text is wider than the screen, Math.max keeps the upper bound at 2 so the clamp
        // range stays valid.
        int x = Mth.clamp(Math.round(xNormalized * screenWidth), 2, Math.max(2, screenWidth - textWidth - 2));
        int y = Mth.clamp(Math.round(yNormalized * screenHeight), 2, Math.max(2, screenHeight - minecraft.font.lineHeight - 2));
        event.getGuiGraphics().drawString(minecraft.font, glyphs, x, y, WHITE, false);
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
     * Resets every field; a null glyphs value is what onRenderGui uses to skip drawing.
     */
    public static void clear() {
        glyphs = null;
        xNormalized = 0.0F;
        yNormalized = 0.0F;
        startMillis = 0L;
        durationMs = 0;
        activeDimension = null;
    }
}
