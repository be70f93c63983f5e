/*
 * Spawns a single Watcher entity at a hidden spot near one player, watches whether that player
 * looks at it, and records a confirmed sighting when the event completes. canStart picks a target
 * player and a spawn position and caches both. onStart rolls the behaviour tier, resets the
 * per-run counters and adds the entity at the cached spot, searching again if the cache is stale.
 * onTick updates the look and away counters each tick, isComplete reads them to decide when to
 * stop, onComplete writes progression and sighting state, and onCleanup discards the entity and
 * clears the cached target so the next canStart searches afresh. The static helpers hold the
 * distance, angle and placement maths, take plain inputs, and are usable without a running event.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class WatcherSightingEvent extends WorldEvent {
    /**
     * Used only for the debug line written when every distance on the ladder fails to yield a
     * spawn spot.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath(
        "notanemptyworld", "watcher_sighting");

    /**
     * Fog end used by the deriveSpawnDistance overloads that take no fog value; fogCeiling becomes
     * 96 × 0.9 = 86.4 blocks.
     */
    public static final double FOG_HORIZON = 96.0;
    public static final double MAX_DISTANCE = 256.0;
    /**
     * The distance band's upper edge is capped at this fraction of the player's fog end, but never
     * below MIN_BAND_DISTANCE.
     */
    public static final double BAND_FOG_CLAMP_RATIO = 0.9;
    public static final double MIN_BAND_DISTANCE = 12.0;
    /**
     * The vertical window is asymmetric: a candidate's ground may sit up to 16 blocks above the
     * player's floored Y but only 8 below it.
     */
    public static final int HEIGHT_TOLERANCE_ABOVE_BLOCKS = 16;
    public static final int HEIGHT_TOLERANCE_BELOW_BLOCKS = 8;
    public static final double HEAD_HEIGHT = 1.8;
    public static final double TORSO_HEIGHT = 1.0;
    /**
     * Half-angle of the cone used to confirm a sighting; cos(10°) ≈ 0.985 is the dot-product
     * threshold in isLookingAt.
     */
    public static final double CONFIRM_LOOK_ANGLE_DEGREES = 10.0;
    public static final int LOOK_CHECK_INTERVAL_TICKS = 1;
    public static final int VANISH_AFTER_SEEN_TICKS = 4;
    public static final int GLIMPSE_CONFIRM_TICKS = 1;
    public static final int GLIMPSE_HOLD_TICKS = 5;
    /**
     * A run that never confirms a sighting ends after 600 ticks.
     */
    public static final int UNSEEN_TIMEOUT_TICKS = 600;
    /**
     * 5 × 1200 = 6000 game ticks must pass before an early-progression first glimpse is allowed.
     */
    public static final long FIRST_GLIMPSE_MIN_GAME_TIME = 5 * 1200L;
    public static final long FIRST_GLIMPSE_MAX_PROGRESSION = 3L;
    /**
     * Yaw offsets tried around the player's facing, twelve samples per ladder rung, so candidates
     * fall to the sides of the view rather than straight ahead.
     */
    public static final double[] PERIPHERAL_ANGLE_OFFSETS = {
        25.0, -25.0, 30.0, -30.0, 35.0, -35.0,
        20.0, -20.0, 40.0, -40.0, 45.0, -45.0
    };

    /**
     * Multipliers applied to the base spawn distance, in order; the first entry keeps the chosen
     * distance itself as the first rung.
     */
    public static final double[] DISTANCE_LADDER_FACTORS = {
        1.0, 0.85, 1.15, 0.70, 1.30
    };

    /**
     * Shared by every instance and overwritten by each findSpawnCandidate call that reaches the
     * end of its search, successful or not, so it reflects the latest search anywhere. It is
     * volatile so a read from another thread sees the latest write.
     */
    private static volatile SpawnRejectionTally LAST_GLOBAL_REJECTION_TALLY = null;

    /**
     * Non-null once the entity exists. canStart and onStart both treat a non-null value as
     * "already spawned" and skip the search.
     */
    private UUID watcherUuid;
    private UUID targetPlayerUuid;

    /**
     * Counts of sample points discarded at each filter stage during one findSpawnCandidate call.
     * The counts run across all ladder rungs and are not reset between them.
     */
    public record SpawnRejectionTally(
        int chunkRejections,
        int heightRejections,
        int skyRejections,
        int clearanceRejections,
        int collisionRejections,
        int losRejections
    ) {
        public int total() {
            return chunkRejections + heightRejections + skyRejections
                + clearanceRejections + collisionRejections + losRejections;
        }

        public String summary() {
            return "chunk=" + chunkRejections
                + " height=" + heightRejections
                + " sky=" + skyRejections
                + " clearance=" + clearanceRejections
                + " collision=" + collisionRejections
                + " los=" + losRejections;
        }
    }

    /**
     * pos is null when no rung produced a usable spot, and visibility is then Visibility.NONE.
     */
    public record SpawnCandidateResult(Vec3 pos, SpawnRejectionTally tally, Visibility visibility) {
    }

    /**
     * Whether a clear sightline reaches the head (1.8 blocks above the feet) and the torso (1.0
     * block above the feet).
     */
    public record Visibility(boolean head, boolean torso) {
        public static final Visibility NONE = new Visibility(false, false);

        public boolean any() {
            return head || torso;
        }

        public String describe() {
            if (head && torso) return "both";
            if (head) return "head";
            if (torso) return "torso";
            return "none";
        }
    }

    /**
     * Abstracts the line-of-sight test so evaluateVisibility can run with any ray check.
     * findSpawnCandidate passes one backed by LineOfSight.clear.
     */
    @FunctionalInterface
    public interface Sightline {
        boolean clear(Vec3 from, Vec3 to);
    }

    public enum RefusalReason {
        NONE,
        FIRST_SIGHTING_ALREADY_SEEN,
        FIRST_GLIMPSE_TOO_EARLY
    }

    // ── Instance fields ────────────────────────────────────────

    private boolean sightingConfirmed = false;
    /**
     * Progression captured in onStart. onComplete compares it, not the current progression,
     * against FIRST_GLIMPSE_MAX_PROGRESSION.
     */
    private long startedAtProgression = 0L;
    private RefusalReason refusalReason = RefusalReason.NONE;
    /**
     * When set, onTick runs the look-away branch instead of the peripheral-glimpse branch. tierC
     * always forces this on.
     */
    private boolean tierB = false;
    /**
     * Non-null overrides set by the test setters take priority over the random roll in onStart.
     * onCleanup does not clear them, so they carry over into later runs.
     */
    private Boolean tierBOverride = null;
    private boolean tierC = false;
    private Boolean tierCOverride = null;
    private int approachesUsed = 0;
    /**
     * Ticks in a row the player has not had the Watcher in view. It only grows while not awaiting
     * reconfirmation.
     */
    private int consecutiveAwayTicks = 0;
    private int staredTicks = 0;
    private int glimpseViewTicks = 0;
    private boolean glimpseLookedAway = false;
    /**
     * Set when an approach spot was found but would be visible to the player. isComplete then
     * keeps a tier-C run alive instead of ending on look-away.
     */
    private boolean approachDeferred = false;
    /**
     * True after an approach teleport until the player looks back. Away ticks in this state go to
     * reconfirmTicks.
     */
    private boolean awaitingReconfirm = false;
    private int reconfirmTicks = 0;
    private UUID cachedTargetPlayerUuid;
    /**
     * Spawn spot found by canStart for cachedTargetPlayerUuid. onStart reuses it, which saves a
     * second search.
     */
    private Vec3 cachedSpawnPos;
    /**
     * When non-null, spawn searches use this distance with a 0–256 block band instead of one
     * derived from view distance and fog.
     */
    private Double customDistance;
    private SpawnRejectionTally lastRejectionTally;

    public static final int BODY_LOOK_SAMPLES = 7;

    public WatcherSightingEvent(EventConfig config) {
        super(config);
    }

    // ── Accessors ──────────────────────────────────────────────

    public SpawnRejectionTally getLastRejectionTally() {
        return lastRejectionTally;
    }

    public static SpawnRejectionTally getLastGlobalRejectionTally() {
        return LAST_GLOBAL_REJECTION_TALLY;
    }

    public void setCustomDistance(Double customDistance) {
        this.customDistance = customDistance;
    }

    /**
     * A null player leaves any earlier cached target in place.
     */
    public void setTargetPlayer(Player player) {
        if (player != null) {
            this.cachedTargetPlayerUuid = player.getUUID();
        }
    }

    // ── Config factory ─────────────────────────────────────────

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            10,
            EventCategory.EXCLUSIVE,
            36000,
            1200,
            1200,
            Optional.of(Level.OVERWORLD),
            1,
            0L,
            List.of()
        );
    }

    // ── Static tuning helpers ──────────────────────────────────

    public static double escalationMultiplier(int confirmedSightings) {
        return WatcherEscalation.escalationMultiplier(confirmedSightings);
    }

    public static double targetOpacity(int confirmedSightings) {
        return WatcherEscalation.targetOpacity(confirmedSightings);
    }

    public record DistanceBand(double min, double max) {
    }

    /**
     * Negative counts are treated as zero. Each further sighting moves the band closer, and three
     * or more all share the nearest band, 16–28 blocks.
     */
    public static DistanceBand distanceBandFor(int confirmedSightings) {
        int clamped = Math.max(0, confirmedSightings);
        return switch (clamped) {
            case 0 -> new DistanceBand(35.0, 55.0);
            case 1 -> new DistanceBand(28.0, 45.0);
            case 2 -> new DistanceBand(22.0, 36.0);
            default -> new DistanceBand(16.0, 28.0);
        };
    }

    /**
     * The sighting band is capped by view distance (chunks × 16 − 8, at most 256) and by fog (90%
     * of fog end, at least 12). The lower edge is pulled down if it would exceed the upper.
     * Example: 10 chunks, fog 96, 0 sightings gives viewCeiling 152 and fogCeiling 86.4, so the
     * band stays 35–55. With 2 chunks, viewCeiling is 24 and the band collapses to 24–24.
     */
    public static DistanceBand effectiveDistanceBand(int viewDistanceChunks,
                                                double fogEnd,
                                                int confirmedSightings) {
        DistanceBand band = distanceBandFor(confirmedSightings);
        double viewCeiling = Math.min(
            MAX_DISTANCE,
            Math.max(0.0, viewDistanceChunks * 16.0 - 8.0));
        double fogCeiling = Math.max(
            MIN_BAND_DISTANCE,
            fogEnd * BAND_FOG_CLAMP_RATIO);
        double upper = Math.min(
            band.max(),
            Math.min(fogCeiling, viewCeiling));
        double lower = Math.min(band.min(), upper);
        return new DistanceBand(lower, upper);
    }

    public static double deriveSpawnDistance(int viewDistanceChunks,
                                             double fogEnd,
                                             int confirmedSightings,
                                             RandomSource random) {
        DistanceBand band = effectiveDistanceBand(viewDistanceChunks, fogEnd, confirmedSightings);
        // With no random source, or a band collapsed to a single value, the upper edge is used
        // rather than a random point inside the band.
        if (random == null || band.max() <= band.min()) {
            return band.max();
        }
        return band.min() + random.nextDouble() * (band.max() - band.min());
    }

    /**
     * Deterministic variant returning the band midpoint. For 10 chunks, fog 96 and 0 sightings
     * that is (35 + 55) / 2 = 45.
     */
    public static double deriveSpawnDistance(int viewDistanceChunks,
                                             double fogEnd,
                                             int confirmedSightings) {
        DistanceBand band = effectiveDistanceBand(viewDistanceChunks, fogEnd, confirmedSightings);
        return (band.min() + band.max()) * 0.5;
    }

    public static double deriveSpawnDistance(int viewDistanceChunks, double fogEnd) {
        return deriveSpawnDistance(viewDistanceChunks, fogEnd, 0);
    }

    public static double deriveSpawnDistance(int viewDistanceChunks, int confirmedSightings) {
        return deriveSpawnDistance(viewDistanceChunks, FOG_HORIZON, confirmedSightings);
    }

    public static double deriveSpawnDistance(int viewDistanceChunks) {
        return deriveSpawnDistance(viewDistanceChunks, FOG_HORIZON, 0);
    }

    /**
     * Picks a random base inside the effective band, then spreads it into the distance ladder
     * bounded by the same band.
     */
    public static List<Double> computeBandLadder(int viewDistanceChunks,
                                                 double fogEnd,
                                                 int confirmedSightings,
                                                 RandomSource random) {
        DistanceBand band = effectiveDistanceBand(viewDistanceChunks, fogEnd, confirmedSightings);
        double base = deriveSpawnDistance(viewDistanceChunks, fogEnd, confirmedSightings, random);
        return computeDistanceLadder(base, band.min(), band.max());
    }

    public static Vec3 lookedAtBodyPoint(Vec3 lookVec, Vec3 eyePos, Entity body, double maxAngleDegrees) {
        return lookedAtBodyPoint(lookVec, eyePos, body.position(), body.getBbHeight(), maxAngleDegrees);
    }

    public static Vec3 lookedAtBodyPoint(Vec3 lookVec, Vec3 eyePos, Vec3 feet, double height,
                                          double maxAngleDegrees) {
        return lookedAtBodyPoint(lookVec, eyePos, feet, height, maxAngleDegrees, point -> true);
    }

    /**
     * Samples seven points evenly from 0.1 above the feet to 0.1 below the top of the box and
     * returns the lowest one that lies inside the cone and passes visible. For a height of 2.0 the
     * step is 1.8 / 6 = 0.3, giving heights 0.1, 0.4 up to 1.9. A height under 0.2 makes span
     * zero, so every sample is feet + 0.1. Returns null when no sample qualifies.
     */
    public static Vec3 lookedAtBodyPoint(Vec3 lookVec, Vec3 eyePos, Vec3 feet, double height,
                                         double maxAngleDegrees, Predicate<Vec3> visible) {
        double inset = 0.1;
        double span = Math.max(0.0, height - 2.0 * inset);
        for (int i = 0; i < BODY_LOOK_SAMPLES; i++) {
            Vec3 point = feet.add(0.0, inset + span * i / (double) (BODY_LOOK_SAMPLES - 1), 0.0);
            if (isLookingAt(lookVec, eyePos, point, maxAngleDegrees) && visible.test(point)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Unlike the Entity overload, each sampled point must also have a clear ray from the player's
     * eye, so the body counts only where it is both in the cone and unobstructed.
     */
    public static Vec3 visibleBodyPoint(Level level, Player player, Entity body,
                                        double maxAngleDegrees) {
        Vec3 eye = player.getEyePosition();
        return lookedAtBodyPoint(player.getViewVector(1.0f), eye, body.position(), body.getBbHeight(),
            maxAngleDegrees, point -> LineOfSight.clear(level, eye, point, player));
    }

    public static boolean isLookingAt(Vec3 lookVec, Vec3 eyePos, Vec3 targetPos, double maxAngleDegrees) {
        Vec3 toTarget = targetPos.subtract(eyePos);
        // A target at the eye itself has no direction and counts as looked at.
        if (toTarget.lengthSqr() < 1.0e-6) return true;
        double dot = lookVec.normalize().dot(toTarget.normalize());
        double threshold = Math.cos(Math.toRadians(maxAngleDegrees));
        return dot >= threshold;
    }

    /**
     * Falls back to 10 chunks when the server or player list is absent or reports a non-positive
     * value. A positive client request can only lower the result. Example: server 12 and client 8
     * give 8, while client 0 gives 12.
     */
    public static int effectiveViewDistance(Player player, ServerLevel level) {
        int serverViewDistance = level.getServer() != null && level.getServer().getPlayerList() != null
            ? level.getServer().getPlayerList().getViewDistance()
            : 10;
        if (serverViewDistance <= 0) serverViewDistance = 10;
        int requestedViewDistance = player instanceof ServerPlayer sp ? sp.requestedViewDistance() : 0;
        return requestedViewDistance > 0
            ? Math.min(serverViewDistance, requestedViewDistance)
            : serverViewDistance;
    }

    /**
     * Each factor scales the base and the result is clamped to the bounds. Values within 0.01 of
     * one already kept are dropped, so clamping can shorten the list. Example: base 45 in 35–55
     * gives [45, 38.25, 51.75, 35, 55]. Base 55 gives [55, 46.75, 38.5] because 63.25 and 71.5
     * both clamp to 55.
     */
    public static List<Double> computeDistanceLadder(double baseDistance, double minDistance,
                                                     double maxDistance) {
        List<Double> ladder = new ArrayList<>();
        for (double factor : DISTANCE_LADDER_FACTORS) {
            double candidate = Mth.clamp(baseDistance * factor, minDistance, maxDistance);
            boolean duplicate = false;
            for (double existing : ladder) {
                if (Math.abs(existing - candidate) < 0.01) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) ladder.add(candidate);
        }
        return ladder;
    }

    /**
     * Uses the midpoint distance, not a random one, and the player's fog end.
     */
    public static Vec3 findSpawnPos(Player player, ServerLevel level, int confirmedSightings) {
        int effectiveViewDistance = effectiveViewDistance(player, level);
        double fogEnd = PlayerFovTracker.getFogEnd(player != null ? player.getUUID() : null);
        double distance = deriveSpawnDistance(effectiveViewDistance, fogEnd, confirmedSightings);
        return findSpawnPosAt(player, level, distance, fogEnd, confirmedSightings);
    }

    public static Vec3 findSpawnPos(Player player, ServerLevel level) {
        return findSpawnPos(player, level, 0);
    }

    /**
     * A custom distance searches with bounds 0–256 and ignores fog. Otherwise the random distance
     * inside the effective band is used with that band's bounds.
     */
    public static SpawnCandidateResult findSightingsCandidate(Player player, ServerLevel level,
                                                              Double customDistance,
                                                              int confirmedSightings,
                                                              RandomSource random) {
        if (customDistance != null) {
            return findSpawnCandidate(player, level, customDistance,
                0.0, MAX_DISTANCE, confirmedSightings, random);
        }
        double fogEnd = PlayerFovTracker.getFogEnd(player != null ? player.getUUID() : null);
        double distance = deriveSpawnDistance(effectiveViewDistance(player, level),
            fogEnd, confirmedSightings, random);
        return findSpawnCandidate(player, level, distance, fogEnd, confirmedSightings, random);
    }

    public static SpawnCandidateResult findSpawnCandidate(Player player, ServerLevel level,
                                                           double distance,
                                                           double fogEnd,
                                                           int confirmedSightings,
                                                           RandomSource random) {
        int effectiveVD = effectiveViewDistance(player, level);
        DistanceBand band = effectiveDistanceBand(effectiveVD, fogEnd, confirmedSightings);
        return findSpawnCandidate(player, level, distance, band.min(), band.max(),
            confirmedSightings, random);
    }

    public static SpawnCandidateResult findSpawnCandidate(Player player, ServerLevel level,
                                                           double distance,
                                                           double fogEnd,
                                                           int confirmedSightings) {
        return findSpawnCandidate(player, level, distance, fogEnd, confirmedSightings, level.getRandom());
    }

    public static Visibility evaluateVisibility(Sightline sightline, Vec3 eye, Vec3 feet) {
        boolean head = sightline.clear(eye, feet.add(0.0, HEAD_HEIGHT, 0.0));
        boolean torso = sightline.clear(eye, feet.add(0.0, TORSO_HEIGHT, 0.0));
        return new Visibility(head, torso);
    }

    /**
     * Compares against the floored player Y. At playerY 64.7 the allowed range is 56 to 80
     * inclusive.
     */
    public static boolean isWithinHeightTolerance(double candidateY, double playerY) {
        int base = Mth.floor(playerY);
        return candidateY >= base - HEIGHT_TOLERANCE_BELOW_BLOCKS
            && candidateY <= base + HEIGHT_TOLERANCE_ABOVE_BLOCKS;
    }

    public static Vec3 selectCandidate(List<Vec3> candidates, RandomSource random) {
        // Null or empty candidates, or a missing random source, yield null instead of throwing.
        if (candidates == null || candidates.isEmpty() || random == null) return null;
        return candidates.get(random.nextInt(candidates.size()));
    }

    public static final int HOLE_SEARCH_RADIUS = 2;
    public static final int HOLE_MIN_DEPTH = 3;

    /**
     * Looks at the 24 columns of a 5×5 square around the feet, skipping the centre. It returns
     * true as soon as one column has air in all three blocks directly below the feet's block
     * level.
     */
    public static boolean isBesideHole(BlockGetter level, Vec3 feet) {
        BlockPos base = BlockPos.containing(feet);
        for (int dx = -HOLE_SEARCH_RADIUS; dx <= HOLE_SEARCH_RADIUS; dx++) {
            for (int dz = -HOLE_SEARCH_RADIUS; dz <= HOLE_SEARCH_RADIUS; dz++) {
                if (dx == 0 && dz == 0) continue;
                boolean open = true;
                // The loop condition stops at the first non-air block, so a column only counts
                // when every checked depth is air.
                for (int dy = 1; dy <= HOLE_MIN_DEPTH && open; dy++) {
                    open = level.getBlockState(base.offset(dx, -dy, dz)).isAir();
                }
                if (open) return true;
            }
        }
        return false;
    }

    /**
     * Candidates beside a hole are preferred. If none qualify, the choice falls back to all
     * candidates.
     */
    public static Vec3 selectCandidatePreferringHoles(BlockGetter level, List<Vec3> candidates,
                                                      RandomSource random) {
        List<Vec3> besideHoles = new ArrayList<>();
        for (Vec3 candidate : candidates) {
            if (isBesideHole(level, candidate)) besideHoles.add(candidate);
        }
        return selectCandidate(besideHoles.isEmpty() ? candidates : besideHoles, random);
    }

    public static SpawnCandidateResult findSpawnCandidate(Player player, ServerLevel level,
                                                           double distance,
                                                           double minDistance,
                                                           double maxDistance,
                                                           int confirmedSightings,
                                                           RandomSource random) {
        int effectiveVD = effectiveViewDistance(player, level);
        // The ceiling is at least the requested distance but no more than 256, then also capped by
        // maxDistance. Example: distance 45, view 10 chunks, band 35–55 gives min(256, max(45,
        // 152)) = 152, capped to 55. With a custom distance of 200 and bounds 0–256, the ceiling
        // is 200 and the ladder is [200, 170, 140].
        double ceiling = Math.min(MAX_DISTANCE, Math.max(distance, effectiveVD * 16.0 - 8.0));
        ceiling = Math.min(ceiling, maxDistance);
        double floor = Math.min(minDistance, ceiling);
        List<Double> ladder = computeDistanceLadder(Mth.clamp(distance, floor, ceiling), floor, ceiling);
        // Y limits are fixed once from the player's position and applied both to the heightmap
        // surface and to the settled position.
        int minCandidateY = Mth.floor(player.getY()) - HEIGHT_TOLERANCE_BELOW_BLOCKS;
        int maxCandidateY = Mth.floor(player.getY()) + HEIGHT_TOLERANCE_ABOVE_BLOCKS;
        float playerYaw = player.getYRot();
        Vec3 playerEye = player.getEyePosition();

        // A null random falls back to the level's own random source for picking among candidates.
        RandomSource pickRandom = random != null ? random : level.getRandom();
        Sightline sightline = (from, to) -> LineOfSight.clear(level, from, to, player);
        int chunkRejections = 0;
        int heightRejections = 0;
        int skyRejections = 0;
        int clearanceRejections = 0;
        int collisionRejections = 0;
        int losRejections = 0;

        // Rungs are tried in ladder order. The first rung with any surviving candidate decides the
        // result, and later rungs are not sampled.
        for (double currentDistance : ladder) {
            List<Vec3> candidates = new ArrayList<>();
            for (double offset : PERIPHERAL_ANGLE_OFFSETS) {
                double sampleYaw = playerYaw + offset;
                // Pitch 0 gives a horizontal unit direction, so the offset point lies at
                // currentDistance on the ground plane from the player.
                Vec3 dir = Vec3.directionFromRotation(0.0f, (float) sampleYaw);
                double targetX = player.getX() + dir.x * currentDistance;
                double targetZ = player.getZ() + dir.z * currentDistance;
                BlockPos checkPos = BlockPos.containing(targetX, player.getY(), targetZ);

                if (!level.hasChunkAt(checkPos)) {
                    chunkRejections++;
                    continue;
                }
                // The heightmap gives the ground column height. The player's Y in checkPos only
                // matters for the chunk check.
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    checkPos.getX(), checkPos.getZ());
                if (surfaceY < minCandidateY || surfaceY > maxCandidateY) {
                    heightRejections++;
                    continue;
                }
                double centerX = checkPos.getX() + 0.5;
                double centerZ = checkPos.getZ() + 0.5;
                double seedY = surfaceY;
                BlockPos surfaceSkyPos = new BlockPos(checkPos.getX(), surfaceY + 1, checkPos.getZ());
                // The column is tested twice: once just above the heightmap surface, and again
                // above wherever settle leaves the feet, since settling can move the Y.
                if (TunnelWatcherEvent.isUnderground(level, surfaceSkyPos)) {
                    skyRejections++;
                    continue;
                }
                Vec3 spawnPos = WatcherSpawnColumn.settle(level, centerX, seedY, centerZ, 2.0);
                if (spawnPos == null) {
                    clearanceRejections++;
                    continue;
                }
                // Settling can shift the Y outside the window, so the height range is checked
                // again here.
                if (spawnPos.y < minCandidateY || spawnPos.y > maxCandidateY) {
                    heightRejections++;
                    continue;
                }
                BlockPos spawnBlockPos = BlockPos.containing(spawnPos);
                if (TunnelWatcherEvent.isUnderground(level, spawnBlockPos.above())) {
                    skyRejections++;
                    continue;
                }
                // A spot is kept if either the head or the torso point has a clear ray from the
                // player's eye.
                Visibility visibility = evaluateVisibility(sightline, playerEye, spawnPos);
                if (!visibility.any()) {
                    losRejections++;
                    continue;
                }
                candidates.add(spawnPos);
            }
            if (!candidates.isEmpty()) {
                Vec3 chosen = selectCandidatePreferringHoles(level, candidates, pickRandom);
                if (chosen != null) {
                    SpawnRejectionTally tally = new SpawnRejectionTally(
                        chunkRejections, heightRejections, skyRejections, clearanceRejections,
                        collisionRejections, losRejections);
                    LAST_GLOBAL_REJECTION_TALLY = tally;
                    // Visibility is recomputed for the chosen spot alone, because the candidate
                    // list does not keep each spot's earlier result.
                    return new SpawnCandidateResult(chosen, tally, evaluateVisibility(sightline, playerEye, chosen));
                }
            }
        }

        SpawnRejectionTally tally = new SpawnRejectionTally(
            chunkRejections, heightRejections, skyRejections, clearanceRejections,
            collisionRejections, losRejections);
        LAST_GLOBAL_REJECTION_TALLY = tally;
        LOGGER.debug("findSpawnPos failed at {} blocks: chunk={} height={} sky={} clearance={} collision={} los={}",
            String.format(Locale.ROOT, "%.1f", distance), chunkRejections, heightRejections,
            skyRejections, clearanceRejections, collisionRejections, losRejections);
        return new SpawnCandidateResult(null, tally, Visibility.NONE);
    }

    public static SpawnCandidateResult findSpawnCandidate(Player player, ServerLevel level,
                                                           double distance,
                                                           double minDistance,
                                                           double maxDistance,
                                                           int confirmedSightings) {
        return findSpawnCandidate(player, level, distance, minDistance, maxDistance,
            confirmedSightings, level.getRandom());
    }

    public static SpawnCandidateResult findSpawnCandidate(Player player, ServerLevel level,
                                                           double distance,
                                                           int confirmedSightings) {
        double fogEnd = PlayerFovTracker.getFogEnd(player != null ? player.getUUID() : null);
        return findSpawnCandidate(player, level, distance, fogEnd, confirmedSightings);
    }

    public static Vec3 findSpawnPosAt(Player player, ServerLevel level, double distance,
                                      double fogEnd, int confirmedSightings) {
        return findSpawnCandidate(player, level, distance, fogEnd, confirmedSightings).pos();
    }

    public static Vec3 findSpawnPosAt(Player player, ServerLevel level, double distance,
                                      int confirmedSightings) {
        return findSpawnCandidate(player, level, distance, confirmedSightings).pos();
    }

    public static Vec3 findSpawnPosAt(Player player, ServerLevel level, double distance) {
        return findSpawnPosAt(player, level, distance, 0);
    }

    /**
     * Runs the same column checks as findSpawnCandidate for one point, without the visibility
     * test. Every failing step returns null, and a pass returns the settled feet position.
     */
    public static Vec3 validateApproachPos(ServerLevel level, double targetX, double targetZ,
                                           double playerY) {
        BlockPos checkPos = BlockPos.containing(targetX, playerY, targetZ);
        if (!level.hasChunkAt(checkPos)) return null;
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            checkPos.getX(), checkPos.getZ());
        if (!isWithinHeightTolerance(surfaceY, playerY)) return null;
        double centerX = checkPos.getX() + 0.5;
        double centerZ = checkPos.getZ() + 0.5;
        double seedY = surfaceY;
        BlockPos surfaceSkyPos = new BlockPos(checkPos.getX(), surfaceY + 1, checkPos.getZ());
        if (TunnelWatcherEvent.isUnderground(level, surfaceSkyPos)) return null;
        Vec3 spawnPos = WatcherSpawnColumn.settle(level, centerX, seedY, centerZ, 2.0);
        if (spawnPos == null || !isWithinHeightTolerance(spawnPos.y, playerY)) return null;
        BlockPos spawnBlockPos = BlockPos.containing(spawnPos);
        if (TunnelWatcherEvent.isUnderground(level, spawnBlockPos.above())) return null;
        return spawnPos;
    }

    public static Vec3 findApproachPosition(ServerLevel level, Vec3 playerPos, Vec3 watcherPos,
                                            double minApproachDistance) {
        double dx = watcherPos.x - playerPos.x;
        double dz = watcherPos.z - playerPos.z;
        // Only horizontal distance counts. A watcher already within minApproachDistance, or
        // directly above or below the player, gets no approach.
        double currentDist = Math.sqrt(dx * dx + dz * dz);
        if (currentDist <= 1.0e-6 || currentDist <= minApproachDistance) return null;

        // Tries the 60% factor first and then values either side. The first factor whose computed
        // point passes validateApproachPos wins.
        double[] factors = {0.60, 0.54, 0.66};
        for (double factor : factors) {
            Vec3 candidate = WatcherEscalation.computeApproachPosition(
                playerPos, watcherPos, factor, minApproachDistance);
            if (candidate == null) continue;
            Vec3 validated = validateApproachPos(level, candidate.x, candidate.z, playerPos.y);
            if (validated != null) return validated;
        }
        return null;
    }

    public static Vec3 findApproachPosition(ServerLevel level, Vec3 playerPos, Vec3 watcherPos) {
        return findApproachPosition(level, playerPos, watcherPos, WatcherEscalation.MIN_APPROACH_DISTANCE);
    }

    /**
     * The destination counts as visible only if it is inside the away-angle cone and the ray from
     * the eye to it is clear. Either failure makes it hidden.
     */
    public static boolean isDestinationVisible(Player player, Vec3 destEye, ServerLevel level,
                                               double awayAngleDegrees) {
        if (!isLookingAt(player.getViewVector(1.0f), player.getEyePosition(), destEye, awayAngleDegrees)) {
            return false;
        }
        return LineOfSight.clear(level, player.getEyePosition(), destEye, player);
    }

    public static boolean isDestinationVisible(Player player, Vec3 destEye, ServerLevel level) {
        double awayAngle = PlayerFovTracker.getAwayAngle(player != null ? player.getUUID() : null);
        return isDestinationVisible(player, destEye, level, awayAngle);
    }

    /**
     * Gating applies only at progression 3 or lower. Example: progression 2, first sighting not
     * yet seen and gameTime 4000 gives FIRST_GLIMPSE_TOO_EARLY. At progression 4 the result is
     * NONE whatever the other inputs are.
     */
    public static RefusalReason earlyGlimpseRefusal(long progression,
                                                    boolean firstSightingSeen,
                                                    long gameTime) {
        if (progression > FIRST_GLIMPSE_MAX_PROGRESSION) return RefusalReason.NONE;
        if (firstSightingSeen) return RefusalReason.FIRST_SIGHTING_ALREADY_SEEN;
        if (gameTime < FIRST_GLIMPSE_MIN_GAME_TIME) return RefusalReason.FIRST_GLIMPSE_TOO_EARLY;
        return RefusalReason.NONE;
    }

    public RefusalReason getRefusalReason() {
        return refusalReason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case FIRST_SIGHTING_ALREADY_SEEN -> "the first glimpse has already been seen; the Watcher waits for act 2";
            case FIRST_GLIMPSE_TOO_EARLY -> "too early for the first glimpse";
        };
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Reset first so that getCanStartFailureReason reports on this call and not a stale
        // refusal.
        refusalReason = RefusalReason.NONE;
        // An already present watcher, for example one set through setWatcherForTesting, skips
        // every check.
        if (watcherUuid != null) return true;

        refusalReason = earlyGlimpseRefusal(
            ctx.persistentState().getProgression(),
            ctx.persistentState().isFirstSightingSeen(),
            ctx.gameTime()
        );
        if (refusalReason != RefusalReason.NONE) return false;

        if (ctx.level() == null) return refuse("level is null");
        int sightings = ctx.persistentState().getWatcherSightings(ctx.gameTime());

        // A target preset through setTargetPlayer or a previous canStart is tried alone. No other
        // player is considered when it fails.
        if (cachedTargetPlayerUuid != null) {
            Player targeted = ctx.level().getPlayerByUUID(cachedTargetPlayerUuid);
            if (targeted == null || !targeted.isAlive()) {
                return refuse("player is not alive");
            }
            if (TunnelWatcherEvent.isUnderground(ctx.level(), targeted.blockPosition())) {
                return refuse("player is underground");
            }
            SpawnCandidateResult result = findSightingsCandidate(targeted, ctx.level(),
                customDistance, sightings, ctx.random());
            lastRejectionTally = result.tally();
            if (result.pos() != null) {
                cachedSpawnPos = result.pos();
                return true;
            }
            return refuse("no hidden spawn spot: " + result.tally());
        }

        // Recorded up front so that an empty player list still leaves a reason. Each skipped
        // player then notes a more specific one.
        noteRefusal("no player");
        List<ServerPlayer> shuffled = EventPlayers.shuffled(ctx.level(), ctx);
        for (ServerPlayer player : shuffled) {
            if (!player.isAlive()) {
                noteRefusal("player is not alive");
                continue;
            }
            if (TunnelWatcherEvent.isUnderground(ctx.level(), player.blockPosition())) {
                noteRefusal("player is underground");
                continue;
            }
            SpawnCandidateResult result = findSightingsCandidate(player, ctx.level(),
                customDistance, sightings, ctx.random());
            // Overwritten for each player tried, so after a full failure it holds the tally for
            // the last player in the shuffled order.
            lastRejectionTally = result.tally();
            if (result.pos() != null) {
                cachedTargetPlayerUuid = player.getUUID();
                cachedSpawnPos = result.pos();
                return true;
            }
            noteRefusal("no hidden spawn spot: " + result.tally());
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        startedAtProgression = ctx.persistentState().getProgression();

        // Precedence: a tier-C override wins and implies tier B; otherwise a tier-B override
        // applies with tier C off; otherwise tier C is rolled first and tier B only if that roll
        // fails. Eligibility in each roll depends on the sighting count.
        if (tierCOverride != null) {
            tierC = tierCOverride;
            if (tierC) {
                tierB = true;
            } else if (tierBOverride != null) {
                tierB = tierBOverride;
            } else {
                int sightings = ctx.persistentState().getWatcherSightings(ctx.gameTime());
                tierB = WatcherEscalation.tierBEligible(sightings) && ctx.random().nextDouble() < WatcherEscalation.TIER_B_CHANCE;
            }
        } else if (tierBOverride != null) {
            tierB = tierBOverride;
            tierC = false;
        } else {
            int sightings = ctx.persistentState().getWatcherSightings(ctx.gameTime());
            if (WatcherEscalation.tierCEligible(sightings) && ctx.random().nextDouble() < WatcherEscalation.TIER_C_CHANCE) {
                tierC = true;
                tierB = true;
            } else {
                tierC = false;
                tierB = WatcherEscalation.tierBEligible(sightings) && ctx.random().nextDouble() < WatcherEscalation.TIER_B_CHANCE;
            }
        }
        // Counters are reset before the early return below, so a preset watcher still starts from
        // clean per-run state.
        consecutiveAwayTicks = 0;
        sightingConfirmed = false;
        staredTicks = 0;
        glimpseViewTicks = 0;
        glimpseLookedAway = false;
        approachesUsed = 0;
        approachDeferred = false;
        awaitingReconfirm = false;
        reconfirmTicks = 0;

        if (watcherUuid != null) return;

        ServerLevel level = ctx.level();
        if (level == null) throw new IllegalStateException("Cannot start Watcher sighting without level");
        int sightings = ctx.persistentState().getWatcherSightings(ctx.gameTime());

        ServerPlayer target = cachedTargetPlayerUuid != null
            ? (level.getPlayerByUUID(cachedTargetPlayerUuid) instanceof ServerPlayer sp ? sp : null)
            : null;
        Vec3 spawnPos = cachedSpawnPos;

        // The cache may be stale if the target died, left, or canStart ran on another instance. In
        // that case the search over shuffled players runs again.
        if (target == null || !target.isAlive() || spawnPos == null) {
            List<ServerPlayer> shuffled = EventPlayers.shuffled(level, ctx);
            for (ServerPlayer player : shuffled) {
                if (player.isAlive() && !TunnelWatcherEvent.isUnderground(level, player.blockPosition())) {
                    SpawnCandidateResult result = findSightingsCandidate(player, level,
                        customDistance, sightings, ctx.random());
                    lastRejectionTally = result.tally();
                    if (result.pos() != null) {
                        target = player;
                        spawnPos = result.pos();
                        break;
                    }
                }
            }
        }

        if (target != null && spawnPos != null) {
            WatcherEntity watcher = WatcherEntity.createTurnedTo(level, spawnPos, target, this);
            if (watcher == null) throw new IllegalStateException("Failed to instantiate Watcher entity");
            watcherUuid = watcher.getUUID();
            targetPlayerUuid = target.getUUID();
            level.addFreshEntity(watcher);
        } else {
            // Reached only when no player produced a spawn spot. The event cannot run without an
            // entity, so it fails loudly.
            throw new IllegalStateException(
                "Failed to find valid target player or spawn position for Watcher sighting");
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null || watcherUuid == null) {
            cancel(ctx);
            return;
        }

        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null) {
            // With nobody in the level the tick is skipped rather than cancelled, so the event can
            // resume when a player is present again.
            if (ctx.level().players().isEmpty()) return;
            cancel(ctx);
            return;
        }
        if (!player.isAlive()) {
            cancel(ctx);
            return;
        }
        // Resolves the entity by UUID. A null result, for an entity that is gone or for which
        // settledWatcher returns null, cancels the run.
        Entity watcher = WatcherSpawnColumn.settledWatcher(ctx.level(), watcherUuid, 4.0);
        if (watcher == null) {
            cancel(ctx);
            return;
        }

        if (tierB) {
            double awayAngle = PlayerFovTracker.getAwayAngle(targetPlayerUuid);
            // The player counts as looking away when the watcher's eye is outside the away-angle
            // cone or the ray to it is blocked.
            boolean lookingAway = !isLookingAt(player.getViewVector(1.0f), player.getEyePosition(),
                watcher.getEyePosition(), awayAngle)
                || !LineOfSight.clear(ctx.level(), player.getEyePosition(), watcher.getEyePosition(), player);

            if (lookingAway) {
                if (awaitingReconfirm) {
                    reconfirmTicks++;
                } else {
                    consecutiveAwayTicks++;
                }

                // Approaches need tier C, a confirmed sighting, no pending reconfirmation and
                // enough consecutive away ticks, and stop after MAX_APPROACHES.
                if (tierC && sightingConfirmed && !awaitingReconfirm
                    && consecutiveAwayTicks >= WatcherEscalation.LOOK_AWAY_TICKS_REQUIRED) {
                    if (approachesUsed < WatcherEscalation.MAX_APPROACHES) {
                        double playerFogEnd = PlayerFovTracker.getFogEnd(targetPlayerUuid);
                        Vec3 destPos = findApproachPosition(ctx.level(), player.position(), watcher.position(),
                            WatcherEscalation.minApproachDistance(playerFogEnd));
                        if (destPos != null
                            && WatcherSpawnColumn.isSpawnColumnClear(ctx.level(), destPos)) {
                            Vec3 destEye = destPos.add(0.0, watcher.getEyeHeight(), 0.0);
                            // The watcher moves only to a spot the player could not currently see.
                            // Otherwise the approach is deferred and retried on later away ticks.
                            if (!isDestinationVisible(player, destEye, ctx.level(), awayAngle)) {
                                float yaw = WatcherEntity.computeLookYaw(destEye, player.getEyePosition());
                                float pitch = WatcherEntity.computeLookPitch(destEye, player.getEyePosition());
                                if (watcher instanceof WatcherEntity we) {
                                    we.approachTeleportTo(ctx.level(), destPos, yaw, pitch);
                                } else {
                                    watcher.teleportTo(ctx.level(), destPos.x, destPos.y, destPos.z,
                                        Set.of(), yaw, pitch);
                                }
                                // After a move, the away count restarts and the run waits for the
                                // player to look back, so the next approach needs a fresh
                                // confirmation.
                                approachesUsed++;
                                consecutiveAwayTicks = 0;
                                approachDeferred = false;
                                awaitingReconfirm = true;
                                reconfirmTicks = 0;
                            } else {
                                approachDeferred = true;
                            }
                        } else {
                            approachDeferred = false;
                        }
                    } else {
                        approachDeferred = false;
                    }
                }
            } else {
                // Confirmation needs a body sample within 10° of the view direction, a narrower
                // test than the away angle used for lookingAway.
                if (!sightingConfirmed && lookedAtBodyPoint(player.getViewVector(1.0f),
                    player.getEyePosition(), watcher, CONFIRM_LOOK_ANGLE_DEGREES) != null) {
                    sightingConfirmed = true;
                    DebugLog.perception(player, "watcher sighting", "seen");
                }
                if (sightingConfirmed) staredTicks++;
                // Any tick the player looks back clears the away streak, any deferral and any
                // pending reconfirmation.
                consecutiveAwayTicks = 0;
                approachDeferred = false;
                awaitingReconfirm = false;
                reconfirmTicks = 0;
            }
        } else {
            // Peripheral glimpse: sighted only tracks whether the Watcher
            // is raycast-visible from the eye; dwelling confirms.
            if (ticksActive() % LOOK_CHECK_INTERVAL_TICKS == 0) {
                // LOOK_CHECK_INTERVAL_TICKS is 1, so this runs every tick. With
                // GLIMPSE_CONFIRM_TICKS at 1, the first tick with a visible body point confirms.
                boolean inView = visibleBodyPoint(ctx.level(), player, watcher,
                    CONFIRM_LOOK_ANGLE_DEGREES) != null;
                if (inView) {
                    glimpseViewTicks++;
                    if (!sightingConfirmed && glimpseViewTicks >= GLIMPSE_CONFIRM_TICKS) {
                        sightingConfirmed = true;
                        DebugLog.perception(player, "watcher sighting", "seen");
                    }
                } else if (sightingConfirmed) {
                    // Once confirmed, losing sight is remembered rather than resetting the dwell,
                    // and isGlimpseOver ends the glimpse on it.
                    glimpseLookedAway = true;
                } else {
                    // Losing line of sight before confirmation restarts the dwell.
                    glimpseViewTicks = 0;
                }
            }
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // The unseen timeout is checked first, so an unconfirmed run ends at 600 ticks whatever
        // its tier.
        if (!sightingConfirmed && ticksActive() >= UNSEEN_TIMEOUT_TICKS) {
            if (DebugLog.isEnabled() && ctx.level() != null && targetPlayerUuid != null) {
                DebugLog.perception(ctx.level().getPlayerByUUID(targetPlayerUuid),
                    "watcher sighting", "unseen timeout");
            }
            return true;
        }
        if ((tierB || tierC)
            && WatcherEscalation.staredTooLong(sightingConfirmed, staredTicks)) {
            return true;
        }
        if (tierC) {
            // While awaiting reconfirmation after an approach, tier C ends only when enough away
            // ticks pass without the player looking back.
            if (awaitingReconfirm) return reconfirmTicks >= WatcherEscalation.RECONFIRM_WINDOW_TICKS;
            if (approachDeferred) return false;
            return WatcherEscalation.shouldCompleteTierB(sightingConfirmed, consecutiveAwayTicks,
                WatcherEscalation.LOOK_AWAY_TICKS_REQUIRED);
        }
        if (tierB) {
            return WatcherEscalation.shouldCompleteTierB(sightingConfirmed, consecutiveAwayTicks,
                WatcherEscalation.LOOK_AWAY_TICKS_REQUIRED);
        }
        return isGlimpseOver(sightingConfirmed, glimpseLookedAway, glimpseViewTicks);
    }

    /**
     * Ends a confirmed glimpse when the player lost sight after confirming, or after 5 ticks in
     * view. Example: confirmed on the first in-view tick, it ends when glimpseViewTicks reaches 5.
     */
    public static boolean isGlimpseOver(boolean confirmed, boolean lookedAway, int viewTicks) {
        return confirmed && (lookedAway || viewTicks >= GLIMPSE_HOLD_TICKS);
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Unconfirmed runs record nothing.
        if (sightingConfirmed) {
            // Progression is added only for runs started past the early stage. Early-stage
            // confirmations mark the first sighting but do not advance progression.
            if (startedAtProgression > FIRST_GLIMPSE_MAX_PROGRESSION) {
                ctx.persistentState().addProgression(2L, EVENT_ID);
            }
            ctx.persistentState().recordWatcherSighting(ctx.gameTime());
            ctx.persistentState().setFirstSightingSeen(true);
        }
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Clearing the cached target and spot as well makes the next canStart search again instead
        // of reusing this run's choice.
        EventEntities.discard(ctx.level(), watcherUuid);
        watcherUuid = null;
        targetPlayerUuid = null;
        cachedTargetPlayerUuid = null;
        cachedSpawnPos = null;
    }

    // ── Test accessors ─────────────────────────────────────────

    public UUID getWatcherUuid() { return watcherUuid; }
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    public boolean isSightingConfirmed() { return sightingConfirmed; }

    @VisibleForTesting
    public void setWatcherForTesting(UUID watcherUuid, UUID targetPlayerUuid) {
        this.watcherUuid = watcherUuid;
        this.targetPlayerUuid = targetPlayerUuid;
    }

    @VisibleForTesting
    public void setSightingConfirmedForTesting(boolean confirmed) {
        this.sightingConfirmed = confirmed;
    }

    public long getStartedAtProgression() { return startedAtProgression; }

    @VisibleForTesting
    public void setStartedAtProgressionForTesting(long progression) {
        this.startedAtProgression = progression;
    }

    public boolean isTierB() { return tierB; }

    /**
     * Turning tier B off also forces tier C off, because tier C without tier B is never produced.
     */
    @VisibleForTesting
    public void setTierBForTesting(boolean tierB) {
        this.tierBOverride = tierB;
        this.tierB = tierB;
        if (!tierB) {
            this.tierC = false;
            this.tierCOverride = false;
        }
    }

    public boolean isTierC() { return tierC; }

    /**
     * Turning tier C on also forces tier B on. Turning it off leaves any existing tier-B override
     * in place.
     */
    @VisibleForTesting
    public void setTierCForTesting(boolean tierC) {
        this.tierCOverride = tierC;
        this.tierC = tierC;
        if (tierC) {
            this.tierB = true;
            this.tierBOverride = true;
        }
    }

    public int getApproachesUsed() { return approachesUsed; }
    public int getConsecutiveAwayTicks() { return consecutiveAwayTicks; }
    public boolean isAwaitingReconfirm() { return awaitingReconfirm; }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    @Override
    public boolean retriesQuicklyWhenMissed() {
        return true;
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The override is chosen from whether this run confirmed a sighting, so unseen runs can
        // get a different retry delay.
        return retryCooldownIfUnconfirmed(sightingConfirmed);
    }
}
