// Stand-in for Minecraft's LevelData: a level's time, weather and spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    long getGameTime();
    long getDayTime();
    boolean isRaining();
    boolean isThundering();
    BlockPos getSpawnPos();
    float getSpawnAngle();
}
