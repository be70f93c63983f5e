package dev.cysario.notanemptyworld.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server snapshot of the player's view: the diagonal half-angle of the
 * viewport, the fog end distance in blocks, and whether the player was in
 * first-person view. The server stores them in {@link PlayerFovTracker}.
 */
public record PlayerFovPayload(float diagonalHalfFovDegrees, float fogEndBlocks, boolean firstPerson) implements CustomPacketPayload {
	/**
	 * The id "notanemptyworld:player_fov" must be the same on client and server or the payload
	 * will not match.
	 */
	public static final Type<PlayerFovPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("notanemptyworld", "player_fov"));

	/**
	 * Field order in the codec is the wire order (float, float, bool). Reordering it breaks
	 * compatibility with peers on the same protocol version.
	 */
	public static final StreamCodec<ByteBuf, PlayerFovPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.FLOAT, PlayerFovPayload::diagonalHalfFovDegrees,
			ByteBufCodecs.FLOAT, PlayerFovPayload::fogEndBlocks,
			ByteBufCodecs.BOOL, PlayerFovPayload::firstPerson,
			PlayerFovPayload::new);

	@Override
	public Type<PlayerFovPayload> type() {
		return TYPE;
	}
}
