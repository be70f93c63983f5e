// Stand-in for Minecraft's IntegratedServer: the singleplayer server, in the client's process.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft) {
        this.minecraft = minecraft;
        // Registers itself on the client here; in Minecraft the client sets this field.
        minecraft.singleplayerServer = this;
    }
}
