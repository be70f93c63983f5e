// Stand-in for Minecraft's StopCommand: /stop halts the server.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class StopCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("stop")
                .requires(s -> s.hasPermission(4))
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    ctx.getSource().getServer().halt(false);
                    return 1;
                }));
    }
}
