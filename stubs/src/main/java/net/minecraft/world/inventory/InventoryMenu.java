// Stand-in for Minecraft's InventoryMenu (the player's own menu, container id 0).
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final Player owner;
    public final Inventory inventory;
    /** The slots as the client last got them ("item count" by inventory index); null until the first sync. */
    public String[] remoteSlots;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(MenuType.INVENTORY, 0);
        this.inventory = inventory;
        this.owner = owner;
    }

    /** Sends the changed slots to the client: "[inventory] slot index item count" for each (not at the first sync). */
    @Override
    public void broadcastChanges() {
        String[] now = new String[inventory.getContainerSize()];
        for (int i = 0; i < now.length; i++) {
            now[i] = BuiltInRegistries.ITEM.getKey(inventory.getItem(i).getItem()) + " " + inventory.getItem(i).getCount();
            if (remoteSlots != null && !now[i].equals(remoteSlots[i])) {
                System.out.println("[inventory] slot " + i + " " + now[i]);
            }
        }
        remoteSlots = now;
    }
}
