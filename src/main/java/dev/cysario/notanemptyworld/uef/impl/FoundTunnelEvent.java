package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * "Found Tunnel".
 *
 * <p>Carves a short 1x2 tunnel into natural stone near the player's home (or the player), out of
 * their sight, then waits for the player to notice its opening.
 *
 * <p>An opening that goes unnoticed is remembered in the director's persistent state and offered
 * again to a nearby player, instead of digging a new one.
 */
public class FoundTunnelEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
        ResourceLocation.fromNamespaceAndPath("notanemptyworld", "found_tunnel");

    /** Minimum progression for the event. */
    public static final long MIN_PROGRESSION = 4L;
    public static final int MIN_LENGTH = 6;
    public static final int MAX_LENGTH = 12;
    public static final double MIN_ANCHOR_DISTANCE = 12.0;
    public static final double MAX_ANCHOR_DISTANCE = 40.0;
    public static final double MIN_PLAYER_DISTANCE = 16.0;
    /** An unfound tunnel is reclaimed by whoever is within this distance of it. */
    public static final double MAX_REUSE_DISTANCE = 128.0;
    /** How far above and below the anchor and surface levels the dig site may sit. */
    public static final int VERTICAL_SCAN_BLOCKS = 8;
    /** Columns tried per search; each is a column scan. */
    public static final int SAMPLE_ATTEMPTS = 24;
    /** How long the player has to notice the opening. */
    public static final int NOTICE_WINDOW_TICKS = 20 * 60 * 10;

    private UUID targetPlayerUuid;
    /** Floor-level block at the tunnel's mouth; chosen in canStart. */
    private BlockPos opening;
    /** The dig, when this run builds it: null on a reclaim, where the tunnel already stands. */
    private Tunnel tunnel;
    /** True once the conditions select an older unfound opening instead of creating a new one. */
    private boolean reusing;
    /** The player noticed the opening; completes the event. */
    private boolean noticed;

    /**
     * A dug tunnel: starting at {@code opening}, it runs {@code length} blocks {@code direction}.
     *
     * @param opening   floor-level block of the tunnel's first step
     * @param direction the way the tunnel runs, horizontal
     * @param length    how many blocks deep the tunnel is dug
     */
    public record Tunnel(BlockPos opening, Direction direction, int length) {}

    public FoundTunnelEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            10,
            EventCategory.CONCURRENT,
            36000, 12000, 12000,
            Optional.of(Level.OVERWORLD),
            1,
            MIN_PROGRESSION,
            List.of()
        );
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    // ------------------------------------------------------------------
    // Eligibility & lifecycle
    // ------------------------------------------------------------------

    @Override
    public boolean canStart(EventContext ctx) {
        // Checked before anything else, so a curfew or priority refusal does not overwrite the
        // reason recorded by the gates below.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false; // curfew/priority covers it entirely, whatever the gates below say
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }
        EventDirectorSavedData savedData = ctx.persistentState();
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : EventPlayers.of(level, ctx)) {
            if (player.isAlive() && !player.isSpectator()) {
                players.add(player);
            }
        }
        // Shuffled with the context random so which nearby player gets the tunnel varies from one
        // run to the next.
        Util.shuffle(players, ctx.random());

        // An earlier unfound tunnel takes priority over digging a new one.
        BlockPos unfound = savedData.getUnfoundTunnelOpening();
        if (unfound != null) {
            // Both checks need the chunk loaded; an unloaded chunk keeps the stored opening
            // without offering it.
            if (level.hasChunkAt(unfound) && isOpen(level, unfound)) {
                for (ServerPlayer player : players) {
                    if (player.position().distanceTo(Vec3.atCenterOf(unfound)) <= MAX_REUSE_DISTANCE) {
                        targetPlayerUuid = player.getUUID();
                        opening = unfound;
                        reusing = true;
                        return true;
                    }
                }
                // A valid unfound opening with no player near it blocks digging a new tunnel
                // altogether; only one opening is tracked at a time.
                return refuse("player is far from the earlier unfound tunnel");
            }
            // The record is forgotten only when its chunk is loaded and the two blocks are no
            // longer air; an unloaded chunk is not evidence either way.
            if (level.hasChunkAt(unfound)) {
                savedData.setUnfoundTunnelOpening(null); // opening no longer open
            }
        }

        for (ServerPlayer player : players) {
            Tunnel found = findTunnel(level, player, anchorFor(level, player), ctx.random());
            if (found != null) {
                targetPlayerUuid = player.getUUID();
                tunnel = found;
                opening = found.opening();
                // Reset here because a reclaim leaves tunnel null, and onStart carves only when
                // reusing is false.
                reusing = false;
                return true;
            }
        }
        return refuse("no spot for a dug tunnel near the player");
    }

    /** Where a tunnel looks like it could have been dug: the player's home, else the player. */
    private static BlockPos anchorFor(ServerLevel level, ServerPlayer player) {
        BaseTracker tracker = BaseTracker.getInstance();
        Optional<BlockPos> home = tracker.getConfirmedHome(player.getUUID());
        String homeDim = tracker.getHomeDimension(player.getUUID());
        if (home.isPresent()
            && level.dimension().location().toString().equals(homeDim)) {
            return home.get();
        }
        return player.blockPosition();
    }

    /**
     * Finds a carvable tunnel near an anchor, at least {@link #MIN_PLAYER_DISTANCE} from the player
     * and out of their sight, sampling from {@code random}. Null when nothing fits.
     */
    public static Tunnel findTunnel(ServerLevel level, ServerPlayer player, BlockPos anchor, RandomSource random) {
        for (int attempt = 0; attempt < SAMPLE_ATTEMPTS; attempt++) {
            double bearing = random.nextDouble() * 360.0;
            // Distance is uniform in [12, 40) blocks from the anchor, along a random horizontal
            // bearing.
            double distance = MIN_ANCHOR_DISTANCE + random.nextDouble() * (MAX_ANCHOR_DISTANCE - MIN_ANCHOR_DISTANCE);
            Vec3 dir = Vec3.directionFromRotation(0, (float) bearing);
            BlockPos column = BlockPos.containing(
                anchor.getX() + 0.5 + dir.x * distance, anchor.getY(), anchor.getZ() + 0.5 + dir.z * distance);
            if (!level.hasChunkAt(column)) {
                continue;
            }
            // Scan from above the higher of anchor and surface down to below the lower.
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            // If the anchor is at 64 and the surface at 70, the scan runs from Y 78 down to Y 56,
            // so it covers both ground level and a home's floor.
            int topY = Math.max(anchor.getY(), surfaceY) + VERTICAL_SCAN_BLOCKS;
            int bottomY = Math.min(anchor.getY(), surfaceY) - VERTICAL_SCAN_BLOCKS;
            // The length is drawn once per column, in 6..12 inclusive, and shared by every height
            // and direction tried there.
            int length = MIN_LENGTH + random.nextInt(MAX_LENGTH - MIN_LENGTH + 1);
            List<Direction> directions = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
            Util.shuffle(directions, random);
            // The scan goes top-down, so the highest usable standing spot in a column is tried
            // first.
            for (int y = topY; y >= bottomY; y--) {
                BlockPos standing = new BlockPos(column.getX(), y, column.getZ());
                if (!isStandingSpot(level, standing)) {
                    continue;
                }
                for (Direction direction : directions) {
                    if (isCarvable(level, standing, direction, length)) {
                        BlockPos opening = standing.relative(direction);
                        // The mouth must be neither close to the player nor visible to them.
                        Vec3 openingCenter = Vec3.atCenterOf(opening.above());
                        if (player.position().distanceTo(openingCenter) < MIN_PLAYER_DISTANCE
                            || WatcherSightingEvent.isDestinationVisible(player, openingCenter, level)) {
                            // A close or visible mouth only skips that direction; other directions
                            // and lower heights are still tried.
                            continue;
                        }
                        return new Tunnel(opening, direction, length);
                    }
                }
            }
        }
        return null;
    }

    /** Two air blocks over natural ground. */
    private static boolean isStandingSpot(ServerLevel level, BlockPos standing) {
        // Only the ground block under the standing spot must be natural; the spot itself just has
        // to be two blocks of air.
        return level.getBlockState(standing).isAir()
            && level.getBlockState(standing.above()).isAir()
            && TracesEvent.isNaturalBlock(level.getBlockState(standing.below()));
    }

    /**
     * A 1x2 tunnel running {@code direction} from {@code standing}: every block it would dig must be
     * overworld base stone in a loaded chunk, and the floor, ceiling and side walls around it must be
     * solid and dry, as must the far end. Air, fluid or an existing room along the path rejects it.
     */
    public static boolean isCarvable(ServerLevel level, BlockPos standing, Direction direction, int length) {
        Direction left = direction.getCounterClockWise();
        Direction right = direction.getClockWise();
        for (int step = 1; step <= length; step++) {
            BlockPos floorLevel = standing.relative(direction, step);
            BlockPos headLevel = floorLevel.above();
            if (!level.hasChunkAt(floorLevel)) {
                // This stops the search from loading chunks; only floor positions are checked, and
                // neighbouring wall blocks are read without the same test.
                return false; // would cross an unloaded chunk
            }
            // Any non-base-stone block in the path rejects the tunnel, which also keeps ores and
            // placed blocks from being dug.
            if (!isRock(level.getBlockState(floorLevel)) || !isRock(level.getBlockState(headLevel))) {
                return false;
            }
            if (!isWall(level.getBlockState(floorLevel.below())) || !isWall(level.getBlockState(headLevel.above()))) {
                return false;
            }
            if (!isWall(level.getBlockState(floorLevel.relative(left)))
                || !isWall(level.getBlockState(headLevel.relative(left)))
                || !isWall(level.getBlockState(floorLevel.relative(right)))
                || !isWall(level.getBlockState(headLevel.relative(right)))) {
                return false;
            }
        }
        // The far end stays closed: the tunnel must end in solid wall.
        BlockPos endFloor = standing.relative(direction, length + 1);
        // The block one past the last dug step, at both floor and head height, must be wall, so
        // the tunnel is a dead end.
        return isWall(level.getBlockState(endFloor)) && isWall(level.getBlockState(endFloor.above()));
    }

    /** Carvable rock: overworld base stone only. */
    private static boolean isRock(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    /** A solid, dry, non-air block. */
    private static boolean isWall(BlockState state) {
        // isSolid alone would let some fluid-logged blocks through; checking the fluid state keeps
        // water from leaking into the tunnel.
        return !state.isAir()
            && state.getFluidState().isEmpty()
            && state.isSolid();
    }

    /** The opening still exists as something walkable-into: two air blocks. */
    private static boolean isOpen(ServerLevel level, BlockPos opening) {
        // Only the mouth is checked; blocks deeper in the tunnel may have been filled since it was
        // dug.
        return level.getBlockState(opening).isAir() && level.getBlockState(opening.above()).isAir();
    }

    @Override
    protected void onStart(EventContext ctx) {
        // Reset here so a reused instance never starts already noticed.
        noticed = false;
        ServerLevel level = ctx.level();
        if (level == null || opening == null) {
            return;
        }
        if (!reusing && tunnel != null) {
            ServerPlayer player = targetPlayerUuid != null
                ? level.getServer().getPlayerList().getPlayer(targetPlayerUuid) : null;
            // Carve the 1x2 tunnel, step by step from the standing spot.
            BlockPos standing = tunnel.opening().relative(tunnel.direction().getOpposite());
            for (int step = 1; step <= tunnel.length(); step++) {
                BlockPos floorLevel = standing.relative(tunnel.direction(), step);
                // Flag 3 notifies neighbours and sends the change to clients, so the opening
                // appears at once.
                level.setBlock(floorLevel, Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(floorLevel.above(), Blocks.AIR.defaultBlockState(), 3);
            }
            DebugLog.worldChange(
                level, player, "carve found_tunnel length " + tunnel.length(), opening,
                "allow_world_changes=" + ServerConfig.allowWorldChanges());
            // Remember the opening so an unnoticed tunnel can be offered again later.
            if (ctx.persistentState() != null) {
                // Saved only after a fresh dig; a reclaim already has this opening stored.
                ctx.persistentState().setUnfoundTunnelOpening(opening);
            }
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (noticed || opening == null || targetPlayerUuid == null) {
            return;
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(targetPlayerUuid);
        if (player == null || !player.isAlive() || player.level() != level) {
            // An absent or dead player only pauses the watch; the notice window still runs out
            // through ticksActive.
            return;
        }
        if (TracesEvent.isNoticed(level, player, opening.above())) {
            noticed = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // 12000 ticks, ten minutes, after which an unnoticed tunnel stays stored for a later
        // reclaim.
        return noticed || ticksActive() >= NOTICE_WINDOW_TICKS;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Noticed: the tunnel is found, so it is no longer offered again.
        if (noticed && ctx.persistentState() != null) {
            // An unnoticed tunnel is left stored, so the next run can offer it again instead of
            // digging.
            ctx.persistentState().setUnfoundTunnelOpening(null);
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(noticed);
    }

    @Override
    protected void onCleanup(EventContext ctx) { }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public BlockPos getOpening() {
        return opening;
    }

    public Tunnel getTunnel() {
        return tunnel;
    }

    public boolean isReusing() {
        return reusing;
    }

    public boolean isNoticed() {
        return noticed;
    }
}
