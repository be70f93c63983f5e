/*
 * Mod entry point: the constructor runs once with the mod event bus. It registers the entity and
 * sound deferred registers, adds the lifecycle listeners, and registers the client, server and
 * common config specs, each with its own load and reload listeners. Client-only setup runs only on
 * the client distribution. Later, the bus calls registerAttributes to give both mod entities their
 * attributes, and commonSetup to fill the event catalog.
 */
package dev.cysario.notanemptyworld;

import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.client.ClientSetup;
import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.config.CommonConfig;
import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;
import dev.cysario.notanemptyworld.uef.registry.EventRegistry;
import dev.cysario.notanemptyworld.uef.registry.UefEventCatalog;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

import org.slf4j.Logger;

@Mod(NotanEmptyWorld.MODID)
public class NotanEmptyWorld {

    public static final String MODID = "notanemptyworld";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred registers and listeners must be attached here, before the bus fires its registry
     * and setup events, or those events would be missed.
     */
    public NotanEmptyWorld(IEventBus modEventBus, ModContainer modContainer, Dist dist) {
        // Register mod entities
        ModEntities.ENTITIES.register(modEventBus);

        // Register mod sound events
        ModSounds.SOUNDS.register(modEventBus);

        // Register setup handlers
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerAttributes);
        modEventBus.addListener(ModNetwork::onRegisterPayloadHandlers);

        // Register configs and their lifecycle handlers
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        modEventBus.addListener(ClientConfig::onLoad);
        modEventBus.addListener(ClientConfig::onReload);
        modContainer.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        modEventBus.addListener(ServerConfig::onLoad);
        modEventBus.addListener(ServerConfig::onReload);
        modContainer.registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC);
        modEventBus.addListener(CommonConfig::onLoad);
        modEventBus.addListener(CommonConfig::onReload);

        // Client-only setup
        if (dist.isClient()) {
            // Kept behind the dist check so client-only classes are loaded only on a client.
            ClientSetup.init(modEventBus, modContainer);
        }
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.WATCHER.get(), WatcherEntity.createAttributes().build());
        // RED_FIGURE reuses the Watcher attribute set; an attribute-bearing entity type left out
        // of this event has no attributes.
        event.put(ModEntities.RED_FIGURE.get(), WatcherEntity.createAttributes().build());
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the lambda on the main thread after the parallel setup phase, so
        // catalog registration does not race other mods' setup.
        event.enqueueWork(() -> {
            UefEventCatalog.registerAll();
            // Logged after registerAll, so the count includes every config the catalog just added.
            LOGGER.info("Universal Event Framework initialized with {} registered event(s).",
                EventRegistry.getAllConfigs().size());
        });
    }
}
