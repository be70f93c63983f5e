// Stand-in for Minecraft's SplashRenderer: holds the title screen's splash text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class SplashRenderer {
    public final String splash;

    public SplashRenderer(String splash) {
        this.splash = splash;
    }

    public void render(GuiGraphics guiGraphics, int screenWidth, Font font, int color) {
        // Ignores the color argument and draws without rotation or scaling.
        guiGraphics.drawCenteredString(font, splash, screenWidth / 2 + 90, 70, 0xFFFF00);
    }
}
