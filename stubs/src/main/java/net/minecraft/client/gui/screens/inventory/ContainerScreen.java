// Stand-in for Minecraft's ContainerScreen: the screen of a chest's or barrel's menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ContainerScreen extends Screen {
    /**
     * Title only, with no menu or inventory.
     */
    public ContainerScreen(Component title) {
        super(title);
    }
}
