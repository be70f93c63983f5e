// Stand-in for Minecraft's Minecraft (the client singleton).
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClientResourceManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds the client's state in public fields and changes it only when the launcher calls its hooks
 * (joinWorld, syncPlayer, clearClientLevel) and tick; unlike Minecraft's client it has no run loop
 * or frame rendering of its own.
 */
public class Minecraft implements Executor {
    public static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Window window;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer;
    public final RenderTarget mainRenderTarget;
    public final TextureManager textureManager = new TextureManager();
    public final ClientResourceManager resourceManager = new ClientResourceManager();
    public final SoundManager soundManager;
    public final MusicManager musicManager;
    public final User user;
    public final ProfileKeyPairManager profileKeyPairManager = new ProfileKeyPairManager();
    public final Gui gui;
    public final Font font = new Font();
    public final RenderBuffers renderBuffers = new RenderBuffers();
    public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;
    public boolean pause;
    public boolean windowActive = true;
    public boolean multiplayerPrepared;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(File gameDirectory, String userName) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = new User(userName, net.minecraft.core.UUIDUtil.createOfflinePlayerUUID(userName));
        this.options = new Options(this, gameDirectory);
        this.window = new Window(854, 480);
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
        this.gameRenderer = new GameRenderer(this);
        this.soundManager = new SoundManager(options);
        this.musicManager = new MusicManager(this);
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public User getUser() { return user; }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public ProfileKeyPairManager getProfileKeyPairManager() { return profileKeyPairManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public boolean isPaused() { return pause; }
    public boolean isWindowActive() { return windowActive; }
    public Camera getCamera() { return gameRenderer.getMainCamera(); }
    public DeltaTracker getTimer() { return timer; }

    /** Called by the launcher when the window gains or loses focus. */
    public void setWindowActive(boolean active) {
        this.windowActive = active;
        window.focused = active;
    }

    public void prepareForMultiplayer() {
        multiplayerPrepared = true;
    }

    /** Sets the open screen (posting ScreenEvent.Opening/Closing); prints the class of the new screen. */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        // A null screen stays null here, while Minecraft itself swaps in the title screen when
        // there is no level and the death screen when the player is dead.
        if (newScreen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, newScreen);
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) {
                return;
            }
            newScreen = opening.getNewScreen();
        }
        if (old != null && old != newScreen) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        this.screen = newScreen;
        if (old != newScreen) {
            System.out.println("[screen] " + (newScreen == null ? "none" : newScreen.getClass().getSimpleName()));
        }
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        updatePause();
    }

    /** Paused while a pause screen is open in an unpublished singleplayer game. */
    public void updatePause() {
        // No overlay is considered here, unlike Minecraft's own pause check, which also pauses for
        // an overlay that is a pause screen.
        pause = singleplayerServer != null && !singleplayerServer.isPublished() && screen != null && screen.isPauseScreen();
    }

    /** Launcher hook: the local player joins the server level (posts ClientPlayerNetworkEvent.LoggingIn), then gets the signs in view. */
    public void joinWorld(ServerLevel serverLevel, Player serverPlayer) {
        if (connection == null) {
            connection = new ClientPacketListener(this);
        }
        level = new ClientLevel(connection, serverLevel);
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        player.syncFrom(serverPlayer);
        if (connection.getPlayerInfo(serverPlayer.getUUID()) == null) {
            connection.addPlayer(serverPlayer.getGameProfile());
        }
        gameRenderer.getMainCamera().setup(player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        updateTitle();
        if (serverPlayer instanceof ServerPlayer joined) serverLevel.sendBlockEntities(joined);
    }

    /**
     * Launcher hook (each tick, after the server tick): mirrors the server player into the local one. On a change
     * of level a new client level and local player are made and ClientPlayerNetworkEvent.Clone is posted.
     */
    public void syncPlayer(Player serverPlayer) {
        if (player == null || level == null) {
            return;
        }
        if (serverPlayer.level() != level.serverLevel && serverPlayer.level() instanceof ServerLevel newLevel) {
            LocalPlayer old = player;
            level = new ClientLevel(connection, newLevel);
            player = new LocalPlayer(level, serverPlayer.getGameProfile());
            player.setPermissionLevel(old.getPermissionLevel());
            player.syncFrom(serverPlayer);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
        }
        player.syncFrom(serverPlayer);
        gameRenderer.getMainCamera().setup(player);
    }

    /** Launcher hook: leaving the world (posts ClientPlayerNetworkEvent.LoggingOut first). */
    public void clearClientLevel() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        player = null;
        level = null;
        connection = null;
        soundManager.stop();
        updateTitle();
    }

    /** Recomputes the vanilla window title and sets it. */
    public void updateTitle() {
        window.setTitle(createTitle());
    }

    public String createTitle() {
        // The asterisk and version are fixed text and the suffix depends only on
        // singleplayerServer, whereas Minecraft adds the asterisk only for a modified client,
        // reads the version, checks that a connection is open and also names LAN and remote
        // servers through translated strings.
        StringBuilder sb = new StringBuilder("Minecraft* 1.21.1");
        if (singleplayerServer != null) {
            sb.append(" - ").append(singleplayerServer.isPublished() ? "Multiplayer (LAN)" : "Singleplayer");
        }
        return sb.toString();
    }

    @Override
    public void execute(Runnable task) {
        // Every task waits for the next runTasks, even when called on the client thread;
        // Minecraft's own event loop runs a task at once when called on its own thread outside
        // another task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void tell(Runnable task) {
        execute(task);
    }

    /** Runs the queued tasks, then ticks sounds and key state. The launcher posts ClientTickEvent around it. */
    public void tick() {
        runTasks();
        updatePause();
        gui.tick(pause);
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick(pause);
        musicManager.tick();
        if (level != null) {
            level.tickClient();
        }
    }

    public void runTasks() {
        while (true) {
            Runnable r;
            synchronized (tasks) {
                r = tasks.poll();
            }
            if (r == null) {
                return;
            }
            r.run();
        }
    }
}
