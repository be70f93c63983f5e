package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.trigger.TriggerType;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sleep-driven sibling of {@link FootstepsEvent}: while the triggering player
 * sleeps, a line of step sounds walks past them at a small lateral offset.
 */
public class SleepFootstepsEvent extends WorldEvent implements TriggerAware {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "sleep_footsteps");
    public static final int TOTAL_STEPS = 9;
    /**
     * Ticks between successive steps.
     */
    public static final int CADENCE_TICKS = 7;
    public static final int INITIAL_DELAY_TICKS = 4;
    /**
     * Distance in blocks between successive steps along the walk line.
     */
    public static final double STEP_SPACING = 1.0;
    /**
     * How far off to one side the walk line passes the player. The sign is
     * rolled randomly per sequence in {@link #onStart} so repeated sequences
     * don't always fall on the same side.
     */
    public static final double MIN_LATERAL_OFFSET = 2.0;
    public static final double MAX_LATERAL_OFFSET = 3.5;
    /**
     * Volume multiplier passed to {@link FootstepsEvent#playStepSound}.
     */
    public static final float STEP_VOLUME_MULTIPLIER = 4.0f;

    private TriggerCause cause;
    private double lateralOffset;
    private double walkAngleRad;
    private int currentStep;
    private int stepsHeard; // steps that actually played a sound
    private int delayTicksRemaining;
    private boolean finished;
    /**
     * Why the last {@link #canStart} refusal happened, reported by
     * {@link #getCanStartFailureReason()}.
     */
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;

    public SleepFootstepsEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                0,
                EventCategory.EXCLUSIVE,
                24000,
                100,
                100,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionBetweenUntilFinale(0L, 10L))
        );
    }

    @Override
    public void acceptTrigger(TriggerCause cause) {
        this.cause = cause;
    }

    public TriggerCause getCause() {
        return cause;
    }

    @VisibleForTesting
    public void setCauseForTesting(TriggerCause cause) {
        this.cause = cause;
    }

    /**
     * Where step {@code stepIndex} of {@code totalSteps} falls along a straight
     * walk in direction {@code walkAngleRad} that passes {@code center}
     * {@code lateralOffset} blocks to the side. Steps are spaced
     * {@code stepSpacing} apart and centred so the middle step is closest to
     * {@code center}. Pure helper: no level/entity access.
     */
    public static Vec3 computePathStepPosition(Vec3 center,
                                               double lateralOffset,
                                               double walkAngleRad,
                                               int stepIndex,
                                               int totalSteps,
                                               double stepSpacing) {
        if (center == null) {
            return null;
        }
        // Centers the line on the middle step; with 9 steps and spacing 1, step 0 is at -4, step 4
        // at 0 and step 8 at +4 along the walk.
        double progress = (stepIndex - (totalSteps - 1) / 2.0) * stepSpacing;
        // The offset is taken along the perpendicular (-sin, cos), and progress along the walk
        // direction (cos, sin). With angle 0 and offset 2, step 4 lies at center + (0, 0, 2).
        double x = center.x - lateralOffset * Math.sin(walkAngleRad)
                + progress * Math.cos(walkAngleRad);
        double y = center.y;
        double z = center.z + lateralOffset * Math.cos(walkAngleRad)
                + progress * Math.sin(walkAngleRad);
        return new Vec3(x, y, z);
    }

    /**
     * Rolls a random lateral offset magnitude in
     * {@code [MIN_LATERAL_OFFSET, MAX_LATERAL_OFFSET]}. Pure helper; the
     * sign is rolled separately in {@link #onStart} so repeated sequences
     * don't always approach from the same side.
     */
    public static double rollLateralOffset(RandomSource random) {
        if (random == null) {
            return MIN_LATERAL_OFFSET;
        }
        // With the defaults the result is uniform in [2.0, 3.5).
        return MIN_LATERAL_OFFSET + random.nextDouble() * (MAX_LATERAL_OFFSET - MIN_LATERAL_OFFSET);
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // A guarantee refusal returns early and leaves quietRefusal as it was.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false;
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return false;
        }
        ServerPlayer player = cause != null ? cause.player() : null;
        if (player == null) {
            // Without a trigger, the first living sleeping player in the event's player list is
            // used.
            for (ServerPlayer sp : EventPlayers.of(level, ctx)) {
                if (sp.isAlive() && sp.isSleeping()) {
                    player = sp;
                    break;
                }
            }
        }
        if (player == null || !player.isAlive() || !player.isSleeping()) {
            return false;
        }
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        if (quiet != FootstepsEvent.QuietRefusal.NONE) {
            quietRefusal = quiet;
            return false;
        }
        // Cleared only after the quiet check passes, so a stale reason is not reported for later
        // refusals.
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        if (cause == null) {
            // Fallback when no trigger cause was supplied: build one from the
            // sleeping player found above.
            cause = new TriggerCause(
                    TriggerType.SLEEP_ENTERED,
                    player,
                    player.getSleepingPos().orElse(player.blockPosition()),
                    ctx.gameTime()
            );
        }
        return true;
    }

    @Override
    public String getCanStartFailureReason() {
        if (quietRefusal != FootstepsEvent.QuietRefusal.NONE) {
            return "not quiet: " + quietRefusal.describe();
        }
        return super.getCanStartFailureReason();
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerPlayer player = cause != null ? cause.player() : null;
        if (player == null) {
            // With no player, the path is not rolled and finished stays false; isComplete then
            // ends the run at once.
            return;
        }
        walkAngleRad = ctx.random().nextDouble() * 2.0 * Math.PI;
        double offsetMagnitude = rollLateralOffset(ctx.random());
        double offsetSign = ctx.random().nextBoolean() ? 1.0 : -1.0;
        lateralOffset = offsetSign * offsetMagnitude;
        currentStep = 0;
        stepsHeard = 0;
        delayTicksRemaining = INITIAL_DELAY_TICKS;
        finished = false;
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || cause == null) {
            cancel(ctx);
            return;
        }
        ServerPlayer player = cause.player();
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }
        // Waking is checked before finished, so a sequence cut short stays unfinished and grants
        // no progression.
        if (!player.isSleeping()) {
            // Waking mid-sequence is not a fault; isComplete ends the event.
            return;
        }
        if (finished) {
            return;
        }
        if (delayTicksRemaining > 0) {
            delayTicksRemaining--;
            return;
        }
        if (currentStep < TOTAL_STEPS) {
            // Positions come from the player's current position each step, so the path moves with
            // the sleeper.
            Vec3 stepPos = computePathStepPosition(player.position(), lateralOffset, walkAngleRad,
                    currentStep, TOTAL_STEPS, STEP_SPACING);
            if (FootstepsEvent.playStepSound(ctx.level(), player, stepPos, ctx.random(),
                    STEP_VOLUME_MULTIPLIER)) {
                stepsHeard++;
            }
            currentStep++;
            // One tick is used by this step, so a wait of CADENCE_TICKS - 1 puts steps 7 ticks
            // apart; the 9 steps fit in 4 + 8*7 + 1 = 61 ticks, inside the 100-tick duration.
            delayTicksRemaining = CADENCE_TICKS - 1;
            if (currentStep >= TOTAL_STEPS) {
                finished = true;
            }
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        if (cause == null) {
            return true;
        }
        ServerPlayer player = cause.player();
        if (player == null || !player.isAlive() || !player.isSleeping()) {
            return true;
        }
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression needs the full sequence even if no step was audible; the cooldown override
        // also requires at least one heard step.
        if (finished) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Confirmed only when the whole sequence played and at least one step was audible.
        return retryCooldownIfUnconfirmed(finished && stepsHeard > 0);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // The cause is dropped so the next run must get a new trigger or find a sleeper again; the
        // path fields are reset in onStart.
        cause = null;
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    @VisibleForTesting
    public void setCurrentStepForTesting(int step) {
        this.currentStep = step;
    }

    public boolean isFinished() {
        return finished;
    }

    @VisibleForTesting
    public void setFinishedForTesting(boolean finished) {
        this.finished = finished;
    }

    public void setStepsHeardForTesting(int stepsHeard) {
        this.stepsHeard = stepsHeard;
    }

    public double getLateralOffset() {
        return lateralOffset;
    }

    public double getWalkAngleRad() {
        return walkAngleRad;
    }

    @VisibleForTesting
    public void setPathParametersForTesting(double lateralOffset, double walkAngleRad) {
        this.lateralOffset = lateralOffset;
        this.walkAngleRad = walkAngleRad;
    }

    public int getDelayTicksRemaining() {
        return delayTicksRemaining;
    }

    @VisibleForTesting
    public void setDelayTicksRemainingForTesting(int delay) {
        this.delayTicksRemaining = delay;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
