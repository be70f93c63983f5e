/*
 * Declares a component-free signal payload on the notanemptyworld:distorted_cave channel; its
 * arrival alone carries the meaning.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Nessun parametro: il payload e' solo un segnale. */
public record DistortedCavePayload() implements CustomPacketPayload {
    public static final DistortedCavePayload INSTANCE = new DistortedCavePayload();
    public static final Type<DistortedCavePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "distorted_cave"));
    /**
     * The unit codec writes no bytes and always decodes to INSTANCE. A record with no components
     * equals every other instance, so encoding never fails.
     */
    public static final StreamCodec<ByteBuf, DistortedCavePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override public Type<DistortedCavePayload> type() { return TYPE; }
}
