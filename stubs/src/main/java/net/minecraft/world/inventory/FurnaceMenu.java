// Stand-in for Minecraft's FurnaceMenu: a furnace's menu (the stand-in's furnace smelts nothing).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(int containerId, Inventory playerInventory) {
        // Has no slots.
        super(MenuType.FURNACE, containerId);
    }
}
