package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload driving the void fog effect.
 * active toggles the fog; clearAboveY gives the Y level above which fog clears;
 * durationTicks is the effect duration.
 */
public record VoidFogPayload(boolean active, int clearAboveY, int durationTicks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VoidFogPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "void_fog"));

    /**
     * clearAboveY is a VAR_INT, so negative Y levels are valid but always take five bytes.
     */
    public static final StreamCodec<ByteBuf, VoidFogPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, VoidFogPayload::active,
            ByteBufCodecs.VAR_INT, VoidFogPayload::clearAboveY,
            ByteBufCodecs.VAR_INT, VoidFogPayload::durationTicks,
            VoidFogPayload::new
    );

    @Override
    public CustomPacketPayload.Type<VoidFogPayload> type() {
        return TYPE;
    }
}
