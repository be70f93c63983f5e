/*
 * Toggles a frozen-sky state with an on/off flag and a duration in ticks, serialised as a boolean
 * and then a variable-length int on the frozen_sky channel.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FrozenSkyPayload(boolean active, int durationTicks) implements CustomPacketPayload {
    public static final Type<FrozenSkyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "frozen_sky"));
    /**
     * Both fields travel even when active is false, so a stop message still carries a duration
     * value.
     */
    public static final StreamCodec<ByteBuf, FrozenSkyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, FrozenSkyPayload::active,
            ByteBufCodecs.VAR_INT, FrozenSkyPayload::durationTicks,
FrozenSkyPayload::new);
    @Override public Type<FrozenSkyPayload> type() { return TYPE; }
}
