package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Breathing Sound Event. A still player hears soft breathing right next to them.
 *
 * <p>The event plays a single breathing sound near a still player after a short delay.
 * If the player moves during the delay, the timer is reset. Once the breath has been played,
 * the event is complete.
 *
 * <p><b>Flow:</b>
 * <ol>
 *   <li>{@link #canStart} checks the target player is still and quiet.</li>
 *   <li>{@link #onTick} detects movement and resets the timer if so.</li>
 *   <li>After the initial delay, plays the breathing sound beside the player and completes.</li>
 * </ol>
 *
 * <p><b>Spawn position:</b> The XZ position comes from
 * {@link WatcherCloseEncounterEvent#computeSpawnPosition} at {@link #BREATHING_DISTANCE},
 * with the Y set to the player's eye height.
 */
public class BreathingSoundEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "breathing_sound");

    // ── Constants ──

    /** Distance from the player for the breathing sound spawn position. */
    public static final double BREATHING_DISTANCE = 1.0;

    /** Ticks after start before playing the breath (1 second). */
    public static final int INITIAL_DELAY_TICKS = 20;

    /** Volume for the breathing sound — quiet, tense. */
    public static final float BREATHING_VOLUME = 0.45f;

    /** Pitch for the breathing sound. */
    public static final float BREATHING_PITCH = 1.0f;

    // ── Internal state ──

    /** Progress of the event: waiting to breathe, or done. */
    public enum State {
        BREATHING,
        FINISHED
    }

    @FunctionalInterface
    public interface BreathSender {
        void send(Player player, Vec3 soundPos, float volume, float pitch);
    }

    private static final BreathSender DEFAULT_SENDER = (player, pos, volume, pitch) ->
            FootstepsEvent.playSound(player, ModSounds.BREATHING.get(), SoundSource.PLAYERS, pos, volume, pitch, player.getRandom());

    private State state = State.BREATHING;

    private UUID targetPlayerUuid;
    private double lastX;
    private double lastZ;
    private int ticksUntilBreath;
    private boolean playerMoved;
    private boolean breathPlayed;
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    private BreathSender sender = DEFAULT_SENDER;

    public BreathingSoundEvent(EventConfig config) {
        super(config);
    }

    /**
     * Creates a default BreathingSoundEvent config suitable for registration.
     *
     * @return a new EventConfig with the default breathing sound event setup
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                10,                                 // [weight]
                EventCategory.CONCURRENT,
                24_000,                             // [globalCooldownTicks] (20 min)
                200,                                // [minLevelTicks]
                600,                                // [maxLevelTicks]
                Optional.of(Level.OVERWORLD),
                1,                                   // [rolls]
                4L,                                  // [minProgression]
                List.of()                            // [blacklist]
        );
    }

    /**
     * Checks if a player is moving, based on the change from the previous position
     * or on the current movement vector.
     *
     * @param player the player to check
     * @return true if the player is moving; false for a null player
     */
    public static boolean isPlayerMoving(Player player) {
        if (player == null) return false;
        // Either signal counts as moving. The position delta catches motion since the last tick,
        // and the movement vector catches velocity that has not yet changed the position.
        boolean movingPosDelta = FootstepsEvent.isMoving(
                player.getX() - player.xOld,
                player.getZ() - player.zOld);
        boolean movingDeltaMovement = FootstepsEvent.isMoving(
                player.getDeltaMovement().x,
                player.getDeltaMovement().z);
        return movingPosDelta || movingDeltaMovement;
    }

    /**
     * Computes the spawn position for the breathing sound at eye height.
     *
     * @param playerPos player position (feet)
     * @param yaw       player yaw degrees
     * @param eyeY      player eye Y coordinate
     * @return breathing sound spawn position at eye height
     */
    public static Vec3 computeBreathingPosition(Vec3 playerPos, float yaw, double eyeY) {
        Vec3 spawnPos = WatcherCloseEncounterEvent.computeSpawnPosition(playerPos, yaw, BREATHING_DISTANCE);
        return new Vec3(spawnPos.x, eyeY, spawnPos.z);
    }

    @VisibleForTesting
    public void setSenderForTesting(BreathSender sender) {
        // Passing null restores the real sound sender instead of leaving the field null.
        this.sender = sender != null ? sender : DEFAULT_SENDER;
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    // ── Lifecycle hooks ──

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx.level() == null) return false;

        // A target kept from an earlier check is rechecked alone, so the same player is reused
        // rather than another one being picked.
        if (targetPlayerUuid != null) {
            Player targeted = ctx.level().getPlayerByUUID(targetPlayerUuid);
            if (targeted == null || !targeted.isAlive() || isPlayerMoving(targeted)) {
                return false;
            }
            return evaluateQuiet(targeted);
        }

        // This records whether any still, living player was turned down by the quiet check. When
        // none was, the stale refusal is cleared so the failure reason falls back to the
        // superclass message.
        boolean sawQuietRefusal = false;
        for (Player player : EventPlayers.of(ctx.level(), ctx)) {
            if (player.isAlive() && !isPlayerMoving(player)) {
                // Only the first still player who passes the quiet check becomes the target. A
                // refusal from a later player overwrites quietRefusal, so the reported reason is
                // the last one seen.
                if (evaluateQuiet(player)) {
                    targetPlayerUuid = player.getUUID();
                    return true;
                }
                sawQuietRefusal = true;
            }
        }
        if (!sawQuietRefusal) {
            quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        }
        return false;
    }

    private boolean evaluateQuiet(Player player) {
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        quietRefusal = quiet;
        return quiet == FootstepsEvent.QuietRefusal.NONE;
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
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start BreathingSoundEvent without level");
        }

        Player target = null;
        if (targetPlayerUuid != null) {
            target = level.getPlayerByUUID(targetPlayerUuid);
        }
        // If the stored target is gone, any still, living player is taken in shuffled order. The
        // quiet check is not repeated here.
        if (target == null) {
            for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
                if (player.isAlive() && !isPlayerMoving(player)) {
                    target = player;
                    break;
                }
            }
        }
        if (target == null) {
            throw new IllegalStateException("No still living player available for BreathingSoundEvent");
        }

        // The start position and the timer are reset here, so that a new run never inherits
        // movement or delay from an earlier one.
        targetPlayerUuid = target.getUUID();
        lastX = target.getX();
        lastZ = target.getZ();
        ticksUntilBreath = INITIAL_DELAY_TICKS;
        playerMoved = false;
        breathPlayed = false;
        state = State.BREATHING;
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }

        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }

        // Once the breath has played, further ticks before completion do nothing. The check comes
        // after the player lookup, so a player who dies in that gap still cancels the event.
        if (state == State.FINISHED) {
            return;
        }

        double currentX = player.getX();
        double currentZ = player.getZ();
        // Movement is measured against the position from the last tick, not against the start
        // position. Each tick's check therefore compares two consecutive samples.
        boolean moved = FootstepsEvent.isMoving(currentX, currentZ, lastX, lastZ);
        lastX = currentX;
        lastZ = currentZ;

        // Any movement restarts the full 20-tick delay. A player who keeps moving never hears the
        // breath, and the event keeps running.
        if (moved) {
            playerMoved = true;
            ticksUntilBreath = INITIAL_DELAY_TICKS;
            return;
        }

        // At 20 ticks the breath plays on the 20th still tick in a row, about one second.
        ticksUntilBreath--;
        if (ticksUntilBreath <= 0) {
            // The sound is placed beside the player at eye height, not at the feet.
            Vec3 soundPos = computeBreathingPosition(player.position(), player.getYRot(), player.getEyeY());
            sender.send(player, soundPos, BREATHING_VOLUME, BREATHING_PITCH);
            breathPlayed = true;
            state = State.FINISHED;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return state == State.FINISHED;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is only granted when the breath was actually sent. A cancelled or forced
        // completion adds nothing.
        if (breathPlayed) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        targetPlayerUuid = null;
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The retry cooldown depends on whether the breath played, so an event that never played
        // is handled as unconfirmed.
        return retryCooldownIfUnconfirmed(breathPlayed);
    }

    // ── Getters ──

    public State getState() { return state; }

    @VisibleForTesting
    public void setStateForTesting(State state) { this.state = state; }

    public boolean isPlayerMoved() { return playerMoved; }

    @VisibleForTesting
    public void setPlayerMovedForTesting(boolean moved) { this.playerMoved = moved; }

    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }

    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID uuid) { this.targetPlayerUuid = uuid; }

    @VisibleForTesting
    public void setLastPosForTesting(double lastX, double lastZ) {
        this.lastX = lastX;
        this.lastZ = lastZ;
    }

    public boolean isBreathPlayed() { return breathPlayed; }

    @VisibleForTesting
    public void setBreathPlayedForTesting(boolean played) { this.breathPlayed = played; }

    /** Test helper — runs the completion callback (e.g. persistence hooks). */
    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
