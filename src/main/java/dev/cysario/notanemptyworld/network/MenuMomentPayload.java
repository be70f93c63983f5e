/*
 * Carries one open/closed flag on the menu_moment channel, encoded as a single boolean byte.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MenuMomentPayload(boolean open) implements CustomPacketPayload {
    public static final Type<MenuMomentPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "menu_moment"));
    /**
     * A one-field composite still pairs the accessor with the constructor, so any added component
     * must appear here in the same order as the constructor's parameters.
     */
    public static final StreamCodec<ByteBuf, MenuMomentPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, MenuMomentPayload::open,
MenuMomentPayload::new);
    @Override public Type<MenuMomentPayload> type() { return TYPE; }
}
