package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side record of whether a player has a menu open.
 *
 * <p>Containers are read from the server's {@link ServerPlayer#containerMenu}.
 * The inventory screen has no container, so only the client's open/close
 * report can see it. Closing either one leaves a short grace window.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class MenuMomentTracker {
    /** Ticks after a close that still count as a menu moment. */
    public static final int CLOSE_GRACE_TICKS = 40;

    private static final class PlayerMenuState {
        boolean containerOpen;
        boolean clientInventoryOpen;
        long lastCloseGameTime = -1L;
    }

    private static final Map<UUID, PlayerMenuState> STATES = new ConcurrentHashMap<>();

    private MenuMomentTracker() {}

    /** Observe server-authoritative container state. */
    public static void observe(ServerPlayer player, long gameTime) {
        if (player == null) {
            return;
        }
        // A player seen for the first time starts with nothing open and no recorded close.
        PlayerMenuState state = STATES.computeIfAbsent(player.getUUID(), id -> new PlayerMenuState());
        boolean open = isContainerOpen(player);
        // Only an open-to-closed change stamps a close time; staying closed leaves the earlier
        // stamp alone.
        if (state.containerOpen && !open) {
            state.lastCloseGameTime = gameTime;
        }
        state.containerOpen = open;
    }

    /** Apply one client inventory report. */
    public static void setClientInventoryOpen(ServerPlayer player, boolean open, long gameTime) {
        if (player == null) {
            return;
        }
        PlayerMenuState state = STATES.computeIfAbsent(player.getUUID(), id -> new PlayerMenuState());
        // Repeated close reports do not refresh the grace window, since the flag is already false.
        if (state.clientInventoryOpen && !open) {
            state.lastCloseGameTime = gameTime;
        }
        state.clientInventoryOpen = open;
    }

    /** True while a menu is open and for the close grace after it closes. */
    public static boolean isMenuMoment(ServerPlayer player, long gameTime) {
        if (player == null) {
            return false;
        }
        // Server container state is checked live first, so a container counts even before the next
        // tick's observe.
        if (isContainerOpen(player)) {
            return true;
        }
        PlayerMenuState state = STATES.get(player.getUUID());
        if (state == null) {
            return false;
        }
        if (state.clientInventoryOpen) {
            return true;
        }
        // -1 marks "never closed". Example: closed at tick 1000, counts through tick 1040 and not
        // at 1041.
        return state.lastCloseGameTime >= 0 && gameTime - state.lastCloseGameTime <= CLOSE_GRACE_TICKS;
    }

    /** True only while a container or the inventory screen is open, without grace. */
    public static boolean isScreenOpen(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (isContainerOpen(player)) {
            return true;
        }
        PlayerMenuState state = STATES.get(player.getUUID());
        return state != null && state.clientInventoryOpen;
    }

    public static boolean isContainerOpen(ServerPlayer player) {
        // The inventory menu is always assigned and never counts as a container; only the client
        // report sees that screen.
        return player.containerMenu != null && player.containerMenu != player.inventoryMenu;
    }

    @VisibleForTesting
    public static void clearForTesting() {
        STATES.clear();
    }

    public static void remove(UUID uuid) {
        if (uuid != null) {
            STATES.remove(uuid);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Observing after every player tick keeps the close stamp within a tick of the real
            // close.
            observe(player, player.level().getGameTime());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops the record on logout so the map does not grow with every player seen.
            remove(player.getUUID());
        }
    }
}
