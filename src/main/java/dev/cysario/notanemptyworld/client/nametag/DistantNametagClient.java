package dev.cysario.notanemptyworld.client.nametag;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.DistantNametagPayload;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-local world-space nametag shown at a distance, drawn at
 * {@link RenderLevelStageEvent.Stage#AFTER_ENTITIES} and cleared when it expires, the viewer gets
 * too close, the line of sight becomes clear, or the dimension changes.
 *
 * <p>One nametag at a time (a new one overwrites the old). Also cleared on logout and on
 * {@link ClientPlayerNetworkEvent.Clone}.</p>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class DistantNametagClient {
    // —— render constants ————————————————————————————————————————————————————————————————————————————————————————
    /** The nametag is cleared if the viewer's eyes are closer than this. */
    public static final double MIN_VISIBLE_DISTANCE = 10.0D;
    /** Full-bright packed lightmap value. */
    public static final int NAME_TAG_LIGHT = 0xF000F0;
    /**
     * Each font pixel becomes 0.025 blocks; the y axis is negated at the scale call so the text is
     * not drawn upside down.
     */
    private static final float TEXT_SCALE = 0.025f;
    private static final float BACKGROUND_OPACITY_FACTOR = 0.25F;

    // —— static state (one nametag at a time) ————————————————————————————————————————————————————————————————————
    private static Vec3 position;
    private static Component text;
    private static long startMillis;
    private static int durationMs;
    private static ResourceKey<Level> dimension;

    private DistantNametagClient() {}

    /** Shows the nametag described by {@code payload}; a null payload or non-positive duration clears it. */
    public static void show(final DistantNametagPayload payload) {
        // A zero or negative duration clears the nametag and does not show one.
        if (payload == null || payload.durationMs() <= 0) {
            clear();
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // With no level or player, a valid payload is dropped and any nametag already shown is
        // kept.
        if (mc == null || mc.level == null || mc.player == null) return;

        position = new Vec3(payload.x(), payload.y(), payload.z());
        text = payload.literal() ? Component.literal(payload.textKey()) : Component.translatable(payload.textKey());
        startMillis = Util.getMillis();
        durationMs = payload.durationMs();
        // The dimension comes from the client level when the payload arrives, not from the payload
        // itself.
        dimension = mc.level.dimension();
        DebugLog.client("FAKE", "distant_nametag shown at=("
                + payload.x() + ", " + payload.y() + ", " + payload.z()
                + ") key=" + payload.textKey() + " duration=" + payload.durationMs() + "ms");
    }

    // —— clear triggers ——————————————————————————————————————————————————————————————————————————————————————————

    /** Clears on missing level/player, dimension change, expiry, close distance, or direct line of sight. */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // A null position means no nametag is active.
        if (position == null) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // A missing or different dimension clears the nametag.
        if (dimension == null || !dimension.equals(mc.level.dimension())) {
            clear();
            return;
        }
        // Example: with a 3000 ms duration, the nametag is cleared on the first tick at or after 3
        // seconds.
        if (Util.getMillis() - startMillis >= durationMs) {
            clear();
            return;
        }
        // Within 10 blocks of the viewer's eyes the nametag clears, even if the view is blocked.
        if (mc.player.getEyePosition().distanceTo(position) < MIN_VISIBLE_DISTANCE) {
            clear();
            return;
        }
        // The nametag survives only while something blocks the view of it.
        if (hasDirectLineOfSight(mc)) {
            clear();
        }
    }

    /**
     * {@code true} when nothing blocks the line from the player's eyes to the nametag position.
     */
    private static boolean hasDirectLineOfSight(final Minecraft mc) {
        return LineOfSight.clear(mc.level, mc.player.getEyePosition(), position, mc.player);
    }

    // —— render ———————————————————————————————————————————————————————————————————————————————————————————————————

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        if (position == null || text == null) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // Frames can render between ticks, so expiry is checked here too.
        if (Util.getMillis() - startMillis >= durationMs) {
            clear();
            return;
        }

        final PoseStack pose = event.getPoseStack();
        if (pose == null) return;

        final Vec3 cam = event.getCamera().getPosition();

        pose.pushPose();
        // The position is made relative to the camera before drawing.
        pose.translate(
                position.x - cam.x,
                position.y - cam.y,
                position.z - cam.z);
        // Camera orientation makes the text face the viewer.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        pose.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);

        final Matrix4f matrix = pose.last().pose();
        final Font font = mc.font;
        // The text is centered horizontally on the position.
        final float x = -font.width(text) / 2.0f;

        // First a faint see-through pass with the background, then a normal opaque pass on top.
        final int bgAlpha = (int) (mc.options.getBackgroundOpacity(BACKGROUND_OPACITY_FACTOR) * 255.0F) << 24;
        final MultiBufferSource buf = mc.renderBuffers().bufferSource();

        // Alpha 0x20 makes this pass faint; it shows through blocks and carries the background.
        font.drawInBatch(text, x, 0, 0x20FFFFFF, false, matrix, buf, Font.DisplayMode.SEE_THROUGH, bgAlpha, NAME_TAG_LIGHT);
        font.drawInBatch(text, x, 0, 0xFFFFFFFF, false, matrix, buf, Font.DisplayMode.NORMAL, 0, NAME_TAG_LIGHT);

        // This pops the pose pushed before the translate.
        pose.popPose();
    }

    // —— clear hooks (client disconnect + clone) ————————————————————————————————————————————

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
    @SubscribeEvent
    public static void onClone(final ClientPlayerNetworkEvent.Clone event) {
        // The Clone event also clears the nametag.
        clear();
    }

    /** Resets all nametag state. */
    private static void clear() {
        position = null;
        text = null;
        startMillis = 0;
        durationMs = 0;
        dimension = null;
    }

}
