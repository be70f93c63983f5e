package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * An underground corridor placed a random distance away from the player's home (or position),
 * built once the player comes within {@link #BUILD_DISTANCE} of it. Its end carries a waxed wall
 * sign with the player's name on the second row.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class SecretTunnelSite {
    public static final int MIN_DISTANCE = 200;

    public static final int MAX_DISTANCE = 500;

    public static final int MIN_Y = -50;

    public static final int MAX_Y = -40;

    /** Horizontal span of the corridor. */
    public static final int LENGTH = 20;

    /** Where the two torches stand, measured back from the end of the corridor. */
    public static final int[] TORCH_STEPS = {6, 14};

    /** Closer than this and the corridor is built. */
    public static final double BUILD_DISTANCE = 48.0;

    /** Where the wall sign stands relative to the end of the corridor. */
    public static final BlockPos SIGN_OFFSET = new BlockPos(0, 1, 0);

    /** Text written on the sign rows that don't carry the owner's name. */
    public static final String EMPTY_ROW = "null";

    /** XOR key used by {@link #unscramble}. */
    private static final byte[] LORE_KEY = "notanemptyworld".getBytes(StandardCharsets.US_ASCII);

    private SecretTunnelSite() {}

    /** Random site between the minimum and maximum distance from {@code anchor}, at a random depth. */
    public static BlockPos chooseTunnelPos(BlockPos anchor, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Uniform in distance, not in area, so sites crowd toward the inner ring; e.g. 0.5 gives
        // 200 + 0.5 * 300 = 350 blocks.
        double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
        // Bounds are inclusive: nextInt(11) gives 0..10, so y runs from -50 to -40.
        int y = MIN_Y + random.nextInt(MAX_Y - MIN_Y + 1);
        return new BlockPos(
                (int) Math.round(anchor.getX() + Math.cos(angle) * distance),
                y,
                (int) Math.round(anchor.getZ() + Math.sin(angle) * distance));
    }

    /**
     * The tunnel's site — already chosen, or chosen now from the owner's confirmed home in this
     * dimension (else where they stand).
     */
    public static BlockPos ensureTunnelPos(
            ServerLevel level, ServerPlayer player, EventDirectorSavedData data, RandomSource random) {
        BlockPos existing = data.getSecretTunnelPos();
        if (existing != null) {
            return existing;
        }
        BaseTracker tracker = BaseTracker.getInstance();
        Optional<BlockPos> home = tracker.getConfirmedHome(player.getUUID());
        // The confirmed home only anchors the site when it lies in this level's dimension;
        // otherwise its coordinates would belong to another dimension.
        boolean homeHere = home.isPresent()
                && level.dimension().location().toString().equals(tracker.getHomeDimension(player.getUUID()));
        BlockPos anchor = homeHere ? home.get() : player.blockPosition();
        BlockPos site = chooseTunnelPos(anchor, random);
        // Stored before returning so later calls reuse this site instead of rolling a new one.
        data.setSecretTunnelPos(site);
        return site;
    }

    /** Decodes a Base64 string and XORs its bytes with {@link #LORE_KEY}. */
    public static String unscramble(String scrambled) {
        // Throws IllegalArgumentException on input that is not valid Base64; the decoded bytes are
        // read back as UTF-8, so a result that is not valid UTF-8 comes out with replacement
        // characters.
        byte[] bytes = Base64.getDecoder().decode(scrambled);
        for (int i = 0; i < bytes.length; i++) {
            // Wraps the key by index modulo its length, so input of any length is XORed; an empty
            // key would throw on the modulo by zero.
            bytes[i] ^= LORE_KEY[i % LORE_KEY.length];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Builds the corridor ending at {@code end} — floor, ceiling, walls, torches and the sign. */
    public static void build(ServerLevel level, BlockPos end, String ownerName) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        for (int step = 0; step < LENGTH; step++) {
            BlockPos column = end.offset(-step, 0, 0);
            // Stone floor and ceiling, two blocks of air between, stone walls on both sides.
            level.setBlock(column.below(), stone, 3);
            level.setBlock(column.above(2), stone, 3);
            for (int dy = 0; dy <= 1; dy++) {
                level.setBlock(column.above(dy), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(column.above(dy).north(), stone, 3);
                level.setBlock(column.above(dy).south(), stone, 3);
            }
        }
        // Seals both ends: one block past the end and one block before the far column, so the
        // corridor is closed on the x axis.
        for (int dy = 0; dy <= 1; dy++) {
            level.setBlock(end.offset(1, dy, 0), stone, 3);
            level.setBlock(end.offset(-LENGTH, dy, 0), stone, 3);
        }
        // Torch steps must stay below LENGTH to land inside the corridor; they face north and so
        // hang on the south wall.
        for (int step : TORCH_STEPS) {
            level.setBlock(
                    end.offset(-step, 1, 0),
                    Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.NORTH),
                    3);
        }
        BlockPos signPos = end.offset(SIGN_OFFSET);
        // Faces west, back down the corridor, so it hangs on the stone capping the end at x+1.
        BlockState wallSign = Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.WEST);
        level.setBlock(signPos, wallSign, 3);
        if (level.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
            SignText text = new SignText()
                    .setMessage(0, Component.literal(EMPTY_ROW))
                    .setMessage(1, Component.literal(ownerName))
                    .setMessage(2, Component.literal(EMPTY_ROW))
                    .setMessage(3, Component.literal(EMPTY_ROW));
            // The true flag writes the front face; waxing keeps players from editing it.
            sign.setText(text, true);
            sign.setWaxed(true);
            // Pushes the new block entity text to clients, since setting the text alone does not
            // resync it.
            level.sendBlockUpdated(signPos, wallSign, wallSign, 3);
        }
    }

    /** The corridor column farthest from the end, where the shaft comes down. */
    public static BlockPos shaftColumn(BlockPos end) {
        // LENGTH - 1 is the last air column; -LENGTH is the end cap, so the shaft never cuts
        // through that wall.
        return end.offset(-(LENGTH - 1), 0, 0);
    }

    /** The surface block of the shaft's column. */
    public static BlockPos shaftTop(ServerLevel level, BlockPos end) {
        BlockPos column = shaftColumn(end);
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        // The heightmap gives the first free y above the surface, so one is subtracted to get the
        // surface block.
        return new BlockPos(column.getX(), surfaceY - 1, column.getZ());
    }

    /** Whether the shaft can be cut straight down from the column's surface to the corridor. */
    public static boolean canDigShaft(ServerLevel level, BlockPos end) {
        // Both corridor ends must be loaded so that reading block states cannot load or generate
        // chunks.
        if (!level.hasChunkAt(end) || !level.hasChunkAt(end.offset(-LENGTH, 0, 0))) {
            return false;
        }
        BlockPos top = shaftTop(level, end);
        int ceilingY = end.getY() + 2;
        // Surface at or below the corridor's ceiling leaves nothing to dig.
        if (top.getY() <= ceilingY) {
            return false;
        }
        // Checks only down to the ceiling; the corridor's own cells below are air once built.
        for (int y = top.getY(); y >= ceilingY; y--) {
            BlockPos cell = new BlockPos(top.getX(), y, top.getZ());
            BlockState state = level.getBlockState(cell);
            if (!state.isAir() && !BelowShaft.isNatural(state)) {
                return false;
            }
            if (BelowShaft.touchesFluid(level, cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts the shaft: a ladder from the surface down to the corridor floor, placing stone behind
     * it wherever the north neighbour can't hold a ladder ({@link BlockState#isFaceSturdy}).
     */
    public static void digShaft(ServerLevel level, BlockPos end) {
        BlockPos top = shaftTop(level, end);
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        // Runs down to the corridor floor level so the ladder reaches the air cells where a player
        // walks.
        for (int y = top.getY(); y >= end.getY(); y--) {
            BlockPos cell = new BlockPos(top.getX(), y, top.getZ());
            BlockPos backing = cell.north();
            // A south-facing ladder hangs on the block to its north, which must offer a sturdy
            // south face or the ladder would drop.
            if (!level.getBlockState(backing).isFaceSturdy(level, backing, Direction.SOUTH)) {
                level.setBlock(backing, Blocks.STONE.defaultBlockState(), 3);
            }
            level.setBlock(cell, ladder, 3);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server side only, living non-spectators in the overworld; the site is stored without a
        // dimension, so other dimensions are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.isSpectator()
                || !player.isAlive()
                || !(player.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) {
            return;
        }

        tick(level, player, EventDirectorManager.directorFor(player).getSavedData());
    }

    /** Builds the tunnel once the player comes close enough to its chosen site. */
    public static void tick(ServerLevel level, ServerPlayer player, EventDirectorSavedData data) {
        BlockPos site = data.getSecretTunnelPos();
        // A missing site means none was chosen yet; this method never chooses one itself.
        if (site == null || data.isSecretTunnelBuilt()) {
            return;
        }
        // Checked every tenth tick only, to keep the distance test cheap.
        if (!ServerConfig.allowWorldChanges()
                || player.tickCount % 10 != 0
                || Math.sqrt(player.blockPosition().distSqr(site)) > BUILD_DISTANCE) {
            return;
        }
        build(level, site, player.getGameProfile().getName());
        // Marked built only after building succeeds, so the corridor is placed once per saved
        // data.
        data.setSecretTunnelBuilt(true);
        DebugLog.perception(player, "secret tunnel", "built");
    }
}
