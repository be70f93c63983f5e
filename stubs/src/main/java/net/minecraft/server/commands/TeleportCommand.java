// Stand-in for Minecraft's TeleportCommand: /tp x y z [yaw pitch] for the source entity.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only the command source's own entity is moved. The real /tp also takes target selectors,
 * destination entities and facing. Non-player entities get moveTo here, so unlike the real
 * teleport they never change dimension.
 */
public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"tp", "teleport"}) {
            dispatcher.register(Commands.literal(name)
                    .requires(s -> s.hasPermission(2))
                    .then(Commands.argument("location", Vec3Argument.vec3())
                            .executes(ctx -> {
                                Entity e = ctx.getSource().getEntityOrException();
                                return teleport(ctx.getSource(), e, Vec3Argument.getVec3(ctx, "location"), e.getYRot(), e.getXRot());
                            })
                            .then(Commands.argument("rotation", RotationArgument.rotation())
                                    .executes(ctx -> {
                                        float[] rot = RotationArgument.getRotation(ctx, "rotation");
                                        return teleport(ctx.getSource(), ctx.getSource().getEntityOrException(),
                                                Vec3Argument.getVec3(ctx, "location"), rot[0], rot[1]);
                                    }))));
        }
    }

    private static int teleport(CommandSourceStack source, Entity entity, Vec3 pos, float yaw, float pitch) throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(source.getLevel(), pos.x, pos.y, pos.z, yaw, pitch);
        } else {
            entity.moveTo(pos.x, pos.y, pos.z, yaw, pitch);
        }
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f",
                entity.getName().getString(), pos.x, pos.y, pos.z)), true);
        return 1;
    }
}
