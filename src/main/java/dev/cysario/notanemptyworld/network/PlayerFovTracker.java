/*
 * Keeps per-player view data on the server, filled from the client's view packets. It stores three
 * values for each player: the away angle, the fog end and whether the player is in first person.
 * The angle and the fog end are clamped to fixed ranges on write, and the getters fall back to
 * defaults for unknown players. Entries are removed when the player logs out.
 */
package dev.cysario.notanemptyworld.network;

import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "notanemptyworld")
public final class PlayerFovTracker {
	/**
	 * Stored angles are clamped to 20..110 degrees. For example, a reported 130 is kept as 110,
	 * and 12 becomes 20.
	 */
	public static final double MIN_AWAY_ANGLE_DEGREES = 20.0;
	public static final double MAX_AWAY_ANGLE_DEGREES = 110.0;
	public static final double DEFAULT_AWAY_LOOK_ANGLE_DEGREES = 55.0;
	/**
	 * Fog ends are clamped to 16..320 blocks. Both defaults, 55 degrees and 96 blocks, lie inside
	 * their ranges.
	 */
	public static final double MIN_FOG_END = 16.0;
	public static final double MAX_FOG_END = 320.0;
	public static final double DEFAULT_FOG_END = 96.0;

	/**
	 * The maps are ConcurrentHashMaps, which reject null keys. That is why a null UUID is checked
	 * before each put and each lookup.
	 */
	private static final ConcurrentHashMap<UUID, Double> PLAYER_AWAY_ANGLES = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<UUID, Double> PLAYER_FOG_ENDS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<UUID, Boolean> PLAYER_FIRST_PERSON = new ConcurrentHashMap<>();

	private PlayerFovTracker() {
	}

	public static double clampAwayAngle(double angleDegrees) {
		return Mth.clamp(angleDegrees, MIN_AWAY_ANGLE_DEGREES, MAX_AWAY_ANGLE_DEGREES);
	}

	public static double clampFogEnd(double fogEnd) {
		return Mth.clamp(fogEnd, MIN_FOG_END, MAX_FOG_END);
	}

	/**
	 * The float is widened to double before clamping, so the stored value is the clamped double.
	 */
	public static void recordPlayerFov(UUID playerUuid, float diagonalHalfFovDegrees) {
		if (playerUuid != null) {
			PLAYER_AWAY_ANGLES.put(playerUuid, clampAwayAngle(diagonalHalfFovDegrees));
		}
	}

	public static void recordPlayerFogEnd(UUID playerUuid, float fogEndBlocks) {
		if (playerUuid != null) {
			PLAYER_FOG_ENDS.put(playerUuid, clampFogEnd(fogEndBlocks));
		}
	}

	/**
	 * Stores the angle and the fog end through the three-argument overload, then the perspective
	 * flag. A null UUID leaves all three maps untouched.
	 */
	public static void recordPlayerView(UUID playerUuid,
			float diagonalHalfFovDegrees,
			float fogEndBlocks,
			boolean firstPerson) {
		recordPlayerView(playerUuid, diagonalHalfFovDegrees, fogEndBlocks);
		if (playerUuid != null) {
			PLAYER_FIRST_PERSON.put(playerUuid, firstPerson);
		}
	}

	/** Defaults to true for unknown players (no packet received yet). */
	public static boolean isFirstPerson(UUID playerUuid) {
		// A null UUID returns true before the map is consulted.
		return playerUuid == null || PLAYER_FIRST_PERSON.getOrDefault(playerUuid, true);
	}

	public static void recordPlayerView(UUID playerUuid,
			float diagonalHalfFovDegrees,
			float fogEndBlocks) {
		recordPlayerFov(playerUuid, diagonalHalfFovDegrees);
		recordPlayerFogEnd(playerUuid, fogEndBlocks);
	}

	/**
	 * Returns the last clamped value recorded. It falls back to 55 degrees if no packet has
	 * arrived or the UUID is null; getFogEnd does the same with 96 blocks.
	 */
	public static double getAwayAngle(UUID playerUuid) {
		if (playerUuid == null) {
			return DEFAULT_AWAY_LOOK_ANGLE_DEGREES;
		}

		return PLAYER_AWAY_ANGLES.getOrDefault(playerUuid, DEFAULT_AWAY_LOOK_ANGLE_DEGREES);
	}

	public static double getFogEnd(UUID playerUuid) {
		if (playerUuid == null) {
			return DEFAULT_FOG_END;
		}

		return PLAYER_FOG_ENDS.getOrDefault(playerUuid, DEFAULT_FOG_END);
	}

	/**
	 * Clears all three entries for the departing player, so the maps do not hold them. A player
	 * who reconnects reads the defaults until the next view packet arrives.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() != null) {
			UUID uuid = event.getEntity().getUUID();
			PLAYER_AWAY_ANGLES.remove(uuid);
			PLAYER_FOG_ENDS.remove(uuid);
			PLAYER_FIRST_PERSON.remove(uuid);
		}
	}

	/**
	 * Empties every map, so later reads return the defaults.
	 */
	@VisibleForTesting
	public static void resetForTesting() {
		PLAYER_AWAY_ANGLES.clear();
		PLAYER_FOG_ENDS.clear();
		PLAYER_FIRST_PERSON.clear();
	}
}
