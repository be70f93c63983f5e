/*
 * Describes a floating label at a world position, made of three coordinates, a text key, a flag
 * for whether that text is literal, and a display time. The codec writes the six components in
 * declaration order, and hide() builds the empty variant.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DistantNametagPayload(double x, double y, double z, String textKey, boolean literal,
        int durationMs) implements CustomPacketPayload {
        public static final Type<DistantNametagPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "distant_nametag"));
        /**
         * Fields are written and read in exactly this order, so both ends must share it. The
         * doubles take eight bytes each, and the duration goes out as a variable-length int.
         */
        public static final StreamCodec<ByteBuf, DistantNametagPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, DistantNametagPayload::x,
            ByteBufCodecs.DOUBLE, DistantNametagPayload::y,
            ByteBufCodecs.DOUBLE, DistantNametagPayload::z,
            ByteBufCodecs.STRING_UTF8, DistantNametagPayload::textKey,
            ByteBufCodecs.BOOL, DistantNametagPayload::literal,
            ByteBufCodecs.VAR_INT, DistantNametagPayload::durationMs,
        DistantNametagPayload::new);
    /** Clear: manda una label vuota. */
    public static DistantNametagPayload hide() {
        // The zero coordinates and zero duration carry no position or time here; only the empty
        // text key sets this apart from a real label.
        return new DistantNametagPayload(0, 0, 0, "", false, 0);
    }
    @Override public Type<DistantNametagPayload> type() { return TYPE; }
}
