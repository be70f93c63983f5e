// Stand-in for Minecraft's WorldData: the world's settings the host reads.
package net.minecraft.world.level.storage;

public class WorldData {
    public boolean allowCommands = true;

    public boolean isAllowCommands() { return allowCommands; }
}
