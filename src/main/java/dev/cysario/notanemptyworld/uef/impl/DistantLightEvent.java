package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * At night, a torch appears on open ground the player can see, leading toward the secret tunnel. Close
 * to the tunnel the torch stands at the tunnel itself, and a torch on the shaft rim opens the shaft.
 * The torch goes out at daybreak, or when the player comes near it without looking at it.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class DistantLightEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "distant_light");

    /** Time of day counted as night. */
    public static final long NIGHT_START = 13_000L;
    /**
     * Both bounds are inclusive in isNight, on the time of day taken modulo 24000.
     */
    public static final long NIGHT_END = 22_500L;

    /** How far out to look for open ground toward the tunnel. */
    public static final double MIN_DISTANCE = 70.0;
    /**
     * The far search tries 100, 90, 80 and 70 blocks, in that order.
     */
    public static final double MAX_DISTANCE = 100.0;
    public static final double DISTANCE_STEP = 10.0;
    /** Within this distance of the tunnel, the torch goes at the tunnel itself. */
    public static final double FINAL_RANGE = 120.0;

    /** Straight-ahead first, then drifts out to the side when a hill rises between. */
    public static final int[] LATERAL_OFFSETS = {0, 8, -8, 16, -16};

    /** Looking within this angle of the torch counts as seeing it. */
    public static final double SEEN_ANGLE_DEGREES = 8.0;

    /** The torch goes out when the player comes this close without looking at it. */
    public static final double GO_OUT_DISTANCE = 16.0;

    public static final int WATCH_TICKS = 2_400;
    /**
     * The go-out check runs once every 40 player ticks, not on every tick.
     */
    public static final int CLEANUP_INTERVAL_TICKS = 40;

    private UUID targetPlayerUuid;
    private BlockPos torchPos;
    private boolean seen;
    /** The torch stands at the tunnel itself: the final light. */
    private boolean last;

    public DistantLightEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                8,
                EventCategory.CONCURRENT,
                24_000,
                WATCH_TICKS,
                WATCH_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                4L,
                List.of(EventCondition.progressionAtLeast(4L))
        );
    }

    @Override
    public int weightPercentAt(EventContext ctx) {
        // Once the finale is complete the weight is 200, otherwise 60.
        return ctx.persistentState().isFinaleComplete() ? 200 : 60;
    }

    // ── targeting ──────────────────────────────────────────────────

    public static boolean isNight(ServerLevel level) {
        // Day time keeps counting across days, so the modulo puts it back within one day.
        long time = level.getDayTime() % 24_000L;
        return time >= NIGHT_START && time <= NIGHT_END;
    }

    /**
     * The torch must be able to hold: loaded air under open sky, with sturdy, dry, non-leaf footing.
     */
    public static boolean canHoldTorch(ServerLevel level, BlockPos torch) {
        // The chunk test comes first so an unloaded position is never read.
        if (!level.hasChunkAt(torch) || !level.getBlockState(torch).isAir()) return false;
        BlockPos ground = torch.below();
        BlockState groundState = level.getBlockState(ground);
        return groundState.isFaceSturdy(level, ground, Direction.UP)
                && !groundState.is(BlockTags.LEAVES)
                && groundState.getFluidState().isEmpty()
                && level.canSeeSky(torch);
    }

    /**
     * The surface spot in the column at x/z, or null when the chunk is not loaded or a torch can't stand there.
     */
    public static BlockPos surfaceTorchSpot(ServerLevel level, double x, double z) {
        BlockPos column = BlockPos.containing(x, 0, z);
        if (!level.hasChunkAt(column)) return null;
        // This heightmap ignores leaves, so under a tree the spot is the ground, not the canopy;
        // canHoldTorch still wants open sky above it.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        BlockPos torch = new BlockPos(column.getX(), y, column.getZ());
        return canHoldTorch(level, torch) ? torch : null;
    }

    /** A torch spot the player can actually SEE (a hill between the two would hide it). */
    public static boolean visibleFrom(ServerLevel level, ServerPlayer player, BlockPos torch) {
        return LineOfSight.reaches(level, player.getEyePosition(), Vec3.atCenterOf(torch),
                ClipContext.Block.VISUAL, player, torch);
    }

    /**
     * The torch spot for this player and tunnel. Within {@link #FINAL_RANGE} it is on the shaft rim when
     * the shaft can be dug, otherwise beside the tunnel; farther away it is open ground on the line toward
     * the tunnel. Null when there is no visible spot — the caller moves on to other players.
     */
    public static BlockPos chooseSpot(ServerLevel level, ServerPlayer player, BlockPos tunnel) {
        Vec3 from = player.position();
        // Y is zeroed so the direction and distance are horizontal only and height difference is
        // ignored.
        Vec3 toward = new Vec3(tunnel.getX() + 0.5 - from.x, 0, tunnel.getZ() + 0.5 - from.z);
        double remaining = toward.length();
        // A player less than one block from the tunnel has no direction toward it, and normalize
        // would fail.
        if (remaining < 1.0) return null;

        Vec3 dir = toward.normalize();
        // A horizontal vector at a right angle to dir, used for the side offsets.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);

        // Once the shaft can be dug, only rim spots are tried; if none is visible there is no
        // spot, not a fallback beside the tunnel.
        if (remaining <= FINAL_RANGE && SecretTunnelSite.canDigShaft(level, tunnel)) {
            BlockPos shaft = SecretTunnelSite.shaftColumn(tunnel);
            for (Direction rim : Direction.Plane.HORIZONTAL) {
                BlockPos spot = surfaceTorchSpot(level,
                        shaft.getX() + 0.5 + rim.getStepX(),
                        shaft.getZ() + 0.5 + rim.getStepZ());
                if (spot != null && visibleFrom(level, player, spot)) return spot;
            }
            return null;
        }

        if (remaining <= FINAL_RANGE) {
            // Offsets of up to 4 blocks keep every spot within six blocks of the tunnel, so
            // isFinalSpot marks it final.
            for (int lateral : new int[] {0, 2, -2, 4, -4}) {
                BlockPos spot = surfaceTorchSpot(level,
                        tunnel.getX() + 0.5 + side.x * lateral,
                        tunnel.getZ() + 0.5 + side.z * lateral);
                if (spot != null && visibleFrom(level, player, spot)) return spot;
            }
            return null;
        }

        // Far tunnels: a spot along the way toward the tunnel, farthest from the player first.
        for (double distance = MAX_DISTANCE; distance >= MIN_DISTANCE; distance -= DISTANCE_STEP) {
            for (int lateral : LATERAL_OFFSETS) {
                // A lateral of 16 at 100 blocks turns about 9 degrees aside from the straight
                // line.
                Vec3 at = from.add(dir.scale(distance)).add(side.scale(lateral));
                BlockPos spot = surfaceTorchSpot(level, at.x, at.z);
                if (spot != null && visibleFrom(level, player, spot)) return spot;
            }
        }
        return null;
    }

    /** The spot is the final light: within six blocks of the tunnel or on the shaft rim. */
    public static boolean isFinalSpot(BlockPos spot, BlockPos tunnel) {
        return isWithinSix(spot, tunnel) || isShaftRim(spot, tunnel);
    }

    public static boolean isShaftRim(BlockPos spot, BlockPos tunnel) {
        BlockPos shaft = SecretTunnelSite.shaftColumn(tunnel);
        // Manhattan distance 1 means the four spots directly next to the shaft, not its corners.
        return Math.abs(spot.getX() - shaft.getX()) + Math.abs(spot.getZ() - shaft.getZ()) == 1;
    }

    private static boolean isWithinSix(BlockPos spot, BlockPos tunnel) {
        double dx = spot.getX() - tunnel.getX();
        double dz = spot.getZ() - tunnel.getZ();
        // Compares against 6 squared so no square root is needed: a spot 4 across and 4 along is
        // 32, within six.
        return dx * dx + dz * dz <= 36.0;
    }

    // ── lifecycle ──────────────────────────────────────────────────

    @Override
    public boolean canStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        EventDirectorSavedData data = ctx.persistentState();
        if (level == null) return refuse("level is null");
        if (!ServerConfig.allowWorldChanges()) return refuse("allow_world_changes is false");
        if (!isNight(level)) return refuse("not night");
        // Once the tunnel is built the trail has no more use.
        if (data.isSecretTunnelBuilt()) return refuse("the secret tunnel is already built");

        noteRefusal("no player");
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (!player.isAlive() || player.isSpectator() || player.isSleeping()) {
                noteRefusal("player is not awake and alive");
                continue;
            }
            if (!level.canSeeSky(player.blockPosition().above())) {
                noteRefusal("player is not under open sky");
                continue;
            }
            // Called before any spot is chosen, so it may fix a tunnel position even when this
            // player then gets no spot.
            BlockPos tunnel = SecretTunnelSite.ensureTunnelPos(level, player, data, ctx.random());
            BlockPos spot = chooseSpot(level, player, tunnel);
            if (spot == null) {
                noteRefusal("no open ground for a light toward the tunnel");
                continue;
            }
            targetPlayerUuid = player.getUUID();
            torchPos = spot;
            last = isFinalSpot(spot, tunnel);
            return true;
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        EventDirectorSavedData data = ctx.persistentState();
        // Only one torch is ever tracked: the earlier one is put out before a new one is placed.
        extinguish(level, data);
        // The spot is checked again because the world may have changed since canStart; a null
        // torchPos makes isComplete end the run.
        if (torchPos == null || !canHoldTorch(level, torchPos)) {
            torchPos = null;
            return;
        }
        BlockPos tunnel = data.getSecretTunnelPos();
        ServerPlayer owner = EventPlayers.resolve(level, targetPlayerUuid);
        // Reaching a rim torch while the tunnel is unbuilt builds the tunnel, digs the shaft and
        // marks it built, all in this order in one tick.
        if (owner != null && tunnel != null && !data.isSecretTunnelBuilt()
                && isShaftRim(torchPos, tunnel) && SecretTunnelSite.canDigShaft(level, tunnel)) {
            SecretTunnelSite.build(level, tunnel, owner.getGameProfile().getName());
            SecretTunnelSite.digShaft(level, tunnel);
            data.setSecretTunnelBuilt(true);
            DebugLog.log(ctx, "WORLD", "distant_light opened the tunnel shaft at "
                    + SecretTunnelSite.shaftColumn(tunnel).toShortString());
        }
        // Flag 3 updates neighbours and sends the change to clients, so the torch shows up at
        // once.
        level.setBlock(torchPos, Blocks.TORCH.defaultBlockState(), 3);
        data.setDistantLightPos(torchPos);
    }

    /** Puts out the last torch if it is still burning and forgets its position (only when its chunk is loaded). */
    public static void extinguish(ServerLevel level, EventDirectorSavedData data) {
        BlockPos previous = data.getDistantLightPos();
        // With its chunk unloaded the torch can't be removed, so the position is kept for a later
        // try.
        if (previous == null || !level.hasChunkAt(previous)) return;
        // Clears the block only if it is still a torch, so whatever the player put there is not
        // removed.
        if (level.getBlockState(previous).is(Blocks.TORCH)) {
            level.setBlock(previous, Blocks.AIR.defaultBlockState(), 3);
        }
        data.setDistantLightPos(null);
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || torchPos == null
                || !torchPos.equals(ctx.persistentState().getDistantLightPos())) {
            return;
        }
        if (!seen) {
            Vec3 center = Vec3.atCenterOf(torchPos);
            // Seeing it means looking within 8 degrees and having a clear line, so a torch behind
            // a hill doesn't count.
            if (WatcherSightingEvent.isLookingAt(
                    player.getViewVector(1.0F), player.getEyePosition(), center, SEEN_ANGLE_DEGREES)
                    && visibleFrom(level, player, torchPos)) {
                seen = true;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Spreads the check over time: each player checks once every 40 ticks.
        if (player.tickCount % CLEANUP_INTERVAL_TICKS != 0) return;
        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        EventDirectorSavedData data = EventDirectorManager.directorFor(player).getSavedData();
        BlockPos torch = data.getDistantLightPos();
        if (torch == null || !level.hasChunkAt(torch)) return;
        boolean near = player.position().distanceTo(Vec3.atCenterOf(torch)) <= GO_OUT_DISTANCE;
        boolean watched = WatcherSightingEvent.isLookingAt(player.getViewVector(1.0F),
                player.getEyePosition(), Vec3.atCenterOf(torch), PlayerFovTracker.getAwayAngle(player.getUUID()));
        // The torch goes out at daybreak, or when the player is within 16 blocks and not looking
        // toward it.
        if (!isNight(level) || (near && !watched)) {
            extinguish(level, data);
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // A start that placed no torch ends at once instead of waiting for the time limit.
        return seen || torchPos == null;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (seen) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(seen);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // The torch stays in the world after the event ends.
    }

    // ── accessors / test hooks ─────────────────────────────────────────

    public void setTarget(ServerPlayer player, BlockPos spot) {
        this.targetPlayerUuid = player.getUUID();
        this.torchPos = spot;
    }

    public BlockPos getTorchPos() {
        return torchPos;
    }

    public boolean wasSeen() {
        return seen;
    }

    public boolean isLast() {
        return last;
    }
}
