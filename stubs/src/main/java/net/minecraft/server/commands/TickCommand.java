// Stand-in for Minecraft's TickCommand: /tick freeze|unfreeze|step [N]|sprint N.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.TimeArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerTickRateManager;

/**
 * Only freeze, unfreeze, step and sprint are registered. The real /tick also has query, rate,
 * "step stop" and "sprint stop".
 */
public class TickCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tick")
                .requires(s -> s.hasPermission(3))
                .then(Commands.literal("freeze").executes(ctx -> freeze(ctx.getSource(), true)))
                .then(Commands.literal("unfreeze").executes(ctx -> freeze(ctx.getSource(), false)))
                .then(Commands.literal("step")
                        .executes(ctx -> step(ctx.getSource(), 1))
                        .then(Commands.argument("time", TimeArgument.time(1))
                                .executes(ctx -> step(ctx.getSource(), TimeArgument.getTime(ctx, "time")))))
                .then(Commands.literal("sprint")
                        .then(Commands.argument("time", TimeArgument.time(1))
                                .executes(ctx -> sprint(ctx.getSource(), TimeArgument.getTime(ctx, "time"))))));
    }

    private static ServerTickRateManager manager(CommandSourceStack source) {
        return source.getServer().tickRateManager();
    }

    private static int freeze(CommandSourceStack source, boolean frozen) {
        manager(source).setFrozen(frozen);
        source.sendSuccess(() -> Component.literal(frozen ? "The game is frozen" : "The game is running normally"), true);
        return 1;
    }

    private static int step(CommandSourceStack source, int ticks) {
        if (!manager(source).stepGameIfPaused(ticks)) {
            source.sendFailure(Component.literal("Can't step: the game must be frozen first (/tick freeze)"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Stepping " + ticks + " tick(s)"), true);
        return 1;
    }

    private static int sprint(CommandSourceStack source, int ticks) {
        manager(source).requestGameToSprint(ticks);
        source.sendSuccess(() -> Component.literal("Sprinting " + ticks + " tick(s)"), true);
        return 1;
    }
}
