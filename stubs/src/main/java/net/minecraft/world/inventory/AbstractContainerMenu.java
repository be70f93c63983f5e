// Stand-in for Minecraft's AbstractContainerMenu.
package net.minecraft.world.inventory;

import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final MenuType<?> menuType;
    public final int containerId;
    /** The slots as the client last got them ("item count" by slot); null until the first sync, empty when sent whole. */
    public String[] remoteSlots;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** Syncs slot contents to the client; a menu without slots has nothing to send. */
    public void broadcastChanges() { }

    /** Sends the whole menu (it opens, the player joins): a line for each filled slot, later one for each change. */
    public void sendAllDataToRemote() {
        remoteSlots = new String[0];
        broadcastChanges();
    }

    /** Prints "[name] slot i item count" for each slot the client has not got (none at the first sync). */
    protected void broadcastSlots(String name, int size, IntFunction<ItemStack> slots) {
        String[] now = new String[size];
        for (int i = 0; i < size; i++) {
            ItemStack stack = slots.apply(i);
            now[i] = BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + stack.getCount();
            String sent = remoteSlots == null ? now[i] : remoteSlots.length == 0 ? "minecraft:air 0" : remoteSlots[i];
            // Prints here; Minecraft sends slot packets to the client.
            if (!now[i].equals(sent)) System.out.println("[" + name + "] slot " + i + " " + now[i]);
        }
        remoteSlots = now;
    }

    public void removed(Player player) { }
}
