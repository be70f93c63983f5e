// Stand-in for Minecraft's MultiLineLabel: text wrapped with the Font's metrics.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = (guiGraphics, x, y) -> y;

    static MultiLineLabel create(Font font, Component text, int maxWidth) {
        List<String> lines = font.split(text, maxWidth);
        return (guiGraphics, x, y) -> {
            int lineY = y;
            for (String line : lines) {
                guiGraphics.drawCenteredString(font, line, x, lineY, 0xFFFFFF);
                lineY += font.lineHeight;
            }
            return lineY;
        };
    }

    /** Draws the lines centred on x from y down; returns the y below the last line. */
    int renderCentered(GuiGraphics guiGraphics, int x, int y);
}
