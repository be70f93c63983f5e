package dev.cysario.notanemptyworld.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.cysario.notanemptyworld.debug.DebugLog;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Debug marker hotkey, bound to F8 by default. Each press drops a marker into
 * the debug log, so a recorded video can be lined up against the log.
 */
public final class DebugMarkerKey {

    public static final String CATEGORY = "key.categories.notanemptyworld";
    public static final String NAME = "key.notanemptyworld.playtest_marker";

    /**
     * Consumed only in-game; defaults to F8 and may be rebound.
     */
    private static final KeyMapping MARKER = new KeyMapping(
            NAME, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.KEY_F8, CATEGORY);

    private DebugMarkerKey() {
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(MARKER);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // Loops, so several presses queued within one tick each drop their own marker.
        while (MARKER.consumeClick()) {
            DebugLog.marker();
        }
    }
}
