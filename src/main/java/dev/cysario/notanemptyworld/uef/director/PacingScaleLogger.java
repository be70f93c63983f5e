/*
 * Subscribes to the server-started event and hands off to ServerConfig for the pacing-scale log
 * line, keeping no state of its own.
 */
package dev.cysario.notanemptyworld.uef.director;

import dev.cysario.notanemptyworld.config.ServerConfig;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Logs the effective pacing scale once a server has started.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class PacingScaleLogger {

    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private PacingScaleLogger() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerConfig.logPacingScaleIfTesting();
    }
}
