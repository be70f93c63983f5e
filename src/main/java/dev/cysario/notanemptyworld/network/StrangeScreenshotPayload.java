/*
 * Network message with a text string, a long seed and a flash-only flag, registered under the
 * notanemptyworld:strange_screenshot id. The composite codec writes the three fields in
 * declaration order.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Delivers the strange screenshot payload string with its seed.
 * flashOnly marks a flash-only scenario.
 */
public record StrangeScreenshotPayload(
        String payload,
        long seed,
        boolean flashOnly
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StrangeScreenshotPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "strange_screenshot"));

    /**
     * VAR_LONG keeps small seeds short on the wire but may use up to ten bytes for large or
     * negative ones.
     */
    public static final StreamCodec<ByteBuf, StrangeScreenshotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StrangeScreenshotPayload::payload,
            ByteBufCodecs.VAR_LONG, StrangeScreenshotPayload::seed,
            ByteBufCodecs.BOOL, StrangeScreenshotPayload::flashOnly,
            StrangeScreenshotPayload::new
    );

    @Override
    public CustomPacketPayload.Type<StrangeScreenshotPayload> type() {
        return TYPE;
    }
}
