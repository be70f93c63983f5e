// Stand-in for Minecraft's TimeCommand: /time set <ticks|day|night|noon|midnight>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.TimeArgument;
import net.minecraft.network.chat.Component;

/**
 * Only "set" exists; the real /time also has add and query. It changes only the source's level,
 * whereas the real command sets the time in every level.
 */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(ctx -> setTime(ctx.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(ctx -> setTime(ctx.getSource(), 6000)))
                        .then(Commands.literal("night").executes(ctx -> setTime(ctx.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(ctx -> setTime(ctx.getSource(), 18000)))
                        .then(Commands.argument("time", TimeArgument.time())
                                .executes(ctx -> setTime(ctx.getSource(), TimeArgument.getTime(ctx, "time"))))));
    }

    private static int setTime(CommandSourceStack source, int time) {
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }
}
