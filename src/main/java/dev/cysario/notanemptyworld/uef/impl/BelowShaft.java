/*
 * Every 100 ticks per Overworld player, and only while world changes are allowed, the player has
 * visited the hall, no shaft is recorded yet and a confirmed home exists, tries to open one
 * vertical air shaft 8 to 14 blocks from that home while the player is 48 to 256 blocks away.
 * digNear picks random columns on a ring around the home, and dig clears a column only if
 * carvableDepth reaches the minimum. The shaft top is stored in the player's saved data, which
 * stops any later attempt.
 */
package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * After the bedrock hall has been visited, digs one open shaft near the player's
 * confirmed home while the player is away from it.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class BelowShaft {
    public static final int CHECK_INTERVAL_TICKS = 100, MIN_HOME_OFFSET = 8, MAX_HOME_OFFSET = 14;
    /**
     * MIN_Y is an exclusive floor: carving stops above it, so the lowest cleared block is at y
     * -55.
     */
    public static final int SPOT_ATTEMPTS = 8, MAX_DEPTH = 24, MIN_DEPTH = 8, MIN_Y = -56, RIM_SCUFFS = 3;
    public static final double MIN_PLAYER_DISTANCE = 48.0, MAX_PLAYER_DISTANCE = 256.0;

    private BelowShaft() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % CHECK_INTERVAL_TICKS != 0 || !(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD || !ServerConfig.allowWorldChanges())
            return;
        EventDirectorSavedData data = EventDirectorManager.savedDataFor(level, player.getUUID());
        if (data == null || !data.isBedrockHallVisited() || data.getBelowShaftPos() != null) return;
        Optional<BlockPos> home = BaseTracker.getInstance().getConfirmedHome(player.getUUID());
        if (home.isEmpty()) return;
        // distSqr includes Y, so this is a 3D distance; 30 blocks across and 40 down gives 50,
        // which passes.
        double distance = Math.sqrt(player.blockPosition().distSqr(home.get()));
        if (distance < MIN_PLAYER_DISTANCE || distance > MAX_PLAYER_DISTANCE) return;
        // A null result leaves the shaft unset, so a later interval tries again.
        BlockPos dug = digNear(level, home.get(), player.getRandom());
        if (dug != null) {
            data.setBelowShaftPos(dug);
            DebugLog.worldChange(level, player, "dig below_shaft", dug, "allow_world_changes=true");
        }
    }

    public static BlockPos digNear(ServerLevel level, BlockPos home, RandomSource random) {
        for (int i = 0; i < SPOT_ATTEMPTS; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // nextInt(7) yields 0..6, so the radius is 8..14 inclusive.
            int radius = MIN_HOME_OFFSET + random.nextInt(MAX_HOME_OFFSET - MIN_HOME_OFFSET + 1);
            // Rounding moves spots slightly off the ring; radius 8 at 45 degrees gives offsets 6
            // and 6, about 8.49 away.
            int x = home.getX() + (int) Math.round(Math.cos(angle) * radius), z = home.getZ() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos column = new BlockPos(x, home.getY(), z);
            // Only columns in loaded chunks are tried.
            if (!level.hasChunkAt(column)) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The heightmap holds the y just above the highest motion-blocking non-leaf block, so
            // surface - 1 is that block itself.
            BlockPos top = new BlockPos(x, surface - 1, z);
            // dig returns 0 when the column is too shallow, which sends the loop on to the next
            // attempt.
            if (level.canSeeSky(top.above()) && isNatural(level.getBlockState(top)) && dig(level, top, random) > 0)
                return top;
        }
        return null;
    }

    public static int dig(ServerLevel level, BlockPos top, RandomSource random) {
        int depth = carvableDepth(level, top);
        if (depth < MIN_DEPTH) return 0;
        // Clears top itself down to top.below(depth - 1).
        for (int i = 0; i < depth; i++)
            level.setBlock(top.below(i), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        scuffRim(level, top, random);
        return depth;
    }

    public static int carvableDepth(ServerLevel level, BlockPos top) {
        int depth = 0;
        // Counts down from top itself, capped at 24 blocks; a top at y -40 allows only 15, since
        // -40 - 15 = -55 is the last y above -56.
        while (depth < MAX_DEPTH && top.getY() - depth > MIN_Y) {
            BlockPos pos = top.below(depth);
            BlockState state = level.getBlockState(pos);
            // Air counts toward the depth, so the shaft can cut into caves, but it stops at any
            // placed or non-natural block.
            if ((!state.isAir() && !isNatural(state)) || touchesFluid(level, pos)) break;
            depth++;
        }
        return depth;
    }

    public static boolean isNatural(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY) || state.is(Tags.Blocks.ORES);
    }

    /**
     * Checks the block, the block beneath it and the four horizontal neighbours, not the block
     * above.
     */
    public static boolean touchesFluid(ServerLevel level, BlockPos pos) {
        if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.below()).isEmpty())
            return true;
        for (Direction direction : Direction.Plane.HORIZONTAL)
            if (!level.getFluidState(pos.relative(direction)).isEmpty()) return true;
        return false;
    }

    private static void scuffRim(ServerLevel level, BlockPos top, RandomSource random) {
        // Directions may repeat, so fewer than three rim blocks can change.
        for (int i = 0; i < RIM_SCUFFS; i++) {
            Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            BlockPos rim = top.relative(direction);
            if (level.getBlockState(rim).is(Blocks.GRASS_BLOCK))
                level.setBlock(rim, Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
