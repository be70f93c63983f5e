// Stand-in for Minecraft's PlayerTabOverlay (the player list): draws each listed player's name.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;

public class PlayerTabOverlay {
    public boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** One name a row from the top, centred; each name prints as a [gui] line when it appears. */
    public void render(GuiGraphics guiGraphics, int width) {
        Minecraft mc = Minecraft.getInstance();
        int y = 10;
        for (PlayerInfo info : mc.getConnection().listedPlayers) {
            String name = info.getTabListDisplayName() != null ? info.getTabListDisplayName().getString() : info.getProfile().getName();
            guiGraphics.drawString(mc.font, name, width / 2 - mc.font.width(name) / 2, y, 0xFFFFFF);
            y += 9;
        }
    }
}
