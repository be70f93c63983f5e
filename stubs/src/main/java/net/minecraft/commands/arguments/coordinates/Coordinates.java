// Stand-in for Minecraft's Coordinates: three WorldCoordinates resolved against the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
    /** Absolute integer x and z are centred on the block, as for /tp and /summon. */
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        double px = x.get(base.x) + (!x.relative() && x.integer() ? 0.5 : 0.0);
        double pz = z.get(base.z) + (!z.relative() && z.integer() ? 0.5 : 0.0);
        return new Vec3(px, y.get(base.y), pz);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return BlockPos.containing(x.get(base.x), y.get(base.y), z.get(base.z));
    }
}
