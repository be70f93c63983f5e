// Stand-in for Minecraft's FurnaceScreen: the screen of a furnace's menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FurnaceScreen extends Screen {
    /**
     * Title only, with no menu or inventory.
     */
    public FurnaceScreen(Component title) {
        super(title);
    }
}
