// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding ItemStack slots, opened as a menu.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    /** The filled slots, as "Items": {Slot, id, count} each. */
    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            // Slot is an int tag here; the game writes it as a byte.
            item.putInt("Slot", i);
            item.putString("id", BuiltInRegistries.ITEM.getKey(items[i].getItem()).toString());
            item.putInt("count", items[i].getCount());
            list.add(item);
        }
        tag.put("Items", list);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        Object bootstrap = Items.AIR; // fills BuiltInRegistries.ITEM
        // Slots absent from the list keep their current stack here; the game's chest and barrel
        // reset every slot to empty before loading.
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(item.getString("id"));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            // Slot is not range-checked here, so an out-of-range Slot throws; the game's loader
            // skips slots outside the container.
            items[item.getInt("Slot")] = new ItemStack(BuiltInRegistries.ITEM.get(id), item.getInt("count"));
        }
    }
}
