/*
 * Network message giving a world position as three doubles, a float yaw and a duration in
 * milliseconds, registered under the notanemptyworld:watcher_hallucination id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload for a watcher hallucination at position (x, y, z)
 * with the given yaw for durationMs milliseconds.
 */
public record WatcherHallucinationPayload(
    double x,
    double y,
    double z,
    float yaw,
    int durationMs
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WatcherHallucinationPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "watcher_hallucination"));

    /**
     * Coordinates travel as full doubles, so fractional positions keep their precision. The wire
     * order is x, y, z, yaw, then the duration as a VAR_INT.
     */
    public static final StreamCodec<ByteBuf, WatcherHallucinationPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.DOUBLE, WatcherHallucinationPayload::x,
        ByteBufCodecs.DOUBLE, WatcherHallucinationPayload::y,
        ByteBufCodecs.DOUBLE, WatcherHallucinationPayload::z,
        ByteBufCodecs.FLOAT, WatcherHallucinationPayload::yaw,
        ByteBufCodecs.VAR_INT, WatcherHallucinationPayload::durationMs,
        WatcherHallucinationPayload::new
    );

    @Override
    public CustomPacketPayload.Type<WatcherHallucinationPayload> type() {
        return TYPE;
    }
}
