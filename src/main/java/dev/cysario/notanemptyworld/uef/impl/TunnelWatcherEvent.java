package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class TunnelWatcherEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath(
        "notanemptyworld", "tunnel_watcher");

    /** How many blocks along a passage the tunnel search looks. */
    public static final int MAX_TUNNEL_SEARCH = 32;

    /** Minimum open run length before a passage can host the watcher. */
    public static final int MIN_TUNNEL_RUN = 4;

    /** Largest foot-Y drop allowed when settling the candidate onto ground. */
    public static final double MAX_SETTLE_DROP = 2.0;

    /** How far the surface must sit above the player's Y for the underground test. */
    public static final int UNDERGROUND_HEIGHT_MARGIN = 4;

    public static final int WEIGHT = 40;
    public static final int COOLDOWN_TICKS = 36000;
    public static final int MIN_DURATION_TICKS = 80;
    public static final int MAX_DURATION_TICKS = 200;

    private UUID watcherUuid;
    private UUID targetPlayerUuid;
    private Vec3 spawnPos;
    private BlockPos candidatePos;
    private Direction tunnelDirection;
    private boolean sightingConfirmed = false;
    private int ticksSinceSeen = 0;
    private UUID cachedTargetPlayerUuid;
    private Vec3 cachedSpawnPos;
    private BlockPos cachedCandidatePos;
    private Direction cachedTunnelDirection;

    @FunctionalInterface
    public interface SettleFunction {
        Vec3 settle(
            Level level,
            double centerX,
            double centerY,
            double centerZ,
            double maxDrop
        );
    }

    public record TunnelCandidate(
        Direction direction,
        BlockPos candidatePos,
        Vec3 spawnPos
    ) {}

    public TunnelWatcherEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            WEIGHT,
            EventCategory.EXCLUSIVE,
            COOLDOWN_TICKS,
            MIN_DURATION_TICKS,
            MAX_DURATION_TICKS,
            Optional.of(Level.OVERWORLD),
            1,
            9L,
            List.of()
        );
    }

    /**
     * Underground check at the player's block: a player is underground when
     * the sky is not visible there and the no-leaves motion-blocking surface
     * sits at least {@link #UNDERGROUND_HEIGHT_MARGIN} blocks above them.
     */
    public static boolean isUnderground(LevelReader level, BlockPos playerPos) {
        if (level == null || playerPos == null) {
            return false;
        }
        if (level.canSeeSky(playerPos)) {
            return false;
        }
        int surfaceY = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            playerPos.getX(),
            playerPos.getZ()
        );
        // The sky check above has already returned for visible sky, so false is passed here and
        // only the height margin is left to decide.
        return isUnderground(false, playerPos.getY(), surfaceY);
    }

    /** Pure overload over the two underground signals. */
    public static boolean isUnderground(
        boolean canSeeSky,
        int playerY,
        int motionBlockingNoLeavesHeight
    ) {
        // Example: a player at Y 20 is underground when the surface is at 24 or higher. A surface
        // at 23 fails even with the sky hidden.
        return !canSeeSky
            && motionBlockingNoLeavesHeight >= playerY + UNDERGROUND_HEIGHT_MARGIN;
    }

    /**
     * Whether the block at {@code pos} fully blocks movement, judged by its
     * collision shape (full cube for a whole-block wall).
     */
    public static boolean isSolidFullBlock(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // A collision shape that is not a full cube (slabs, fences, open doors) counts as
        // passable, so a passage can run through such blocks.
        return state != null && state.isCollisionShapeFullBlock(level, pos);
    }

    /**
     * Pure passage check: {@code pos} is an open passage when both it and the
     * block above are passable while the block below is solid.
     */
    public static boolean isOpenPassage(Predicate<BlockPos> isSolid, BlockPos pos) {
        if (isSolid == null || pos == null) {
            return false;
        }
        // Needs two open blocks stacked over a solid floor. Example: for pos at Y 10, blocks 10
        // and 11 must be passable and block 9 solid.
        return !isSolid.test(pos)
            && !isSolid.test(pos.above())
            && isSolid.test(pos.below());
    }

    /** Level overload: a block is passable where it does not fully block movement. */
    public static boolean isOpenPassage(BlockGetter level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        return isOpenPassage(p -> isSolidFullBlock(level, p), pos);
    }

    /**
     * Pure tunnel-end finder. Walks outward from {@code playerPos + 1} along
     * {@code dir} for at most {@code maxSearch} blocks while the blocks stay
     * open passage, and returns the farthest open block reached. Returns
     * {@code null} when the open run is shorter than {@code minRun}.
     *
     * @param maxSearch how many blocks along the passage to look
     * @param minRun minimum open run length before a tunnel counts
     */
    public static BlockPos findTunnelEnd(
        Predicate<BlockPos> isSolid,
        BlockPos playerPos,
        Direction dir,
        int maxSearch,
        int minRun
    ) {
        if (isSolid == null || playerPos == null || dir == null || maxSearch <= 0 || minRun <= 0) {
            return null;
        }
        BlockPos lastValid = null;
        int runLength = 0;
        // Step 0 (the player's own block) is never tested, so the player standing in a doorway
        // does not shorten or break the run.
        for (int step = 1; step <= maxSearch; step++) {
            BlockPos pos = playerPos.relative(dir, step);
            if (!isOpenPassage(isSolid, pos)) {
                break;
            }
            lastValid = pos;
            // Only a fully open step extends the run, so the result is always the last block of an
            // unbroken run starting one block out. Example: open at steps 1 to 5 and solid at 6
            // returns playerPos plus 5 with runLength 5, which passes minRun 4. A blocked first
            // step leaves runLength 0 and returns null.
            runLength = step;
        }
        return runLength >= minRun ? lastValid : null;
    }

    /** Pure tunnel-end finder with the default search distance and run length. */
    public static BlockPos findTunnelEnd(
        Predicate<BlockPos> isSolid,
        BlockPos playerPos,
        Direction dir
    ) {
        return findTunnelEnd(isSolid, playerPos, dir, MAX_TUNNEL_SEARCH, MIN_TUNNEL_RUN);
    }

    /**
     * Level convenience variant of the pure tunnel-end finder. Returns the
     * farthest open passage block in that direction, or {@code null} when that
     * direction is not a real tunnel.
     */
    public static BlockPos findTunnelEnd(
        BlockGetter level,
        BlockPos playerPos,
        Direction dir,
        int maxSearch,
        int minRun
    ) {
        if (level == null) {
            return null;
        }
        return findTunnelEnd(p -> isSolidFullBlock(level, p), playerPos, dir, maxSearch, minRun);
    }

    /** Level convenience variant with the default search limits. */
    public static BlockPos findTunnelEnd(
        BlockGetter level,
        BlockPos playerPos,
        Direction dir
    ) {
        return findTunnelEnd(level, playerPos, dir, MAX_TUNNEL_SEARCH, MIN_TUNNEL_RUN);
    }

    /**
     * Settles the tunnel-end candidate onto the floor via
     * {@link WatcherSpawnColumn#settle} with {@link #MAX_SETTLE_DROP}.
     * Returns the settled foot position, or {@code null} when settling fails.
     */
    public static Vec3 settleCandidate(Level level, BlockPos candidate) {
        return settleCandidate(level, candidate, WatcherSpawnColumn::settle);
    }

    /**
     * Settles {@code candidate} from the center of the block above it with the
     * supplied settle function.
     */
    public static Vec3 settleCandidate(
        Level level,
        BlockPos candidate,
        SettleFunction settleFunction
    ) {
        if (candidate == null || settleFunction == null) {
            return null;
        }
        // Settling begins one block above the candidate's floor-level block, centered in X and Z.
        // Example: candidate (3, 10, -2) starts from (3.5, 11.0, -1.5) and may drop at most 2.0.
        return settleFunction.settle(
            level,
            candidate.getX() + 0.5,
            candidate.getY() + 1.0,
            candidate.getZ() + 0.5,
            MAX_SETTLE_DROP
        );
    }

    /**
     * Pure: the watcher's eye position given its settled foot position,
     * 1.6 blocks directly above the feet.
     */
    public static Vec3 computeEyePosition(Vec3 feetPos) {
        if (feetPos == null) {
            return null;
        }
        // Example: feet at Y 10.0 give an eye at Y 11.6. Line of sight is tested to this point,
        // not to the feet.
        return feetPos.add(0.0, 1.6, 0.0);
    }

    /**
     * Line-of-sight check between the player's eye and the watcher's eye,
     * through the shared {@link LineOfSight} utility, ignoring
     * {@code ignoreEntity}.
     */
    public static boolean hasLineOfSight(
        Level level,
        Vec3 playerEye,
        Vec3 watcherEye,
        Entity ignoreEntity
    ) {
        if (level == null || playerEye == null || watcherEye == null) {
            return false;
        }
        return LineOfSight.clear(level, playerEye, watcherEye, ignoreEntity);
    }

    /**
     * Finds a tunnel opening for the player: the server must read the player as
     * underground, a horizontal direction must locate a real tunnel end, the
     * end must settle onto a floor, and the player must see the settled spot.
     * First passing direction wins. Returns {@code null} when none qualifies.
     */
    public static TunnelCandidate findTunnel(Player player, ServerLevel level) {
        if (player == null || level == null) {
            return null;
        }
        BlockPos playerPos = player.blockPosition();
        if (!isUnderground(level, playerPos)) {
            return null;
        }
        // Directions are tried in Direction.Plane.HORIZONTAL order and the first that qualifies is
        // returned, so which tunnel is picked depends on that order and not on distance.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = findTunnelEnd(level, playerPos, dir);
            if (candidate == null) {
                continue;
            }
            Vec3 settled = settleCandidate(level, candidate);
            if (settled == null) {
                continue;
            }
            Vec3 watcherEye = computeEyePosition(settled);
            // The player is passed as the ignored entity so their own hitbox does not block the
            // ray.
            if (!hasLineOfSight(level, player.getEyePosition(), watcherEye, player)) {
                continue;
            }
            return new TunnelCandidate(dir, candidate, settled);
        }
        return null;
    }

    /**
     * Finds a grounded possible watcher spawn for a player using the same
     * underground-tunnel geometry as {@link #findTunnel}: underground
     * player, horizontal passage, settled tunnel end, and visible spawn point.
     */
    public static Vec3 findSpawnPos(Player player, ServerLevel level) {
        TunnelCandidate candidate = findTunnel(player, level);
        return candidate != null ? candidate.spawnPos() : null;
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Once a watcher exists the event is already running, so no new search is done.
        if (watcherUuid != null) {
            return true;
        }
        if (ctx.level() == null) {
            return refuse("level is null");
        }
        if (cachedTargetPlayerUuid != null) {
            Player targeted = ctx.level().getPlayerByUUID(cachedTargetPlayerUuid);
            if (targeted != null && targeted.isAlive()) {
                // Reuses a cached tunnel only when all three parts are set. Otherwise it searches
                // again around the same cached target.
                TunnelCandidate tunnel = (cachedSpawnPos != null
                    && cachedCandidatePos != null
                    && cachedTunnelDirection != null)
                    ? new TunnelCandidate(cachedTunnelDirection, cachedCandidatePos, cachedSpawnPos)
                    : findTunnel(targeted, ctx.level());
                if (tunnel != null) {
                    cachedSpawnPos = tunnel.spawnPos();
                    cachedCandidatePos = tunnel.candidatePos();
                    cachedTunnelDirection = tunnel.direction();
                    return true;
                }
            }
            // A cached target that is gone, dead or has no tunnel refuses outright. Other players
            // are not tried while the target stays cached.
            return refuse("no tunnel opening near the player");
        }
        List<? extends Player> players = EventPlayers.of(ctx.level(), ctx);
        if (players.isEmpty()) {
            return refuse("no player");
        }
        List<Player> candidates = new ArrayList<>(players);
        // Shuffling with the event's random source spreads the target across players instead of
        // always favoring list order.
        Util.shuffle(candidates, ctx.random());
        for (Player player : candidates) {
            if (player.isAlive()) {
                TunnelCandidate tunnel = findTunnel(player, ctx.level());
                if (tunnel != null) {
                    cachedTargetPlayerUuid = player.getUUID();
                    cachedSpawnPos = tunnel.spawnPos();
                    cachedCandidatePos = tunnel.candidatePos();
                    cachedTunnelDirection = tunnel.direction();
                    return true;
                }
            }
        }
        return refuse("no tunnel opening near the player");
    }

    @Override
    protected void onStart(EventContext ctx) {
        if (watcherUuid != null) {
            return;
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return;
        }
        // The cached target from canStart takes priority. targetPlayerUuid is the fallback for
        // state set without a canStart pass.
        Player target = cachedTargetPlayerUuid != null
            ? level.getPlayerByUUID(cachedTargetPlayerUuid)
            : null;
        if (target == null && targetPlayerUuid != null) {
            target = level.getPlayerByUUID(targetPlayerUuid);
        }
        Vec3 spawn = cachedSpawnPos != null ? cachedSpawnPos : spawnPos;
        BlockPos candidate = cachedCandidatePos != null ? cachedCandidatePos : candidatePos;
        Direction dir = cachedTunnelDirection != null ? cachedTunnelDirection : tunnelDirection;
        // Falls back to a fresh search in unshuffled order when the chosen target is no longer
        // usable or has no spawn.
        if (target == null || !target.isAlive() || spawn == null) {
            for (Player player : EventPlayers.of(level, ctx)) {
                if (player.isAlive()) {
                    TunnelCandidate tunnel = findTunnel(player, level);
                    if (tunnel != null) {
                        target = player;
                        spawn = tunnel.spawnPos();
                        candidate = tunnel.candidatePos();
                        dir = tunnel.direction();
                        break;
                    }
                }
            }
        }
        if (target == null || spawn == null) {
            cancel(ctx);
            return;
        }
        WatcherEntity watcher = WatcherEntity.createTurnedTo(level, spawn, target, this);
        if (watcher == null) {
            cancel(ctx);
            return;
        }
        // Fields are set only after the watcher has been created, so a failed creation leaves the
        // event with no watcher id, and cancel runs instead.
        watcherUuid = watcher.getUUID();
        targetPlayerUuid = target.getUUID();
        spawnPos = spawn;
        candidatePos = candidate;
        tunnelDirection = dir;
        sightingConfirmed = false;
        ticksSinceSeen = 0;
        // The entity is added to the level last, after all state that later ticks depend on has
        // been recorded.
        level.addFreshEntity(watcher);
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null || watcherUuid == null) {
            cancel(ctx);
            return;
        }
        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }
        // Re-settles the watcher each tick with the same drop limit used at spawn. A null result,
        // such as a missing entity or no floor, cancels the event.
        Entity watcher = WatcherSpawnColumn.settledWatcher(
            ctx.level(),
            watcherUuid,
            MAX_SETTLE_DROP
        );
        if (watcher == null) {
            cancel(ctx);
            return;
        }
        // After the first sighting only the counter advances, so isComplete is reached a fixed
        // number of ticks later.
        if (sightingConfirmed) {
            ticksSinceSeen++;
            return;
        }
        double awayAngle = PlayerFovTracker.getAwayAngle(player.getUUID());
        if (WatcherSightingEvent.isDestinationVisible(
            player,
            watcher.getEyePosition(),
            ctx.level(),
            awayAngle
        )) {
            sightingConfirmed = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Completes on the fourth tick after the sighting was confirmed, leaving the watcher
        // visible briefly before cleanup.
        return sightingConfirmed && ticksSinceSeen >= 4;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is granted only for a confirmed sighting. Ending by timeout or cancel adds
        // nothing.
        if (sightingConfirmed) {
            ctx.persistentState().addProgression(2L, EVENT_ID);
            ctx.persistentState().recordWatcherSighting(ctx.gameTime());
            ctx.persistentState().recordAct3Encounter();
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // An unconfirmed run gets the retry cooldown instead of the full 36000-tick cooldown.
        return retryCooldownIfUnconfirmed(sightingConfirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Cleanup clears both the live fields and the cached fields, so the next run picks its
        // target and tunnel from scratch.
        EventEntities.discard(ctx.level(), watcherUuid);
        watcherUuid = null;
        targetPlayerUuid = null;
        spawnPos = null;
        candidatePos = null;
        tunnelDirection = null;
        cachedTargetPlayerUuid = null;
        cachedSpawnPos = null;
        cachedCandidatePos = null;
        cachedTunnelDirection = null;
    }

    public UUID getWatcherUuid() { return watcherUuid; }
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    public Vec3 getSpawnPos() { return spawnPos; }
    public BlockPos getCandidatePos() { return candidatePos; }
    public Direction getTunnelDirection() { return tunnelDirection; }
    public boolean isSightingConfirmed() { return sightingConfirmed; }

    @VisibleForTesting
    public void setWatcherForTesting(UUID watcherUuid, UUID targetPlayerUuid) {
        this.watcherUuid = watcherUuid;
        this.targetPlayerUuid = targetPlayerUuid;
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID targetPlayerUuid) {
        this.cachedTargetPlayerUuid = targetPlayerUuid;
        this.targetPlayerUuid = targetPlayerUuid;
    }

    @VisibleForTesting
    public void setSightingConfirmedForTesting(boolean sightingConfirmed) {
        this.sightingConfirmed = sightingConfirmed;
    }

    @VisibleForTesting
    public void setSpawnPosForTesting(Vec3 spawnPos) {
        this.spawnPos = spawnPos;
        this.cachedSpawnPos = spawnPos;
    }

    @VisibleForTesting
    public void setCandidateForTesting(BlockPos candidatePos, Direction direction) {
        this.candidatePos = candidatePos;
        this.cachedCandidatePos = candidatePos;
        this.tunnelDirection = direction;
        this.cachedTunnelDirection = direction;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    @VisibleForTesting
    public void startForTesting(EventContext ctx) {
        onStart(ctx);
    }

    @VisibleForTesting
    public boolean isCompleteForTesting(EventContext ctx) {
        return isComplete(ctx);
    }

    @VisibleForTesting
    public void cleanupForTesting(EventContext ctx) {
        onCleanup(ctx);
    }
}
