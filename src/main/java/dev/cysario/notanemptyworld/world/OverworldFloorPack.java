package dev.cysario.notanemptyworld.world;

import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.CommonConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.slf4j.Logger;

/**
 * Registers the {@code notanemptyworld:overworld_floor} pack as a built-in SERVER_DATA pack on the mod bus, placed at
 * the top of the pack order.
 *
 * <p>Two gates govern registration: the {@code lower_overworld_floor} config and the {@link OverworldFloorGuard}
 * conflict check against mods that override the overworld dimension type. When either declines, the pack is not
 * registered and the bedrock room event will not occur.
 */
@EventBusSubscriber(modid = "notanemptyworld", bus = EventBusSubscriber.Bus.MOD)
public final class OverworldFloorPack {

    public static final ResourceLocation PACK_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "overworld_floor");

    private static final Logger LOGGER = LogUtils.getLogger();

    private OverworldFloorPack() {
    }

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Only server data packs carry the dimension type, so other pack types are ignored.
        if (event.getPackType() != PackType.SERVER_DATA) return;

        // The config gate.
        if (!CommonConfig.lowerOverworldFloor()) {
            LOGGER.info("notanemptyworld: lower_overworld_floor is false; not lowering the floor. The bedrock room event will not occur.");
            return;
        }

        // The conflict gate: another mod's overworld dimension-type override.
        OverworldFloorGuard.Decision decision =
                OverworldFloorGuard.decide(OverworldFloorGuard.loadedModResources(), "notanemptyworld");
        if (decision instanceof OverworldFloorGuard.Decision.Skip skip) {
            LOGGER.info("notanemptyworld: another mod ({}) overrides the overworld's dimension type; not lowering the floor. The bedrock room event will not occur.",
                    skip.conflictingModId());
            return;
        }

        event.addPackFinders(
                PACK_ID,
                PackType.SERVER_DATA,
                Component.literal("Not an Empty World: Lowered Overworld Floor"),
                PackSource.BUILT_IN,
                true,
                Pack.Position.TOP
        );
    }
}
