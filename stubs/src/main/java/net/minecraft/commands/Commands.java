// Stand-in for Minecraft's Commands: the server's dispatcher with the vanilla commands that set up a job.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.ItemCommands;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.PublishCommand;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SetSpawnCommand;
import net.minecraft.server.commands.StopCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TickCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only these thirteen command classes are registered, so other vanilla commands such as
     * /gamemode fail to parse; Minecraft registers every vanilla command on its dispatcher.
     */
    public Commands() {
        SetBlockCommand.register(dispatcher);
        FillCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        SetSpawnCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        ItemCommands.register(dispatcher);
        TickCommand.register(dispatcher);
        PublishCommand.register(dispatcher);
        ReloadCommand.register(dispatcher);
        StopCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs one line (with or without its leading slash); failures go to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.strip();
        if (line.startsWith("/")) line = line.substring(1);
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** Would send the command tree to the client; one process shares the tree, so nothing to do. */
    public void sendCommands(ServerPlayer player) {
    }
}
