/*
 * Network message with an on/off flag and a duration in ticks, sent under the
 * notanemptyworld:silence id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload toggling the silence effect, with its duration in ticks.
 */
public record SilencePayload(boolean active, int durationTicks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SilencePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "silence"));

    /**
     * VAR_INT keeps small non-negative durations to one or two bytes; negative values still encode
     * but take five bytes.
     */
    public static final StreamCodec<ByteBuf, SilencePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SilencePayload::active,
            ByteBufCodecs.VAR_INT, SilencePayload::durationTicks,
            SilencePayload::new
    );

    @Override
    public CustomPacketPayload.Type<SilencePayload> type() {
        return TYPE;
    }
}
