// Stand-in for NeoForge's PacketDistributor: sends custom payloads between the in-process client and server.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Unlike NeoForge, nothing here touches the network: each payload is encoded, decoded and handed
 * straight to its registered handler on the calling thread, inside sendToPlayer or sendToServer.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(player, payload);
        for (CustomPacketPayload p : payloads) {
            toClient(player, p);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer(payload);
        for (CustomPacketPayload p : payloads) {
            toServer(p);
        }
    }

    /** Encodes the payload with its STREAM_CODEC and decodes it again, as the wire would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload roundTrip(PayloadRegistrar.Entry entry, CustomPacketPayload payload) {
        ByteBuf buf = Unpooled.buffer();
        try {
            entry.codec().encode(buf, payload);
            return (CustomPacketPayload) entry.codec().decode(buf);
        } finally {
            buf.release();
        }
    }

    private static PayloadRegistrar.Entry<?> entry(CustomPacketPayload payload) {
        PayloadRegistrar.Entry<?> entry = PayloadRegistrar.PAYLOADS.get(payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        return entry;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Entry entry = entry(payload);
        if (!entry.toClient()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to a client");
        }
        Minecraft mc = Minecraft.getInstance();
        // The one client in this process receives only what is sent to its own player (null: everyone).
        if (mc == null || mc.player == null
                || (target != null && !target.getUUID().equals(mc.player.getUUID()))) {
            return;
        }
        CustomPacketPayload decoded = roundTrip(entry, payload);
        entry.handler().handle(decoded, new ClientContext(mc));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void toServer(CustomPacketPayload payload) {
        PayloadRegistrar.Entry entry = entry(payload);
        if (!entry.toServer()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the server");
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer sender = null;
        if (mc != null && mc.player != null) {
            sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        }
        // The sender is guessed here: without a server-side match for the local player, the first
        // online player is used, where NeoForge uses the sending connection.
        if (sender == null) {
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            sender = players.isEmpty() ? null : players.get(0);
        }
        CustomPacketPayload decoded = roundTrip(entry, payload);
        entry.handler().handle(decoded, new ServerContext(server, sender));
    }

    private record ClientContext(Minecraft mc) implements IPayloadContext {
        @Override
        public Player player() {
            return mc.player;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            mc.execute(() -> run(task, future));
            return future;
        }
    }

    private record ServerContext(MinecraftServer server, ServerPlayer sender) implements IPayloadContext {
        @Override
        public Player player() {
            return sender;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            server.execute(() -> run(task, future));
            return future;
        }
    }

    private static void run(Runnable task, CompletableFuture<Void> future) {
        try {
            task.run();
            future.complete(null);
        } catch (Throwable t) {
            future.completeExceptionally(t);
            throw t;
        }
    }
}
