// Stand-in for Minecraft's LevelReader: heights, light, chunks and collisions over a BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    int getHeight(Heightmap.Types type, int x, int z);

    boolean canSeeSky(BlockPos pos);

    int getBrightness(LightLayer layer, BlockPos pos);

    int getRawBrightness(BlockPos pos, int skyDarken);

    int getMaxLocalRawBrightness(BlockPos pos);

    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    boolean containsAnyLiquid(AABB box);

    boolean noCollision(Entity entity, AABB box);

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    boolean isClientSide();
}
