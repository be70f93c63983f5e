package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Cave Glimpse Event. The player glimpses a watcher-like figure in a dark cave.
 *
 * <p>The event sends a 0.25-second watcher hallucination at a dark cave spot. A progression
 * tick is recorded once the glimpse has fired.
 *
 * <p><b>Gates:</b> player underground × candidate block light ≤ 7 and no sky light × candidate
 * off-centre ≥ 15° (≤ 35°) × destination visible.
 */
public class CaveGlimpseEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "cave_glimpse");

    // ── Constants ──

    /** Glimpse duration in milliseconds for the clientbound effect. */
    public static final int HALLUCINATION_DURATION_MS = 250;

    /** Maximum block light level for a dark spot. */
    public static final int DARK_MAX_BLOCK_LIGHT = 7;

    /** Minimum distance from the player for a candidate position. */
    public static final double MIN_CANDIDATE_DISTANCE = 8.0;

    /** Maximum distance from the player for a candidate position. */
    public static final double MAX_CANDIDATE_DISTANCE = 20.0;

    /** Maximum number of candidate spots to collect during canStart. */
    public static final int MAX_CANDIDATES = 6;

    /** Window after a tracked torch is taken during which it remains a high-priority candidate. */
    public static final int TORCH_PREFERENCE_WINDOW_TICKS = 6_000;

    /** Minimum distance for a taken torch to be preferred as a candidate. */
    public static final double TORCH_PREFERENCE_MIN_DISTANCE = 8.0;

    /** Maximum distance for a taken torch to be preferred as a candidate. */
    public static final double TORCH_PREFERENCE_MAX_DISTANCE = 24.0;

    /** Search radius in blocks around the taken torch position for a dark candidate. */
    public static final double TORCH_PREFERENCE_RADIUS = 3.0;

    /** Maximum random sampling attempts for natural candidates. */
    public static final int NATURAL_SAMPLE_ATTEMPTS = 32;

    /** Minimum off-centre angle for the glimpse. */
    public static final double OFF_CENTRE_INNER_ANGLE = 15.0;

    /** Maximum off-centre angle for the glimpse. */
    public static final double OFF_CENTRE_OUTER_ANGLE = 35.0;

    /** Eye height added to a candidate's feet for visibility and view-angle checks. */
    public static final double EYE_HEIGHT = 1.62;

    /** Tick interval when polling for firing conditions. */
    public static final int CHECK_INTERVAL_TICKS = 2;

    private static final double SETTLE_MAX_DROP = 4.0;

    public enum RefusalReason {
        NONE,
        NO_PLAYER,
        NOT_UNDERGROUND,
        NO_DARK_SPOT
    }

    /**
     * Sends a watcher hallucination clientbound payload. Replaceable for tests.
     */
    @FunctionalInterface
    public interface HallucinationSender {
        void send(ServerPlayer player, Vec3 feetPos, float yaw, int durationMs);
    }

    // ── Internal state ──

    private UUID targetPlayerUuid;
    private final List<Vec3> candidates = new ArrayList<>();
    private String candidateSource = "natural";
    private boolean fired;
    private double fireAngle;
    private int ticksWaited;
    private boolean blockLightCheckEnabled = true;
    private RefusalReason refusalReason = RefusalReason.NONE;

    private HallucinationSender sender = CaveGlimpseEvent::defaultSender;

    public CaveGlimpseEvent(EventConfig config) {
        super(config);
    }

    /**
     * Creates a default CaveGlimpseEvent config suitable for registration.
     * Starting requires an underground player and at least one dark candidate spot.
     *
     * @return a new EventConfig with the default cave glimpse event setup
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                8,                                 // [weight]
                EventCategory.EXCLUSIVE,
                36_000,                            // [globalCooldownTicks] (30 min)
                400,                                // [minLevelTicks]
                2400,                               // [maxLevelTicks]
                Optional.of(Level.OVERWORLD),
                1,                                  // [rolls]
                5L,                                 // [minProgression]
                List.of()                           // [blacklist]
        );
    }

    /**
     * Checks whether a candidate position is a good cave glimpse spot.
     *
     * @param blockLight  block light level at the candidate block
     * @param skyLight    sky light level at the candidate block
     * @param underground true when the candidate is underground
     * @param settled     true when the candidate is supported ground with air space
     * @return true when dark and underground enough
     */
    public static boolean isDarkCandidate(int blockLight, int skyLight, boolean underground, boolean settled) {
        return blockLight <= DARK_MAX_BLOCK_LIGHT
                && skyLight == 0
                && underground
                && settled;
    }

    /**
     * Checks whether a destination is off-centre: within the away angle (clamped to 35°) but
     * ≥ 15° away from the player's look direction.
     *
     * @param lookVec         normalized player look direction
     * @param eyePos          player eye position
     * @param targetEye       target eye position at the destination feet + 1.62
     * @param awayAngleDegrees the player's current away angle
     * @return true when the destination lies between the inner and outer angle
     */
    public static boolean isOffCentre(Vec3 lookVec, Vec3 eyePos, Vec3 targetEye, double awayAngleDegrees) {
        // The outer bound is the smaller of 35° and the away angle. When the away angle is 15° or
        // less, no position can satisfy both tests.
        double outerAngle = Math.min(OFF_CENTRE_OUTER_ANGLE, awayAngleDegrees);
        return WatcherSightingEvent.isLookingAt(lookVec, eyePos, targetEye, outerAngle)
                && !WatcherSightingEvent.isLookingAt(lookVec, eyePos, targetEye, OFF_CENTRE_INNER_ANGLE);
    }

    /**
     * Computes the angle in degrees between the player's view vector and the target direction.
     *
     * @param lookVec   normalized player look direction vector
     * @param eyePos    player eye position
     * @param targetPos target position
     * @return angle in degrees (0 = looking straight at, 180 = behind)
     */
    public static double computeViewAngle(Vec3 lookVec, Vec3 eyePos, Vec3 targetPos) {
        Vec3 toTarget = targetPos.subtract(eyePos);
        // A null look vector, or a target almost at the eye, yields 0 instead of a NaN from
        // normalizing a zero vector.
        if (lookVec == null || toTarget.lengthSqr() < 1.0e-6) {
            return 0.0;
        }
        double dot = lookVec.normalize().dot(toTarget.normalize());
        // The dot product is clamped, because rounding can push it slightly past ±1, where acos
        // would return NaN.
        return Math.toDegrees(Math.acos(Mth.clamp(dot, -1.0, 1.0)));
    }

    /**
     * Returns true when the most recently taken tracked torch should be considered as a candidate
     * for the target player.
     */
    public static boolean shouldPreferLastTakenTorch(
            UUID targetPlayer,
            UUID lastTakenPlayer,
            long lastTakenGameTime,
            long gameTime,
            double distance
    ) {
        if (targetPlayer == null || lastTakenPlayer == null || !targetPlayer.equals(lastTakenPlayer)) {
            return false;
        }
        long age = gameTime - lastTakenGameTime;
        // A negative age, where the game time is earlier than the take, is rejected together with
        // anything 6000 ticks or older.
        if (age < 0L || age >= TORCH_PREFERENCE_WINDOW_TICKS) {
            return false;
        }
        return distance >= TORCH_PREFERENCE_MIN_DISTANCE && distance <= TORCH_PREFERENCE_MAX_DISTANCE;
    }

    @VisibleForTesting
    public void setHallucinationSenderForTesting(HallucinationSender sender) {
        this.sender = sender != null ? sender : CaveGlimpseEvent::defaultSender;
    }

    @VisibleForTesting
    public void setCandidatesForTesting(List<Vec3> candidates) {
        this.candidates.clear();
        if (candidates != null) {
            this.candidates.addAll(candidates);
        }
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    @VisibleForTesting
    public void setBlockLightCheckEnabledForTesting(boolean enabled) {
        this.blockLightCheckEnabled = enabled;
    }

    public boolean isFired() { return fired; }

    public RefusalReason getRefusalReason() {
        return refusalReason;
    }

    private static void defaultSender(ServerPlayer player, Vec3 feetPos, float yaw, int durationMs) {
        ModNetwork.sendWatcherHallucination(player, feetPos.x, feetPos.y, feetPos.z, yaw, durationMs);
    }

    // ── Lifecycle hooks ──

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_PLAYER -> "no valid player found";
            case NOT_UNDERGROUND -> "player is not underground";
            case NO_DARK_SPOT -> "no dark spot found";
        };
    }

    @Override
    public String debugDetails() {
        return "fired=" + fired
                + ", source=" + candidateSource
                + ", candidates=" + candidates.size()
                + ", fireAngle=" + String.format(Locale.ROOT, "%.1f", fireAngle)
                + ", ticksWaited=" + ticksWaited;
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = RefusalReason.NONE;
            return false;
        }

        // Once a target and candidates exist, later checks pass without resampling. Until cleanup,
        // the same spots are reused.
        if (targetPlayerUuid != null && !candidates.isEmpty()) {
            refusalReason = RefusalReason.NONE;
            return true;
        }

        ServerLevel level = ctx.level();
        List<ServerPlayer> shuffled = EventPlayers.shuffled(level, ctx);
        Player target = null;
        for (ServerPlayer candidate : shuffled) {
            if (candidate != null && candidate.isAlive()) {
                target = candidate;
                break;
            }
        }
        if (target == null) {
            refusalReason = RefusalReason.NO_PLAYER;
            return false;
        }

        // The target is stored before the underground test. A refusal here still leaves
        // targetPlayerUuid set, but candidates stays empty, so the fast path above is not taken.
        targetPlayerUuid = target.getUUID();
        if (!TunnelWatcherEvent.isUnderground(level, target.blockPosition())) {
            refusalReason = RefusalReason.NOT_UNDERGROUND;
            return false;
        }
        candidates.clear();
        candidateSource = "natural";
        // The torch candidate goes first in the list, so onTick tries it before any natural spot.
        // The natural sampling then only fills up to 6 in total.
        if (addTorchPreferenceCandidate(level, target, ctx)) {
            candidateSource = "torch";
        }
        addNaturalCandidates(level, target, ctx);
        if (candidates.isEmpty()) {
            refusalReason = RefusalReason.NO_DARK_SPOT;
            return false;
        }

        // Fire bookkeeping is reset only when a fresh candidate set was built.
        fired = false;
        fireAngle = 0.0;
        ticksWaited = 0;
        refusalReason = RefusalReason.NONE;
        return true;
    }

    private boolean addTorchPreferenceCandidate(ServerLevel level, Player player, EventContext ctx) {
        EventDirectorSavedData.TakenTorch lastTaken = ctx.persistentState().getLastTakenTorch();
        if (lastTaken == null) {
            return false;
        }
        // The distance is measured to the block centre of the taken torch and must fall between 8
        // and 24 blocks.
        double distance = Math.sqrt(player.distanceToSqr(Vec3.atCenterOf(lastTaken.pos())));
        if (!shouldPreferLastTakenTorch(player.getUUID(), lastTaken.player(), lastTaken.gameTime(), ctx.gameTime(), distance)) {
            return false;
        }

        // Probes cover a 7×5×7 box around the torch, which is ±3 horizontally and ±2 vertically.
        // The first dark spot found is accepted.
        int radius = (int) TORCH_PREFERENCE_RADIUS;
        for (BlockPos probe : BlockPos.betweenClosed(
                lastTaken.pos().offset(-radius, -2, -radius),
                lastTaken.pos().offset(radius, 2, radius))) {
            // Torch spots skip the not-visible requirement, unlike natural ones, so a spot the
            // player can already see may still be used.
            Vec3 dark = findDarkCandidate(level, player, probe.getX() + 0.5, probe.getY(), probe.getZ() + 0.5, false);
            if (dark != null) {
                candidates.add(dark);
                return true;
            }
        }
        return false;
    }

    private void addNaturalCandidates(ServerLevel level, Player player, EventContext ctx) {
        int attempts = 0;
        // The loop is capped by both the number of spots and the number of attempts, so a
        // dense-lit cave gives up after 32 samples.
        while (candidates.size() < MAX_CANDIDATES && attempts < NATURAL_SAMPLE_ATTEMPTS) {
            attempts++;
            double angle = ctx.random().nextDouble() * Math.PI * 2.0;
            // The radius is spread evenly between 8 and 20 blocks. Settling can then move the
            // spot, so the distance is checked again after settling.
            double distance = MIN_CANDIDATE_DISTANCE
                    + ctx.random().nextDouble() * (MAX_CANDIDATE_DISTANCE - MIN_CANDIDATE_DISTANCE);
            double x = player.getX() + Math.sin(angle) * distance;
            double z = player.getZ() + Math.cos(angle) * distance;
            // Sampling starts one block above the player's feet, and the spot then settles down at
            // most 4 blocks.
            Vec3 dark = findDarkCandidate(level, player, x, player.getY() + 1.0, z, true);
            if (dark != null) {
                candidates.add(dark);
            }
        }
    }

    private static Vec3 findDarkCandidate(ServerLevel level, Player player, double x, double seedY, double z,
                                          boolean requireNotVisible) {
        Vec3 settled = WatcherSpawnColumn.settle(level, x, seedY, z, SETTLE_MAX_DROP);
        if (settled == null || !WatcherSpawnColumn.isSupported(level, settled)) {
            return null;
        }
        BlockPos pos = BlockPos.containing(settled);
        if (!isDarkCandidate(
                level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos),
                TunnelWatcherEvent.isUnderground(level, pos),
                true)) {
            return null;
        }
        // Distance is rechecked on the settled position, because settling can push a spot outside
        // the 8 to 20 block range.
        double distance = Math.sqrt(player.distanceToSqr(settled));
        if (distance < MIN_CANDIDATE_DISTANCE || distance > MAX_CANDIDATE_DISTANCE) {
            return null;
        }
        // Natural spots must start out unseen. The glimpse then fires only once the spot becomes
        // visible in onTick.
        if (requireNotVisible
                && WatcherSightingEvent.isDestinationVisible(player, settled.add(0.0, EYE_HEIGHT, 0.0), level)) {
            return null;
        }
        return settled;
    }

    @Override
    protected void onStart(EventContext ctx) {
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }

        // Conditions are polled every 2 ticks. After firing, the event waits for completion
        // without sending again.
        if (fired || ticksActive() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        ServerLevel level = ctx.level();
        Player targeted = level.getPlayerByUUID(targetPlayerUuid);
        if (targeted == null || !targeted.isAlive()) {
            cancel(ctx);
            return;
        }
        // A player that is not a ServerPlayer is skipped without cancelling, so the event keeps
        // waiting.
        if (!(targeted instanceof ServerPlayer player)) {
            return;
        }
        if (!TunnelWatcherEvent.isUnderground(level, player.blockPosition())) {
            return;
        }

        Vec3 playerEye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        double awayAngle = Math.min(OFF_CENTRE_OUTER_ANGLE, PlayerFovTracker.getAwayAngle(player.getUUID()));
        for (Iterator<Vec3> iterator = candidates.iterator(); iterator.hasNext();) {
            Vec3 feet = iterator.next();
            BlockPos pos = BlockPos.containing(feet);
            // A spot that has since been lit above 7 is dropped for good. Sky light is not
            // rechecked here.
            if (blockLightCheckEnabled && level.getBrightness(LightLayer.BLOCK, pos) > DARK_MAX_BLOCK_LIGHT) {
                iterator.remove();
                continue;
            }

            Vec3 candidateEye = feet.add(0.0, EYE_HEIGHT, 0.0);
            // Spots that are not visible or not off-centre are kept for later polls. Only the
            // first spot that passes fires.
            if (!WatcherSightingEvent.isDestinationVisible(player, candidateEye, level)) {
                continue;
            }
            if (!isOffCentre(look, playerEye, candidateEye, awayAngle)) {
                continue;
            }

            // The figure's yaw is computed to face the player's eyes from its feet.
            float yaw = WatcherEntity.computeLookYaw(feet, player.getEyePosition());
            sender.send(player, feet, yaw, HALLUCINATION_DURATION_MS);
            fired = true;
            fireAngle = computeViewAngle(look, playerEye, candidateEye);
            ticksWaited = ticksActive();
            return;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return fired;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Null checks on ctx and its persistent state guard against a partial test context before
        // progression is added.
        if (fired && ctx != null && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(fired);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        targetPlayerUuid = null;
        candidates.clear();
        candidateSource = "natural";
        fireAngle = 0.0;
        ticksWaited = 0;
    }

    /** Test helper — forces the fired flag. */
    @VisibleForTesting
    public void setFiredForTesting(boolean fired) {
        this.fired = fired;
    }
}
