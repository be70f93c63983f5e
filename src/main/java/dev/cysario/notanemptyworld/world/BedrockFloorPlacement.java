package dev.cysario.notanemptyworld.world;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * The fixed vertical layout for the Bedrock Room structure within a column: the column is sampled into a bedrock
 * predicate, then the structure slot is resolved below the lowest bedrock block.
 */
public final class BedrockFloorPlacement {

    // Gap between the structure's top block and the bedrock floor's bottom layer.
    public static final int BEDROCK_CLEARANCE_BLOCKS = 3;

    private BedrockFloorPlacement() {}

    /** The structure's vertical slot: {@code topCenter} is the highest block of the reserved span,
     *  {@code bottomCenter} the lowest. */
    public record StructureSlot(BlockPos topCenter, BlockPos bottomCenter) {
    }

    /** Samples the column at ({@code x}, {@code z}) and resolves the structure slot against its bedrock floor; empty
     *  if the chunk is not loaded, no bedrock is found, or the slot does not fit. */
    public static Optional<StructureSlot> findStructureSlot(ServerLevel level, int x, int z, int structureHeight) {
        // A non-positive height leaves no slot; the chunk check avoids loading it just to probe.
        if (level == null || structureHeight <= 0
                || !level.hasChunkAt(new BlockPos(x, level.getMinBuildHeight(), z))) {
            return Optional.empty();
        }

        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        // One mutable probe is reused by the predicate to avoid allocating per y.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos(x, minY, z);
        // The lowest bedrock is wanted, so a bedrock layer higher up does not count as the floor.
        OptionalInt floorBottomY = findBedrockFloorBottom(minY, maxY, y -> {
            probe.setY(y);
            return level.getBlockState(probe).is(Blocks.BEDROCK);
        });
        if (floorBottomY.isEmpty()) return Optional.empty();

        return computeSlot(minY, floorBottomY.getAsInt(), structureHeight, x, z);
    }

    /** Finds the lowest y in {@code [minY, maxY)} for which {@code isBedrockAt} holds, scanning bottom-up. */
    public static OptionalInt findBedrockFloorBottom(int minY, int maxY, IntPredicate isBedrockAt) {
        // maxY is exclusive, matching the build limit returned by getMaxBuildHeight.
        for (int y = minY; y < maxY; y++) {
            if (isBedrockAt.test(y)) return OptionalInt.of(y);
        }
        return OptionalInt.empty();
    }

    /** Computes the slot below the bedrock floor's bottom layer, keeping a {@link #BEDROCK_CLEARANCE_BLOCKS} offset;
     *  empty if a structure layer would fall below {@code minY}. */
    public static Optional<StructureSlot> computeSlot(int minY, int floorBottomY, int structureHeight, int x, int z) {
        // Example: bottom bedrock at y=-64 with clearance 3 puts the top at -67.
        int topY = floorBottomY - BEDROCK_CLEARANCE_BLOCKS;
        // The span is inclusive: height 10 with top -67 gives bottom -76.
        int bottomY = topY - structureHeight + 1;
        // A slot whose bottom is exactly minY is still accepted.
        if (bottomY < minY) return Optional.empty();
        return Optional.of(new StructureSlot(new BlockPos(x, topY, z), new BlockPos(x, bottomY, z)));
    }
}
