/*
 * Carries a single latched flag from server to client. ModNetwork registers it with this record's
 * own handle method, which stores the flag in ClientConfig on the client's main thread.
 */
package dev.cysario.notanemptyworld.network;

import dev.cysario.notanemptyworld.config.ClientConfig;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RenderDistanceLatchPayload(boolean latched) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<RenderDistanceLatchPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("notanemptyworld", "render_distance_latch"));

	/**
	 * The codec maps a BOOL directly to the record and back through latched(); the flag is the
	 * whole payload.
	 */
	public static final StreamCodec<ByteBuf, RenderDistanceLatchPayload> STREAM_CODEC =
			ByteBufCodecs.BOOL.map(RenderDistanceLatchPayload::new, RenderDistanceLatchPayload::latched);

	/**
	 * The enqueueWork call makes ClientConfig change on the main thread, not on the network thread
	 * that decoded the packet.
	 */
	public static void handle(RenderDistanceLatchPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ClientConfig.setLatched(payload.latched()));
	}

	@Override
	public Type<RenderDistanceLatchPayload> type() {
		return TYPE;
	}
}
