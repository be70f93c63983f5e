package dev.cysario.notanemptyworld.client.crash;

import dev.cysario.notanemptyworld.config.ClientConfig;

import net.minecraft.commands.Commands;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client command {@code /naewdump}: writes the client config's debug dump into the debug log.
 * Like every debug-log line, it writes nothing while {@code debug_logging} is off.
 */
public final class DumpDebugCommand {

    private DumpDebugCommand() {
    }

    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("naewdump")
                .executes(ctx -> {
                    ClientConfig.logSettings();
                    return 1;
                }));
    }
}
