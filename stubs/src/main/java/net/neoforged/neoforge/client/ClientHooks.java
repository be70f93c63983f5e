// Stand-in for NeoForge's ClientHooks: the client-side event firing points the stand-in game uses.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    public static float getGuiFarPlane() {
        return 21000.0F;
    }

    /** Draws the open screen: ScreenEvent.Render.Pre, render (unless cancelled), Render.Post. */
    public static void drawScreen(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, guiGraphics, mouseX, mouseY, partialTick)).isCanceled()) {
            screen.render(guiGraphics, mouseX, mouseY, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, guiGraphics, mouseX, mouseY, partialTick));
        }
    }

    /**
     * For Minecraft.setScreen: posts ScreenEvent.Opening and returns the screen to open
     * (possibly replaced by a listener), or the current screen if a listener cancelled the change.
     */
    public static Screen onScreenOpening(Screen currentScreen, Screen newScreen) {
        ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(currentScreen, newScreen));
        return event.isCanceled() ? currentScreen : event.getNewScreen();
    }

    /** For Minecraft.setScreen: posts ScreenEvent.Closing for the screen being closed. */
    public static void onScreenClosing(Screen screen) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(screen));
    }
}
