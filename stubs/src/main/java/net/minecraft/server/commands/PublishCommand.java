// Stand-in for Minecraft's PublishCommand: /publish opens the integrated server to LAN.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;

/**
 * The real /publish also takes optional allowCommands, gamemode and port arguments. This stub
 * always passes allowCommands false, the default game type and a free port.
 */
public class PublishCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("publish")
                .requires(s -> s.hasPermission(4))
                .executes(ctx -> publish(ctx.getSource())));
    }

    public static Component getSuccessMessage(int port) {
        return Component.literal("Local game hosted on port " + port);
    }

    private static int publish(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (server.isPublished()) {
            source.sendFailure(Component.literal("Server is already hosted on port " + server.getPort()));
            return 0;
        }
        int port = HttpUtil.getAvailablePort();
        if (!server.publishServer(server.getDefaultGameType(), false, port)) {
            source.sendFailure(Component.literal("Unable to host local game"));
            return 0;
        }
        source.sendSuccess(() -> getSuccessMessage(port), true);
        return port;
    }
}
