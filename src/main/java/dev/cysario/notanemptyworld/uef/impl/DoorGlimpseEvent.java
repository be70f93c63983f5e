package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Door-triggered Watcher glimpse: when triggered by a door, a {@link WatcherEntity}
 * appears beyond the doorway at a spot visible to the player through that doorway.
 *
 * <p>The event is started by a trigger cause carrying the player and the door position;
 * the spawn position is searched over a small grid of candidate offsets beyond the door.
 */
public class DoorGlimpseEvent extends WorldEvent implements TriggerAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(DoorGlimpseEvent.class);

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "door_glimpse");

    // Search strategy: 2D grid of candidate positions beyond the door, ordered by distance.
    // For each candidate, we:
    //  1. Check chunk is loaded.
    //  2. Settle the candidate onto a standable floor in its column.
    //  3. Reject candidates whose settled height is too far from the door's floor.
    //  4. Trace LOS from the player's eye through the doorway to the candidate.
    //  5. Take the first candidate that passes all checks.
    private record CandidateOffset(double forward, double lateral, double distSq) {}

    private static final List<CandidateOffset> CANDIDATE_OFFSETS;

    static {
        List<CandidateOffset> list = new ArrayList<>();
        // Generate a grid of (forward, lateral) offsets from the door centre.
        // Forward from 1 to 4 beyond the door, lateral up to ±2.
        double[] forwardOffsets = {1.0, 2.0, 3.0, 4.0};
        // Lateral offsets alternate sides so that, at equal distance, the tie-break on absolute
        // lateral still keeps 0 before ±1 before ±2; 4 forward by 5 lateral gives 20 candidates.
        double[] lateralOffsets = {0.0, 1.0, -1.0, 2.0, -2.0};
        for (double f : forwardOffsets) {
            for (double l : lateralOffsets) {
                list.add(new CandidateOffset(f, l, f * f + l * l));
            }
        }
        // Sort by squared distance, then by absolute lateral.
        list.sort(Comparator.<CandidateOffset>comparingDouble(CandidateOffset::distSq)
                .thenComparingDouble(c -> Math.abs(c.lateral())));
        // The copy is immutable, so the shared static list cannot be reordered after class load.
        CANDIDATE_OFFSETS = List.copyOf(list);
    }

    private TriggerCause cause;
    private UUID watcherUuid;
    private Vec3 spawnPos;
    private boolean seen;

    public DoorGlimpseEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID, 0, EventCategory.EXCLUSIVE,
                18_000, 6, 6,
                Optional.of(Level.OVERWORLD),
                1,
                5L,
                List.of(EventCondition.dayTimeBetween(13_000L, 23_000L))
        );
    }

    @Override
    public void acceptTrigger(TriggerCause cause) {
        // The latest trigger replaces any earlier one; canStart refuses while it is null.
        this.cause = cause;
    }

    public TriggerCause getCause() {
        return cause;
    }

    public UUID getWatcherUuid() {
        return watcherUuid;
    }

    public Vec3 getSpawnPos() {
        return spawnPos;
    }

    /**
     * The direction pointing away from the player's side of the door, i.e. through the doorway.
     * Returns {@code NORTH} if {@code facing} is null.
     */
    public static Direction computeOutwardDirection(double playerX, double playerZ, BlockPos doorPos, Direction facing) {
        if (facing == null) return Direction.NORTH;
        // Vector from door centre to player.
        double doorCenterX = doorPos.getX() + 0.5;
        double doorCenterZ = doorPos.getZ() + 0.5;
        double playerRelX = playerX - doorCenterX;
        double playerRelZ = playerZ - doorCenterZ;
        // Dot product with the door's facing tells us which side of the door the player is on.
        double dot = playerRelX * facing.getStepX() + playerRelZ * facing.getStepZ();
        // If the player is on the facing side (dot >= 0), the outward direction is facing.opposite().
        // Otherwise, the outward direction is facing.
        return (dot >= 0) ? facing.getOpposite() : facing;
    }

    /**
     * LOS through the base door block, requiring the ray to leave the doorway through the
     * face in the given outward direction (no face check if {@code outward} is null).
     */
    public static boolean hasLineOfSightThroughDoor(Level level, Vec3 from, Vec3 to,
                                                    BlockPos baseDoorPos, Direction outward,
                                                    Entity ignoreEntity) {
        // The box spans two blocks tall from the base half, so both door halves count as the
        // opening.
        AABB doorwayBox = new AABB(
                baseDoorPos.getX(), baseDoorPos.getY(), baseDoorPos.getZ(),
                baseDoorPos.getX() + 1, baseDoorPos.getY() + 2, baseDoorPos.getZ() + 1
        );
        Vec3 entry;
        // An eye already inside the doorway box has no entry point to clip, so the ray starts
        // there; the same holds for a target inside the box below.
        if (doorwayBox.contains(from)) {
            entry = from;
        } else {
            var entryOpt = doorwayBox.clip(from, to);
            if (entryOpt.isEmpty()) return false;
            entry = entryOpt.get();
        }
        Vec3 exit;
        if (doorwayBox.contains(to)) {
            exit = to;
        } else {
            // Clipping from the target back toward the eye gives the point where the ray leaves
            // the box, not where it enters.
            var exitOpt = doorwayBox.clip(to, from);
            if (exitOpt.isEmpty()) return false;
            exit = exitOpt.get();
        }
        // Back-wall check: the exit point must be on the door's outward face.
        if (outward != null) {
            boolean backWallOk = switch (outward) {
                // The 0.99 and 0.01 margins allow for floating-point error in the clip point; an
                // exit through a side face instead of the outward face fails, so a ray that grazes
                // out sideways is not counted as seeing through the doorway.
                case SOUTH -> exit.z >= baseDoorPos.getZ() + 0.99;
                case NORTH -> exit.z <= baseDoorPos.getZ() + 0.01;
                case EAST -> exit.x >= baseDoorPos.getX() + 0.99;
                case WEST -> exit.x <= baseDoorPos.getX() + 0.01;
                default -> true;
            };
            if (!backWallOk) return false;
        }
        Vec3 ray = to.subtract(from);
        // A ray shorter than 0.01 blocks has no usable direction to normalize, so it is treated as
        // no sight.
        if (ray.lengthSqr() < 1.0e-4) return false;
        Vec3 rayDir = ray.normalize();
        // Check the segments before and after the doorway, nudged slightly away from the door box
        // so the door block itself is not tested.
        Vec3 roomTo = entry.subtract(rayDir.scale(0.01));
        if (roomTo.distanceToSqr(from) > 1.0e-4
                && !LineOfSight.clear(level, from, roomTo, ignoreEntity)) return false;
        Vec3 outsideFrom = exit.add(rayDir.scale(0.01));
        if (to.distanceToSqr(outsideFrom) > 1.0e-4
                && !LineOfSight.clear(level, outsideFrom, to, ignoreEntity)) return false;
        return true;
    }

    public static boolean hasLineOfSightThroughDoor(Level level, Vec3 from, Vec3 to,
                                                    BlockPos baseDoorPos, Entity ignoreEntity) {
        return hasLineOfSightThroughDoor(level, from, to, baseDoorPos, null, ignoreEntity);
    }

    /**
     * Compute a standing position beyond the door where the watcher should appear. Scans the
     * candidate grid beyond the door, nearest first; each candidate X/Z is settled onto a floor
     * in its column. Then we check:
     *
     * <ul>
     *   <li>Candidate chunk is loaded.</li>
     *   <li>The column has a settled standing position.</li>
     *   <li>Settled Y is within 3 blocks of the door's base block (within 1 for lateral
     *       candidates) and not lower than the door's Y minus the forward distance.</li>
     *   <li>LOS through the doorway to the watcher's head or chest.</li>
     * </ul>
     *
     * Returns the first candidate that passes, or null if none do.
     */
    public static Vec3 findSpawnPos(ServerPlayer player, BlockPos doorPos, ServerLevel level) {
        if (player == null || doorPos == null || level == null) return null;

        BlockState doorState = level.getBlockState(doorPos);
        // A door reports its state on both halves; stepping down from the upper half makes the
        // doorway box and height checks always start from the lower block.
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;
        // Blocks without a facing property fall back to NORTH so the search still runs.
        Direction facing = doorState.hasProperty(DoorBlock.FACING)
                ? doorState.getValue(DoorBlock.FACING) : Direction.NORTH;

        Direction outward = computeOutwardDirection(player.getX(), player.getZ(), baseDoorPos, facing);
        // Clockwise from outward gives a fixed lateral axis; positive lateral offsets go to that
        // side and negative ones to the other.
        Direction lateral = outward.getClockWise();

        // Diagnostic counters: increments per failed candidate by reason. After the loop we log
        // the histogram at debug level so we can see which check is rejecting every
        // candidate when the glimpse fails to spawn.
        int candidatesTried = 0;
        int chunkRejections = 0;
        int settleRejections = 0;
        int heightRejections = 0;
        int losRejections = 0;

        Vec3 playerEye = player.getEyePosition();
        for (CandidateOffset cand : CANDIDATE_OFFSETS) {
            candidatesTried++;
            // Candidate horizontal position.
            double targetX = baseDoorPos.getX() + 0.5
                    + outward.getStepX() * cand.forward()
                    + lateral.getStepX() * cand.lateral();
            double targetZ = baseDoorPos.getZ() + 0.5
                    + outward.getStepZ() * cand.forward()
                    + lateral.getStepZ() * cand.lateral();

            // Skip if chunk isn't loaded.
            BlockPos checkPos = BlockPos.containing(targetX, baseDoorPos.getY(), targetZ);
            if (!level.hasChunkAt(checkPos)) { chunkRejections++; continue; }

            // Settle the candidate onto a standable position in its column, seeded above the door's floor.
            double seedY = baseDoorPos.getY() + 1.5;
            Vec3 candidateVec = WatcherSpawnColumn.settle(level, targetX, seedY, targetZ, 5.0);
            if (candidateVec == null) { settleRejections++; continue; }

            // Reject candidates whose settled Y is more than 3 blocks above or below the
            // door's base block (likely a different floor or building).
            if (Math.abs(candidateVec.y - baseDoorPos.getY()) > 3.0) { heightRejections++; continue; }

            // For candidates with lateral offset (side attempts), additionally require
            // the candidate's floor to be within 1 block of door Y.
            if (cand.lateral() != 0.0 && Math.abs(candidateVec.y - baseDoorPos.getY()) > 1.0) {
                heightRejections++;
                continue;
            }

            // Step-down cap: reject candidates whose settled Y is below the door's
            // floor minus the forward distance, so the watcher doesn't drop into a pit.
            if (candidateVec.y < baseDoorPos.getY() - cand.forward()) { heightRejections++; continue; }

            // LOS: the watcher must be visible from the player's eye through the doorway. Try head
            // height AND chest height; either point passing is enough.
            Vec3 watcherHead = candidateVec.add(0, 1.8, 0);
            Vec3 watcherChest = candidateVec.add(0, 0.9, 0);
            // The player is passed as the entity to ignore, so their own body does not block the
            // trace.
            boolean hasLos = hasLineOfSightThroughDoor(level, playerEye, watcherHead,
                    baseDoorPos, outward, player)
                    || hasLineOfSightThroughDoor(level, playerEye, watcherChest,
                    baseDoorPos, outward, player);
            if (!hasLos) { losRejections++; continue; }

            LOGGER.debug("findSpawnPos succeeded for door at {}: found pos {} (forward={}, lateral={}, distSq={}) after {} candidates",
                    baseDoorPos, candidateVec, cand.forward(), cand.lateral(), cand.distSq(), candidatesTried);
            return candidateVec;
        }

        LOGGER.debug("findSpawnPos failed for door at {}: tried {} candidates (chunk={} settle={} height={} los={})",
                baseDoorPos, candidatesTried, chunkRejections, settleRejections, heightRejections, losRejections);
        return null;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (cause == null) return refuse("no door trigger");
        ServerPlayer player = cause.player();
        if (player == null || !player.isAlive()) return refuse("player is not alive");
        BlockPos doorPos = cause.pos();
        if (doorPos == null || ctx.level() == null) return refuse("no door position");
        // The found position is stored here and reused in onStart, so the spot is not searched
        // twice.
        Vec3 pos = findSpawnPos(player, doorPos, ctx.level());
        if (pos == null) return refuse("no standing spot beyond the door");
        spawnPos = pos;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null || cause == null || spawnPos == null) return;
        var player = cause.player();
        if (player == null) return;

        // No watcher id is kept if creation returns null; onTick then cancels on the first tick
        // because the id is null.
        WatcherEntity watcher = WatcherEntity.createLookingAt(level, spawnPos, player, this);
        if (watcher == null) return;
        watcherUuid = watcher.getUUID();
        level.addFreshEntity(watcher);
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || cause == null || watcherUuid == null) { cancel(ctx); return; }
        var player = cause.player();
        if (player == null || !player.isAlive()) { cancel(ctx); return; }

        // Cancel once the settled watcher entity can no longer be found.
        var entity = WatcherSpawnColumn.settledWatcher(ctx.level(), watcherUuid, 2.5);
        if (entity == null) {
            cancel(ctx);
            return;
        }
        // Seen is set at most once and never cleared until cleanup; it decides the cooldown below.
        if (!seen && WatcherSightingEvent.isDestinationVisible(player, entity.getEyePosition(),
                ctx.level(), PlayerFovTracker.getAwayAngle(player.getUUID()))) {
            seen = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Always false: the event never completes normally and ends only through cancel.
        return false; // onTick cancels when the watcher is gone / player is gone
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Not used — onTick cancels instead of completing.
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Whether the retry cooldown applies depends on whether the player saw the watcher before
        // the event ended.
        return retryCooldownIfUnconfirmed(seen);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Cleanup removes the watcher and resets all state, so the next door trigger starts from a
        // clean event instance.
        EventEntities.discard(ctx.level(), watcherUuid);
        watcherUuid = null;
        spawnPos = null;
        cause = null;
        seen = false;
    }
}
