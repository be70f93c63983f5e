// Stand-in for Minecraft's GiveCommand: /give [@s|@p|<name>] <item> [count] to the source player or the named one.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GiveCommand {
    static {
        Object bootstrap = Items.AIR; // fills BuiltInRegistries.ITEM
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Minecraft requires the target argument of /give; here it may be left out.
        dispatcher.register(Commands.literal("give")
                .requires(s -> s.hasPermission(2))
                .then(item(false))
                .then(Commands.literal("@s").then(item(false)))
                .then(Commands.literal("@p").then(item(false)))
                .then(Commands.argument("player", StringArgumentType.word()).then(item(true))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> item(boolean named) {
        return Commands.argument("item", ResourceLocationArgument.id())
                .executes(ctx -> give(ctx, named, 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                        .executes(ctx -> give(ctx, named, IntegerArgumentType.getInteger(ctx, "count"))));
    }

    private static int give(CommandContext<CommandSourceStack> ctx, boolean named, int count) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "item");
        String name = named ? StringArgumentType.getString(ctx, "player") : null;
        ServerPlayer player = name == null ? source.getPlayerOrException() : source.getServer().getPlayerList().getPlayers()
                .stream().filter(p -> p.getName().getString().equals(name)).findFirst().orElse(null);
        if (player == null) {
            source.sendFailure(Component.literal("No player was found"));
            return 0;
        }
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // Minecraft drops what does not fit and refuses counts above 100 stacks; this stub does
        // neither.
        player.getInventory().add(new ItemStack(item, count));
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getName().getString()), true);
        return count;
    }
}
