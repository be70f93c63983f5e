// Stand-in for Minecraft's GuiGraphics: text drawing prints "[gui] text at x y" when new this frame; the rest draws nothing.
package net.minecraft.client.gui;

import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** Text shown in the previous frame and so far in this one ("text at x y"). */
    private static Set<String> lastFrame = new HashSet<>();
    private static Set<String> thisFrame = new HashSet<>();

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Prints "[gui] text at x y" unless the same text was at the same place last frame or already this frame. */
    public static void record(String text, int x, int y) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String line = text + " at " + x + " " + y;
        if (thisFrame.add(line) && !lastFrame.contains(line)) {
            System.out.println("[gui] " + line);
        }
    }

    /** Called by the launcher after each frame: text not drawn again next frame counts as gone. */
    public static void endFrame() {
        lastFrame = thisFrame;
        thisFrame = new HashSet<>();
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        record(text, x, y);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void flush() {
    }
}
