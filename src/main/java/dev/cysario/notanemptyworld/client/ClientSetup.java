package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.client.crash.DumpDebugCommand;
import dev.cysario.notanemptyworld.client.effect.ClientEffectStore;
import dev.cysario.notanemptyworld.client.effect.VoidFogCloudEffects;
import dev.cysario.notanemptyworld.client.lan.LanExposureHandler;
import dev.cysario.notanemptyworld.registry.ModEntities;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientSetup {

    private ClientSetup() {
    }

    /**
     * Listeners on modBus get mod-lifecycle events (renderers, key mappings, dimension effects);
     * game events go on NeoForge.EVENT_BUS.
     */
    public static void init(IEventBus modBus, ModContainer modContainer) {
        /* The config screen is built by NeoForge's ConfigurationScreen from
           the mod's config specs. */
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, parent) -> new ConfigurationScreen(container, parent));

        // Renderers for both mod entities; see registerEntityRenderers.
        modBus.addListener(ClientSetup::registerEntityRenderers);
        // The key mapping must be registered here for DebugMarkerKey's tick handler to see any
        // clicks.
        modBus.addListener(DebugMarkerKey::onRegisterKeyMappings);

        /* Dimension special effects for the cloud rendering — see
           VoidFogCloudEffects. */
        modBus.addListener(VoidFogCloudEffects::onRegisterDimensionSpecialEffects);

        /* Fog distance and colour handling. */
        NeoForge.EVENT_BUS.addListener(AlphaFogHandler::onRenderFog);
        NeoForge.EVENT_BUS.addListener(AlphaFogHandler::onComputeFogColor);
        NeoForge.EVENT_BUS.addListener(AlphaFogHandler::onClientTick);
        NeoForge.EVENT_BUS.addListener(AlphaFogHandler::onLoggingOut);

        /* Client effect state ticked each tick, with a disconnect wipe so
           nothing leaks into the next world. */
        NeoForge.EVENT_BUS.addListener(ClientEffectStore::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientEffectStore::onLoggingOut);

        /* Client→server FOV+fog reporting (see ClientFovHandler). Logging in
           sends one immediately; the tick check keeps up with in-game changes;
           the logging-out reset stops a stale FOV leaking to the next server. */
        NeoForge.EVENT_BUS.addListener(ClientFovHandler::onLoggingIn);
        // Reset on logout clears the last-sent values, so the next server gets a send at once.
        NeoForge.EVENT_BUS.addListener(ClientFovHandler::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(ClientFovHandler::onClientTick);

        /* Menu Moment reporting: the player's inventory open/close, relayed to
           the server. Logging out resets the edge detector for the next server. */
        NeoForge.EVENT_BUS.addListener(MenuMomentClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MenuMomentClient::onLoggingOut);

        /* Debug marker hotkey: drops a marker into the debug log. */
        NeoForge.EVENT_BUS.addListener(DebugMarkerKey::onClientTick);

        // Render-distance tier handling hooks screen init, ticks and login.
        NeoForge.EVENT_BUS.addListener(AlphaRenderDistanceHandler::onScreenInit);
        NeoForge.EVENT_BUS.addListener(ShaderWarning::onScreenOpening);
        NeoForge.EVENT_BUS.addListener(AlphaRenderDistanceHandler::onClientTick);
        NeoForge.EVENT_BUS.addListener(AlphaRenderDistanceHandler::onLoggingIn);

        /* Expose the render-distance tier toggle in the Embeddium video menu. */
        RenderDistanceToggles.registerEmbeddiumToggle();

        NeoForge.EVENT_BUS.addListener(SodiumFogOcclusionCompat::onClientTick);

        /* Menu touches: an occasional creepy splash on the title screen, a
           glitching quit button and whispers while it stays open. */
        NeoForge.EVENT_BUS.addListener(MenuEffectsClient::onScreenInit);
        // LOWEST priority runs after other pre-render listeners, so the quit button is blanked
        // just before drawing.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                MenuEffectsClient::onScreenRenderPre);
        NeoForge.EVENT_BUS.addListener(MenuEffectsClient::onScreenRenderPost);

        /* LAN exposure — see LanExposureHandler. */
        NeoForge.EVENT_BUS.addListener(LanExposureHandler::onClientTick);
        NeoForge.EVENT_BUS.addListener(LanExposureHandler::onLoggingOut);

        /* Client command for dumping the debug log. */
        NeoForge.EVENT_BUS.addListener(DumpDebugCommand::onRegisterClientCommands);
    }

    /**
     * Registered on the mod bus from init, for the Watcher and Red Figure entities.
     */
    private static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.WATCHER.get(), WatcherRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_FIGURE.get(), RedFigureRenderer::new);
    }
}
