package dev.cysario.notanemptyworld.client.lan;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.authlib.GameProfile;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.uef.director.EventDirector;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.lan.LanExposureLogic;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.PublishCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-driven cinematic: silently publishes the integrated server to LAN and injects a
 * phantom player into the client's local tab-list map. The phantom is removed shortly after the
 * player first opens the tab list (hold Tab), or after 30 seconds if they never open it.
 *
 * <p>Trigger conditions:
 * <ul>
 *   <li>{@code ClientConfig.allowLanPublish()} is {@code true}.</li>
 *   <li>The player is in an integrated single-player session ({@code hasSingleplayerServer()}).</li>
 *   <li>The server is not already published.</li>
 *   <li>The player is in the overworld and the director's floor is not held.</li>
 *   <li>The one-shot flag has not fired
 *       ({@link EventDirector#getSavedData()}{@code .isLanPublishFired() == false}).</li>
 *   <li>All conditions checked via the pure {@link LanExposureLogic#shouldTrigger} function.</li>
 * </ul>
 *
 * <p>State machine (per-tick, from {@link #tickState}):
 * <ol>
 *   <li><b>ACTIVE</b>: {@code overlaySeen == false}. Waiting for the player to open the tab list.</li>
 *   <li><b>SEEN_OVERLAY</b>: The player has held Tab at least once this session. Counting down
 *       {@code seenTicksRemaining} from 15 (further detection paused) to 0 -> remove phantom.</li>
 *   <li><b>FALLBACK_DISMISS</b>: {@code overlaySeen == false} but the player is still connected. After
 *       {@code fallbackTicksRemaining} from 600 (30 s) -> remove phantom.</li>
 * </ol>
 */
@OnlyIn(Dist.CLIENT)
public final class LanExposureHandler {
    // ------------------------------------------------------------------
    //  Static state (per-JVM, single-player only)
    // ------------------------------------------------------------------

    private static boolean active = false;
    /**
     * These starting values (15 and 600) are also written back by trigger, removePhantom,
     * setActiveForTesting and resetState, so change all five places together.
     */
    private static boolean overlaySeen = false;
    private static int seenTicksRemaining = 15;
    private static int fallbackTicksRemaining = 600;
    private static PhantomPlayerInfo phantomInfo = null;

    private LanExposureHandler() {}

    // ==================================================================
    //  Tick handler (CLIENT)
    // ==================================================================

    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // This runs every client tick, so it returns early whenever no level is loaded, such as on
        // the title screen or while joining.
        if (mc.player == null || mc.level == null) {
            // Out-of-level: no mutation maps exist.
            return;
        }

        // While the cinematic is active the trigger is never checked, so a second publish or
        // phantom cannot start on top of the first.
        if (active) {
            tickActive(mc);
        } else {
            checkTrigger(mc);
        }
    }

    // ==================================================================
    //  Logging-out reset
    // ==================================================================

    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Only clear state; the client-side maps are discarded with the connection.
        resetState();
    }

    // ==================================================================
    //  Trigger detection
    // ==================================================================

    private static void checkTrigger(final Minecraft mc) {
        // The cheap config and session checks come first; shouldTrigger is given the same values
        // again further down.
        if (!ClientConfig.allowLanPublish()) return;
        if (!mc.hasSingleplayerServer()) return;

        final IntegratedServer server = mc.getSingleplayerServer();
        // An already published server returns here, so this path never publishes a second time.
        if (server == null || server.isPublished()) return;

        final ServerLevel level = server.overworld();
        if (level == null) return;

        // Get the server-side player to find the EventDirector.
        final ServerPlayer serverPlayer = mc.player != null
                ? server.getPlayerList().getPlayer(mc.player.getUUID())
                : null;
        // The overworld requirement is an identity check against server.overworld(), so a player
        // in any other dimension returns here.
        if (serverPlayer == null || serverPlayer.level() != level) return;

        final EventDirector director = EventDirectorManager.directorFor(serverPlayer);
        if (director.isFloorHeld()) return;

        final EventDirectorSavedData savedData = director.getSavedData();
        if (savedData == null) return;

        final long gameTime = level.getGameTime();
        final long dayTime = level.getDayTime();

        // Any rule based on gameTime or dayTime lives inside shouldTrigger; the other flags were
        // already checked above.
        if (!LanExposureLogic.shouldTrigger(
                ClientConfig.allowLanPublish(),
                mc.hasSingleplayerServer(),
                server.isPublished(),
                savedData.isLanPublishFired(),
                gameTime, dayTime)) return;

        // If trigger returns false here, it is simply called again on the next tick that passes
        // these checks.
        trigger(mc, server, savedData);
    }

    // ==================================================================
    //  Trigger: publish server + inject phantom
    // ==================================================================

    public static boolean trigger(final Minecraft mc, final IntegratedServer server,
                                  final EventDirectorSavedData savedData) {
        // --- 1. Silent publish ---
        final int port = HttpUtil.isPortAvailable(25565) ? 25565 : HttpUtil.getAvailablePort();
        // The port is 25565 when it is free; otherwise any free port is used.
        final boolean published = publishServerSilently(mc, server, port);
        // A failed bind returns before the one-shot flag is set, so the trigger can fire again on
        // a later tick.
        if (!published) return false;

        // Show "LAN server open on port X" system message so the UI looks normal.
        final Component successMessage = PublishCommand.getSuccessMessage(port);
        // The chat line is added only after the listener opened, using the port that was actually
        // bound.
        mc.gui.getChat().addMessage(successMessage);

        // Update the window title to reflect the published port.
        mc.updateTitle();

        // --- 2. Set the one-shot flag on the server-side save data ---
        savedData.setLanPublishFired(true);

        // --- 3. Inject phantom player into client-local tab-list map ---
        final ClientPacketListener connection = mc.getConnection();
        // The one-shot flag is already set and the server is published, so returning false here
        // leaves it published with no phantom and the state machine idle.
        if (connection == null || mc.player == null) return false;

        final String localName = mc.player.getGameProfile().getName();
        final GameProfile phantomProfile =
                LanExposureLogic.createPhantomProfile(localName);
        final Component obfuscatedName = LanExposureLogic.createObfuscatedDisplayName(localName);

        final PhantomPlayerInfo info = new PhantomPlayerInfo(phantomProfile, obfuscatedName);
        // The same instance is kept so removePhantom can remove it from listedPlayers and remove
        // its profile id from playerInfoMap.
        phantomInfo = info;

        // Inject into the vanilla playerInfoMap.
        connection.playerInfoMap.put(phantomProfile.getId(), info);
        // Also add to the listed set so the tab list shows it.
        connection.listedPlayers.add(info);

        // --- 4. Start the state machine ---
        active = true;
        overlaySeen = false;
        seenTicksRemaining = 15;
        // 600 ticks / 20 ticks per second = 30 seconds.
        fallbackTicksRemaining = 600; // 30 seconds at 20 TPS

        return true;
    }

    /**
     * Minimal silent publish: opens the LAN listener without broadcasting a chat message.
     *
     * @return {@code true} if the server socket was opened successfully.
     */
    public static boolean publishServerSilently(final Minecraft mc, final IntegratedServer server, final int port) {
        try {
            mc.prepareForMultiplayer();
            // The key pair arrives asynchronously and is applied on the client thread (mc is the
            // executor); by then the connection may be gone, hence the null check.
            mc.getProfileKeyPairManager().prepareKeyPair()
                    .thenAcceptAsync(optionalKeyPair -> optionalKeyPair.ifPresent(keyPair -> {
                        final ClientPacketListener conn = mc.getConnection();
                        if (conn != null) {
                            conn.setKeyPair(keyPair);
                        }
                    }), mc);

            // An IOException from the bind is caught below and the method returns false before any
            // published state is written.
            server.getConnection().startTcpServerListener(null, port);
            // These fields are written only after the listener is open, so a failed bind leaves
            // the server unpublished.
            server.publishedPort = port;
            server.publishedGameType = server.getDefaultGameType();
            // Command access for all players follows the world's allow-commands setting.
            server.getPlayerList().setAllowCommandsForAllPlayers(
                    server.getWorldData().isAllowCommands());

            // Apply the server's permission level for the local profile to the client player.
            if (mc.player != null) {
                final int opLevel = server.getProfilePermissions(mc.player.getGameProfile());
                mc.player.setPermissionLevel(opLevel);
            }

            // Resend the command tree so clients see the updated permissions.
            for (final ServerPlayer serverPlayer : server.getPlayerList().getPlayers()) {
                // Each player gets the command tree again so the new permission level applies to
                // it.
                server.getCommands().sendCommands(serverPlayer);
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ==================================================================
    //  Per-tick state machine (ACTIVE)
    // ==================================================================

    private static void tickActive(final Minecraft mc) {
        final boolean listVisible = isOverlayOpen(mc);
        tickState(mc, listVisible);
    }

    /**
     * Core per-tick state machine. Exposed for tests.
     *
     * @param mc  client instance (may be null in tests, phantom removal skips cleanly)
     * @param overlayOpen {@code true} when the tab list overlay is currently showing
     */
    public static void tickState(final Minecraft mc, final boolean overlayOpen) {
        if (!active) return;

        // Only the first opening latches; opening the list again later does not restart the
        // countdown.
        if (overlayOpen && !overlaySeen) {
            // Player opened the tab list for the first time this session -> latch flag.
            overlaySeen = true;
            // This tick is also counted below: 15 becomes 14 now, and the phantom goes on the 15th
            // tick counting this one (about 0.75 s).
            seenTicksRemaining = 15;
        }

        // Once the flag is latched, the fallback counter is no longer decremented.
        if (overlaySeen) {
            // Countdown: further detection paused while counting.
            seenTicksRemaining--;
            if (seenTicksRemaining <= 0) {
                removePhantom(mc);
            }
        } else {
            // Flag not yet latched: 30-second fallback.
            fallbackTicksRemaining--;
            // Without Tab, removal happens on the 600th active tick.
            if (fallbackTicksRemaining <= 0) {
                removePhantom(mc);
            }
        }
    }

    /**
     * Returns {@code true} when the tab list overlay is currently visible or the player-list key
     * is held with no screen open.
     */
    public static boolean isOverlayOpen(final Minecraft mc) {
        // Primary: the vanilla PlayerTabOverlay.visible field.
        if (mc.gui != null && mc.gui.getTabList() != null && mc.gui.getTabList().visible) {
            return true;
        }
        // Fallback: raw Tab key held, no screen open.
        if (mc.options != null && mc.options.keyPlayerList.isDown() && mc.screen == null) {
            // The raw key counts only with no screen open, so pressing Tab inside a GUI is
            // ignored.
            return true;
        }
        return false;
    }

    // ==================================================================
    //  Remove phantom
    // ==================================================================

    /**
     * Removes the phantom player from the client-local maps, clears {@link #phantomInfo}, and
     * resets all state to IDLE. Guards against null phantom, null client and null connection.
     *
     * @param mc the client instance (may be null in tests)
     */
    public static void removePhantom(final Minecraft mc) {
        // State below is reset even when the maps cannot be reached (null client or connection);
        // the phantom then stays in those maps.
        if (phantomInfo != null && mc != null) {
            final ClientPacketListener connection = mc.getConnection();
            if (connection != null) {
                connection.playerInfoMap.remove(phantomInfo.getProfile().getId());
                connection.listedPlayers.remove(phantomInfo);
            }
        }

        phantomInfo = null;
        active = false;
        overlaySeen = false;
        seenTicksRemaining = 15;
        fallbackTicksRemaining = 600;
    }

    // ==================================================================
    //  State accessors (for tests)
    // ==================================================================

    public static boolean isActive() {
        return active;
    }

    public static boolean isOverlaySeen() {
        return overlaySeen;
    }

    public static int getSeenTicksRemaining() {
        return seenTicksRemaining;
    }

    public static int getFallbackTicksRemaining() {
        return fallbackTicksRemaining;
    }

    public static PhantomPlayerInfo getPhantomInfo() {
        return phantomInfo;
    }

    /**
     * Directly set the active + phantomInfo state for tests. This bypasses the need for a real
     * {@link Minecraft} instance, a {@link ClientPacketListener} connection, and an
     * {@link net.minecraft.client.multiplayer.ClientLevel}.
     *
     * @param isActive  whether the cinematic is active
     * @param info      the phantom info to set (may be null)
     */
    @VisibleForTesting
    public static void setActiveForTesting(boolean isActive, PhantomPlayerInfo info) {
        active = isActive;
        phantomInfo = info;
        overlaySeen = false;
        seenTicksRemaining = 15;
        fallbackTicksRemaining = 600;
    }

    /**
     * Resets all state to IDLE without touching any client-side map.
     */
    public static void resetState() {
        // Unlike removePhantom, this leaves the connection maps alone; it is used on logout, where
        // those maps are discarded anyway.
        active = false;
        overlaySeen = false;
        seenTicksRemaining = 15;
        fallbackTicksRemaining = 600;
        phantomInfo = null;
    }
}
