package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.QuietWait;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/**
 * Concurrent: 18–26 ticks after the target player picks up an item, an
 * item-pickup echo plays 3–4 blocks behind them. With a 25% chance a second
 * echo follows a few ticks later. The pickup is observed server-side through
 * ItemEntityPickupEvent.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class PickupEchoEvent extends WorldEvent {
	/**
	 * Registry id; also passed to the quiet checks and the sound helper so they can tell this
	 * event's sounds and refusals apart.
	 */
	public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "pickup_echo");

	public static final int WEIGHT = 10;
	public static final int COOLDOWN_TICKS = 18_000;
	public static final int DURATION_TICKS = 6_000;
	/**
	 * Delay range is inclusive at both ends: arm() rolls nextInt(26 - 18 + 1) = 0..8, giving
	 * 18..26 ticks.
	 */
	public static final int MIN_ECHO_DELAY_TICKS = 18;
	public static final int MAX_ECHO_DELAY_TICKS = 26;
	/**
	 * Echo distance lies in [3.0, 4.0), because rollEchoDistance scales nextDouble(), which never
	 * reaches 1.
	 */
	public static final double MIN_ECHO_DISTANCE = 3.0;
	public static final double MAX_ECHO_DISTANCE = 4.0;
	/** Volume of each echo. */
	public static final float ECHO_VOLUME = 0.5f;
	/** Chance a second echo follows. */
	public static final double SECOND_ECHO_CHANCE = 0.25;
	/**
	 * Inclusive like the first delay: nextInt(5 - 3 + 1) = 0..2, giving 3..5 ticks after the first
	 * echo.
	 */
	public static final int MIN_SECOND_ECHO_DELAY_TICKS = 3;
	public static final int MAX_SECOND_ECHO_DELAY_TICKS = 5;

	/** Started events that a pickup can arm. */
	private static final Set<PickupEchoEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

	private UUID targetPlayerUuid;
	private RandomSource random;
	private boolean armed;
	/**
	 * -1 means no echo is scheduled; arm() replaces it with a value in 18..26.
	 */
	private int ticksUntilEcho;
	private boolean echoPlayed;
	private int secondTicks;
	private boolean secondEchoPending;

	/** Retry gate while the target is not quiet enough. */
	private final QuietWait quietWait = new QuietWait();

	/** Set when the event gives up after the not-quiet timeout. */
	private boolean aborted;

	/** The not-quiet reason from the last canStart refusal, for readable diagnostics. */
	private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;

	/**
	 * Kept per instance so tests can force or suppress the second echo without changing the shared
	 * constant.
	 */
	private double secondChance = SECOND_ECHO_CHANCE;

	/** Why the last canStart refusal happened, so the failure message stays readable. */
	public enum RefusalReason {
		NONE, NO_PLAYER, WRONG_DIMENSION, QUIET
	}

	private RefusalReason refusalReason = RefusalReason.NONE;

	/** Where outgoing sounds go: the player targeted, a world position, volume, pitch. */
	@FunctionalInterface
	public interface EchoSender {
		void send(ServerPlayer player, Vec3 pos, float volume, float pitch);
	}

	/**
	 * The default routes echoes through the shared sound helper; tests swap in their own sender.
	 */
	private EchoSender sender = PickupEchoEvent::defaultSender;

	public PickupEchoEvent(EventConfig config) {
		super(config);
	}

	public static EventConfig createDefaultConfig() {
		return new EventConfig(
				EVENT_ID,
				WEIGHT,
				EventCategory.CONCURRENT,
				COOLDOWN_TICKS,
				DURATION_TICKS,
				DURATION_TICKS,
				Optional.of(Level.OVERWORLD),
				1,
				0L,
				List.of(EventCondition.progressionBetweenUntilFinale(0L, 10L))
		);
	}

	@VisibleForTesting
	public static void clearActiveForTesting() {
		ACTIVE_EVENTS.clear();
	}

	/**
	 * Arms every active pickup echo whose target is {@code player}. A pickup
	 * never starts a fresh event; with none active it is a no-op.
	 */
	public static void armFor(ServerPlayer player) {
		// The match compares the player's UUID with each event's target, so an event with no
		// target yet is never armed.
		if (player == null) {
			return;
		}
		for (PickupEchoEvent event : ACTIVE_EVENTS) {
			if (player.getUUID().equals(event.targetPlayerUuid)) {
				event.arm();
			}
		}
	}

	/** Arms the active echoes targeting the player who picked up an item. */
	@SubscribeEvent
	public static void onPickup(ItemEntityPickupEvent.Post event) {
		// Only server-side players arm events, so a pickup seen on the client does nothing here.
		if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
			armFor(serverPlayer);
		}
	}

	/**
	 * Pure geometry: the echo sits {@code distance} blocks along the horizontal
	 * reverse of the player's horizontal look — i.e. behind them — at eye
	 * height. The vertical look component is ignored so the echo never leaves
	 * the player's level.
	 *
	 * @param eyePos   the player's eye position
	 * @param yawDegrees the player's yaw
	 * @param distance blocks behind the player
	 * @return the echo world position, or null if {@code eyePos} is null
	 */
	public static Vec3 computeEchoPosition(Vec3 eyePos, float yawDegrees, double distance) {
		if (eyePos == null) {
			return null;
		}
		// Pitch 0 keeps the direction horizontal. Example: eye (10, 64, 10), yaw 0 (forward +z),
		// distance 3 gives (10, 64, 7).
		Vec3 forward = Vec3.directionFromRotation(0f, yawDegrees);
		return new Vec3(eyePos.x - forward.x * distance, eyePos.y, eyePos.z - forward.z * distance);
	}

	/** Pure: a random echo distance in [MIN_ECHO_DISTANCE, MAX_ECHO_DISTANCE). */
	public static double rollEchoDistance(RandomSource random) {
		if (random == null) {
			// Without a random source, the nearest allowed distance is used.
			return MIN_ECHO_DISTANCE;
		}
		return MIN_ECHO_DISTANCE + random.nextDouble() * (MAX_ECHO_DISTANCE - MIN_ECHO_DISTANCE);
	}

	/** Pure: a randomized pitch near 2.0 so consecutive echoes don't sound identical. */
	public static float computePickupPitch(RandomSource random) {
		if (random == null) {
			return 1f;
		}
		// The difference of two floats lies in (-1, 1), so the pitch lies in (0.6, 3.4), centred
		// on 2.0. With no random source the pitch is 1.
		return (random.nextFloat() - random.nextFloat()) * 1.4f + 2f;
	}

	@VisibleForTesting
	public void setSenderForTesting(EchoSender sender) {
		// Passing null restores the default sender instead of leaving a null that would fail on
		// send.
		this.sender = sender != null ? sender : PickupEchoEvent::defaultSender;
	}

	@VisibleForTesting
	public void setRandomForTesting(RandomSource random) {
		this.random = random;
	}

	@VisibleForTesting
	public void setSecondEchoChanceForTesting(double secondChance) {
		this.secondChance = secondChance;
	}

	@VisibleForTesting
	public void setTargetPlayerUuidForTesting(UUID uuid) {
		this.targetPlayerUuid = uuid;
	}

	public boolean isEchoPlayed() {
		return echoPlayed;
	}

	public boolean isArmed() {
		return armed;
	}

	public int getTicksUntilEcho() {
		return ticksUntilEcho;
	}

	public RefusalReason getRefusalReason() {
		return refusalReason;
	}

	public boolean isAborted() {
		return aborted;
	}

	/** Ticks spent waiting for a "quiet" moment on the current arming. */
	public int getQuietWaitTicks() {
		return this.quietWait.waitedTicks();
	}

	private static void defaultSender(ServerPlayer player, Vec3 pos, float volume, float pitch) {
		FootstepsEvent.playSound(player, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, pos, volume, pitch, player.getRandom(), EVENT_ID);
	}

	@Override
	public String getCanStartFailureReason() {
		return switch (refusalReason) {
			case NONE -> super.getCanStartFailureReason();
			case NO_PLAYER -> "no valid player found";
			case WRONG_DIMENSION -> "player is not in the overworld";
			case QUIET -> "not quiet: " + quietRefusal.describe();
		};
	}

	@Override
	public boolean canStart(EventContext ctx) {
		// Cleared on every call so the message always describes the latest refusal.
		refusalReason = RefusalReason.NONE;
		if (ctx == null || ctx.level() == null) {
			return false;
		}
		ServerLevel level = ctx.level();
		if (level.dimension() != Level.OVERWORLD) {
			refusalReason = RefusalReason.WRONG_DIMENSION;
			return false;
		}
		// An already chosen target is the only candidate.
		if (targetPlayerUuid != null) {
			// Once a target is chosen, no other player is considered, even when this one is
			// unavailable.
			Player targeted = level.getPlayerByUUID(targetPlayerUuid);
			if (targeted == null || !targeted.isAlive() || targeted.isSpectator()) {
				refusalReason = RefusalReason.NO_PLAYER;
				return false;
			}
			return evaluateCandidate(targeted);
		}
		// Fallback: the first valid player that is currently quiet enough.
		boolean anyValid = false;
		boolean sawQuietRefusal = false;
		for (Player candidate : EventPlayers.of(level, ctx)) {
			if (!candidate.isAlive() || candidate.isSpectator()) {
				continue;
			}
			anyValid = true;
			if (evaluateCandidate(candidate)) {
				targetPlayerUuid = candidate.getUUID();
				return true;
			}
			sawQuietRefusal = true;
		}
		// Every valid candidate that fails did so on the quiet check, so QUIET is reported
		// whenever a valid player existed. NO_PLAYER means none was alive and non-spectating. This
		// line overrides whatever evaluateCandidate last set.
		refusalReason = anyValid && sawQuietRefusal ? RefusalReason.QUIET : RefusalReason.NO_PLAYER;
		return false;
	}

	/** Records why a candidate is not eligible; returns true if the event may start for it. */
	private boolean evaluateCandidate(Player candidate) {
		// The last failing candidate's reason is kept for getCanStartFailureReason.
		FootstepsEvent.QuietRefusal refusal = FootstepsEvent.quietRefusal(candidate, EVENT_ID);
		if (refusal != FootstepsEvent.QuietRefusal.NONE) {
			quietRefusal = refusal;
			refusalReason = RefusalReason.QUIET;
			return false;
		}
		quietRefusal = FootstepsEvent.QuietRefusal.NONE;
		refusalReason = RefusalReason.NONE;
		return true;
	}

	@Override
	protected void onStart(EventContext ctx) {
		this.armed = false;
		this.ticksUntilEcho = -1;
		this.echoPlayed = false;
		this.secondTicks = -1;
		this.secondEchoPending = false;
		this.quietWait.reset();
		this.aborted = false;
		this.quietRefusal = FootstepsEvent.QuietRefusal.NONE;
		// A random source injected by a test is kept; otherwise it is seeded from the level's
		// random, or a fresh one is used when there is no level.
		if (this.random == null) {
			ServerLevel level = ctx.level();
			this.random = level != null ? RandomSource.create(level.getRandom().nextLong()) : RandomSource.create();
		}
		// Registering last means a pickup can only arm an event whose state has already been
		// reset.
		registerActive(this);
	}

	private void registerActive(PickupEchoEvent event) {
		ACTIVE_EVENTS.add(event);
	}

	/** Schedules the echo a random 18–26 ticks out. */
	private void arm() {
		// Arming happens once per run; more pickups before the echo neither reschedule nor add
		// echoes.
		if (this.armed || this.echoPlayed) {
			return;
		}
		this.armed = true;
		this.ticksUntilEcho = MIN_ECHO_DELAY_TICKS + this.random.nextInt(MAX_ECHO_DELAY_TICKS - MIN_ECHO_DELAY_TICKS + 1);
	}

	private void playEcho(ServerPlayer player) {
		double distance = rollEchoDistance(this.random);
		Vec3 pos = computeEchoPosition(player.getEyePosition(), player.getYRot(), distance);
		if (pos == null) {
			return;
		}
		sender.send(player, pos, ECHO_VOLUME, computePickupPitch(this.random));
	}

	@Override
	protected void onTick(EventContext ctx) {
		if (this.targetPlayerUuid == null) {
			cancel(ctx);
			return;
		}
		ServerLevel level = ctx.level();
		ServerPlayer target = null;
		if (level != null) {
			Player livePlayer = level.getPlayerByUUID(this.targetPlayerUuid);
			// A missing or dead target ends the event. A target that is not a ServerPlayer only
			// skips this tick.
			if (livePlayer == null || !livePlayer.isAlive()) {
				cancel(ctx);
				return;
			}
			if (!(livePlayer instanceof ServerPlayer serverPlayer)) {
				return;
			}
			if (serverPlayer.hasDisconnected()) {
				cancel(ctx);
				return;
			}
			target = serverPlayer;
		}

		// After the first echo, the event counts down the second-echo delay, then waits at the
		// same quiet gate before playing it.
		if (this.echoPlayed) {
			if (this.secondEchoPending) {
				if (this.secondTicks > 0) {
					this.secondTicks--;
					return;
				}
				if (target == null || !quietAllows(target)) {
					return;
				}
				playEcho(target);
				this.secondEchoPending = false;
			}
			return;
		}

		if (!this.armed) {
			return;
		}
		// With no level, target stays null: the countdown still runs, but nothing plays until a
		// target is found.
		if (this.ticksUntilEcho > 0) {
			this.ticksUntilEcho--;
		}
		if (this.ticksUntilEcho <= 0 && target != null) {
			if (!quietAllows(target)) {
				// The echo waits for a quiet moment; quietAllows aborts after the limit.
				return;
			}
			playEcho(target);
			this.echoPlayed = true;
			// The second echo is rolled only after the first plays; secondTicks is 0 when there is
			// no second echo.
			this.secondEchoPending = this.random.nextDouble() < this.secondChance;
			this.secondTicks = this.secondEchoPending
					? MIN_SECOND_ECHO_DELAY_TICKS + this.random.nextInt(MAX_SECOND_ECHO_DELAY_TICKS - MIN_SECOND_ECHO_DELAY_TICKS + 1)
					: 0;
		}
	}

	/** True once the target is quiet enough to play the echo now. */
	private boolean quietAllows(ServerPlayer target) {
		if (this.quietWait.isQuiet(target, EVENT_ID)) {
			return true;
		}
		// Once the quiet wait times out, aborted makes isComplete true, and no progression is
		// added.
		if (this.quietWait.timedOut()) {
			this.aborted = true;
		}
		return false;
	}

	@Override
	protected boolean isComplete(EventContext ctx) {
		return this.aborted || (this.echoPlayed && !this.secondEchoPending);
	}

	/** Adds one progression only after a real echo. The aborted branch is a silent no-op. */
	@Override
	protected void onComplete(EventContext ctx) {
		// Progression counts only when the whole sequence finished without aborting, including any
		// second echo.
		if (this.echoPlayed && !this.aborted && !this.secondEchoPending && ctx.persistentState() != null) {
			ctx.persistentState().addProgression(1L, EVENT_ID);
		}
	}

	/** Uses the retry cooldown unless an echo was actually heard. */
	@Override
	public OptionalInt cooldownOverrideTicks() {
		// A full cooldown applies only under the same condition that earns progression.
		return retryCooldownIfUnconfirmed(this.echoPlayed && !this.aborted && !this.secondEchoPending);
	}

	@Override
	protected void onCleanup(EventContext ctx) {
		// Removing the event first stops a pickup arriving during cleanup from arming it. Clearing
		// random makes the next onStart reseed it. echoPlayed is reset in onStart instead.
		ACTIVE_EVENTS.remove(this);
		this.targetPlayerUuid = null;
		this.random = null;
		this.armed = false;
		this.ticksUntilEcho = -1;
		this.secondTicks = -1;
		this.secondEchoPending = false;
		this.quietWait.reset();
		this.aborted = false;
		this.quietRefusal = FootstepsEvent.QuietRefusal.NONE;
	}

	@VisibleForTesting
	public void completeForTesting(EventContext ctx) {
		onComplete(ctx);
	}

	@VisibleForTesting
	public void cleanupForTesting(EventContext ctx) {
		onCleanup(ctx);
	}
}
