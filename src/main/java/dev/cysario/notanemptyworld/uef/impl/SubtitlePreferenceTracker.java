package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tracks each online player's subtitle preference in memory. Players with no recorded entry are
 * treated as having subtitles disabled.
 *
 * <p><b>Cleanup.</b> Listens to {@link PlayerEvent.PlayerLoggedOutEvent} and removes the player from the
 * map.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class SubtitlePreferenceTracker {

    private SubtitlePreferenceTracker() {}

    /**
     * Concurrent because the setter, reader and logout hook may run on different threads.
     */
    private static final Map<UUID, Boolean> ENABLED = new ConcurrentHashMap<>();

    /**
     * Record whether {@code player} has subtitles enabled. A null player is ignored.
     */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) return;
        ENABLED.put(player.getUUID(), enabled);
    }

    /** @return true iff the player has been recorded with subtitles enabled. */
    public static boolean isEnabled(UUID uuid) {
        // A missing entry, or any value other than TRUE, counts as disabled, so players who log
        // out read as disabled.
        return uuid != null && Boolean.TRUE.equals(ENABLED.get(uuid));
    }

    @VisibleForTesting
    public static void clearForTesting() {
        ENABLED.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are tracked, so other entity types are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ENABLED.remove(player.getUUID());
    }
}
