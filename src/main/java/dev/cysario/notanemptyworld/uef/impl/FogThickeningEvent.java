package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Fog Thickening: fog builds up around a random player and fades again.
 *
 * <h2>Design</h2>
 * <ul>
 *   <li>Target selected randomly from living players under open sky.</li>
 *   <li>Duration: {@link #MIN_DURATION_TICKS}-{@link #MAX_DURATION_TICKS}.</li>
 *   <li>Intensity ramps up smoothly at the start and back down at the end via {@link #rampIntensity(float)}.</li>
 *   <li>The current intensity is pushed to the client ({@link ModNetwork#sendFogOverride}), re-sent when
 *       it changes meaningfully or every 10 ticks.</li>
 *   <li>On cleanup the client is told intensity = 0 to clear the override.</li>
 * </ul>
 */
public class FogThickeningEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "fog_thickening");

    /** Maximum fog intensity at the peak of the event. */
    public static final float MAX_INTENSITY = 1.0f;
    /** Re-send threshold: send a packet when intensity has changed by more than this much. */
    public static final float INTENSITY_SEND_THRESHOLD = 0.01f;
    /** Ramp-in/ramp-out as a fraction of the event duration (0.35 = first and last 35%). */
    public static final float RAMP_FRACTION = 0.35f;
    /** Fog intensity from which time spent above ground counts towards noticing the fog. */
    public static final float NOTICE_INTENSITY = 0.5f;
    public static final int NOTICE_TICKS = 20 * 5;

    public static final int MIN_DURATION_TICKS = 20 * 55;
    public static final int MAX_DURATION_TICKS = 20 * 60;
    private UUID targetPlayerUuid;
    /** Last intensity value we sent to the client. Used to communicate intensity only when it changes. */
    private float lastSentIntensity = -1f;
    /** Number of ticks since the last intensity send. */
    private int ticksSinceLastSend = 0;
    /** Ticks spent above ground while the fog is at least noticeable. */
    private int ticksAboveGround = 0;
    /** Whether {@link #NOTICE_TICKS} of above-ground time happened. Gates progression. */
    private boolean noticed = false;

    public FogThickeningEvent(EventConfig config) {
        super(config);
    }

    /** Default config: overworld only, while progression is between 1 and 10 until the finale. */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(EVENT_ID, 10, EventCategory.CONCURRENT,
                20 * 60 * 15, MIN_DURATION_TICKS, MAX_DURATION_TICKS, Optional.of(Level.OVERWORLD), 1, 1L,
                List.of(EventCondition.progressionBetweenUntilFinale(1L, 10L)));
    }

    /** Cubic ease-in/ease-out curve used to ramp the fog in and out at the event's edges. */
    public static float smoothstep(float t) {
        float clamped = Mth.clamp(t, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    /**
     * Piecewise intensity-vs-progress curve (progress ∈ [0,1]): smoothstep ramp in over the first
     * {@link #RAMP_FRACTION}, held at 1.0 in the middle, smoothstep ramp out over the last
     * {@link #RAMP_FRACTION}. Returns 0 outside the valid progress range.
     */
    public static float rampIntensity(float progress) {
        // Both ends give 0, so the first and last ticks carry no fog.
        if (progress <= 0.0f || progress >= 1.0f) {
            return 0.0f;
        }
        if (progress < RAMP_FRACTION) {
            // For example, progress 0.175 is halfway through the ramp: smoothstep(0.5) = 0.5.
            return smoothstep(progress / RAMP_FRACTION);
        }
        if (progress < 1.0f - RAMP_FRACTION) {
            return 1.0f;
        }
        // Mirrors the ramp-in, e.g. progress 0.825 gives smoothstep(0.5) = 0.5.
        return smoothstep((1.0f - progress) / RAMP_FRACTION);
    }

    /**
     * Converts ticks-into-event and the planned duration into a 0..{@link #MAX_INTENSITY} fog
     * strength. Returns 0 for a non-positive duration (guards against division by zero).
     */
    public static float computeIntensity(int ticksActive, int plannedDurationTicks) {
        // Guards the division below; with 0 or a negative duration the fog stays off.
        if (plannedDurationTicks <= 0) return 0f;
        float progress = ticksActive / (float) plannedDurationTicks;
        return rampIntensity(progress) * MAX_INTENSITY;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // A preset target bypasses the sky and liveness checks.
        if (targetPlayerUuid != null) {
            return true;
        }
        if (ctx.level() == null) return refuse("level is null");
        // Default reason kept when no players are listed at all.
        noteRefusal("no player");
        for (Player player : EventPlayers.of(ctx.level(), ctx)) {
            if (!player.isAlive()) {
                noteRefusal("player is not alive");
                continue;
            }
            if (!ctx.level().canSeeSky(player.blockPosition().above())) {
                noteRefusal("player is not under open sky");
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start FogThickening event without level");
        }

        ticksAboveGround = 0;
        noticed = false;

        // A preset target skips the random pick.
        if (targetPlayerUuid != null) {
            // A preset target still needs the send state reset, so the first tick always sends.
            lastSentIntensity = -1f;
            ticksSinceLastSend = 0;
            return;
        }

        List<Player> livingPlayers = new ArrayList<>();
        for (Player player : EventPlayers.of(level, ctx)) {
            if (player.isAlive() && level.canSeeSky(player.blockPosition().above())) {
                livingPlayers.add(player);
            }
        }
        if (livingPlayers.isEmpty()) {
            // canStart uses the same filter, but conditions may change between the two calls.
            throw new IllegalStateException("No living player available for FogThickening event");
        }

        Player target = livingPlayers.get(ctx.random().nextInt(livingPlayers.size()));
        targetPlayerUuid = target.getUUID();

        lastSentIntensity = -1f;
        ticksSinceLastSend = 0;
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }

        Player rawPlayer = ctx.level().getPlayerByUUID(targetPlayerUuid);

        if (rawPlayer == null || !rawPlayer.isAlive()) {
            // The player is gone or dead: end the event.
            cancel(ctx);
            return;
        }
        // Non-server players are skipped quietly instead of cancelling the event.
        if (!(rawPlayer instanceof ServerPlayer player)) {
            return;
        }
        if (player.hasDisconnected()) {
            cancel(ctx);
            return;
        }

        // 1. Compute the current intensity from how far into the planned duration we are.
        float currentIntensity = computeIntensity(ticksActive(), plannedDurationTicks());
        // Count above-ground time only once the fog is at least noticeable.
        if (currentIntensity >= NOTICE_INTENSITY && !TunnelWatcherEvent.isUnderground(ctx.level(), player.blockPosition())) {
            ticksAboveGround++;
        }

        // 2. Re-send the intensity when it changes meaningfully; force a refresh every 10 ticks.
        ticksSinceLastSend++;
        // Changes of 0.01 or less are batched; the 10-tick refresh still delivers them.
        boolean intensityChanged = Math.abs(currentIntensity - lastSentIntensity) > INTENSITY_SEND_THRESHOLD;
        boolean intervalElapsed = ticksSinceLastSend >= ModNetwork.FOG_REFRESH_INTERVAL_TICKS;

        // A negative last value means nothing has been sent yet, so the first tick always sends.
        if (lastSentIntensity < 0f || intensityChanged || intervalElapsed) {
            ModNetwork.sendFogOverride(player, currentIntensity);
            lastSentIntensity = currentIntensity;
            ticksSinceLastSend = 0;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Never completes early; the event runs for its planned duration.
        return false;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // 100 ticks is 5 seconds of noticeable fog above ground; they need not be in a row.
        noticed = ticksAboveGround >= NOTICE_TICKS;
        if (noticed && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(noticed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // The override is cleared only if the target is still online; a disconnected client gets
        // no packet.
        if (ctx.level() == null || targetPlayerUuid == null) return;
        Player rawPlayer = ctx.level().getPlayerByUUID(targetPlayerUuid);
        // The target is cleared, so the next canStart checks all players again.
        targetPlayerUuid = null;
        if (rawPlayer instanceof ServerPlayer player && !player.hasDisconnected()) {
            // Clear the client's fog override.
            ModNetwork.sendFogOverride(player, 0.0f);
        }
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    /** Testing hook: inject above-ground time so the notice/progression paths can be tested without movement. */
    @VisibleForTesting
    public void setTicksAboveGroundForTesting(int ticksAboveGround) {
        // Negative inputs are clamped to 0 so tests cannot make a count below zero.
        this.ticksAboveGround = Math.max(0, ticksAboveGround);
    }

    public boolean isNoticed() {
        return noticed;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
