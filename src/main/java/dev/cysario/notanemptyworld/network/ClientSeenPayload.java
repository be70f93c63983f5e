/*
 * Defines a network payload on the notanemptyworld:client_seen channel that carries one event
 * identifier string, which the codec writes and reads as length-prefixed UTF-8.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientSeenPayload(String eventId) implements CustomPacketPayload {
    /**
     * The namespace and path form the channel id, and both ends must register the same id for this
     * payload to be recognised.
     */
    public static final Type<ClientSeenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "client_seen"));
    public static final StreamCodec<ByteBuf, ClientSeenPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ClientSeenPayload::eventId,
            ClientSeenPayload::new);
    @Override public Type<ClientSeenPayload> type() { return TYPE; }
}
