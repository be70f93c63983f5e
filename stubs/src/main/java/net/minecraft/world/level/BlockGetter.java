// Stand-in for Minecraft's BlockGetter: reads blocks; clip() ray casts over them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    int getMinBuildHeight();

    int getHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    /** Walks the blocks along the ray, cell by cell; the first block (or fluid) the context stops at is hit. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Direction missDir = nearest(-dx, -dy, -dz);
        if (dx == 0 && dy == 0 && dz == 0) return BlockHitResult.miss(to, missDir, BlockPos.containing(to.x, to.y, to.z));
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        double t = 0;
        Direction face = missDir;
        boolean first = true;
        // The walk gives up after 4096 cells and then reports a miss, whereas Minecraft's block
        // traversal has no such cap.
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (context.block().stops(state) || context.fluid().stops(state.getFluidState())) {
                // Only beds and closed doors get partial boxes, and every other stopping block
                // fills its whole cell, whereas Minecraft clips against each block's own shape
                // from the context and also against the fluid's shape.
                AABB part = partShape(state, pos);
                Vec3 hit = part == null ? new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t)
                        : part.clip(from, to).orElse(null);
                // The face is the side by which the ray entered the cell, not the side of the
                // partial box it struck, which Minecraft reports instead.
                if (hit != null) return new BlockHitResult(hit, face, pos, first);
            }
            first = false;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1) break;
                t = tMaxX; x += stepX; tMaxX += tDeltaX; face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1) break;
                t = tMaxY; y += stepY; tMaxY += tDeltaY; face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                if (tMaxZ > 1) break;
                t = tMaxZ; z += stepZ; tMaxZ += tDeltaZ; face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, missDir, BlockPos.containing(to.x, to.y, to.z));
    }

    /** The part of its cell that a bed (9/16 high) or a closed door (a 3/16 panel on the side it was placed from) fills; null for a full cell. */
    private static AABB partShape(BlockState state, BlockPos pos) {
        double x = pos.getX(), y = pos.getY(), z = pos.getZ(), p = 3 / 16.0;
        if (state.getBlock() instanceof BedBlock) return new AABB(x, y, z, x + 1, y + 9 / 16.0, z + 1);
        if (!(state.getBlock() instanceof DoorBlock)) return null;
        return switch (state.getValue(DoorBlock.FACING)) {
            case NORTH -> new AABB(x, y, z + 1 - p, x + 1, y + 1, z + 1);
            case SOUTH -> new AABB(x, y, z, x + 1, y + 1, z + p);
            case WEST -> new AABB(x + 1 - p, y, z, x + 1, y + 1, z + 1);
            default -> new AABB(x, y, z, x + p, y + 1, z + 1);
        };
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
