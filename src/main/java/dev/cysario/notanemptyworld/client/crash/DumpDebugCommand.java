package dev.cysario.notanemptyworld.client.crash;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.uef.command.UEFCommands;

import net.minecraft.commands.Commands;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client command {@code /naewdump}: writes the client config's debug dump into the debug log.
 * While {@code debug_logging} is off it refuses through the {@code /uef} debug commands' gate.
 */
public final class DumpDebugCommand {

    /**
     * Registered on the client dispatcher, so the command runs locally and never reaches the
     * server.
     */
    private DumpDebugCommand() {
    }

    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("naewdump")
                .executes(ctx -> {
                    // Returns 0 on refusal so Brigadier counts no success; 1 marks a dump written.
                    if (!UEFCommands.requireDebugLogging(ctx.getSource())) {
                        return 0;
                    }
                    ClientConfig.logSettings();
                    return 1;
                }));
    }
}
