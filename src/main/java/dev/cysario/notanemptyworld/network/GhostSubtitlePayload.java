/*
 * Bundles a translation key and a player name on the ghost_subtitle channel, with both written in
 * that order as length-prefixed UTF-8 strings.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GhostSubtitlePayload(String langKey, String playerName) implements CustomPacketPayload {
    public static final Type<GhostSubtitlePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "ghost_subtitle"));
    /**
     * Encoding or decoding a string longer than the codec's maximum length throws instead of
     * truncating it, and this holds for each of the two strings separately.
     */
    public static final StreamCodec<ByteBuf, GhostSubtitlePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, GhostSubtitlePayload::langKey,
            ByteBufCodecs.STRING_UTF8, GhostSubtitlePayload::playerName,
            GhostSubtitlePayload::new);
    @Override public Type<GhostSubtitlePayload> type() { return TYPE; }
}
