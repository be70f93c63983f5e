// Stand-in for Minecraft's ItemCommands: /item replace block x y z container.<slot> with <item> [count].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Only the "replace block … with <item>" branch exists. The only slot form handled is
 * "container.<integer>", whereas the real command also takes entity targets, "from" copying and
 * modifiers, and named slots through SlotArgument.
 */
public class ItemCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("item")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("replace").then(Commands.literal("block")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("slot", StringArgumentType.word())
                                        .then(Commands.literal("with").then(item())))))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> item() {
        return Commands.argument("item", ResourceLocationArgument.id())
                .executes(ctx -> replace(ctx, 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 99))
                        .executes(ctx -> replace(ctx, IntegerArgumentType.getInteger(ctx, "count"))));
    }

    private static int replace(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack source = ctx.getSource();
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        String slotName = StringArgumentType.getString(ctx, "slot");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "item");
        if (!(source.getLevel().getBlockEntity(pos) instanceof Container container)) {
            source.sendFailure(Component.literal("Target block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                    + " is not a container"));
            return 0;
        }
        int slot = slotName.startsWith("container.") ? parseSlot(slotName.substring(10)) : -1;
        if (slot < 0 || slot >= container.getContainerSize()) {
            source.sendFailure(Component.literal("Unknown slot '" + slotName + "'"));
            return 0;
        }
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        container.setItem(slot, stack);
        container.setChanged();
        source.sendSuccess(() -> Component.literal("Replaced a slot at " + pos.getX() + ", " + pos.getY() + ", "
                + pos.getZ() + " with " + count + " [" + id + "]"), true);
        return 1;
    }

    private static int parseSlot(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
