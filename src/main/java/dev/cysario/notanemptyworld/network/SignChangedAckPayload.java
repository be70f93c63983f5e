/*
 * Network message carrying one block position that identifies a sign, registered under the
 * notanemptyworld:sign_changed_ack id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload acknowledging a changed sign at the given position.
 */
public record SignChangedAckPayload(
        BlockPos pos
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SignChangedAckPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "sign_changed_ack"));

    /**
     * map wraps the block position codec: decoding builds the record from the read position and
     * encoding takes pos out, so the wire form is just the position.
     */
    public static final StreamCodec<ByteBuf, SignChangedAckPayload> STREAM_CODEC =
            BlockPos.STREAM_CODEC.map(SignChangedAckPayload::new, SignChangedAckPayload::pos);

    @Override
    public CustomPacketPayload.Type<SignChangedAckPayload> type() {
        return TYPE;
    }
}
