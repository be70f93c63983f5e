// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of the player's connection.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public ServerPlayer player;
    public boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /** Hands a clientbound packet straight to the client's packet listener in this process. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (packet == null || disconnected) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientGamePacketListener listener = minecraft == null ? null : minecraft.getConnection();
        if (listener != null) {
            ((Packet<ClientGamePacketListener>) packet).handle(listener);
        }
    }

    /** The one client is the modded client in this process, so it has every channel. */
    public boolean hasChannel(CustomPacketPayload payload) {
        // True for any payload while connected, unlike NeoForge, which checks the channels the
        // client negotiated.
        return !disconnected;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return !disconnected;
    }
}
