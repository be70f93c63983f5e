/*
 * Network message with a duration in ticks and a float peak value, sent under the
 * notanemptyworld:static_pulse id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload for a brief static pulse with the given duration and peak.
 */
public record StaticPulsePayload(int durationTicks, float peak) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StaticPulsePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "static_pulse"));

    /**
     * The duration is written as a VAR_INT, then the peak as a plain four-byte float; decoding
     * reads them in the same order.
     */
    public static final StreamCodec<ByteBuf, StaticPulsePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StaticPulsePayload::durationTicks,
            ByteBufCodecs.FLOAT, StaticPulsePayload::peak,
            StaticPulsePayload::new
    );

    @Override
    public CustomPacketPayload.Type<StaticPulsePayload> type() {
        return TYPE;
    }
}
