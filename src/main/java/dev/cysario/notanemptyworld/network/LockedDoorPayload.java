/*
 * Describes locking either any door or one door position for a number of ticks, sent on the
 * locked_door channel as a boolean, a block position and a variable-length int.
 */
package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LockedDoorPayload(boolean anyDoor, BlockPos doorPos, int durationTicks) implements CustomPacketPayload {
    public static final Type<LockedDoorPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "locked_door"));
    /**
     * doorPos is always encoded, even when anyDoor is true, so it must be non-null; the block
     * position codec packs it into a single long.
     */
    public static final StreamCodec<ByteBuf, LockedDoorPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, LockedDoorPayload::anyDoor,
            BlockPos.STREAM_CODEC, LockedDoorPayload::doorPos,
            ByteBufCodecs.VAR_INT, LockedDoorPayload::durationTicks,
LockedDoorPayload::new);
    @Override public Type<LockedDoorPayload> type() { return TYPE; }
}
