// Stand-in for Minecraft's Heightmap (types only; the level computes heights from its storage).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether this block counts as the top of the column for this heightmap. */
        public boolean isOpaque(BlockState state) {
            // The game tests blocksMotion, not isSolid, and LeavesBlock rather than a tag.
            switch (this) {
                case WORLD_SURFACE_WG:
                case WORLD_SURFACE:
                    return !state.isAir();
                case OCEAN_FLOOR_WG:
                case OCEAN_FLOOR:
                    return state.isSolid();
                case MOTION_BLOCKING:
                    return state.isSolid() || !state.getFluidState().isEmpty();
                default:
                    return (state.isSolid() || !state.getFluidState().isEmpty()) && !state.getBlock().tags.contains("minecraft:leaves");
            }
        }
    }
}
