// Stand-in for Minecraft's RotationSegment (16 sign rotations, 0 = facing south).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class RotationSegment {
    public static int convertToSegment(Direction direction) {
        switch (direction) {
            case SOUTH: return 0;
            case WEST: return 4;
            case NORTH: return 8;
            case EAST: return 12;
            default: return 0;
        }
    }
}
