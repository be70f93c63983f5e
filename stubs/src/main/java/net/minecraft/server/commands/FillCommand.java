// Stand-in for Minecraft's FillCommand: /fill x1 y1 z1 x2 y2 z2 state.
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
 * Only the plain form is registered. The real /fill also takes replace, keep, outline, hollow and
 * destroy modes and an optional filter, and it fails with "That position is not loaded" on
 * unloaded areas, a check this stub never makes.
 */
public class FillCommand {
    public static final int LIMIT = 32768;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("fill")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("block", BlockStateArgument.block())
                                        .executes(ctx -> fill(ctx.getSource(),
                                                BlockPosArgument.getBlockPos(ctx, "from"),
                                                BlockPosArgument.getBlockPos(ctx, "to"),
                                                BlockStateArgument.getBlock(ctx, "block")))))));
    }

    private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, BlockState state) {
        int x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX());
        int y0 = Math.min(a.getY(), b.getY()), y1 = Math.max(a.getY(), b.getY());
        int z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > LIMIT) {
            source.sendFailure(Component.literal("Too many blocks in the specified area (maximum " + LIMIT + ", specified " + volume + ")"));
            return 0;
        }
        ServerLevel level = source.getLevel();
        String wanted = state.toString();
        int changed = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Flag 1, no client update: the command's answer tells the player, not a [block] line a block.
                    if (!level.getBlockState(pos).toString().equals(wanted) && level.setBlock(pos, state, 1)) changed++;
                }
            }
        }
        if (changed == 0) {
            source.sendFailure(Component.literal("No blocks were filled"));
            return 0;
        }
        int count = changed;
        source.sendSuccess(() -> Component.literal("Successfully filled " + count + " block(s)"), true);
        return count;
    }
}
