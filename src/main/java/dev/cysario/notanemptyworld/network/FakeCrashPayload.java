/*
 * Carries a duration in milliseconds and a terminate flag on the fake_crash channel, encoded as a
 * variable-length int followed by a boolean.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FakeCrashPayload(int durationMs, boolean terminate) implements CustomPacketPayload {
    public static final Type<FakeCrashPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "fake_crash"));
    /**
     * VAR_INT keeps small durations short on the wire, while a negative value still encodes but
     * takes five bytes.
     */
    public static final StreamCodec<ByteBuf, FakeCrashPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FakeCrashPayload::durationMs,
            ByteBufCodecs.BOOL, FakeCrashPayload::terminate,
FakeCrashPayload::new);
    /**
     * Convenience constructor that leaves terminate false, so callers only supply the duration.
     */
    public FakeCrashPayload(int durationMs) { this(durationMs, false); }
    @Override public Type<FakeCrashPayload> type() { return TYPE; }
}
