/*
 * Network message with one text string, sent under the notanemptyworld:version_line id.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Payload carrying the version line text. */
public record VersionLinePayload(
        String text
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VersionLinePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "version_line"));

    /**
     * A one-field composite that encodes exactly one UTF-8 string and rebuilds the record from it.
     */
    public static final StreamCodec<ByteBuf, VersionLinePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, VersionLinePayload::text,
            VersionLinePayload::new
    );

    @Override
    public CustomPacketPayload.Type<VersionLinePayload> type() {
        return TYPE;
    }
}
