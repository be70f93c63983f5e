package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.util.BlockSearch;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.QuietWait;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Door Re-Closed.
 *
 * <p>Selects the lower half of a door that is behind the target player and audible
 * from their position (within {@value #DOOR_AUDIBLE_DISTANCE} blocks).
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li><b>WAITING</b> — 20–40 tick delay. Cancels if the target leaves or dies, or the
 *       door block is gone.</li>
 *   <li><b>FINISHED</b> — the door was closed (when world changes are allowed and it was
 *       open) or its closing sound was played at the door; onComplete emits +1
 *       progression when confirmed.</li>
 * </ol>
 *
 * <h3>Targeting</h3>
 * <p>A pre-selected target, then the trigger cause's player, otherwise the first
 * player in shuffled order with an audible door behind them becomes the target.
 */
public class DoorReclosedEvent extends WorldEvent implements TriggerAware {

    /** {@code notanemptyworld:door_reclosed}. */
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "door_reclosed");

    /** Cube search radius (XZ) for the door behind the player. */
    public static final int DOOR_SEARCH_RADIUS_XZ = 16;
    /** Cube search radius (Y) for the door behind the player. */
    public static final int DOOR_SEARCH_RADIUS_Y = 6;
    /** Maximum distance from the player for the closing sound to be audible. */
    public static final double DOOR_AUDIBLE_DISTANCE = 9.0D;
    /** Minimum delay before the door closes (≈ 1 second). */
    public static final int MIN_DELAY_TICKS = 20;
    /** Maximum delay before the door closes (≈ 2 seconds). */
    public static final int MAX_DELAY_TICKS = 40;
    /** Event duration in ticks. */
    public static final int DURATION_TICKS = 60;

    /** Closing sound volume. */
    public static final float DOOR_VOLUME = 1.0f;
    /** Closing sound pitch. */
    public static final float DOOR_PITCH = 1.0f;


    public enum State {
        /** Countdown until the door closes. */
        WAITING,
        /** Door closed or closing sound played, or the audibility wait timed out. */
        FINISHED
    }

    /** Machine-readable reason the last door-reclose candidate scan refused the selected player. */
    public enum DoorReclosedRefusalReason {
        NONE,
        NO_LEVEL,
        NO_TARGET_PLAYER,
        NO_DOOR_BEHIND,
        QUIET
    }

    private State state = State.WAITING;
    private TriggerCause cause;
    private UUID targetPlayerUuid;
    private BlockPos doorPos;
    private Vec3 soundPos;
    private int delayRemaining;
    private boolean soundPlayed;
    private final QuietWait audibleWait = new QuietWait();
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    private DoorReclosedRefusalReason refusalReason = DoorReclosedRefusalReason.NONE;

    public DoorReclosedEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID, 0,
                EventCategory.CONCURRENT,
                18_000,
                DURATION_TICKS,
                DURATION_TICKS,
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

    /** Test-only accessor. */
    @VisibleForTesting
    public void setCauseForTesting(TriggerCause cause) {
        this.cause = cause;
    }

    /**
     * Determine whether the player's facing direction is roughly away from {@code targetPos}.
     * Pure helper — public for direct unit-test access.
     *
     * @param playerEyePos player eye position
     * @param lookVec      player look vector (need not be unit length)
     * @param targetPos    center of the candidate door block
     * @return {@code true} when (look . (target - eye)) &lt; 0 — i.e. door is
     *     behind half-space perpendicular to the look direction
     */
    public static boolean isBehind(Vec3 playerEyePos, Vec3 lookVec, Vec3 targetPos) {
        if (playerEyePos == null || lookVec == null || targetPos == null) return false;
        Vec3 toTarget = targetPos.subtract(playerEyePos);
        // Project look onto horizontal plane so the test is yaw-driven.
        double hSq = lookVec.x * lookVec.x + lookVec.z * lookVec.z;
        // A look vector with almost no horizontal part (pitch near ±90°) would make the horizontal
        // dot product meaningless, so the full 3D product decides instead.
        if (hSq > 1.0e-6) {
            double hDot = lookVec.x * toTarget.x + lookVec.z * toTarget.z;
            // Strictly negative: a door exactly beside the player (dot 0) is not counted as
            // behind.
            return hDot < 0.0;
        }
        // Looking straight up/down: fall back to the full 3D dot product.
        return lookVec.dot(toTarget) < 0.0;
    }

    /**
     * True when the look direction is at least {@code minAwayAngleDegrees}
     * away from the target. This is stricter than half-space {@link #isBehind}.
     */
    public static boolean isAway(Vec3 playerEyePos, Vec3 lookVec, Vec3 targetPos,
                                 double minAwayAngleDegrees) {
        if (playerEyePos == null || lookVec == null || targetPos == null) return false;
        Vec3 toTarget = targetPos.subtract(playerEyePos);
        double toTargetSq = toTarget.lengthSqr();
        // A target at the eye position has no direction; normalizing a zero vector would not give
        // a usable angle, so it is rejected.
        if (toTargetSq < 1.0e-6) return false;
        double dot = lookVec.normalize().dot(toTarget.normalize());
        // For example 135 degrees gives a threshold of about -0.707; only directions whose cosine
        // to the target is at or below that pass.
        double threshold = Math.cos(Math.toRadians(minAwayAngleDegrees));
        // Lower dot means the target is farther off-axis. A 135-degree requirement
        // rejects anything within 45 degrees of the active forward view.
        return dot <= threshold;
    }

    /**
     * Find the closest lower door half in the search cube that is behind the player.
     *
     * @return the door's lower-half position, or {@code null} if none found
     */
    public static BlockPos findDoorBehind(ServerLevel level, Vec3 playerEyePos, Vec3 lookVec, BlockPos center, int radiusXZ, int radiusY) {
        if (level == null || playerEyePos == null || lookVec == null || center == null) return null;
        return BlockSearch.nearest(center, radiusXZ, radiusY, p -> {
            BlockState state = level.getBlockState(p);
            return BlockSearch.isLowerDoorHalf(state)
                    && isBehind(playerEyePos, lookVec, Vec3.atCenterOf(p));
        });
    }

    public static BlockPos findDoorBehind(ServerLevel level, Player player, int radiusXZ, int radiusY) {
        if (player == null) return null;
        return findDoorBehind(level, player.getEyePosition(), player.getLookAngle(), player.blockPosition(), radiusXZ, radiusY);
    }

    /**
     * Find a door the player can HEAR reclose: a lower door half behind them AND
     * within {@value #DOOR_AUDIBLE_DISTANCE} blocks.
     */
    public static BlockPos findAudibleDoorBehind(ServerLevel level, Player player) {
        if (level == null || player == null) return null;
        BlockPos found = findDoorBehind(level, player, DOOR_SEARCH_RADIUS_XZ, DOOR_SEARCH_RADIUS_Y);
        // The search keeps only the nearest door behind the player; if that one is beyond earshot,
        // null is returned even when a farther-listed door might qualify.
        return (found != null && isAudibleDoor(player, found)) ? found : null;
    }

    public static boolean isAudibleDoor(Player player, BlockPos doorPos) {
        if (player == null || doorPos == null) return false;
        // Measured from the eye to the block center, so a door 9 blocks away horizontally at eye
        // height is just within range.
        return Vec3.atCenterOf(doorPos).distanceTo(player.getEyePosition()) <= DOOR_AUDIBLE_DISTANCE;
    }

    public DoorReclosedRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(DoorReclosedRefusalReason reason) {
        this.refusalReason = reason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_LEVEL -> "level is null";
            case NO_TARGET_PLAYER -> "target player is not available";
            case NO_DOOR_BEHIND -> "no door behind the player within earshot";
            case QUIET -> "not quiet: " + quietRefusal.describe();
        };
    }

    /**
     * Runs the checks in a fixed order and records the first one that fails in refusalReason,
     * which getCanStartFailureReason reports. Success resets both refusal fields.
     */
    private boolean acceptsTarget(ServerLevel level, Player player) {
        if (player == null || !player.isAlive() || player.isSpectator()) {
            refusalReason = DoorReclosedRefusalReason.NO_TARGET_PLAYER;
            return false;
        }
        BlockPos door = findAudibleDoorBehind(level, player);
        if (door == null) {
            refusalReason = DoorReclosedRefusalReason.NO_DOOR_BEHIND;
            return false;
        }
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        if (quiet != FootstepsEvent.QuietRefusal.NONE) {
            quietRefusal = quiet;
            refusalReason = DoorReclosedRefusalReason.QUIET;
            return false;
        }
        // Clearing here keeps a stale quiet reason from an earlier candidate from leaking into the
        // failure message.
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        refusalReason = DoorReclosedRefusalReason.NONE;
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            refusalReason = DoorReclosedRefusalReason.NO_LEVEL;
            return false;
        }
        if (targetPlayerUuid != null) {
            // A pre-selected target is the only candidate; no other player is scanned when it
            // fails.
            return acceptsTarget(level, level.getPlayerByUUID(targetPlayerUuid));
        }
        if (cause != null) {
            return acceptsTarget(level, cause.player());
        }
        boolean sawDoor = false;
        boolean sawQuietRefusal = false;
        // Fallback scan: returns on the first player who passes every check, in EventPlayers.of
        // order.
        for (Player player : EventPlayers.of(level, ctx)) {
            if (!player.isAlive() || player.isSpectator()) continue;
            // Players with no audible door are skipped without touching refusalReason, so a
            // refusal from an earlier player is not overwritten by a later door-less one.
            if (findAudibleDoorBehind(level, player) == null) continue;
            sawDoor = true;
            if (acceptsTarget(level, player)) return true;
            if (refusalReason == DoorReclosedRefusalReason.QUIET) sawQuietRefusal = true;
        }
        // QUIET is reported only when some player had a door and was refused for noise; otherwise
        // the overall reason is NO_DOOR_BEHIND, including when no player is present.
        refusalReason = sawDoor && sawQuietRefusal
                ? DoorReclosedRefusalReason.QUIET
                : DoorReclosedRefusalReason.NO_DOOR_BEHIND;
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start DoorReclosedEvent without level");
        }
        Player target = null;
        BlockPos foundDoor = null;

        // Selection repeats the canStart order; the door is searched again because the player may
        // have turned or moved since canStart.
        if (targetPlayerUuid != null) {
            Player targeted = level.getPlayerByUUID(targetPlayerUuid);
            if (targeted != null && targeted.isAlive() && !targeted.isSpectator()) {
                target = targeted;
                foundDoor = findAudibleDoorBehind(level, targeted);
            }
        } else if (cause != null && cause.player() != null) {
            Player caused = cause.player();
            if (caused.isAlive() && !caused.isSpectator()) {
                target = caused;
                foundDoor = findAudibleDoorBehind(level, caused);
            }
        } else {
            // A shuffled order here, unlike the plain order in canStart, means the started target
            // can differ from the player canStart accepted.
            for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
                if (!player.isAlive() || player.isSpectator()) continue;
                BlockPos candidate = findAudibleDoorBehind(level, player);
                if (candidate != null) {
                    target = player;
                    foundDoor = candidate;
                    break;
                }
            }
        }

        // With no target or no door the event cancels instead of starting with null state that
        // onTick would reject.
        if (target == null || foundDoor == null) {
            cancel(ctx);
            return;
        }

        this.targetPlayerUuid = target.getUUID();
        this.doorPos = foundDoor;
        // The sound comes from the block center of the lower half, the same point used for the
        // behind and audibility tests.
        this.soundPos = Vec3.atCenterOf(foundDoor);
        // Uniform delay in [MIN_DELAY_TICKS, MAX_DELAY_TICKS]; nextInt(40 - 20 + 1) yields 0..20,
        // giving 20..40 ticks inclusive.
        this.delayRemaining = MIN_DELAY_TICKS
                + ctx.random().nextInt(MAX_DELAY_TICKS - MIN_DELAY_TICKS + 1);
        this.state = State.WAITING;
        this.soundPlayed = false;
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }
        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        // Only absence or death cancels; a player who turns into a spectator keeps the event
        // running.
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }
        // Once finished, nothing more happens here; isComplete ends the event.
        if (state == State.FINISHED) return;

        // Verify the door is still where we expect it (block could have been broken/replaced).
        if (doorPos == null || !(ctx.level().getBlockState(doorPos).getBlock() instanceof DoorBlock)) {
            cancel(ctx);
            return;
        }

        // The decrement comes before the check, so a delay of 20 fires on the 20th tick; a delay
        // set to zero or below through the test setter fires on the first tick.
        delayRemaining--;
        if (delayRemaining <= 0) {
            // Once the delay has run out, the event holds here until the sound would be audible at
            // the player; if that wait times out the event finishes with soundPlayed still false,
            // so onComplete adds no progression and the cooldown override treats the run as
            // unconfirmed.
            if (!audibleWait.ready(FootstepsEvent.isAudibleFrom(player, soundPos, DOOR_VOLUME))) {
                if (audibleWait.timedOut()) {
                    state = State.FINISHED;
                }
                return;
            }
            // With allow_world_changes an open door is really closed; otherwise
            // only the closing sound is played.
            net.minecraft.world.level.block.state.BlockState doorState =
                    ctx.level().getBlockState(doorPos);
            // The OPEN check means a door that is already shut is never toggled; it only gets the
            // closing sound, so the player hears a close either way.
            if (ServerConfig.allowWorldChanges()
                    && doorState.getBlock() instanceof DoorBlock door
                    && doorState.getValue(net.minecraft.world.level.block.DoorBlock.OPEN)) {
                // A null entity is passed because no player caused the close; the door plays its
                // own closing sound when it shuts.
                door.setOpen(null, ctx.level(), doorState, doorPos, false);
                DebugLog.worldChange(ctx.level(), player, "close door_reclosed door",
                        doorPos, "allow_world_changes=true");
            } else {
                FootstepsEvent.playSound(player, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS,
                        soundPos, DOOR_VOLUME, DOOR_PITCH, ctx.random());
            }
            // soundPlayed gates both progression and the cooldown override, so it is set only on
            // this path and never on a timeout.
            soundPlayed = true;
            state = State.FINISHED;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return state == State.FINISHED;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (soundPlayed) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(soundPlayed);
    }

    /**
     * refusalReason, state and soundPlayed are not cleared here; onStart resets state and
     * soundPlayed.
     */
    @Override
    protected void onCleanup(EventContext ctx) {
        targetPlayerUuid = null;
        doorPos = null;
        soundPos = null;
        audibleWait.reset();
        cause = null;
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    }

    public State getState() {
        return state;
    }

    /** Test-only accessor. */
    @VisibleForTesting
    public void setStateForTesting(State state) {
        this.state = state;
    }

    public BlockPos getDoorPos() {
        return doorPos;
    }

    /** Test-only accessor — set the door position directly. */
    @VisibleForTesting
    public void setDoorPosForTesting(BlockPos doorPos) {
        this.doorPos = doorPos;
    }

    public Vec3 getSoundPos() {
        return soundPos;
    }

    /** Test-only accessor — set the sound position directly. */
    @VisibleForTesting
    public void setSoundPosForTesting(Vec3 soundPos) {
        this.soundPos = soundPos;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    /** Test-only accessor — set the target player UUID directly. */
    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public int getDelayRemaining() {
        return delayRemaining;
    }

    /** Test-only accessor. */
    @VisibleForTesting
    public void setDelayRemainingForTesting(int delay) {
        this.delayRemaining = delay;
    }

    public boolean isSoundPlayed() {
        return soundPlayed;
    }

    /** Test-only accessor. */
    @VisibleForTesting
    public void setSoundPlayedForTesting(boolean soundPlayed) {
        this.soundPlayed = soundPlayed;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
