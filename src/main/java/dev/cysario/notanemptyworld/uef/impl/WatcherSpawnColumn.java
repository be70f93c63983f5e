/*
 * Finds and keeps valid standing spots for the watcher entity. checkSpawnColumn tests whether the
 * watcher's spawn box at a feet position is loaded, inside build limits, free of liquid and free
 * of collision. isSupported samples the four footprint corners just below the feet. settle walks
 * down from a seed height in small steps until a spot passes both tests. maintainWatcherPosition
 * combines these to keep a watcher where it is, move it, or report that no valid spot exists.
 */
package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.uef.util.EventEntities;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WatcherSpawnColumn {

    /**
     * Vertical step of 1/16 block between the heights settle tries.
     */
    public static final double SETTLE_STEP = 0.0625;

    /**
     * How far below the feet the support probes sample, so that standing exactly on a block top
     * still reads the block underneath.
     */
    public static final double SUPPORT_OFFSET = 0.05;

    /**
     * Half-width of the square footprint whose corners must all be supported.
     */
    public static final double FOOTPRINT_OFFSET = 0.28;

    /**
     * Half-size of the tiny probe cube that detects partial collision shapes.
     */
    private static final double PROBE_RADIUS = 0.005;

    private WatcherSpawnColumn() {}

    /**
     * Each non-CLEAR value names which check failed. Liquid and build-height failures are kept
     * apart from solid collision.
     */
    public enum ColumnClearance {
        CLEAR,
        UNLOADED,
        PRE_FILTER_BLOCKED,
        COLLISION_BLOCKED
    }

    /**
     * Null inputs are reported as UNLOADED. Checks run in order: chunk loading, then build-height
     * limits, then liquid, then collision, and the first failure decides the result.
     */
    public static ColumnClearance checkSpawnColumn(Level level, Vec3 feetPos) {
        if (level == null || feetPos == null) {
            return ColumnClearance.UNLOADED;
        }
        BlockPos feetBlockPos = BlockPos.containing(feetPos);
        if (!level.hasChunkAt(feetBlockPos)) {
            return ColumnClearance.UNLOADED;
        }
        BlockPos headBlockPos = BlockPos.containing(feetPos.x, feetPos.y + 1.8, feetPos.z);
        if (!level.hasChunkAt(headBlockPos)) {
            return ColumnClearance.UNLOADED;
        }
        // The box comes from the registered watcher entity type's spawn dimensions at this exact
        // feet position.
        AABB spawnBox = ModEntities.WATCHER.get().getSpawnAABB(feetPos.x, feetPos.y, feetPos.z);
        // A box whose top reaches the maximum build height is rejected, not only one that goes
        // past it.
        if (spawnBox.minY < level.getMinBuildHeight() ||
                spawnBox.maxY >= level.getMaxBuildHeight()) {
            return ColumnClearance.PRE_FILTER_BLOCKED;
        }
        if (level.containsAnyLiquid(spawnBox)) {
            return ColumnClearance.PRE_FILTER_BLOCKED;
        }
        if (!level.noCollision(spawnBox)) {
            return ColumnClearance.COLLISION_BLOCKED;
        }
        return ColumnClearance.CLEAR;
    }

    public static boolean isSpawnColumnClear(Level level, Vec3 feetPos) {
        return checkSpawnColumn(level, feetPos) == ColumnClearance.CLEAR;
    }

    /**
     * Uses the bottom-centre of the block as the feet position. A null level or position gives
     * false instead of UNLOADED.
     */
    public static boolean isSpawnColumnClear(Level level, BlockPos feetPos) {
        if (level == null || feetPos == null) {
            return false;
        }
        return isSpawnColumnClear(level, Vec3.atBottomCenterOf(feetPos));
    }


    /**
     * A corner counts as supported when its block has a full-block collision shape. Otherwise it
     * counts when anything collides inside the tiny probe cube, which lets slabs, stairs and other
     * partial shapes qualify.
     */
    private static boolean isCornerSupported(Level level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (state.isCollisionShapeFullBlock(level, pos)) {
            return true;
        }
        AABB probeBox = new AABB(
                x - PROBE_RADIUS, y - PROBE_RADIUS, z - PROBE_RADIUS,
                x + PROBE_RADIUS, y + PROBE_RADIUS, z + PROBE_RADIUS);
        return !level.noCollision(probeBox);
    }

    /**
     * All four corners must be supported, so a watcher hanging over an edge fails. With feet at
     * y=64.0 the probes sample y=63.95, which is inside block 63.
     */
    public static boolean isSupported(Level level, Vec3 candidate) {
        if (level == null || candidate == null) {
            return false;
        }
        double sampleY = candidate.y - SUPPORT_OFFSET;
        return isCornerSupported(level, candidate.x - FOOTPRINT_OFFSET, sampleY, candidate.z - FOOTPRINT_OFFSET)
                && isCornerSupported(level, candidate.x - FOOTPRINT_OFFSET, sampleY, candidate.z + FOOTPRINT_OFFSET)
                && isCornerSupported(level, candidate.x + FOOTPRINT_OFFSET, sampleY, candidate.z - FOOTPRINT_OFFSET)
                && isCornerSupported(level, candidate.x + FOOTPRINT_OFFSET, sampleY, candidate.z + FOOTPRINT_OFFSET);
    }

    /**
     * Uses the 1/16-block step and the full spawn-column check as the clearance test.
     */
    public static Vec3 settle(Level level, double x, double seedY, double z, double maxDrop) {
        return settle(level, x, seedY, z, maxDrop, SETTLE_STEP,
                WatcherSpawnColumn::isSpawnColumnClear);
    }

    /**
     * Tries seedY, seedY-step, and so on down to seedY - maxSteps×step, returning the first
     * (highest) spot that passes. With maxDrop 2 and step 0.0625, that is 32 steps and 33
     * candidates including the seed. Non-positive drop or step, a null level or predicate, or an
     * unloaded seed chunk gives null.
     */
    public static Vec3 settle(Level level, double x, double seedY, double z, double maxDrop,
            double step, java.util.function.BiPredicate<Level, Vec3> clearance) {
        if (level == null || maxDrop <= 0 || step <= 0 || clearance == null) {
            return null;
        }
        BlockPos seedBlockPos = BlockPos.containing(x, seedY, z);
        if (!level.hasChunkAt(seedBlockPos)) {
            return null;
        }
        int maxSteps = (int) Math.floor(maxDrop / step);
        for (int i = 0; i <= maxSteps; i++) {
            double currentY = seedY - (i * step);
            // A full solid block at torso height (one block above the feet) rules the spot out
            // before the support and clearance tests run.
            BlockPos torsoPos = BlockPos.containing(x, currentY + 1.0, z);
            if (level.getBlockState(torsoPos).isCollisionShapeFullBlock(level, torsoPos)) {
                continue;
            }
            Vec3 candidate = new Vec3(x, currentY, z);
            if (!isSupported(level, candidate)) {
                continue;
            }
            // The clearance predicate is consulted only for candidates that are already supported.
            if (clearance.test(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Returns the watcher if it is alive and could be kept in a valid position, otherwise null. */
    public static Entity settledWatcher(ServerLevel level, UUID watcherUuid, double maxDrop) {
        // Beyond checking that the watcher is alive, this may move the watcher as a side effect of
        // maintainWatcherPosition.
        Entity watcher = EventEntities.alive(level, watcherUuid);
        return watcher != null && maintainWatcherPosition(level, watcher, maxDrop) ? watcher : null;
    }


    /**
     * Watchers in static mode are accepted without any checks. A watcher touching liquid fails and
     * is not moved. A spot that is already clear and supported is kept. Otherwise the search
     * starts one block above the current feet, so a watcher sunk into a block can rise up to one
     * block, and it drops at most maxDrop from there.
     */
    public static boolean maintainWatcherPosition(Level level, Entity watcher, double maxDrop) {
        if (level == null || watcher == null) {
            return false;
        }
        if (watcher instanceof WatcherEntity we && we.isStaticMode()) {
            return true;
        }
        if (level.containsAnyLiquid(watcher.getBoundingBox())) {
            return false;
        }
        Vec3 currentPos = watcher.position();
        if (isSpawnColumnClear(level, currentPos) && isSupported(level, currentPos)) {
            return true;
        }
        Vec3 settled = settle(level, currentPos.x, currentPos.y + 1.0, currentPos.z, maxDrop);
        if (settled == null) {
            return false;
        }
        watcher.setPos(settled.x, settled.y, settled.z);
        // Snap interpolation so the client does not lerp across the settle step.
        watcher.setOldPosAndRot();
        return true;
    }
}
