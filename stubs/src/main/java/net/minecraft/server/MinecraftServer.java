// Stand-in for Minecraft's MinecraftServer: levels, players, the task queue and the tick.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final Queue<Runnable> tasks = new ArrayDeque<>();
    public PlayerList playerList = new PlayerList(this);
    public final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    public final ServerConnectionListener connection = new ServerConnectionListener(this);
    public Commands commands;
    public WorldData worldData = new WorldData();
    public Thread serverThread = Thread.currentThread();
    /** The world folder: saved data under data/, player data under playerdata/. The launcher may set it. */
    public Path worldFolder = Path.of("run", "world");
    /** Called by reloadResources(); the launcher sets it to rerun the reload listeners. */
    public Runnable reloadHook;
    public int tickCount;
    public boolean running = true;
    public boolean stopped;
    public int publishedPort = -1;
    public GameType publishedGameType;

    public MinecraftServer() {
    }

    // Levels
    /** Adds a level; its game time and day time come back from level.dat when the world was saved before. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        Path file = worldFolder.resolve("level.dat");
        if (Files.isRegularFile(file)) {
            try {
                CompoundTag data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                level.setGameTime(data.getLong("Time"));
                level.setDayTime(data.getLong("DayTime"));
            } catch (IOException e) {
                LOGGER.warn("Failed to read {}", file, e);
            }
        }
    }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }
    public Path getWorldFolder() { return worldFolder; }
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }
    public void setWorldFolder(Path worldFolder) { this.worldFolder = worldFolder; }

    public Commands getCommands() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public int getTickCount() { return tickCount; }

    // Tasks
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void execute(Runnable task) {
        // Always queues, even on the server thread, where Minecraft's execute usually runs the
        // task at once.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Same thread: runs now; otherwise queued for the next tick. */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        if (isSameThread()) {
            return CompletableFuture.completedFuture(task.get());
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public void runAllTasks() {
        List<Runnable> batch;
        synchronized (tasks) {
            batch = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : batch) task.run();
    }

    // Ticking
    /** One server tick: queued tasks, ServerTickEvent.Pre, each level between LevelTickEvent.Pre/Post, players, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Frozen by /tick freeze: levels stand still unless a /tick step is queued.
        boolean levelsRun = tickRateManager.runsNormally();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            if (levelsRun) level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            player.tick();
        }
        wakeSleepersAtMorning();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** When every player in a level has slept long enough, the night is skipped and they all wake. */
    public void wakeSleepersAtMorning() {
        for (ServerLevel level : levels.values()) {
            List<ServerPlayer> inLevel = new ArrayList<>();
            for (ServerPlayer player : playerList.getPlayers()) {
                if (player.level() == level) inLevel.add(player);
            }
            if (inLevel.isEmpty()) continue;
            boolean allSlept = true;
            for (ServerPlayer player : inLevel) allSlept &= player.isSleepingLongEnough();
            if (!allSlept) continue;
            // Minecraft does this inside the level's own tick, honours the
            // playersSleepingPercentage and doDaylightCycle game rules and clears the weather;
            // this stub needs every player in the level, always moves the clock and also runs
            // while the tick rate is frozen.
            long time = level.getDayTime();
            level.setDayTime(time + 24000L - Math.floorMod(time, 24000L));
            for (ServerPlayer player : inLevel) player.stopSleepInBed(false, false);
        }
    }

    // Saving and stopping
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        // flush and force are ignored and the result is always true; Minecraft's version passes
        // them on to chunk saving and returns whether that succeeded.
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            level.saveBlocks();
        }
        ServerLevel overworld = overworld();
        if (overworld != null) {
            CompoundTag data = new CompoundTag();
            data.putLong("Time", overworld.getGameTime());
            data.putLong("DayTime", overworld.getDayTime());
            try {
                Files.createDirectories(worldFolder);
                NbtIo.writeCompressed(data, worldFolder.resolve("level.dat"));
            } catch (IOException e) {
                LOGGER.warn("Failed to save level.dat", e);
            }
        }
        if (!suppressLog) LOGGER.info("Saved the game");
        return true;
    }

    /** Full stop: ServerStoppingEvent, players logged out and saved, saved data written. */
    public void stopServer() {
        if (stopped) return;
        stopped = true;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        saveEverything(false, true, true);
        connection.stop();
        publishedPort = -1;
    }

    public void halt(boolean waitForServer) {
        // waitForServer is ignored; Minecraft's halt also joins the server thread when it is true.
        running = false;
    }

    public boolean isRunning() { return running; }

    public CompletableFuture<Void> reloadResources() {
        if (reloadHook != null) reloadHook.run();
        return CompletableFuture.completedFuture(null);
    }

    // LAN
    public boolean isPublished() { return publishedPort > -1; }
    public int getPort() { return publishedPort; }
    public ServerConnectionListener getConnection() { return connection; }

    public boolean publishServer(GameType gameMode, boolean cheats, int port) {
        try {
            connection.startTcpServerListener(null, port);
        } catch (java.io.IOException e) {
            return false;
        }
        publishedPort = port;
        publishedGameType = gameMode;
        playerList.setAllowCommandsForAllPlayers(cheats);
        return true;
    }

    /**
     * Fixed here; Minecraft's reads the game type from the world data.
     */
    public GameType getDefaultGameType() { return GameType.SURVIVAL; }
    public WorldData getWorldData() { return worldData; }
    /**
     * Every profile gets level 4 here; Minecraft checks the ops list and the singleplayer owner.
     */
    public int getProfilePermissions(GameProfile profile) { return 4; }
    /**
     * Fixed here; Minecraft's depends on whether a singleplayer profile was set.
     */
    public boolean isSingleplayer() { return true; }
    public boolean isDedicatedServer() { return false; }
}
