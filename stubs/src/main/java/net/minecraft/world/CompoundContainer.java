// Stand-in for Minecraft's CompoundContainer: two containers seen as one, as a double chest's menu holds.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * startOpen and stopOpen keep the empty Container defaults here, whereas Minecraft's
 * CompoundContainer passes them on to both halves.
 */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    public boolean contains(Container container) {
        return first == container || second == container;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < first.getContainerSize() ? first.getItem(slot) : second.getItem(slot - first.getContainerSize());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < first.getContainerSize()) first.setItem(slot, stack);
        else second.setItem(slot - first.getContainerSize(), stack);
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }
}
