/*
 * Declares the mod's network channel and routes each custom packet. onRegisterPayloadHandlers
 * binds every payload type to its stream codec and a handler. Server-to-client payloads drive
 * client-side effects, and client-to-server payloads feed server-side trackers. Handlers hand
 * their work to enqueueWork, so effects and tracker updates run on the game's main thread rather
 * than the network thread, while the debug log line is written at once on arrival. The send
 * helpers build payloads on the server and pass them through send, which drops the packet for any
 * player whose connection lacks its channel.
 */
package dev.cysario.notanemptyworld.network;

import dev.cysario.notanemptyworld.client.artifacts.ScreenArtifactsClient;
import dev.cysario.notanemptyworld.client.crash.DumpImageRenderer;
import dev.cysario.notanemptyworld.client.crash.FakeCrashController;
import dev.cysario.notanemptyworld.client.effect.ClientEffectStore;
import dev.cysario.notanemptyworld.client.effect.DistortedCaveClient;
import dev.cysario.notanemptyworld.client.effect.GoodNightClient;
import dev.cysario.notanemptyworld.client.effect.HallBlackoutClient;
import dev.cysario.notanemptyworld.client.effect.LockedDoorClient;
import dev.cysario.notanemptyworld.client.effect.SilenceClientHandler;
import dev.cysario.notanemptyworld.client.effect.StaticEffectState;
import dev.cysario.notanemptyworld.client.effect.VersionLineClient;
import dev.cysario.notanemptyworld.client.effect.VoidFogClientHandler;
import dev.cysario.notanemptyworld.client.effect.WindowTitleClient;
import dev.cysario.notanemptyworld.client.hallucination.WatcherHallucinationClient;
import dev.cysario.notanemptyworld.client.nametag.DistantNametagClient;
import dev.cysario.notanemptyworld.client.sign.SignChangedClient;
import dev.cysario.notanemptyworld.client.sky.FrozenSkyClient;
import dev.cysario.notanemptyworld.client.subtitle.GhostSubtitleClient;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.impl.MenuMomentTracker;
import dev.cysario.notanemptyworld.uef.impl.SignChangedEvent;
import dev.cysario.notanemptyworld.uef.impl.SubtitlePreferenceTracker;
import dev.cysario.notanemptyworld.uef.util.ClientSeenAcks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
	public static final int FOG_REFRESH_INTERVAL_TICKS = 10;
	/**
	 * Lifetime attached to every fog override built by sendFogOverride: 40 ticks, two seconds at
	 * the standard 20 ticks per second. The client reads it back as payload.lifetimeTicks() in
	 * handleFogOverride.
	 */
	public static final int FOG_OVERRIDE_LIFETIME_TICKS = 40;

	private ModNetwork() {
	}

	/**
	 * All payloads share protocol version "1". optional() lets a peer without these channels still
	 * connect, which is why send checks hasChannel before writing anything.
	 * RenderDistanceLatchPayload keeps its handler on the record itself; every other handler here
	 * is a static method of this class.
	 */
	public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1").optional();
		registrar.playToClient(FogOverridePayload.TYPE,
				FogOverridePayload.STREAM_CODEC,
				ModNetwork::handleFogOverride);
		registrar.playToServer(PlayerFovPayload.TYPE,
				PlayerFovPayload.STREAM_CODEC,
				ModNetwork::handlePlayerFov);
		registrar.playToServer(MenuMomentPayload.TYPE,
				MenuMomentPayload.STREAM_CODEC,
				ModNetwork::handleMenuMoment);
		registrar.playToClient(RenderDistanceLatchPayload.TYPE,
				RenderDistanceLatchPayload.STREAM_CODEC,
				RenderDistanceLatchPayload::handle);
		registrar.playToClient(FakeCrashPayload.TYPE,
				FakeCrashPayload.STREAM_CODEC,
				ModNetwork::handleFakeCrash);
		registrar.playToClient(StrangeScreenshotPayload.TYPE,
				StrangeScreenshotPayload.STREAM_CODEC,
				ModNetwork::handleStrangeScreenshot);
		registrar.playToClient(WatcherHallucinationPayload.TYPE,
				WatcherHallucinationPayload.STREAM_CODEC,
				ModNetwork::handleWatcherHallucination);
		registrar.playToClient(SilencePayload.TYPE,
				SilencePayload.STREAM_CODEC,
				ModNetwork::handleSilence);
		registrar.playToClient(DistortedCavePayload.TYPE,
				DistortedCavePayload.STREAM_CODEC,
				ModNetwork::handleDistortedCave);
		registrar.playToClient(VoidFogPayload.TYPE,
				VoidFogPayload.STREAM_CODEC,
				ModNetwork::handleVoidFog);
		registrar.playToClient(HallBlackoutPayload.TYPE,
				HallBlackoutPayload.STREAM_CODEC,
				ModNetwork::handleHallBlackout);
		registrar.playToClient(StaticPulsePayload.TYPE,
				StaticPulsePayload.STREAM_CODEC,
				ModNetwork::handleStaticPulse);
		registrar.playToClient(GoodNightPayload.TYPE,
				GoodNightPayload.STREAM_CODEC,
				ModNetwork::handleGoodNight);
		registrar.playToClient(LockedDoorPayload.TYPE,
				LockedDoorPayload.STREAM_CODEC,
				ModNetwork::handleLockedDoor);
		registrar.playToClient(GhostSubtitlePayload.TYPE,
				GhostSubtitlePayload.STREAM_CODEC,
				ModNetwork::handleGhostSubtitle);
		registrar.playToClient(DistantNametagPayload.TYPE,
				DistantNametagPayload.STREAM_CODEC,
				ModNetwork::handleDistantNametag);
		registrar.playToClient(FrozenSkyPayload.TYPE,
				FrozenSkyPayload.STREAM_CODEC,
				ModNetwork::handleFrozenSky);
		registrar.playToClient(ScreenArtifactsPayload.TYPE,
				ScreenArtifactsPayload.STREAM_CODEC,
				ModNetwork::handleScreenArtifacts);
		registrar.playToClient(SignFakePayload.TYPE,
				SignFakePayload.STREAM_CODEC,
				ModNetwork::handleSignFake);
		registrar.playToServer(SignChangedAckPayload.TYPE,
				SignChangedAckPayload.STREAM_CODEC,
				ModNetwork::handleSignChangedAck);
		registrar.playToClient(WindowTitlePayload.TYPE,
				WindowTitlePayload.STREAM_CODEC,
				ModNetwork::handleWindowTitle);
		registrar.playToClient(VersionLinePayload.TYPE,
				VersionLinePayload.STREAM_CODEC,
				ModNetwork::handleVersionLine);
		registrar.playToServer(ClientSeenPayload.TYPE,
				ClientSeenPayload.STREAM_CODEC,
				ModNetwork::handleClientSeen);
		registrar.playToServer(SubtitleStatePayload.TYPE,
				SubtitleStatePayload.STREAM_CODEC,
				ModNetwork::handleSubtitleState);
	}

	/**
	 * Runs on the server. The view report is applied only when the context has a player. The three
	 * values go to PlayerFovTracker, which clamps the angle and the fog end before storing them
	 * under the player's UUID.
	 */
	public static void handlePlayerFov(PlayerFovPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "player_fov halfFov=" + payload.diagonalHalfFovDegrees()
				+ " fogEnd=" + payload.fogEndBlocks() + " firstPerson=" + payload.firstPerson());
		context.enqueueWork(() -> {
			if (context.player() != null) {
				PlayerFovTracker.recordPlayerView(context.player().getUUID(),
						payload.diagonalHalfFovDegrees(),
						payload.fogEndBlocks(),
						payload.firstPerson());
			}
		});
	}

	/**
	 * The instanceof test rejects a null player as well as a non-server one. The open flag is
	 * stored together with the current game time of the player's level.
	 */
	public static void handleMenuMoment(MenuMomentPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer sp)) {
				return;
			}
			MenuMomentTracker.setClientInventoryOpen(sp, payload.open(), sp.level().getGameTime());
		});
	}

	/**
	 * Both values pass through unchanged. The intensity comes from the sender, and the lifetime is
	 * normally FOG_OVERRIDE_LIFETIME_TICKS, set by sendFogOverride.
	 */
	public static void handleFogOverride(FogOverridePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ClientEffectStore.setFogOverride(payload.intensity(), payload.lifetimeTicks()));
	}

	/**
	 * The log line is written on the network thread as soon as the packet arrives. The controller
	 * is started later, from the queued task, with durationMs and the terminate flag unchanged.
	 */
	public static void handleFakeCrash(FakeCrashPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "fake_crash duration=" + payload.durationMs() + "ms terminate=" + payload.terminate());
		context.enqueueWork(() -> FakeCrashController.getInstance().start(payload.durationMs(), payload.terminate()));
	}

	/**
	 * payload.payload() is the raw data handed to DumpImageRenderer along with the seed and the
	 * flashOnly flag. Only the seed and the flag appear in the log, not the data.
	 */
	public static void handleStrangeScreenshot(StrangeScreenshotPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "strange_screenshot seed=" + payload.seed() + " flashOnly=" + payload.flashOnly());
		context.enqueueWork(() -> DumpImageRenderer.processDump(payload.payload(), payload.seed(), payload.flashOnly()));
	}

	/**
	 * The whole payload, including the yaw that the log omits, is passed to the client renderer.
	 */
	public static void handleWatcherHallucination(WatcherHallucinationPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "watcher_hallucination at=(" + payload.x() + ", " + payload.y()
				+ ", " + payload.z() + ") duration=" + payload.durationMs() + "ms");
		context.enqueueWork(() -> WatcherHallucinationClient.show(payload));
	}

	/**
	 * The whole payload is forwarded, so the active flag and the duration are both read by
	 * SilenceClientHandler.
	 */
	public static void handleSilence(SilencePayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "silence active=" + payload.active() + " duration=" + payload.durationTicks() + "t");
		context.enqueueWork(() -> SilenceClientHandler.onSilencePayload(payload));
	}

	/**
	 * No payload field is read; the handler only queues the play method reference.
	 */
	public static void handleDistortedCave(DistortedCavePayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "distorted_cave");
		context.enqueueWork(DistortedCaveClient::play);
	}

	/**
	 * clearAboveY is forwarded inside the payload along with the active flag and the duration.
	 */
	public static void handleVoidFog(VoidFogPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "void_fog active=" + payload.active() + " clearAboveY=" + payload.clearAboveY()
				+ " duration=" + payload.durationTicks() + "t");
		context.enqueueWork(() -> VoidFogClientHandler.onVoidFogPayload(payload));
	}

	public static void handleHallBlackout(HallBlackoutPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "hall_blackout active=" + payload.active() + " duration=" + payload.durationTicks() + "t");
		context.enqueueWork(() -> HallBlackoutClient.onBlackoutPayload(payload));
	}

	public static void handleStaticPulse(StaticPulsePayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "static_pulse duration=" + payload.durationTicks() + "t peak=" + payload.peak());
		// Only the duration and the peak are taken from the payload, and they are passed as
		// separate arguments.
		context.enqueueWork(() -> StaticEffectState.force(payload.durationTicks(), payload.peak()));
	}

	public static void handleGoodNight(GoodNightPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "good_night");
		// The cast selects the Runnable overload of enqueueWork, so the method reference cannot be
		// taken as a Supplier.
		context.enqueueWork((Runnable) GoodNightClient::whisper);
	}

	public static void handleLockedDoor(LockedDoorPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "locked_door pos=" + payload.doorPos() + " duration=" + payload.durationTicks() + "t");
		// The anyDoor flag is forwarded first but left out of the log line; doorPos and
		// durationTicks follow it.
		context.enqueueWork(() -> LockedDoorClient.lock(payload.anyDoor(), payload.doorPos(), payload.durationTicks()));
	}

	public static void handleGhostSubtitle(GhostSubtitlePayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "ghost_subtitle key=" + payload.langKey());
		context.enqueueWork(() -> GhostSubtitleClient.show(payload));
	}

	public static void handleDistantNametag(DistantNametagPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "distant_nametag at=(" + payload.x() + ", " + payload.y() + ", " + payload.z()
				+ ") key=" + payload.textKey() + " duration=" + payload.durationMs() + "ms");
		context.enqueueWork(() -> DistantNametagClient.show(payload));
	}

	public static void handleFrozenSky(FrozenSkyPayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "frozen_sky active=" + payload.active() + " duration=" + payload.durationTicks() + "t");
		context.enqueueWork(() -> FrozenSkyClient.onFrozenSkyPayload(payload));
	}

	public static void handleScreenArtifacts(ScreenArtifactsPayload payload, IPayloadContext context) {
		// The glyphs are logged inside quotes, so leading or trailing spaces stay visible.
		DebugLog.client("PACKET", "screen_artifacts glyphs=\"" + payload.glyphs() + "\" x=" + payload.x()
				+ " y=" + payload.y() + " duration=" + payload.durationMs() + "ms");
		context.enqueueWork(() -> ScreenArtifactsClient.show(payload));
	}

	public static void handleSignFake(SignFakePayload payload, IPayloadContext context) {
		// The boolean front is logged as "front" or "back" so the log names the sign side.
		DebugLog.client("PACKET", "sign_fake pos=" + payload.pos() + " side=" + (payload.front() ? "front" : "back")
				+ " key=" + payload.lineKey());
		context.enqueueWork(() -> SignChangedClient.onSignFake(payload));
	}

	public static void handleWindowTitle(WindowTitlePayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "window_title");
		// The cast chooses the Runnable overload of enqueueWork, as in handleGoodNight. The
		// payload itself is not read.
		context.enqueueWork((Runnable) WindowTitleClient::arm);
	}

	public static void handleVersionLine(VersionLinePayload payload, IPayloadContext context) {
		DebugLog.client("PACKET", "version_line");
		// Only the text field is used, and it is passed to arm.
		context.enqueueWork(() -> VersionLineClient.arm(payload.text()));
	}

	/**
	 * Runs on the server and records that this player's client saw event payload.eventId(), keyed
	 * by UUID. A context without a ServerPlayer is dropped silently.
	 */
	public static void handleClientSeen(ClientSeenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer sp) {
				ClientSeenAcks.mark(sp.getUUID(), payload.eventId());
			}
		});
	}

	/**
	 * Passes the server player and the acknowledged sign position to SignChangedEvent. Nothing
	 * happens without a ServerPlayer.
	 */
	public static void handleSignChangedAck(SignChangedAckPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer sp) {
				SignChangedEvent.onClientAck(sp, payload.pos());
			}
		});
	}

	/**
	 * Stores the player's subtitle preference. The isEnabled check comes first, so the name lookup
	 * and the string building happen only when debug logging is on.
	 */
	public static void handleSubtitleState(SubtitleStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer sp) {
				SubtitlePreferenceTracker.setEnabled(sp, payload.enabled());
				if (DebugLog.isEnabled()) {
					DebugLog.log(sp.level().getGameTime(), DebugLog.playerName(sp), "PACKET",
							"subtitle_state enabled=" + payload.enabled());
				}
			}
		});
	}

	/**
	 * Silently skips a null player, a player with no connection yet, or a client that did not
	 * negotiate this payload's channel. Because registration is optional, a plain client can be
	 * connected, and writing to it would fail.
	 */
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		if (player == null || player.connection == null || !player.connection.hasChannel(payload)) {
			return;
		}
		PacketDistributor.sendToPlayer(player, payload);
	}

	/**
	 * The caller supplies only the intensity; the lifetime is always the fixed 40 ticks.
	 */
	public static void sendFogOverride(ServerPlayer player, float intensity) {
		send(player, new FogOverridePayload(intensity, FOG_OVERRIDE_LIFETIME_TICKS));
	}

	public static void sendSilence(ServerPlayer player, boolean active, int durationTicks) {
		send(player, new SilencePayload(active, durationTicks));
	}

	public static void sendWatcherHallucination(ServerPlayer player,
			double x,
			double y,
			double z,
			float yaw,
			int durationMs) {
		// The arguments are copied into the payload in the same order: position, yaw, then
		// duration in milliseconds.
		send(player, new WatcherHallucinationPayload(x, y, z, yaw, durationMs));
	}

	public static void sendDistortedCave(ServerPlayer player) {
		// Sends the shared INSTANCE instead of building a new payload.
		send(player, DistortedCavePayload.INSTANCE);
	}

	public static void sendVoidFog(ServerPlayer player, boolean active, int clearAboveY, int durationTicks) {
		send(player, new VoidFogPayload(active, clearAboveY, durationTicks));
	}

	public static void sendHallBlackout(ServerPlayer player, boolean active, int durationTicks) {
		send(player, new HallBlackoutPayload(active, durationTicks));
	}

	public static void sendSignFake(ServerPlayer player, BlockPos pos, String lineKey, boolean front) {
		// The argument order differs from the record's: the record takes pos, lineKey, front.
		send(player, new SignFakePayload(pos, lineKey, front));
	}
}
