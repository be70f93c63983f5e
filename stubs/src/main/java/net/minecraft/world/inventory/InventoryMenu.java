// Stand-in for Minecraft's InventoryMenu (the player's own menu, container id 0).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final Player owner;
    public final Inventory inventory;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        // Ignores active; builds none of Minecraft's slots.
        super(MenuType.INVENTORY, 0);
        this.inventory = inventory;
        this.owner = owner;
    }

    /** Sends the changed slots to the client: "[inventory] slot index item count" for each. */
    @Override
    public void broadcastChanges() {
        broadcastSlots("inventory", inventory.getContainerSize(), inventory::getItem);
    }
}
