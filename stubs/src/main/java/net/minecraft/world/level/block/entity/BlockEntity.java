// Stand-in for Minecraft's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    /**
     * Does nothing here; the game's setChanged marks the chunk for saving and updates comparator
     * neighbours.
     */
    public void setChanged() { }
    public void setRemoved() { remove = true; }

    /** Writes what the block entity holds (kept with its block across restarts); a plain one holds nothing. */
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { }
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { }
}
