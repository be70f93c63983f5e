// Stand-in for Minecraft's GiveCommand: /give [@s|@p] <item> [count] to the source player.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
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
        dispatcher.register(Commands.literal("give")
                .requires(s -> s.hasPermission(2))
                .then(item())
                .then(Commands.literal("@s").then(item()))
                .then(Commands.literal("@p").then(item())));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> item() {
        return Commands.argument("item", ResourceLocationArgument.id())
                .executes(ctx -> give(ctx.getSource(), ResourceLocationArgument.getId(ctx, "item"), 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                        .executes(ctx -> give(ctx.getSource(), ResourceLocationArgument.getId(ctx, "item"),
                                IntegerArgumentType.getInteger(ctx, "count"))));
    }

    private static int give(CommandSourceStack source, ResourceLocation id, int count) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        player.getInventory().add(new ItemStack(item, count));
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getName().getString()), true);
        return count;
    }
}
