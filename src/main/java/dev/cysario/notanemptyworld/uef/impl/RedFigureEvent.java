package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Red Figure: only while the tunnel mystery is live ({@link #hintIsUseful}),
 * a {@link RedFigureEntity} with a nametag spawns some distance from a player.
 * <ol>
 *   <li>WAITING_TO_BE_SEEN — once the player looks at it, the appearance is
 *       counted and the figure stands. If the player never sees it within
 *       {@link #UNSEEN_TIMEOUT_TICKS}, it is discarded.</li>
 *   <li>STANDING — looking away for {@link #LOOK_AWAY_TICKS} or approaching
 *       within {@link #VANISH_DISTANCE} makes it vanish.</li>
 * </ol>
 */
public class RedFigureEvent extends WorldEvent {
	public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "red_figure");

	/** Progression needed before the figure may appear. */
	public static final long MIN_PROGRESSION = 9L;

	/** Appearances after which the figure stops coming back. */
	public static final int MAX_APPEARANCES = 3;

	/** Distance from the player at which the figure spawns. */
	public static final double SPAWN_DISTANCE = 35.0;

	/** A look within this angle of the figure counts as spotting it. */
	public static final double SEEN_LOOK_ANGLE_DEGREES = 12.0;

	/** A standing figure vanishes once the player comes within this distance. */
	public static final double VANISH_DISTANCE = 20.0;

	/** Consecutive unseen ticks that end a standing appearance. */
	public static final int LOOK_AWAY_TICKS = 100;

	/** Unseen appearances give up after 60 s. */
	public static final int UNSEEN_TIMEOUT_TICKS = 1_200;

	/** Maximum event duration. */
	public static final int DURATION_TICKS = 2_400;

	/**
	 * Scrambled nametags, indexed by the number of appearances already spotted
	 * (clamped to the last one); unscrambled through {@link SecretTunnelSite}.
	 */
	private static final List<String> SCRAMBLED_NAMETAGS = List.of(
			"HAkXVVhRVQ==",
			"CxcXDRsWBAYR",
			"BxsHPhcKGA=="
	);

	/** The nametag for the given spotted-appearance count, unscrambled. */
	public static String nametagFor(int appearancesSoFar) {
		// Index is clamped to [0, 2]: negative counts use the first entry, and counts of 2 or more
		// use the last (for example, 5 gives index 2).
		int index = Math.min(Math.max(appearancesSoFar, 0), SCRAMBLED_NAMETAGS.size() - 1);
		return SecretTunnelSite.unscramble(SCRAMBLED_NAMETAGS.get(index));
	}

	/**
	 * True while the figure's appearances still serve the tunnel mystery: the
	 * Strange Screenshot has fired, a tunnel position exists, the tunnel is not
	 * built yet, and appearances are left.
	 */
	public static boolean hintIsUseful(EventDirectorSavedData data) {
		// All four conditions must hold. Each one that fails gives a distinct reason for the
		// refusal in canStart.
		return data.isStrangeScreenshotFired()
				&& data.getSecretTunnelPos() != null
				&& !data.isSecretTunnelBuilt()
				&& data.getRedFigureAppearances() < MAX_APPEARANCES;
	}

	@Override
	public boolean isSpent(EventContext ctx) {
		// The figure gives up for good once the tunnel is built or it has shown
		// itself MAX_APPEARANCES times.
		EventDirectorSavedData data = ctx.persistentState();
		// Unlike hintIsUseful, this ignores the screenshot flag, so an unfired screenshot does not
		// retire the event. Null data never counts as spent.
		return data != null && (data.isSecretTunnelBuilt() || data.getRedFigureAppearances() >= MAX_APPEARANCES);
	}

	public enum Stage {
		/** Spawned, waiting for the player to look at it. */
		WAITING_TO_BE_SEEN,
		/** Seen; standing until approached or looked away from. */
		STANDING,
		/** This appearance is over (vanished or timed out); event ends. */
		FINISHED
	}

	/**
	 * requestedPlayerUuid only limits which players are candidates; targetPlayerUuid is the player
	 * actually picked in canStart.
	 */
	private UUID requestedPlayerUuid;
	private UUID targetPlayerUuid;
	private Vec3 spawnPos;
	private UUID figureUuid;

	private Stage stage = Stage.WAITING_TO_BE_SEEN;
	private int awayTicks;
	private boolean seen;

	public RedFigureEvent(EventConfig config) {
		super(config);
	}

	public static EventConfig createDefaultConfig() {
		return new EventConfig(
				EVENT_ID,
				15,
				EventCategory.EXCLUSIVE,
				36_000,
				DURATION_TICKS,
				DURATION_TICKS,
				Optional.of(Level.OVERWORLD),
				1,
				MIN_PROGRESSION,
				List.of()
		);
	}

	@Override
	public boolean canStart(EventContext ctx) {
		ServerLevel level = ctx.level();
		if (level == null) {
			return refuse("level is null");
		}
		if (!hintIsUseful(ctx.persistentState())) {
			return refuse("no tunnel hint to give: screenshot not fired, tunnel already built, or appearances used up");
		}
		List<ServerPlayer> candidates = new ArrayList<>();
		for (ServerPlayer player : EventPlayers.of(level, ctx)) {
			if (player.isAlive()
					&& !player.isSpectator()
					&& (requestedPlayerUuid == null || requestedPlayerUuid.equals(player.getUUID()))) {
				candidates.add(player);
			}
		}
		// Shuffling gives each eligible player a fair turn; the first player with a spawn spot is
		// picked.
		Util.shuffle(candidates, ctx.random());
		for (ServerPlayer player : candidates) {
			Vec3 spot = WatcherSightingEvent.findSpawnPosAt(player, level, SPAWN_DISTANCE);
			if (spot != null) {
				targetPlayerUuid = player.getUUID();
				spawnPos = spot;
				return true;
			}
		}
		return refuse("no spawn spot near the player");
	}

	@Override
	protected void onStart(EventContext ctx) {
		ServerLevel level = ctx.level();
		ServerPlayer player = targetPlayer(level);
		// Anything missing ends the appearance at once without spawning, and isComplete then
		// reports it finished.
		if (level == null || player == null || spawnPos == null) {
			stage = Stage.FINISHED;
			return;
		}
		RedFigureEntity figure = ModEntities.RED_FIGURE.get().create(level);
		if (figure == null) {
			stage = Stage.FINISHED;
			return;
		}
		figure.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
		// Facing is computed from the figure's eye height, so it looks at the player's eyes rather
		// than their feet.
		Vec3 eye = spawnPos.add(0.0, figure.getEyeHeight(), 0.0);
		float yaw = WatcherEntity.computeLookYaw(eye, player.getEyePosition());
		figure.setFacing(yaw, WatcherEntity.computeLookPitch(eye, player.getEyePosition()));
		// The nametag is chosen by how many times the figure has already been spotted.
		figure.setCustomName(Component.literal(nametagFor(ctx.persistentState().getRedFigureAppearances())));
		figure.setCustomNameVisible(true);
		// Self-discard is turned off so only this event decides when the figure goes away.
		figure.setSelfDiscardDisabled(true);
		figure.setTargetPlayerUuid(player.getUUID());
		level.addFreshEntity(figure);
		figureUuid = figure.getUUID();
		figure.setOwner(this);
		stage = Stage.WAITING_TO_BE_SEEN;
	}

	@Override
	protected void onTick(EventContext ctx) {
		ServerLevel level = ctx.level();
		ServerPlayer player = targetPlayer(level);
		Entity figure = figure(level);
		// The appearance ends if the player is gone or left the level, or the
		// figure is gone or can't be kept in place.
		if (player == null || !player.isAlive() || player.level() != level
				|| figure == null || !WatcherSpawnColumn.maintainWatcherPosition(level, figure, 4.0)) {
			discardFigure(level);
			stage = Stage.FINISHED;
			return;
		}
		switch (stage) {
			case WAITING_TO_BE_SEEN -> {
				if (isInView(player, figure, level, SEEN_LOOK_ANGLE_DEGREES)) {
					DebugLog.perception(player, "red figure", "seen");
					seen = true;
					stage = Stage.STANDING;
					// The appearance counts as soon as it is spotted.
					ctx.persistentState().recordRedFigureAppearance();
				} else if (ticksActive() >= UNSEEN_TIMEOUT_TICKS) {
					discardFigure(level);
					stage = Stage.FINISHED;
				}
			}
			case STANDING -> {
				// The away counter resets on any sighting, so only consecutive unseen ticks end
				// the appearance. Standing uses the player's own away angle, not the narrower
				// spotting angle.
				awayTicks = isInView(player, figure, level, PlayerFovTracker.getAwayAngle(player.getUUID())) ? 0 : awayTicks + 1;
				boolean approaching = player.position().distanceTo(figure.position()) <= VANISH_DISTANCE;
				if (approaching || awayTicks >= LOOK_AWAY_TICKS) {
					DebugLog.perception(player, "red figure",
							approaching ? "vanished when approached" : "vanished while looked away");
					discardFigure(level);
					stage = Stage.FINISHED;
				}
			}
			default -> {
			}
		}
	}

	/**
	 * True when the player looks at the figure within {@code angleDegrees} and
	 * has a clear line of sight to it.
	 */
	public static boolean isInView(ServerPlayer player, Entity figure, ServerLevel level, double angleDegrees) {
		Vec3 eye = player.getEyePosition();
		// The cheap angle test runs first; line-of-sight checks run only when the player is
		// looking toward the figure.
		if (WatcherSightingEvent.lookedAtBodyPoint(player.getViewVector(1f), eye, figure, angleDegrees) == null) {
			return false;
		}
		return WatcherSightingEvent.evaluateVisibility((from, to) -> LineOfSight.clear(level, from, to, player),
				eye,
				figure.position()
		).any();
	}

	private ServerPlayer targetPlayer(ServerLevel level) {
		// Searching the server-wide player list finds the target in any dimension; onTick then
		// checks that the player is in this level.
		return level == null || targetPlayerUuid == null ? null : level.getServer().getPlayerList().getPlayer(targetPlayerUuid);
	}

	private Entity figure(ServerLevel level) {
		if (level == null || figureUuid == null) {
			return null;
		}
		Entity entity = level.getEntity(figureUuid);
		// A dead entity is treated as gone.
		return entity == null || !entity.isAlive() ? null : entity;
	}

	private void discardFigure(ServerLevel level) {
		Entity figure = figure(level);
		if (figure != null) {
			figure.discard();
		}
		// The UUID is cleared even when the entity is already gone, so later calls do nothing.
		figureUuid = null;
	}

	@Override
	protected boolean isComplete(EventContext ctx) {
		return stage == Stage.FINISHED;
	}

	@Override
	protected void onComplete(EventContext ctx) {
		// The spotted appearance was already counted in onTick.
	}

	/** Uses the retry cooldown unless the figure was seen. */
	@Override
	public OptionalInt cooldownOverrideTicks() {
		// A full cooldown applies only after the figure was actually seen.
		return retryCooldownIfUnconfirmed(seen);
	}

	@Override
	protected void onCleanup(EventContext ctx) {
		// Cleanup removes any figure that is still present, whatever the stage.
		discardFigure(ctx.level());
	}

	public void setTargetPlayer(ServerPlayer player) {
		this.requestedPlayerUuid = player != null ? player.getUUID() : null;
	}

	public Stage getStage() {
		return stage;
	}

	public UUID getFigureUuid() {
		return figureUuid;
	}

	public boolean wasSeen() {
		return seen;
	}
}
