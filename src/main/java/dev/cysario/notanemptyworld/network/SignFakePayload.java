/*
 * Network message pairing a sign position with a line key string and a flag that selects the
 * sign's front or back side. The composite codec writes and reads the three fields in the order
 * they are declared.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Payload carrying a fake sign line key for the sign at pos (front or back side). */
public record SignFakePayload(
        BlockPos pos,
        String lineKey,
        boolean front
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SignFakePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "sign_fake"));

    /**
     * The listed order is the wire order, position then key then flag; changing it changes the
     * format that both sides must share.
     */
    public static final StreamCodec<ByteBuf, SignFakePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SignFakePayload::pos,
            ByteBufCodecs.STRING_UTF8, SignFakePayload::lineKey,
            ByteBufCodecs.BOOL, SignFakePayload::front,
            SignFakePayload::new
    );

    @Override
    public CustomPacketPayload.Type<SignFakePayload> type() {
        return TYPE;
    }
}
