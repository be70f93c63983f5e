// Stand-in for Minecraft's DataFixTypes (saved data passes none; no data fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE
}
