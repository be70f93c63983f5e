// Stand-in for Minecraft's WorldData: the world's settings the host reads.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public class WorldData {
    public String levelName = "world";
    public boolean allowCommands = true;
    public GameType gameType = GameType.SURVIVAL;

    public String getLevelName() { return levelName; }
    public boolean isAllowCommands() { return allowCommands; }
    public GameType getGameType() { return gameType; }
}
