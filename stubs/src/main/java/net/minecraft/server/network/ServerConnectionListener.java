// Stand-in for Minecraft's ServerConnectionListener: only records the LAN port it was asked to open.
package net.minecraft.server.network;

import java.io.IOException;
import java.net.InetAddress;

import net.minecraft.server.MinecraftServer;

public class ServerConnectionListener {
    public final MinecraftServer server;
    public int port = -1;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public void startTcpServerListener(InetAddress address, int port) throws IOException {
        if (port < 0 || port > 65535) throw new IOException("Bad port " + port);
        // Binds no socket, unlike Minecraft's listener.
        this.port = port;
    }

    public void stop() {
        port = -1;
    }
}
