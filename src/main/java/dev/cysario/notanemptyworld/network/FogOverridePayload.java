/*
 * Transports a fog intensity and a lifetime in ticks on the fog_override channel, as a four-byte
 * float followed by a variable-length int.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FogOverridePayload(float intensity, int lifetimeTicks) implements CustomPacketPayload {
    public static final Type<FogOverridePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "fog_override"));
    /**
     * The codec passes any float and int through unchanged; it neither clamps intensity nor
     * rejects a negative lifetime.
     */
    public static final StreamCodec<ByteBuf, FogOverridePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, FogOverridePayload::intensity,
            ByteBufCodecs.VAR_INT, FogOverridePayload::lifetimeTicks,
FogOverridePayload::new);
    @Override public Type<FogOverridePayload> type() { return TYPE; }
}
