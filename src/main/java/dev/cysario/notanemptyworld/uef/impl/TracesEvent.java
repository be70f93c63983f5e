package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Leaves a crafting table on natural ground near the player, out of their sight, as a trace of
 * someone else, then waits for the player to notice it. The table is placed once per world.
 *
 * <p>Also holds the block checks shared by the world-change events: which blocks are player-made,
 * which are natural ground, and when a player has noticed a spot.
 */
public class TracesEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "traces");

    /**
     * Spots are sampled 12 to 24 blocks from the player, measured horizontally.
     */
    public static final double MIN_DISTANCE = 12.0;
    public static final double MAX_DISTANCE = 24.0;
    /** How far above and below the player's feet the column scan reaches. */
    public static final int VERTICAL_SCAN_BLOCKS = 4;
    /**
     * Columns tried per player before moving on to the next player.
     */
    public static final int SAMPLE_ATTEMPTS = 24;
    /** Maximum distance from a spot at which the player can notice it. */
    public static final double NOTICE_DISTANCE = 16.0;

    private UUID targetPlayerUuid;
    /** Where the crafting table goes; chosen in canStart. */
    private BlockPos spot;
    /** The player noticed the table; completes the event. */
    private boolean noticed;

    public TracesEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                6,
                EventCategory.CONCURRENT,
                24000, 12000, 12000,
                Optional.of(Level.OVERWORLD),
                1,
                2L,
                List.of()
        );
    }

    /** A block only a player would have put there. */
    public static boolean isCraftedBlock(BlockState state) {
        // Base blocks, plus planks, doors, beds, signs and torches.
        return BaseTracker.isBaseBlock(state)
                || state.is(BlockTags.PLANKS)
                || state.is(BlockTags.DOORS)
                || state.is(BlockTags.BEDS)
                || state.is(BlockTags.ALL_SIGNS)
                || state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH);
    }

    /** Natural ground: the same blocks a shaft may be dug through. */
    public static boolean isNaturalBlock(BlockState state) {
        return BelowShaft.isNatural(state);
    }

    /** Whether the player is close to {@code pos} and has it in view with a clear line of sight. */
    public static boolean isNoticed(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (level == null || player == null || pos == null) {
            return false;
        }
        // Squared distance from the block centre; 16 blocks gives a limit of 256.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > NOTICE_DISTANCE * NOTICE_DISTANCE) {
            return false;
        }
        return LineOfSight.inView(level, player, pos);
    }

    @Override
    public boolean isSpent(EventContext ctx) {
        // Once the table is placed, the event is spent for the whole world.
        return ctx.persistentState().isTracesCraftingTablePlaced();
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false; // allow_world_changes is off; the base class reports it
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }
        if (ctx.persistentState().isTracesCraftingTablePlaced()) {
            return refuse("the crafting table is already placed");
        }
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (!EventPlayers.isValid(player)) {
                continue;
            }
            BlockPos found = findSpot(level, player, ctx.random());
            if (found != null) {
                targetPlayerUuid = player.getUUID();
                spot = found;
                return true;
            }
        }
        return refuse("no natural ground out of the player's view");
    }

    /**
     * An air block over natural ground, {@link #MIN_DISTANCE} to {@link #MAX_DISTANCE} from the
     * player and out of their sight, sampled from {@code random}. Null when nothing fits.
     */
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        for (int attempt = 0; attempt < SAMPLE_ATTEMPTS; attempt++) {
            // The distance is uniform in [12, 24) and the yaw runs from 0 to 360 degrees. Pitch 0
            // keeps the direction level, so only x and z move.
            double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            Vec3 dir = Vec3.directionFromRotation(0.0F, (float) (random.nextDouble() * 360.0));
            // The column starts at the player's own height; the scan reaches 4 blocks above and
            // below it.
            BlockPos column = BlockPos.containing(
                    player.getX() + dir.x * distance, player.getY(), player.getZ() + dir.z * distance);
            // Columns in unloaded chunks are skipped rather than loaded for the check.
            if (!level.hasChunkAt(column)) {
                continue;
            }
            // Top-down, so the highest free spot in the column is tried first.
            for (int y = column.getY() + VERTICAL_SCAN_BLOCKS; y >= column.getY() - VERTICAL_SCAN_BLOCKS; y--) {
                BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
                // Needs air with natural ground directly below, and the air block's centre hidden
                // from the player. That is nine heights per column, so at most 24 × 9 = 216
                // positions per player.
                if (level.getBlockState(pos).isAir()
                        && isNaturalBlock(level.getBlockState(pos.below()))
                        && !WatcherSightingEvent.isDestinationVisible(player, Vec3.atCenterOf(pos), level)) {
                    return pos;
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart(EventContext ctx) {
        noticed = false;
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        // The spot may have been filled since canStart; nothing is placed then.
        if (player == null || spot == null || !level.getBlockState(spot).isAir()) {
            cancel(ctx);
            return;
        }
        // Flag 3 updates the neighbours and sends the change to clients.
        level.setBlock(spot, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        // Recorded at placement, so the table is left once whether or not it is ever noticed.
        ctx.persistentState().setTracesCraftingTablePlaced(true);
        DebugLog.worldChange(level, player, "place traces crafting_table", spot,
                "allow_world_changes=" + ServerConfig.allowWorldChanges());
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (noticed || spot == null || targetPlayerUuid == null) {
            return;
        }
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        // A missing, dead or elsewhere player only pauses the watch; the event is not ended here.
        if (player == null || !player.isAlive() || player.level() != level) {
            return;
        }
        if (isNoticed(level, player, spot)) {
            noticed = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return noticed;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // An unnoticed table stays where it is, but grants nothing.
        if (noticed) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Whether the table was noticed decides the cooldown through the shared retry helper.
        return retryCooldownIfUnconfirmed(noticed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // The table and the placed flag stay; only this run's target and spot are dropped.
        targetPlayerUuid = null;
        spot = null;
    }
}
