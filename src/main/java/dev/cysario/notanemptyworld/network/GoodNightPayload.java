/*
 * Declares an empty signal payload on the good_night channel, and its codec writes no bytes.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GoodNightPayload() implements CustomPacketPayload {
    public static final Type<GoodNightPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "good_night"));
    /**
     * A freshly built instance is enough here because records with no components are all equal, so
     * the unit codec accepts any instance when encoding.
     */
    public static final StreamCodec<ByteBuf, GoodNightPayload> STREAM_CODEC =
            StreamCodec.unit(new GoodNightPayload());

    @Override public Type<GoodNightPayload> type() { return TYPE; }
}
