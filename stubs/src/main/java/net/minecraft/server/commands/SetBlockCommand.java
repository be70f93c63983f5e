// Stand-in for Minecraft's SetBlockCommand: /setblock x y z state.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the default replace form is registered. The real /setblock also offers destroy, keep and
 * replace modes and rejects unloaded positions.
 */
public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", BlockStateArgument.block())
                                .executes(ctx -> setBlock(ctx.getSource(),
                                        BlockPosArgument.getBlockPos(ctx, "pos"),
                                        BlockStateArgument.getBlock(ctx, "block"))))));
    }

    /** Flag 1, no client update: the command's answer tells the player (no [block] line). */
    private static int setBlock(CommandSourceStack source, BlockPos pos, BlockState state) {
        ServerLevel level = source.getLevel();
        if (level.getBlockState(pos).toString().equals(state.toString()) || !level.setBlock(pos, state, 1)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }
}
