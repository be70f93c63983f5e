package dev.cysario.notanemptyworld.uef.util;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Nearest-block search for event cue anchors. {@link #nearest(BlockPos,int,int,Predicate) nearest} does one bounded
 * cube scan on the caller's thread.
 *
 * <p>{@code java.util}-shaped (a {@link Predicate} over candidate block positions, the nearest match by squared
 * distance); callers extract their own data (a state, a pos, a facing) by capturing it in the predicate / reading it
 * from the returned position. The shared door predicate is {@link #isLowerDoorHalf}.
 */
public final class BlockSearch {
    private BlockSearch() {}

    /** The nearest {@code matches}-accepted block position to {@code center} within the box of half-size
     *  {@code (radiusXZ, radiusY, radiusXZ)} around it, or {@code null} if none. */
    public static BlockPos nearest(BlockPos center, int radiusXZ, int radiusY,
                                   Predicate<BlockPos> matches) {
        BlockPos nearest = null;
        // With radii (2, 1) the scan covers 5 x 3 x 5 = 75 positions.
        double nearestDistSq = Double.MAX_VALUE;
        // betweenClosed reuses one mutable position per step, so a kept match must be copied.
        for (BlockPos p : BlockPos.betweenClosed(
                center.offset(-radiusXZ, -radiusY, -radiusXZ),
                center.offset(radiusXZ, radiusY, radiusXZ))) {
            if (!matches.test(p)) continue;
            double distSq = p.distSqr(center);
            // Strict less-than keeps the first-scanned of equally near matches, that is the lowest
            // corner in iteration order.
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                // immutable() freezes the match; without it the result would move as iteration
                // continues.
                nearest = p.immutable();
            }
        }
        return nearest;
    }

    /** A door state's reference half: any door block when it lacks {@link DoorBlock#HALF}; only the
     *  {@link DoubleBlockHalf#LOWER} half otherwise, so a two-block door anchors once, on its reference block. */
    public static boolean isLowerDoorHalf(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                && (!state.hasProperty(DoorBlock.HALF) || state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER);
    }
}
