// Stand-in for Minecraft's KillCommand, minimal: /kill, /kill @e and /kill @e[type=id] kill non-player entities; /kill @s kills the player who typed it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class KillCommand {
    static {
        Object bootstrap = EntityType.PLAYER; // fills BuiltInRegistries.ENTITY_TYPE
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill")
                .requires(s -> s.hasPermission(2))
                .executes(ctx -> kill(ctx.getSource(), "@e"))
                .then(Commands.argument("targets", StringArgumentType.greedyString())
                        .executes(ctx -> kill(ctx.getSource(), StringArgumentType.getString(ctx, "targets")))));
    }

    private static int kill(CommandSourceStack source, String selector) {
        String s = selector.replace(" ", "");
        EntityType<?> type = null;
        if (s.equals("@s") && source.getEntity() != null) {
            source.getEntity().kill();
            source.sendSuccess(() -> Component.literal("Killed " + source.getEntity().getName().getString()), true);
            return 1;
        }
        if (s.startsWith("@e[type=") && s.endsWith("]")) {
            ResourceLocation id = ResourceLocation.tryParse(s.substring("@e[type=".length(), s.length() - 1));
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                source.sendFailure(Component.literal("Unknown entity type in selector '" + selector + "'"));
                return 0;
            }
            type = BuiltInRegistries.ENTITY_TYPE.get(id);
        } else if (!s.equals("@e")) {
            source.sendFailure(Component.literal("Only @e and @e[type=<id>] are supported here, found '" + selector + "'"));
            return 0;
        }
        List<Entity> victims = new ArrayList<>();
        for (Entity entity : source.getLevel().getAllEntities()) {
            // Minecraft's @e also kills players; here they are always skipped.
            if (entity instanceof Player || entity.isRemoved()) continue;
            if (type == null || entity.getType() == type) victims.add(entity);
        }
        if (victims.isEmpty()) {
            source.sendFailure(Component.literal("No entity was found"));
            return 0;
        }
        for (Entity entity : victims) entity.kill();
        int count = victims.size();
        source.sendSuccess(() -> Component.literal(count == 1
                ? "Killed " + BuiltInRegistries.ENTITY_TYPE.getKey(victims.get(0).getType())
                : "Killed " + count + " entities"), true);
        return count;
    }
}
