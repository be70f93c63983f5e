// Stand-in for Minecraft's RotationArgument: "yaw pitch" with ~ relative to the entity's rotation.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class RotationArgument implements ArgumentType<WorldCoordinate[]> {
    public static RotationArgument rotation() {
        return new RotationArgument();
    }

    /** Returns {yaw, pitch}. */
    public static float[] getRotation(CommandContext<CommandSourceStack> context, String name) {
        WorldCoordinate[] c = context.getArgument(name, WorldCoordinate[].class);
        Entity entity = context.getSource().getEntity();
        float yaw = entity == null ? 0.0F : entity.getYRot();
        float pitch = entity == null ? 0.0F : entity.getXRot();
        return new float[] {(float) c[0].get(yaw), (float) c[1].get(pitch)};
    }

    @Override
    public WorldCoordinate[] parse(StringReader reader) throws CommandSyntaxException {
        return WorldCoordinate.parseMany(reader, 2, false);
    }
}
