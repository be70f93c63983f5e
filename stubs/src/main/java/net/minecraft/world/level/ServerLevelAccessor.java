// Stand-in for Minecraft's ServerLevelAccessor: gives the ServerLevel behind it.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
