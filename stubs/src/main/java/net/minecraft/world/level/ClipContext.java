// Stand-in for Minecraft's ClipContext: a ray from one point to another for Level.clip.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        // The entity is dropped; Minecraft builds a collision context from it.
        this(from, to, block, fluid, (CollisionContext) null);
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }

    /** Which blocks stop the ray: collider/visual = blocks that stop movement; outline = any block with a shape. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLBACK;

        public boolean stops(BlockState state) {
            if (state.isAir()) return false;
            // An open door stands at the side of its block: a ray through the doorway passes.
            if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock && state.getValue(net.minecraft.world.level.block.DoorBlock.OPEN)) return false;
            if (this == OUTLINE || this == FALLBACK) return !state.getBlock().isLiquidBlock();
            return state.isSolid();
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean stops(FluidState state) {
            if (state.isEmpty()) return false;
            switch (this) {
                case SOURCE_ONLY: return state.isSource();
                case ANY: return true;
                case WATER: return state.is(net.minecraft.world.level.material.Fluids.WATER);
                default: return false;
            }
        }
    }
}
