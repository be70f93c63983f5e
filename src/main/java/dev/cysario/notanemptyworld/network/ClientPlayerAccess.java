package dev.cysario.notanemptyworld.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Client access kept in a nested class so client-only classes are only touched on the physical client. */
final class ClientPlayerAccess {
    private ClientPlayerAccess() {
    }

    /** Returns the local player on the physical client, or null without touching client-only classes on servers. */
    static Player localPlayer() {
        return FMLEnvironment.dist == Dist.CLIENT ? Client.localPlayer() : null;
    }

    /** Returns whether the connected server has the mod channel, or false outside a client connection. */
    static boolean serverHasChannel() {
        return FMLEnvironment.dist == Dist.CLIENT && Client.serverHasChannel();
    }

    /**
     * Only reached after the dist check, so this class and the client types it names load on the
     * physical client alone.
     */
    private static final class Client {
        static Player localPlayer() {
            // May be null when no world is loaded, so callers must handle a null player.
            return Minecraft.m_91087_().f_91074_;
        }

        static boolean serverHasChannel() {
            // Null while not connected to a server, which yields false instead of a failed lookup.
            ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
            return connection != null && ModNetwork.CHANNEL.isRemotePresent(connection.m_104910_());
        }
    }
}
