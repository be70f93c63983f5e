// Stand-in for NeoForge's ClientCommandHandler: the client-side command dispatcher.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds a fresh dispatcher and posts RegisterClientCommandsEvent (the launcher calls this at join). */
    public static CommandDispatcher<CommandSourceStack> init(CommandBuildContext buildContext) {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher, buildContext));
        return dispatcher;
    }

    /** True when the command's first word is a client command (then it runs here, not on the server). */
    public static boolean isClientCommand(String command) {
        String name = command.startsWith("/") ? command.substring(1) : command;
        int space = name.indexOf(' ');
        return dispatcher.getRoot().getChild(space < 0 ? name : name.substring(0, space)) != null;
    }

    /** Runs a client command with the given source; syntax errors are reported through the source. */
    public static boolean runCommand(String command, CommandSourceStack source) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
            return true;
        } catch (CommandSyntaxException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
            return false;
        }
    }
}
