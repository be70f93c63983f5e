package dev.cysario.notanemptyworld.uef.util;

import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.impl.WatcherSightingEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Block-line-of-sight checking shared by the UEF sight-tied subtypes. Every query is a {@code Level.clip} over a single
 * {@link ClipContext.Block} mode, ignoring fluids, so each subtype names which mode means "seen" rather than
 * re-deriving the LOS math. Entities are not considered.
 *
 * <p>Core casts take an optional viewer {@link Entity}; its collision context (via {@link CollisionContext#of}) is
 * built only when a viewer is given, otherwise {@link CollisionContext#empty()} is used.
 */
public final class LineOfSight {

    private LineOfSight() {}

    /** The core cast every other variant delegates to. {@code viewer} selects the collision context: {@code null}
     *  yields {@link CollisionContext#empty()}, a real entity builds {@code of(viewer)}. */
    private static HitResult cast(Level level, Vec3 from, Vec3 to, ClipContext.Block block, Entity viewer) {
        // The viewer's context lets shape checks that depend on the entity apply; the empty one
        // ignores the viewer.
        CollisionContext collision = viewer != null ? CollisionContext.of(viewer) : CollisionContext.empty();
        // Fluid.NONE means water and lava never block the line.
        return level.clip(new ClipContext(from, to, block, ClipContext.Fluid.NONE, collision));
    }

    /** Whether the straight {@code from}→{@code to} segment is unobstructed under {@code block} mode and the viewer's
     *  collision context ({@code null} = empty context; see {@link #cast}). */
    public static boolean clear(Level level, Vec3 from, Vec3 to, ClipContext.Block block, Entity viewer) {
        return cast(level, from, to, block, viewer).getType() == HitResult.Type.MISS;
    }

    /** Cast with no viewer context ({@link CollisionContext#empty()}). */
    public static boolean clear(Level level, Vec3 from, Vec3 to, ClipContext.Block block) {
        return clear(level, from, to, block, null);
    }

    /** Whether a {@code from}→{@code to} cast under {@code block} mode either misses everything or first hits the
     *  block at {@code target}. */
    public static boolean reaches(Level level, Vec3 from, Vec3 to, ClipContext.Block block,
                                   Entity viewer, BlockPos target) {
        HitResult hit = cast(level, from, to, block, viewer);
        // Counting a first hit on the target as a reach lets the target's own block stand in the
        // way of its center.
        return hit.getType() == HitResult.Type.MISS
                || (hit instanceof BlockHitResult blockHit && blockHit.getBlockPos().equals(target));
    }

    /** {@link ClipContext.Block#VISUAL} cast with the viewer's collision context. */
    public static boolean clear(Level level, Vec3 from, Vec3 to, Entity viewer) {
        return clear(level, from, to, ClipContext.Block.VISUAL, viewer);
    }

    /** Whether {@code player} looks at {@code target} within {@code maxAngleDegrees} and {@code maxDistance}, and a
     *  {@link ClipContext.Block#VISUAL} cast from the eye to the target's center reaches {@code target} or, when
     *  given, {@code also}. */
    public static boolean looksAtBlock(Level level, Player player, BlockPos target, BlockPos also,
                                        double maxAngleDegrees, double maxDistance) {
        return looksAtBlock(level, player, target, also, maxAngleDegrees, maxDistance, ClipContext.Block.VISUAL);
    }

    public static boolean inView(Level level, Player player, BlockPos pos) {
        return inView(level, player, pos, ClipContext.Block.VISUAL);
    }

    /** Whether {@code pos} lies within the player's tracked view angle and is reachable by a {@code clipMode} cast. */
    public static boolean inView(Level level, Player player, BlockPos pos, ClipContext.Block clipMode) {
        // Any null argument answers not in view rather than throwing.
        return level != null && player != null && pos != null
                && looksAtBlock(level, player, pos, null,
                PlayerFovTracker.getAwayAngle(player.getUUID()), Double.MAX_VALUE, clipMode);
    }

    /** Cone + distance + block-LOS ({@code clipMode}) viewer-look check, also-pos tolerant. */
    private static boolean looksAtBlock(Level level, Player player, BlockPos target, BlockPos also,
                                        double maxAngleDegrees, double maxDistance, ClipContext.Block clipMode) {
        Vec3 eye = player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(target);
        // Distance is checked before the angle and the casts, so far blocks skip the raycast cost.
        if (eye.distanceTo(center) > maxDistance) return false;
        if (!WatcherSightingEvent.isLookingAt(player.getViewVector(1.0F), eye, center, maxAngleDegrees)) return false;
        // The second cast uses the same eye-to-center segment and only changes which block counts
        // as reached.
        return reaches(level, eye, center, clipMode, player, target)
                || (also != null && reaches(level, eye, center, clipMode, player, also));
    }

}
