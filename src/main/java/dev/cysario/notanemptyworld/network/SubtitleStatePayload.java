/*
 * Network message with one boolean for the subtitle state, sent under the
 * notanemptyworld:subtitle_state id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Payload carrying the subtitle enabled state. */
public record SubtitleStatePayload(boolean enabled) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SubtitleStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "subtitle_state"));

    /**
     * Mapping the BOOL codec onto the record makes the whole message a single byte, with no
     * composite wrapper.
     */
    public static final StreamCodec<ByteBuf, SubtitleStatePayload> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(SubtitleStatePayload::new, SubtitleStatePayload::enabled);

    @Override
    public CustomPacketPayload.Type<SubtitleStatePayload> type() {
        return TYPE;
    }
}
