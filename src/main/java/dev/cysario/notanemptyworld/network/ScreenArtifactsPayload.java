package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload instructing the client to render screen artifacts
 * at the given coordinates.
 *
 * @param x          X position
 * @param y          Y position
 * @param durationMs artifact duration in milliseconds
 * @param glyphs     glyph string
 */
public record ScreenArtifactsPayload(
    float x,
    float y,
    int durationMs,
    String glyphs
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ScreenArtifactsPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "screen_artifacts"));

    /**
     * Field order in the codec is the wire order; client and server must list x, y, durationMs and
     * glyphs identically.
     */
    public static final StreamCodec<ByteBuf, ScreenArtifactsPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.FLOAT, ScreenArtifactsPayload::x,
        ByteBufCodecs.FLOAT, ScreenArtifactsPayload::y,
        ByteBufCodecs.VAR_INT, ScreenArtifactsPayload::durationMs,
        ByteBufCodecs.STRING_UTF8, ScreenArtifactsPayload::glyphs,
        ScreenArtifactsPayload::new
    );

    @Override
    public CustomPacketPayload.Type<ScreenArtifactsPayload> type() {
        return TYPE;
    }
}
