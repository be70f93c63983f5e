package dev.cysario.notanemptyworld.client.crash;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.config.CommonConfig;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client command {@code /naewdump}: writes the client config's debug dump into the debug log.
 * While {@code debug_logging} is off it answers so and writes nothing, as the {@code /uef} debug commands do.
 */
public final class DumpDebugCommand {

    private DumpDebugCommand() {
    }

    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("naewdump")
                .executes(ctx -> {
                    if (!CommonConfig.debugLogging()) {
                        ctx.getSource().sendFailure(
                                Component.literal("This command needs debug_logging = true in the common config."));
                        return 0;
                    }
                    ClientConfig.logSettings();
                    return 1;
                }));
    }
}
