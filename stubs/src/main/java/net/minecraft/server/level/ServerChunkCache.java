// Stand-in for Minecraft's ServerChunkCache: remembers chunk tickets; broadcasts entity packets to the level's players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public final ServerLevel level;
    public final List<Ticket> tickets = new ArrayList<>();

    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket(type, pos, radius, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius && Objects.equals(t.value(), value));
    }

    /** Sends the packet to every player of the level but the entity itself. */
    public void broadcast(Entity entity, Packet<?> packet) {
        // Minecraft sends only to players tracking the entity, not to the whole level.
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.connection != null) player.connection.send(packet);
        }
    }
}
