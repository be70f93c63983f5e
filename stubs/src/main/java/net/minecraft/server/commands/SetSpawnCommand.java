// Stand-in for Minecraft's SetSpawnCommand: /spawnpoint [x y z] for the source player.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * It applies only to the source player with a fixed angle of 0. The real /spawnpoint also takes a
 * player selector and an angle argument.
 */
public class SetSpawnCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("spawnpoint")
                .requires(s -> s.hasPermission(2))
                .executes(ctx -> setSpawn(ctx.getSource(), BlockPos.containing(ctx.getSource().getPosition().x,
                        ctx.getSource().getPosition().y, ctx.getSource().getPosition().z)))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> setSpawn(ctx.getSource(), BlockPosArgument.getBlockPos(ctx, "pos")))));
    }

    private static int setSpawn(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        player.setRespawnPosition(source.getLevel().dimension(), pos, 0.0F, true, false);
        source.sendSuccess(() -> Component.literal("Set spawn point to " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                + " [0.0] in " + source.getLevel().dimension().location() + " for " + player.getName().getString()), true);
        return 1;
    }
}
