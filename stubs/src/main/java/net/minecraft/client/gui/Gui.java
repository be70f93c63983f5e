// Stand-in for Minecraft's Gui (the HUD): chat, tab list, and the RenderGuiEvent around each HUD render.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public void tick(boolean paused) {
        if (!paused) {
            tickCount++;
        }
    }

    /**
     * One HUD frame: posts RenderGuiEvent.Pre and, unless cancelled, draws the tab list while the player-list key is
     * held (in singleplayer only with another player listed), then posts Post.
     */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        tabList.setVisible(minecraft.options.keyPlayerList.isDown() && minecraft.getConnection() != null
                && (!minecraft.hasSingleplayerServer() || minecraft.getConnection().listedPlayers.size() > 1));
        if (tabList.visible) {
            tabList.render(guiGraphics, minecraft.getWindow().getGuiScaledWidth());
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }
}
