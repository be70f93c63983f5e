// Stand-in for Minecraft's PlayerList: the players on the server, their login/logout and saved data.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    public final MinecraftServer server;
    public final List<ServerPlayer> players = new ArrayList<>();
    public int viewDistance = 10;
    public boolean allowCommandsForAllPlayers;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getViewDistance() { return viewDistance; }
    public void setAllowCommandsForAllPlayers(boolean allow) { this.allowCommandsForAllPlayers = allow; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public Path playerDataFile(UUID uuid) {
        return server.getWorldFolder().resolve("playerdata").resolve(uuid + ".dat");
    }

    /** Reads the player's saved data (position, inventory, respawn point, persistent data) if any. */
    public CompoundTag load(ServerPlayer player) {
        Path file = playerDataFile(player.getUUID());
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            MinecraftServer.LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), e);
            return null;
        }
    }

    public void save(ServerPlayer player) {
        Path file = playerDataFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            // This writes straight over the .dat file, whereas Minecraft's player storage writes a
            // temporary file first and then replaces the old one.
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            MinecraftServer.LOGGER.warn("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    /** The player joins: saved data read back, connection made, listed, inventory sent, PlayerLoggedInEvent posted. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        if (player.connection == null) new ServerGamePacketListenerImpl(server, player);
        player.disconnected = false;
        players.add(player);
        broadcastSystemMessage(net.minecraft.network.chat.Component.translatable("multiplayer.player.joined",
                player.getDisplayName()).withStyle(net.minecraft.ChatFormatting.YELLOW), false);
        player.inventoryMenu.sendAllDataToRemote();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * The overlay flag is ignored here. In Minecraft it shows the message above the hotbar instead
     * of in chat.
     */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message);
        }
    }

    /** The player leaves: PlayerLoggedOutEvent posted, data saved, unlisted. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.disconnected = true;
        if (player.connection != null) player.connection.disconnected = true;
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) remove(player);
    }
}
