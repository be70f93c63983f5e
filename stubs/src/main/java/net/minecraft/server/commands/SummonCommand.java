// Stand-in for Minecraft's SummonCommand: /summon <entity id> [x y z].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the real /summon, there is no NBT argument and finalizeSpawn is never called. Any
 * registered type is accepted without the real command's summonable check, and positions outside
 * the world bounds are not rejected.
 */
public class SummonCommand {
    static {
        Object bootstrap = EntityType.PLAYER; // fills BuiltInRegistries.ENTITY_TYPE
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .executes(ctx -> summon(ctx.getSource(), ResourceLocationArgument.getId(ctx, "entity"), ctx.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> summon(ctx.getSource(), ResourceLocationArgument.getId(ctx, "entity"),
                                        Vec3Argument.getVec3(ctx, "pos"))))));
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos) {
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown entity type '" + id + "'"));
            return 0;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level);
        if (entity == null) {
            source.sendFailure(Component.literal("Unable to summon entity " + id));
            return 0;
        }
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!level.addFreshEntity(entity)) {
            source.sendFailure(Component.literal("Unable to summon entity " + id + " (duplicate UUID)"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Summoned new " + id), true);
        return 1;
    }
}
