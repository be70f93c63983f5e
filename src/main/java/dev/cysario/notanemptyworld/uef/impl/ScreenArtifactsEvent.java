/*
 * Runs a timed world event that picks one online overworld player, chooses a phrase that player
 * has not yet been shown, and flashes it as rot13-encoded glyphs in one or two short bursts at a
 * jittered screen spot. canStart picks and keeps the target player and records why it refused,
 * onStart plans the bursts and the phrase, and onTick moves each burst through its phases. The
 * phrase is recorded as shown in saved data on the first successful send. A burst that plays out
 * fully while no menu moment is detected sets confirmed, which onComplete turns into one
 * progression point.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.ScreenArtifactsPayload;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.ScreenArtifactsSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class ScreenArtifactsEvent extends WorldEvent {

	public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "screen_artifacts");
	public static final long MIN_PROGRESSION = 10L;
	/**
	 * Length of the event in ticks; planBursts splits this span into one window per burst.
	 */
	public static final int DURATION_TICKS = 300;
	public static final int MIN_BURSTS = 1;
	public static final int MAX_BURSTS = 2;
	public static final int MIN_BURST_DURATION_TICKS = 6;
	public static final int MAX_BURST_DURATION_TICKS = 16;
	/**
	 * How many ticks past its planned start a burst may wait for a menu moment to pass before it
	 * is given up as MISSED.
	 */
	public static final int MAX_BURST_DEFER_TICKS = 20;

	public static final float MIN_SCREEN_X = 0.12F;
	public static final float MAX_SCREEN_X = 0.42F;
	public static final float MIN_SCREEN_Y = 0.20F;
	public static final float MAX_SCREEN_Y = 0.55F;
	/**
	 * Each burst lands within this distance of a shared anchor on both axes, so X can range from
	 * 0.07 to 0.47.
	 */
	public static final float BURST_JITTER = 0.05F;
	public static final int ROT13_SHIFT = 13;

	public static final List<String> PHRASES = List.of(
			"I SEE YOU", "YOU ARE NOT ALONE", "BEHIND YOU", "IT WATCHES", "DO NOT LOOK UP",
			"STILL HERE", "WE SEE YOU", "TURN AROUND", "NOT YOUR HOME", "IT REMEMBERS",
			"STOP DIGGING", "WE WAIT", "DO NOT SLEEP", "STAY QUIET", "COME BACK");

	public enum ScreenArtifactsRefusalReason { NONE, NULL_CONTEXT, WRONG_DIMENSION, INSUFFICIENT_PROGRESSION, NO_VALID_PLAYER, ALL_PHRASES_SEEN }

	/**
	 * SCHEDULED bursts become PENDING once sent, or MISSED if deferred too long or the send
	 * throws. PENDING bursts become DISQUALIFIED if a menu moment occurs, or NOTICED once their
	 * full duration has passed.
	 */
	private enum BurstPhase { SCHEDULED, PENDING, DISQUALIFIED, NOTICED, MISSED }

	private static final class BurstState {
		private final Burst plan;
		private BurstPhase phase = BurstPhase.SCHEDULED;
		/**
		 * Value of ticksActive() when the payload went out; -1 until the burst is sent.
		 */
		private int sentTick = -1;

		private BurstState(Burst plan) {
			this.plan = plan;
		}
	}

	public record Burst(int startTick, int durationTicks, float xNormalized, float yNormalized) {
	}

	@FunctionalInterface
	public interface PayloadSender {
		void send(ServerPlayer player, ScreenArtifactsPayload payload);
	}

	/**
	 * Static, so one sender is shared by every instance; tests swap it through
	 * setPayloadSenderForTesting.
	 */
	private static PayloadSender payloadSender =
			(player, payload) -> PacketDistributor.sendToPlayer(player, payload);

	private ScreenArtifactsRefusalReason refusalReason = ScreenArtifactsRefusalReason.NONE;
	private UUID targetPlayerUuid;
	private List<BurstState> bursts = List.of();
	private String glyphs = "";
	private String selectedPhrase = "";
	private boolean phraseRecorded = false;
	private boolean confirmed = false;
	private boolean finished = false;

	public ScreenArtifactsEvent(EventConfig config) {
		super(config);
	}

	public static EventConfig createDefaultConfig() {
		// Uses DURATION_TICKS for both duration slots, limits the event to the overworld and
		// requires MIN_PROGRESSION, the same limits canStart checks itself.
		return new EventConfig(
				EVENT_ID,
				40,
				EventCategory.CONCURRENT,
				72000,
				DURATION_TICKS,
				DURATION_TICKS,
				Optional.of(Level.OVERWORLD),
				1,
				MIN_PROGRESSION,
				List.of());
	}

	@VisibleForTesting
	public static void setPayloadSenderForTesting(PayloadSender sender) {
		// Passing null restores the default PacketDistributor sender.
		payloadSender = sender != null
				? sender
				: (player, payload) -> PacketDistributor.sendToPlayer(player, payload);
	}

	public static List<Burst> planBursts(RandomSource random) {
		if (random == null) random = RandomSource.create();
		// Yields 1 or 2 bursts, since nextInt(2) returns 0 or 1.
		int count = MIN_BURSTS + random.nextInt(MAX_BURSTS - MIN_BURSTS + 1);
		float anchorX = sampleScreenX(random);
		float anchorY = sampleScreenY(random);
		List<Burst> plan = new ArrayList<>(count);
		// With two bursts the windows are [0,150) and [150,300); the last window always ends at
		// DURATION_TICKS, so any remainder from the division goes to it.
		int window = DURATION_TICKS / count;
		for (int i = 0; i < count; i++) {
			int windowStart = i * window;
			int windowEnd = i == count - 1 ? DURATION_TICKS : (i + 1) * window;
			int duration = MIN_BURST_DURATION_TICKS
					+ random.nextInt(MAX_BURST_DURATION_TICKS - MIN_BURST_DURATION_TICKS + 1);
			// Latest start that still lets the burst finish inside its window. Example: window
			// [0,150), duration 10 gives latestStart 140, so start is drawn from 0 to 140.
			int latestStart = Math.max(windowStart, windowEnd - duration);
			// Math.max keeps the bound at least 1, because nextInt needs a positive argument.
			int start = windowStart + random.nextInt(Math.max(1, latestStart - windowStart + 1));
			plan.add(new Burst(start, duration, jitter(anchorX, random), jitter(anchorY, random)));
		}
		return plan;
	}

	private static float jitter(float anchor, RandomSource random) {
		return anchor + (random.nextFloat() * 2.0F - 1.0F) * BURST_JITTER;
	}

	public static float sampleScreenX(RandomSource random) {
		return MIN_SCREEN_X + random.nextFloat() * (MAX_SCREEN_X - MIN_SCREEN_X);
	}

	public static float sampleScreenY(RandomSource random) {
		return MIN_SCREEN_Y + random.nextFloat() * (MAX_SCREEN_Y - MIN_SCREEN_Y);
	}

	public static String rot13(String text) {
		if (text == null) return "";
		StringBuilder encoded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Shifts letters 13 places within their own case and wraps at 26. For example 'Y'
			// becomes (24+13)%26 = 11, which is 'L'. Applying it twice restores the text, and
			// characters other than letters pass through unchanged.
			if (c >= 'A' && c <= 'Z') encoded.append((char) ('A' + (c - 'A' + ROT13_SHIFT) % 26));
			else if (c >= 'a' && c <= 'z') encoded.append((char) ('a' + (c - 'a' + ROT13_SHIFT) % 26));
			else encoded.append(c);
		}
		return encoded.toString();
	}

	@VisibleForTesting
	public static boolean hasUnseenPhrase(ScreenArtifactsSavedData data, UUID player) {
		if (player == null) return false;
		for (String phrase : PHRASES) {
			// With no saved data, every phrase counts as unseen.
			if (data == null || !data.hasSeen(player, phrase)) {
				return true;
			}
		}
		return false;
	}

	@VisibleForTesting
	public static String pickUnseenPhrase(ScreenArtifactsSavedData data, UUID player, RandomSource random) {
		if (player == null) return null;
		List<String> remaining = new ArrayList<>(PHRASES.size());
		for (String phrase : PHRASES) {
			if (data == null || !data.hasSeen(player, phrase)) {
				remaining.add(phrase);
			}
		}
		if (remaining.isEmpty()) return null;
		// Without a random source, the first unseen phrase in PHRASES order is used.
		return remaining.get(random != null ? random.nextInt(remaining.size()) : 0);
	}

	@Override
	public boolean canStart(EventContext ctx) {
		// Refuses but leaves the reason as NONE, so getCanStartFailureReason falls back to the
		// superclass message.
		if (EventGuarantees.refusalReason(EVENT_ID) != null) {
			refusalReason = ScreenArtifactsRefusalReason.NONE;
			return false;
		}
		if (ctx == null || ctx.level() == null) {
			refusalReason = ScreenArtifactsRefusalReason.NULL_CONTEXT;
			return false;
		}
		ServerLevel level = ctx.level();
		if (level.dimension() != Level.OVERWORLD) {
			refusalReason = ScreenArtifactsRefusalReason.WRONG_DIMENSION;
			return false;
		}
		if (ctx.persistentState() == null || ctx.persistentState().getProgression() < MIN_PROGRESSION) {
			refusalReason = ScreenArtifactsRefusalReason.INSUFFICIENT_PROGRESSION;
			return false;
		}
		// A target chosen on an earlier call is kept while it still resolves to a valid player. If
		// that player has seen every phrase, the call refuses instead of trying someone else.
		if (targetPlayerUuid != null) {
			ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
			if (EventPlayers.isValid(player)) {
				if (hasUnseenPhrase(ScreenArtifactsSavedData.get(level), player.getUUID())) {
					refusalReason = ScreenArtifactsRefusalReason.NONE;
					return true;
				}
				refusalReason = ScreenArtifactsRefusalReason.ALL_PHRASES_SEEN;
				return false;
			}
			// The stored target no longer resolves, so it is dropped and a new one is searched for
			// below.
			targetPlayerUuid = null;
		}
		ScreenArtifactsSavedData data = ScreenArtifactsSavedData.get(level);
		List<ServerPlayer> candidates = EventPlayers.shuffled(level, ctx);
		boolean anyExhausted = false;
		for (ServerPlayer player : candidates) {
			if (!EventPlayers.isValid(player)) continue;
			if (hasUnseenPhrase(data, player.getUUID())) {
				targetPlayerUuid = player.getUUID();
				refusalReason = ScreenArtifactsRefusalReason.NONE;
				return true;
			}
			// Reached only by a valid player with no unseen phrase. It separates ALL_PHRASES_SEEN
			// from the case where no candidate was valid at all.
			anyExhausted = true;
		}
		refusalReason = anyExhausted
				? ScreenArtifactsRefusalReason.ALL_PHRASES_SEEN
				: ScreenArtifactsRefusalReason.NO_VALID_PLAYER;
		return false;
	}

	@Override
	protected void onStart(EventContext ctx) {
		ServerLevel level = ctx != null ? ctx.level() : null;
		if (level == null || targetPlayerUuid == null) {
			cancel(ctx);
			return;
		}
		ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
		if (!EventPlayers.isValid(player)) {
			cancel(ctx);
			return;
		}
		// Bursts are planned before the phrase is picked. Fields are assigned only after both
		// succeed, so a cancel here leaves the earlier field values in place.
		List<BurstState> planned = new ArrayList<>();
		for (Burst burst : planBursts(ctx.random())) {
			planned.add(new BurstState(burst));
		}
		String phrase = pickUnseenPhrase(
				ScreenArtifactsSavedData.get(level), player.getUUID(), ctx.random());
		if (phrase == null) {
			cancel(ctx);
			return;
		}
		bursts = planned;
		selectedPhrase = phrase;
		phraseRecorded = false;
		// The payload always carries the encoded form; the plain phrase is kept only for saved
		// data and logs.
		glyphs = rot13(phrase);
		confirmed = false;
		finished = false;
		if (DebugLog.isEnabled()) {
			DebugLog.log(ctx,
					"EVENT",
					"start screen_artifacts bursts=" + bursts.size() + " encoded=\"" + glyphs + "\" phrase=\"" + phrase + "\"");
		}
	}

	@Override
	protected void onTick(EventContext ctx) {
		// These early exits are the only places that set finished, which isComplete reports.
		if (ctx == null || ctx.level() == null || targetPlayerUuid == null || bursts.isEmpty()) {
			finished = true;
			return;
		}
		ServerLevel level = ctx.level();
		ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
		// Ends the event if the player left or moved to another level.
		if (!EventPlayers.isValid(player) || player.level() != level) {
			finished = true;
			return;
		}
		long gameTime = ctx.gameTime();
		int activeTick = ticksActive();
		for (BurstState burst : bursts) {
			switch (burst.phase) {
				case SCHEDULED:
					// Example: startTick 40 sends at tick 40 unless a menu moment defers it, and
					// it is marked MISSED at tick 61 if not yet sent.
					if (activeTick < burst.plan.startTick()) continue;
					if (activeTick > burst.plan.startTick() + MAX_BURST_DEFER_TICKS) {
						burst.phase = BurstPhase.MISSED;
						continue;
					}
					if (MenuMomentTracker.isMenuMoment(player, gameTime)) continue;
					sendBurst(player, burst, ctx);
					break;
				// Example: a burst sent at tick 45 with duration 10 becomes NOTICED at tick 55, as
				// long as no menu moment was seen on any tick before that.
				case PENDING:
					if (MenuMomentTracker.isMenuMoment(player, gameTime)) {
						burst.phase = BurstPhase.DISQUALIFIED;
						continue;
					}
					if (activeTick >= burst.sentTick + burst.plan.durationTicks()) {
						burst.phase = BurstPhase.NOTICED;
						// Only the first noticed burst logs; any later ones just change phase.
						if (!confirmed) {
							confirmed = true;
							if (DebugLog.isEnabled()) {
								DebugLog.log(ctx,
										"EVENT",
										"screen_artifacts burst noticed with no screen open at=("
												+ burst.plan.xNormalized() + ", " + burst.plan.yNormalized() + ")");
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

	private void sendBurst(ServerPlayer player, BurstState burst, EventContext ctx) {
		// Converts ticks to milliseconds at 50 ms per tick, so a 16-tick burst lasts 800 ms.
		int durationMs = burst.plan.durationTicks() * 50;
		ScreenArtifactsPayload payload = new ScreenArtifactsPayload(
				burst.plan.xNormalized(), burst.plan.yNormalized(), durationMs, glyphs);
		try {
			payloadSender.send(player, payload);
			burst.phase = BurstPhase.PENDING;
			// The phase and sentTick are set only after send returns, so a throwing sender leaves
			// the burst unsent and marks it MISSED.
			burst.sentTick = ticksActive();
			// The phrase is marked shown once per run, at the first send that succeeds. A run
			// where no burst ever sends records nothing.
			if (!phraseRecorded && ctx != null && ctx.level() != null) {
				ScreenArtifactsSavedData.get(ctx.level()).markShown(player.getUUID(), selectedPhrase);
				phraseRecorded = true;
			}
			if (DebugLog.isEnabled()) {
				DebugLog.log(ctx,
						"FAKE",
						"screen_artifacts burst sent glyphs=\"" + glyphs + "\" at=("
								+ burst.plan.xNormalized() + ", " + burst.plan.yNormalized()
								+ ") duration=" + durationMs + "ms");
			}
		} catch (Throwable t) {
			burst.phase = BurstPhase.MISSED;
		}
	}

	@Override
	protected boolean isComplete(EventContext ctx) {
		return finished;
	}

	@Override
	protected void onComplete(EventContext ctx) {
		// Progression and the encounter record are added only when at least one burst reached
		// NOTICED.
		if (confirmed && ctx != null && ctx.persistentState() != null) {
			ctx.persistentState().addProgression(1L, EVENT_ID);
			ctx.persistentState().recordAct3Encounter();
		}
		if (DebugLog.isEnabled()) {
			DebugLog.log(ctx,
					"EVENT",
					"result screen_artifacts confirmed=" + confirmed
							+ " burstsSent=" + sentBurstCount() + "/" + bursts.size());
		}
	}

	@Override
	public OptionalInt cooldownOverrideTicks() {
		// Passes the confirmation result to the base-class retry cooldown helper.
		return retryCooldownIfUnconfirmed(confirmed);
	}

	@Override
	protected void onCleanup(EventContext ctx) {
		if (DebugLog.isEnabled()) {
			DebugLog.log(ctx,
					"EVENT",
					"cleanup screen_artifacts confirmed=" + confirmed
							+ " burstsSent=" + sentBurstCount() + "/" + bursts.size());
		}
		// confirmed and refusalReason are left as is; onStart resets confirmed on the next run.
		targetPlayerUuid = null;
		bursts = List.of();
		glyphs = "";
		selectedPhrase = "";
		phraseRecorded = false;
		finished = false;
	}

	private int sentBurstCount() {
		int count = 0;
		for (BurstState burst : bursts) {
			// These three phases are reached only after a successful send, so MISSED and SCHEDULED
			// bursts are excluded.
			if (burst.phase == BurstPhase.PENDING || burst.phase == BurstPhase.DISQUALIFIED || burst.phase == BurstPhase.NOTICED) {
				count++;
			}
		}
		return count;
	}

	public ScreenArtifactsRefusalReason getRefusalReason() {
		return refusalReason;
	}

	@VisibleForTesting
	public void setRefusalReasonForTesting(ScreenArtifactsRefusalReason reason) {
		this.refusalReason = reason;
	}

	@VisibleForTesting
	public void setTargetPlayerUuidForTesting(UUID uuid) {
		this.targetPlayerUuid = uuid;
	}

	public UUID getTargetPlayerUuid() {
		return targetPlayerUuid;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	@Override
	public String getCanStartFailureReason() {
		return switch (refusalReason) {
			// NONE also covers the EventGuarantees refusal in canStart, so the superclass supplies
			// the text there.
			case NONE -> super.getCanStartFailureReason();
			case NULL_CONTEXT -> "level or context is null";
			case WRONG_DIMENSION -> "must be in overworld";
			case INSUFFICIENT_PROGRESSION -> "progression score is below " + MIN_PROGRESSION;
			case NO_VALID_PLAYER -> "no valid player found";
			case ALL_PHRASES_SEEN -> "the player has already seen every screen_artifacts phrase";
		};
	}

	@Override
	public String debugDetails() {
		return "refusalReason=" + refusalReason
				+ ", targetPlayerUuid=" + targetPlayerUuid
				+ ", phrase=\"" + selectedPhrase + "\""
				+ ", bursts=" + bursts.size()
				+ ", burstsSent=" + sentBurstCount()
				+ ", confirmed=" + confirmed;
	}
}
