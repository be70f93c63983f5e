/*
 * Network message with no fields; its arrival alone is the signal, under the
 * notanemptyworld:window_title id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Empty payload signalling a window title change. */
public record WindowTitlePayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WindowTitlePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "window_title"));

    /**
     * The unit codec writes no bytes and always decodes to this one shared instance.
     */
    public static final StreamCodec<ByteBuf, WindowTitlePayload> STREAM_CODEC =
            StreamCodec.unit(new WindowTitlePayload());

    @Override
    public CustomPacketPayload.Type<WindowTitlePayload> type() {
        return TYPE;
    }
}
