/*
 * Plays a short run of footstep sounds that close in on a player once they stop walking, as a
 * concurrent world event. canStart checks the level, the dimension, player eligibility and a quiet
 * check, and it reserves the chosen player's UUID so that onStart targets the same player. onTick
 * then drives a state machine. TRACKING counts consecutive still ticks. TRAILING places each step
 * from the stop position and yaw, at a distance that shrinks toward MIN_DISTANCE_CLAMP, with tick
 * gaps between steps. FINISHED ends the run. Walking away, mounting or a quiet-wait timeout ends
 * it early, and progression is added only when at least one step was delivered and nothing
 * aborted.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.QuietWait;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Trailing Footsteps
 *
 * Category: concurrent
 * Behavior:
 * - When the target player stands still for STILL_TICKS_REQUIRED ticks, remember the stop position and yaw.
 * - Then a short sequence of footsteps approaches the stop position with spaced delays.
 * - Stops if the player travels beyond BREAK_DISTANCE from the stop position or becomes a passenger.
 * - Never targets spectators, players in the air or passengers.
 * - Each step waits until the player is quiet.
 */
public class TrailingFootstepsEvent extends WorldEvent {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The current phase of onTick. Only onStart puts it back to TRACKING; onCleanup leaves it as
     * it is.
     */
    public enum State {
        /** Target player is tracked, waiting for them to stand still. */
        TRACKING,
        /** Trailing footsteps are being played. */
        TRAILING,
        /** Event is done or cancelled. */
        FINISHED
    }

    /**
     * Why the last canStart call said no. getCanStartFailureReason turns it into text, and NONE
     * falls back to the superclass message.
     */
    public enum RefusalReason {
        NONE,
        NO_LEVEL,
        WRONG_DIMENSION,
        NO_ELIGIBLE_PLAYER,
        PLAYER_NOT_ALIVE,
        PLAYER_SPECTATOR,
        PLAYER_IN_AIR,
        PLAYER_IS_PASSENGER,
        QUIET
    }

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "trailing_footsteps");

    /**
     * Default start distance in blocks, used before a per-event distance is rolled.
     * Weighted step distances are measured backward from here toward {@link #MIN_DISTANCE_CLAMP}.
     */
    public static final double DEFAULT_START_DISTANCE = 5.5;
    /**
     * Alias of the default distance. The fixed-geometry overloads use it, and onStart resets
     * startDistance to it before a per-event value is rolled.
     */
    public static final double START_DISTANCE = DEFAULT_START_DISTANCE;
    public static final double MIN_START_DISTANCE = 5.0;
    public static final double MAX_START_DISTANCE = 6.0;

    /**
     * Closest distance (blocks) from the stop position at which a step is placed.
     */
    public static final double MIN_DISTANCE_CLAMP = 2.5;

    /**
     * MIN_STEPS and MAX_TRAILING_STEPS bound totalSteps. The roll in onTick gives 2 or 3, because
     * nextInt(3 - 2 + 1) yields 0 or 1.
     */
    public static final int MIN_STEPS = 2;
    public static final int MAX_TRAILING_STEPS = 3;
    /** Number of stride weights used by the default geometry. */
    public static final int GEOMETRY_STEP_COUNT = 4;
    /**
     * The still ticks must be consecutive, because any tick that isn't still resets the counter to
     * zero.
     */
    public static final int STILL_TICKS_REQUIRED = 10; // 0.5 seconds
    /**
     * Checked as a squared horizontal distance against the stop position, so height changes never
     * break the run.
     */
    public static final double BREAK_DISTANCE = 1.0; // If player moves > 1 block from stop, break
    public static final int DURATION_TICKS = 2400; // 120 seconds
    /** Extra volume multiplier for trailing footsteps. */
    public static final float TRAILING_STEP_VOLUME_MULTIPLIER = 3.5f;

    /**
     * Relative distance weight of each stride. Earlier strides cover more ground,
     * later strides cover less.
     */
    public static final double[] STRIDES = {1.4, 0.9, 0.45, 0.25};

    /**
     * Delay in ticks before each trailing step.
     */
    public static final int[] STEP_GAPS_TICKS = {14, 18, 22};

    private State state = State.TRACKING;
    private RefusalReason refusalReason = RefusalReason.NONE;
    private UUID targetPlayerUuid;
    private double lastX;
    private double lastZ;
    private Vec3 stopPos;
    private float stopYaw;
    private double startDistance = START_DISTANCE;
    private int totalSteps;
    private int currentStep;
    private int delayTicksRemaining;
    private boolean stepsPlayed;
    private int stepsSent;
    private int stillTicks;
    private final QuietWait quietWait = new QuietWait();
    private boolean aborted;
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;

    public TrailingFootstepsEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        // The Level.OVERWORLD given here is the dimension that canStart compares with the level
        // and that getCanStartFailureReason names.
        return new EventConfig(
                EVENT_ID,
                10,
                EventCategory.CONCURRENT,
                18000,
                DURATION_TICKS,
                DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionAtLeast(0L))
        );
    }

    /** Eligibility predicate for a target player. */
    public static boolean isPlayerEligible(Player player) {
        // Holds the same checks as eligibilityFailure in the same order, so it is true exactly
        // when that method would return NONE.
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && player.onGround()
                && !player.isPassenger();
    }

    /**
     * Reason a player isn't eligible, or NONE. Lets {@link #canStart} distinguish
     * "no eligible player" from the specific reason one isn't eligible. First failure wins.
     */
    public static RefusalReason eligibilityFailure(Player player) {
        // A null player comes out as NO_ELIGIBLE_PLAYER. This covers a reserved UUID whose player
        // is no longer in the level.
        if (player == null) {
            return RefusalReason.NO_ELIGIBLE_PLAYER;
        }
        if (!player.isAlive()) {
            return RefusalReason.PLAYER_NOT_ALIVE;
        }
        if (player.isSpectator()) {
            return RefusalReason.PLAYER_SPECTATOR;
        }
        if (!player.onGround()) {
            return RefusalReason.PLAYER_IN_AIR;
        }
        if (player.isPassenger()) {
            return RefusalReason.PLAYER_IS_PASSENGER;
        }
        return RefusalReason.NONE;
    }

    public RefusalReason getRefusalReason() {
        return refusalReason;
    }

    /** Test hook: force a specific refusal reason without going through {@link #canStart}. */
    @VisibleForTesting
    public void setRefusalReasonForTesting(RefusalReason reason) {
        refusalReason = reason;
    }

    @Override
    public String getCanStartFailureReason() {
        // Only WRONG_DIMENSION and QUIET build their text from state: the configured dimension, or
        // the quietRefusal last stored by evaluateQuiet.
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_LEVEL -> "level is null";
            case WRONG_DIMENSION -> {
                String expected = config().dimension()
                        .map(dim -> dim.location().toString())
                        .orElse("any dimension");
                yield "wrong dimension (must be " + expected + ")";
            }
            case NO_ELIGIBLE_PLAYER -> "no eligible player (alive, not a spectator, on the ground, not a passenger)";
            case PLAYER_NOT_ALIVE -> "player is not alive";
            case PLAYER_SPECTATOR -> "player is a spectator";
            case PLAYER_IN_AIR -> "player is not on the ground";
            case PLAYER_IS_PASSENGER -> "player is a passenger";
            case QUIET -> "not quiet: " + quietRefusal.describe();
        };
    }

    /**
     * Stride length in blocks for the given step, using the default start distance and geometry.
     */
    public static double computeStepStride(int stepIndex) {
        // With the defaults, the stride weights sum to 3.0 and the budget is 5.5 - 2.5 = 3.0, so
        // step 0 gives 1.4 blocks, which is equal to its weight.
        return computeStepStride(START_DISTANCE, GEOMETRY_STEP_COUNT, stepIndex);
    }

    /** Uniformly pick a per-event start distance from the supported mini-range. */
    public static double rollStartDistance(RandomSource random) {
        // A null source gives the lower bound, 5.0. Otherwise nextDouble in [0, 1) maps to [5.0,
        // 6.0), so a draw of 0.5 gives 5.5.
        if (random == null) {
            return MIN_START_DISTANCE;
        }
        return MIN_START_DISTANCE + random.nextDouble() * (MAX_START_DISTANCE - MIN_START_DISTANCE);
    }

    public static double computeStepStride(double startDistance, int stepIndex) {
        return computeStepStride(startDistance, GEOMETRY_STEP_COUNT, stepIndex);
    }

    public static double computeStepStride(double startDistance, int totalSteps, int stepIndex) {
        // Only the first min(totalSteps, 4) weights count toward the total, so with three steps
        // the weights are 1.4, 0.9 and 0.45 and their sum is 2.75.
        int count = Math.min(totalSteps, STRIDES.length);
        // An index out of range, or a count of zero or less, yields a stride of 0 instead of an
        // exception.
        if (count <= 0 || stepIndex < 0 || stepIndex >= count) {
            return 0.0;
        }
        double totalWeight = 0.0;
        for (int i = 0; i < count; i++) {
            totalWeight += STRIDES[i];
        }
        if (totalWeight <= 0.0) {
            return 0.0;
        }
        // Share the distance above MIN_DISTANCE_CLAMP among the strides by weight.
        double budget = Math.max(0.0, startDistance - MIN_DISTANCE_CLAMP);
        return (STRIDES[stepIndex] / totalWeight) * budget;
    }

    /**
     * Delay before this cumulative trailing stop is eligible to play, in ticks.
     */
    public static int computeStepGapTicks(int stepIndex) {
        // Indices are clamped to the table ends. A negative index takes the first gap (14), and an
        // index of 3 or more takes the last (22).
        if (stepIndex < 0) {
            return STEP_GAPS_TICKS[0];
        }

        if (stepIndex >= STEP_GAPS_TICKS.length) {
            return STEP_GAPS_TICKS[STEP_GAPS_TICKS.length - 1];
        }

        return STEP_GAPS_TICKS[stepIndex];
    }

    /**
     * Distance from the stop position at which the given cumulative step is placed.
     * The last step lands at {@link #MIN_DISTANCE_CLAMP}, or at startDistance if that is smaller.
     */
    public static double computeStepDistance(int stepIndex) {
        return computeStepDistance(START_DISTANCE, GEOMETRY_STEP_COUNT, stepIndex);
    }

    public static double computeStepDistance(double startDistance, int stepIndex) {
        return computeStepDistance(startDistance, GEOMETRY_STEP_COUNT, stepIndex);
    }

    public static double computeStepDistance(double startDistance, int totalSteps, int stepIndex) {
        // Here an out-of-range index is handled differently from computeStepStride. A negative
        // index returns startDistance, and any index past the end lands on the final clamped
        // distance.
        int count = Math.min(totalSteps, STRIDES.length);
        if (count <= 0 || stepIndex < 0) {
            return startDistance;
        }
        // The final step is placed at MIN_DISTANCE_CLAMP (or startDistance if closer).
        if (stepIndex >= count - 1) {
            // Example with the defaults: steps 0 to 2 give 5.5 - 1.4 = 4.1, then 3.2, then 2.75,
            // and step 3 gives min(5.5, 2.5) = 2.5.
            return Math.min(startDistance, MIN_DISTANCE_CLAMP);
        }
        // Earlier steps cover a weighted share of the distance toward MIN_DISTANCE_CLAMP.
        double totalWeight = 0.0;
        for (int i = 0; i < count; i++) {
            totalWeight += STRIDES[i];
        }
        if (totalWeight <= 0.0) {
            return startDistance;
        }
        double cumulativeWeight = 0.0;
        // Adds the weights up to and including stepIndex, so step 0 has already covered its full
        // stride. Example with start 5.0 and three steps: step 0 gives 5.0 - 2.5 * 1.4/2.75 ≈
        // 3.73, and step 1 gives ≈ 2.91.
        for (int i = 0; i <= stepIndex && i < count; i++) {
            cumulativeWeight += STRIDES[i];
        }
        double budget = Math.max(0.0, startDistance - MIN_DISTANCE_CLAMP);
        return startDistance - budget * (cumulativeWeight / totalWeight);
    }

    /**
     * Position derived from the actual stop position, stop yaw, and the per-event
     * distance budget for this step.
     */
    public static Vec3 computeStepPosition(Vec3 stopPos, float stopYaw, int stepIndex) {
        return computeStepPosition(stopPos, stopYaw, START_DISTANCE, GEOMETRY_STEP_COUNT, stepIndex);
    }

    public static Vec3 computeStepPosition(Vec3 stopPos, float stopYaw, double startDistance, int stepIndex) {
        return computeStepPosition(stopPos, stopYaw, startDistance, GEOMETRY_STEP_COUNT, stepIndex);
    }

    public static Vec3 computeStepPosition(Vec3 stopPos, float stopYaw, double startDistance, int totalSteps, int stepIndex) {
        double distance = computeStepDistance(startDistance, totalSteps, stepIndex);
        // Only the distance is computed here. How the stop position and yaw become a world
        // position is left to computeSpawnPosition.
        return WatcherCloseEncounterEvent.computeSpawnPosition(stopPos, stopYaw, distance);
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Each failure path writes refusalReason before it returns, so a later
        // getCanStartFailureReason explains this exact call.
        ServerLevel level = ctx.level();
        if (level == null) {
            refusalReason = RefusalReason.NO_LEVEL;
            return false;
        }

        if (config().dimension().isPresent()) {
            ResourceKey<Level> currentDimension = level.dimension();
            if (currentDimension == null || !currentDimension.equals(config().dimension().get())) {
                refusalReason = RefusalReason.WRONG_DIMENSION;
                return false;
            }
        }

        // Once a player is reserved, only that player is checked again. No other player is tried
        // until onCleanup clears the UUID.
        if (targetPlayerUuid != null) {
            Player targeted = level.getPlayerByUUID(targetPlayerUuid);
            RefusalReason failure = eligibilityFailure(targeted);
            if (failure != RefusalReason.NONE) {
                refusalReason = failure;
                return false;
            }
            // evaluateQuiet sets refusalReason, clearing it to NONE on success, so a pass here
            // also erases an earlier refusal.
            return evaluateQuiet(targeted);
        }

        boolean sawEligible = false;
        boolean sawQuietRefusal = false;
        // The first eligible player who passes the quiet check wins. Players who fail it are
        // skipped, but their refusal stays stored.
        for (Player player : EventPlayers.of(level, ctx)) {
            if (!isPlayerEligible(player)) {
                continue;
            }
            sawEligible = true;
            if (!evaluateQuiet(player)) {
                sawQuietRefusal = true;
                continue;
            }
            // Reserve this player for onStart, so the selected player and
            // the one whose quiet state we checked are the same target.
            targetPlayerUuid = player.getUUID();
            return true;
        }

        // QUIET is reported only when some eligible player was refused for quiet. With no eligible
        // players the result is NO_ELIGIBLE_PLAYER, and an empty player list gives the same.
        refusalReason = sawEligible && sawQuietRefusal
                ? RefusalReason.QUIET
                : RefusalReason.NO_ELIGIBLE_PLAYER;
        return false;
    }

    private boolean evaluateQuiet(Player player) {
        // The quiet verdict comes from FootstepsEvent under this event's id. Any result other than
        // NONE is kept so it can be shown in the failure text.
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        if (quiet != FootstepsEvent.QuietRefusal.NONE) {
            quietRefusal = quiet;
            refusalReason = RefusalReason.QUIET;
            return false;
        }

        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        refusalReason = RefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        // The exceptions below mean onStart expects canStart to have passed. A missing level or an
        // empty pool of eligible players is treated as a broken call order.
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start TrailingFootstepsEvent without level");
        }

        Player target = null;
        if (targetPlayerUuid != null) {
            target = level.getPlayerByUUID(targetPlayerUuid);
        }
        // The shuffled search runs only when no reserved player can be found in the level. A
        // reserved player who is found is taken without checking eligibility again.
        if (target == null) {
            for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
                if (isPlayerEligible(player)) {
                    target = player;
                    break;
                }
            }
        }

        if (target == null) {
            throw new IllegalStateException("No walking living player available for TrailingFootstepsEvent");
        }

        // Every per-run field is reset here, including state and stepsPlayed, which onCleanup does
        // not touch. Seeding lastX and lastZ with the current position makes the first tracking
        // tick count as not moving.
        targetPlayerUuid = target.getUUID();
        lastX = target.getX();
        lastZ = target.getZ();
        startDistance = START_DISTANCE;
        totalSteps = 0;
        currentStep = 0;
        delayTicksRemaining = 0;
        stepsPlayed = false;
        stepsSent = 0;
        stillTicks = 0;
        quietWait.reset();
        aborted = false;
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        state = State.TRACKING;
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Losing the level, the target UUID, or a living target cancels the event in every state,
        // even before the FINISHED early return.
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }

        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }

        if (state == State.FINISHED) {
            return;
        }

        if (state == State.TRACKING) {
            double currentX = player.getX();
            double currentZ = player.getZ();
            boolean moving = FootstepsEvent.isMoving(currentX, currentZ, lastX, lastZ);
            // The last position is updated on every tracking tick, so movement is always measured
            // against the previous tick and not against the tick where stillness began.
            lastX = currentX;
            lastZ = currentZ;

            if (!FootstepsEvent.isStandingStill(player, moving)) {
                stillTicks = 0;
                return;
            }

            stillTicks++;
            if (stillTicks < STILL_TICKS_REQUIRED) {
                return;
            }

            // Stop position, yaw, distance and step count are fixed once, on the tick that reaches
            // 10 still ticks. All later steps are placed from these values.
            stopPos = player.position();
            stopYaw = player.getYRot();
            startDistance = rollStartDistance(ctx.random());
            totalSteps = MIN_STEPS + ctx.random().nextInt(MAX_TRAILING_STEPS - MIN_STEPS + 1);
            currentStep = 0;
            // The first step waits 14 ticks from here. The following steps wait 18 and 22 ticks.
            delayTicksRemaining = computeStepGapTicks(0);
            stepsSent = 0;
            stillTicks = 0;
            state = State.TRAILING;
            return;
        }

        if (state == State.TRAILING) {
            double dx = player.getX() - stopPos.x;
            double dz = player.getZ() - stopPos.z;
            // A break drops stepsPlayed even if some steps were already sent, so an interrupted
            // run never adds progression.
            if (dx * dx + dz * dz > BREAK_DISTANCE * BREAK_DISTANCE || player.isPassenger()) {
                stepsPlayed = false;
                state = State.FINISHED;
                return;
            }

            // The counter keeps dropping below zero while the quiet check fails, so every later
            // tick tries again until the player is quiet or the wait times out.
            delayTicksRemaining--;
            if (delayTicksRemaining > 0) {
                return;
            }
            if (!quietAllows(player)) {
                return;
            }

            // Step positions come from the stop position and yaw, getting closer with each step.
            Vec3 stepPos = computeStepPosition(stopPos, stopYaw, startDistance, totalSteps, currentStep);
            // A step whose sound wasn't delivered still moves currentStep forward. It just doesn't
            // add to stepsSent.
            if (playTrailingStep(ctx, player, stepPos)) {
                stepsSent++;
            }
            currentStep++;
            if (currentStep < totalSteps) {
                delayTicksRemaining = computeStepGapTicks(currentStep);
            } else {
                // A run in which every delivery failed finishes with stepsPlayed false and
                // therefore earns no progression.
                stepsPlayed = stepsSent > 0;
                state = State.FINISHED;
            }
        }
    }

    /**
     * quietWait tracks how long the player has been waited on. A timeout sets aborted, which lets
     * isComplete end the event even while state is TRAILING.
     */
    private boolean quietAllows(Player player) {
        if (quietWait.isQuiet(player, EVENT_ID)) {
            return true;
        }
        if (quietWait.timedOut()) {
            aborted = true;
        }
        return false;
    }

    private boolean playTrailingStep(EventContext ctx, Player player, Vec3 stepPos) {
        FootstepsEvent.StepSoundDelivery delivery = FootstepsEvent.createStepSoundDelivery(
                ctx.level(),
                player,
                stepPos,
                ctx.random(),
                TRAILING_STEP_VOLUME_MULTIPLIER
        );

        ClientboundSoundPacket packet = delivery.packet();
        // A null packet means no sound could be built for this position. The step is then reported
        // as not sent and nothing is logged.
        if (packet == null) {
            return false;
        }

        Vec3 playerPos = player.position();
        LOGGER.debug(String.format(Locale.ROOT,
                "[trailing] step pos=(%.2f, %.2f, %.2f) player=(%.2f, %.2f, %.2f) distance=%.2f sound=%s volume=%.3f pitch=%.3f source=%s",
                stepPos.x, stepPos.y, stepPos.z, playerPos.x, playerPos.y, playerPos.z,
                stepPos.distanceTo(playerPos),
                packet.getSound().value().getLocation(),
                packet.getVolume(), packet.getPitch(),
                delivery.fallback() ? "fallback(player surface)" : "block lookup"));

        // Only a ServerPlayer with a live connection can receive the packet. The mod-sound mark is
        // set before delivery, whatever deliverAudibly returns.
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
            DebugLog.sound(player, packet);
            FootstepsEvent.markModSoundPlayed(player, EVENT_ID);
            return FootstepsEvent.deliverAudibly(serverPlayer, packet);
        }
        return false;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // aborted is checked separately because a quiet timeout does not set state to FINISHED.
        return state == State.FINISHED || aborted;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression rises by exactly one per event, and only if at least one step was delivered
        // and the quiet wait never timed out.
        if (stepsPlayed && !aborted) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Clearing the UUID releases the reservation, so the next canStart searches all players
        // again. State, stepsPlayed and the step counters are left for onStart to reset.
        targetPlayerUuid = null;
        quietWait.reset();
        aborted = false;
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The same success test as onComplete decides whether the retry cooldown from
        // retryCooldownIfUnconfirmed is applied.
        return retryCooldownIfUnconfirmed(stepsPlayed && !aborted);
    }

    // Test helpers

    public State getState() {
        return state;
    }

    @VisibleForTesting
    public void setStateForTesting(State state) {
        this.state = state;
    }

    public java.util.UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(java.util.UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    @VisibleForTesting
    public void setLastPosForTesting(double x, double z) {
        this.lastX = x;
        this.lastZ = z;
    }

    public Vec3 getStopPos() {
        return stopPos;
    }

    public float getStopYaw() {
        return stopYaw;
    }

    @VisibleForTesting
    public void setStopParametersForTesting(Vec3 stopPos, float stopYaw) {
        this.stopPos = stopPos;
        this.stopYaw = stopYaw;
    }

    public double getStartDistance() {
        return startDistance;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    @VisibleForTesting
    public void setTotalStepsForTesting(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    @VisibleForTesting
    public void setCurrentStepForTesting(int step) {
        this.currentStep = step;
    }

    public int getDelayTicksRemaining() {
        return delayTicksRemaining;
    }

    @VisibleForTesting
    public void setDelayTicksRemainingForTesting(int ticks) {
        this.delayTicksRemaining = ticks;
    }

    public boolean isStepsPlayed() {
        return stepsPlayed;
    }

    @VisibleForTesting
    public void setStepsPlayedForTesting(boolean stepsPlayed) {
        this.stepsPlayed = stepsPlayed;
    }

    public boolean isAborted() {
        return aborted;
    }

    public int getQuietWaitTicks() {
        // The count comes from quietWait. onStart and onCleanup reset it, so it covers only the
        // current run.
        return quietWait.waitedTicks();
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        // Runs the real completion hook, so progression is added only under the same stepsPlayed
        // and aborted rules as a normal finish.
        onComplete(ctx);
    }
}
