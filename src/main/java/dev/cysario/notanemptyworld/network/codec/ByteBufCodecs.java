/*
 * Holds shared StreamCodec constants, each pairing a write function with a read function for one
 * wire type. BOOL, FLOAT and DOUBLE call ByteBuf directly. The other codecs go through a
 * FriendlyByteBuf obtained from friendly, so they can use its Minecraft-specific methods on any
 * ByteBuf.
 */
package dev.cysario.notanemptyworld.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Wire codecs for primitive and Minecraft types. */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> friendly(buf).m_130130_(value),
            buf -> friendly(buf).m_130242_()
    );
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (buf, value) -> friendly(buf).m_130103_(value),
            buf -> friendly(buf).m_130258_()
    );
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, value) -> friendly(buf).m_130070_(value),
            buf -> friendly(buf).m_130277_()
    );
    public static final StreamCodec<ByteBuf, BlockPos> BLOCK_POS = StreamCodec.of(
            (buf, value) -> friendly(buf).m_130064_(value),
            buf -> friendly(buf).m_130135_()
    );

    private ByteBufCodecs() {
    }

    /**
     * Reuses the buffer when it already is a FriendlyByteBuf. Otherwise it wraps the buffer, so
     * reads and writes still reach the same underlying bytes and move its indices.
     */
    private static FriendlyByteBuf friendly(ByteBuf buf) {
        return buf instanceof FriendlyByteBuf friendlyBuf ? friendlyBuf : new FriendlyByteBuf(buf);
    }
}
