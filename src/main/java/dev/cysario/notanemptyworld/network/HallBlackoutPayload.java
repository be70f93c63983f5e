/*
 * Starts or stops a hall blackout using a flag and a tick duration, written as a boolean and then
 * a variable-length int on the hall_blackout channel. It also exposes a duration cap constant.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HallBlackoutPayload(boolean active, int durationTicks)
        implements CustomPacketPayload {
    public static final Type<HallBlackoutPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "hall_blackout"));
    public static final StreamCodec<ByteBuf, HallBlackoutPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,    HallBlackoutPayload::active,
                    ByteBufCodecs.VAR_INT, HallBlackoutPayload::durationTicks,
HallBlackoutPayload::new);
    /**
     * Forty ticks is two seconds at the standard twenty ticks per second, but the codec does not
     * clamp durationTicks to this value.
     */
    public static final int MAX_DURATION_TICKS = 40;
    @Override public Type<HallBlackoutPayload> type() { return TYPE; }
}
