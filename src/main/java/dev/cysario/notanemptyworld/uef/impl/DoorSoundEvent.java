/*
 * Runs a one-player door scare as a tick-driven state machine. canStart looks for a living,
 * non-spectator player who has a closed lower door half within earshot and who passes the
 * footsteps quiet check, and remembers that player so onStart can reuse them. onStart fixes the
 * door, the sound position and, from ServerConfig.allowWorldChanges at that moment, whether this
 * run uses the real door. Without world changes the event only plays an open sound and later a
 * close sound; with them it opens the real door while the player is not looking, waits for the
 * player to look at it, then closes it after a random delay. Progression is granted on completion
 * only under the conditions in onComplete, and onCleanup clears the per-run fields.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.BlockSearch;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;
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
 * Door sound near a player: either plays open/close sounds at a closed door within earshot, or,
 * when world changes are allowed, really opens the door out of view and closes it again after the
 * player has looked at it.
 */
public class DoorSoundEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "door_sound");

    public static final int DOOR_SEARCH_RADIUS_XZ = 16;
    public static final int DOOR_SEARCH_RADIUS_Y = 6;
    /**
     * A door found in the 16-by-6 search box is used only if its centre is within this distance of
     * the player's eyes, which narrows the box to a 9-block sphere.
     */
    public static final double DOOR_AUDIBLE_DISTANCE = 9.0D;
    public static final int INITIAL_DELAY_TICKS = 4;
    public static final int DOOR_TRANSIT_TICKS = 25;
    public static final double CLOSE_LOOK_ANGLE_DEGREES = 90.0D;
    public static final float DOOR_VOLUME = 1.0F;
    public static final float DOOR_PITCH = 1.0F;
    /**
     * 3600 ticks, three minutes at 20 ticks per second, that an opened real door waits for the
     * player to check it.
     */
    public static final int WAIT_FOR_LOOK_TICKS = 20 * 60 * 3;
    public static final int DURATION_TICKS = 20 * 200;
    public static final double CHECK_DISTANCE = 24.0D;
    public static final double CHECK_LOOK_ANGLE_DEGREES = 25.0D;
    /**
     * Counted in consecutive ticks, because looking away resets the count to zero.
     */
    public static final int CHECK_TICKS_REQUIRED = 10;
    /**
     * Together with the maximum this gives a close delay of 40 to 100 ticks inclusive.
     */
    public static final int MIN_CLOSE_DELAY_TICKS = 20 * 2;
    public static final int MAX_CLOSE_DELAY_TICKS = 20 * 5;

    /**
     * OPENING is shared by both modes. WAITING_FOR_CLOSE is used only for sound-only runs, and
     * OPEN_UNTIL_CHECKED and CLOSING only for real doors.
     */
    public enum State { OPENING, WAITING_FOR_CLOSE, OPEN_UNTIL_CHECKED, CLOSING, FINISHED }

    private State state = State.OPENING;
    private UUID targetPlayerUuid;
    private BlockPos doorPos;
    private Vec3 soundPos;
    private int delayRemaining;
    /**
     * True only when the player was not facing the sound as the open sound played, so turning
     * towards it can trigger an early close.
     */
    private boolean armedForTurnClose;
    private final QuietWait quietWait = new QuietWait();
    /**
     * Set when the quiet wait times out; isComplete then ends the event and onComplete grants
     * nothing.
     */
    private boolean aborted;
    private boolean heard;
    /**
     * Read once in onStart, so a config change during a run does not switch modes.
     */
    private boolean realDoor;
    private boolean checked;
    private int checkTicks;
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    private DoorSoundRefusalReason refusalReason = DoorSoundRefusalReason.NONE;

    public enum DoorSoundRefusalReason {
        NONE,
        NO_LEVEL,
        NO_TARGET_PLAYER,
        NO_CLOSED_DOOR,
        QUIET
    }

    public DoorSoundEvent(EventConfig config) {
        super(config);
    }

    /**
     * Passes DURATION_TICKS for both duration bounds and requires a progression of at least zero.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(EVENT_ID, 10, EventCategory.CONCURRENT, 20 * 60 * 15,
                DURATION_TICKS, DURATION_TICKS, Optional.of(Level.OVERWORLD), 1, 0L, List.of(
                EventCondition.progressionAtLeast(0L)));
    }

    /**
     * Matches only lower door halves that are closed; a door state without an OPEN property counts
     * as closed. Callers treat a null result as no door.
     */
    public static BlockPos findDoor(ServerLevel level, BlockPos center, int radiusXZ, int radiusY) {
        if (level == null || center == null) return null;
        return BlockSearch.nearest(center, radiusXZ, radiusY, p -> {
            BlockState state = level.getBlockState(p);
            return BlockSearch.isLowerDoorHalf(state)
                    && (!state.hasProperty(DoorBlock.OPEN) || !state.getValue(DoorBlock.OPEN));
        });
    }

    public static BlockPos findAudibleDoor(ServerLevel level, Player player) {
        if (level == null || player == null) return null;
        BlockPos found = findDoor(level, player.blockPosition(), DOOR_SEARCH_RADIUS_XZ, DOOR_SEARCH_RADIUS_Y);
        return found != null && isAudibleDoor(player, found) ? found : null;
    }

    /**
     * Example: a door at (0,64,0) has its centre at (0.5,64.5,0.5); eyes at (8.5,65.5,0.5) are
     * sqrt(64+1) ≈ 8.06 away, which is within 9, so the door is audible.
     */
    public static boolean isAudibleDoor(Player player, BlockPos doorPos) {
        return player != null && doorPos != null
                && Vec3.atCenterOf(doorPos).distanceTo(player.getEyePosition()) <= DOOR_AUDIBLE_DISTANCE;
    }

    public DoorSoundRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(DoorSoundRefusalReason reason) {
        this.refusalReason = reason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_LEVEL -> "level is null";
            case NO_TARGET_PLAYER -> "target player is not available";
            case NO_CLOSED_DOOR -> "no closed door within earshot";
            // The text comes from the last quiet check that refused a candidate.
            case QUIET -> "not quiet: " + quietRefusal.describe();
        };
    }

    @Override
    public boolean canStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            refusalReason = DoorSoundRefusalReason.NO_LEVEL;
            return false;
        }
        // Once a target is remembered, only that player is re-checked; other players are not
        // considered until onCleanup clears the field.
        if (targetPlayerUuid != null) {
            Player target = level.getPlayerByUUID(targetPlayerUuid);
            if (target == null || !target.isAlive() || target.isSpectator()) {
                refusalReason = DoorSoundRefusalReason.NO_TARGET_PLAYER;
                return false;
            }
            if (findAudibleDoor(level, target) == null) {
                refusalReason = DoorSoundRefusalReason.NO_CLOSED_DOOR;
                return false;
            }
            return evaluateCandidate(target);
        }

        boolean sawDoor = false;
        boolean sawQuietRefusal = false;
        for (Player player : EventPlayers.of(level, ctx)) {
            if (!player.isAlive() || player.isSpectator()) continue;
            if (findAudibleDoor(level, player) == null) continue;
            sawDoor = true;
            if (!evaluateCandidate(player)) {
                sawQuietRefusal = true;
                continue;
            }
            // Caching the target here makes onStart skip its shuffled search and use this player.
            targetPlayerUuid = player.getUUID();
            return true;
        }
        // QUIET is reported only if a player with a door was turned away by the quiet check; with
        // no players or no doors the reason is NO_CLOSED_DOOR.
        if (sawDoor && sawQuietRefusal) {
            refusalReason = DoorSoundRefusalReason.QUIET;
        } else {
            refusalReason = DoorSoundRefusalReason.NO_CLOSED_DOOR;
        }
        return false;
    }

    /**
     * Stores the quiet refusal so getCanStartFailureReason can describe it, and clears both
     * reasons again on success.
     */
    private boolean evaluateCandidate(Player player) {
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        if (quiet != FootstepsEvent.QuietRefusal.NONE) {
            quietRefusal = quiet;
            refusalReason = DoorSoundRefusalReason.QUIET;
            return false;
        }
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        refusalReason = DoorSoundRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) throw new IllegalStateException("Cannot start DoorSoundEvent without level");

        Player target = null;
        BlockPos foundDoor = null;
        // Without a cached target, players are tried in shuffled order and the first one with an
        // audible closed door is taken.
        if (targetPlayerUuid == null) {
            for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
                if (!player.isAlive() || player.isSpectator()) continue;
                BlockPos candidate = findAudibleDoor(level, player);
                if (candidate != null) {
                    target = player;
                    foundDoor = candidate;
                    break;
                }
            }
        } else {
            Player targeted = level.getPlayerByUUID(targetPlayerUuid);
            if (targeted != null && targeted.isAlive() && !targeted.isSpectator()) {
                target = targeted;
                // The door is searched for again at start rather than reusing anything found in
                // canStart.
                foundDoor = findAudibleDoor(level, targeted);
            }
        }
        // If no player or door is found, the event is cancelled and no state is set.
        if (target == null || foundDoor == null) {
            cancel(ctx);
            return;
        }

        targetPlayerUuid = target.getUUID();
        doorPos = foundDoor;
        soundPos = Vec3.atCenterOf(foundDoor);
        state = State.OPENING;
        delayRemaining = INITIAL_DELAY_TICKS;
        realDoor = ServerConfig.allowWorldChanges();
        checked = false;
        checkTicks = 0;
    }

    /**
     * Checks both door halves against the player's tracked away-angle, with no distance limit.
     */
    private boolean doorInView(ServerLevel level, Player player) {
        return LineOfSight.looksAtBlock(level, player, doorPos, doorPos.above(),
                PlayerFovTracker.getAwayAngle(player.getUUID()), Double.MAX_VALUE);
    }

    private boolean isDoorOpen(ServerLevel level) {
        BlockState state = level.getBlockState(doorPos);
        // Returns false when the block is no longer a door, so later checks treat a removed door
        // as closed.
        return state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN);
    }

    private void setDoorOpen(ServerLevel level, Player player, boolean open) {
        BlockState state = level.getBlockState(doorPos);
        if (!(state.getBlock() instanceof DoorBlock door)) return;
        // Passes a null entity, so the change is not tied to any player; the block is left alone
        // if it is no longer a door.
        door.setOpen(null, level, state, doorPos, open);
        DebugLog.worldChange(level, player, open ? "open door_sound door" : "close door_sound door", doorPos,
                "allow_world_changes=" + ServerConfig.allowWorldChanges());
    }

    public static boolean isFacingDoor(Player player, Vec3 doorSoundPos) {
        return player != null && doorSoundPos != null
                && WatcherSightingEvent.isLookingAt(player.getViewVector(1.0F), player.getEyePosition(),
                doorSoundPos, CLOSE_LOOK_ANGLE_DEGREES);
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Each tick first cancels the run if the level, target player or door block is gone.
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }
        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }
        if (doorPos == null || !(ctx.level().getBlockState(doorPos).getBlock() instanceof DoorBlock)) {
            cancel(ctx);
            return;
        }

        switch (state) {
            case OPENING -> {
                delayRemaining--;
                // With the initial delay of 4, ticks one to three return and the fourth reaches
                // zero. After that the counter stays at or below zero, so each later tick only
                // waits on the quiet check.
                if (delayRemaining > 0 || !quietAllows(player)) return;
                if (realDoor) {
                    // The real door opens only on a tick when it is out of the player's view;
                    // otherwise OPENING retries on the next tick.
                    if (doorInView(ctx.level(), player)) return;
                    setDoorOpen(ctx.level(), player, true);
                    // For a real door, opening it counts as heard without any playSound result.
                    heard = true;
                    state = State.OPEN_UNTIL_CHECKED;
                    delayRemaining = WAIT_FOR_LOOK_TICKS;
                } else {
                    heard |= FootstepsEvent.playSound(player, SoundEvents.WOODEN_DOOR_OPEN,
                            SoundSource.BLOCKS, soundPos, DOOR_VOLUME, DOOR_PITCH, ctx.random(), EVENT_ID);
                    // A player already facing the sound is not armed, so their close comes only
                    // from the 25-tick timer.
                    armedForTurnClose = !isFacingDoor(player, soundPos);
                    state = State.WAITING_FOR_CLOSE;
                    delayRemaining = DOOR_TRANSIT_TICKS;
                }
            }
            case WAITING_FOR_CLOSE -> {
                // Turning to face the sound plays the close at once and skips the rest of the
                // transit delay.
                if (armedForTurnClose && isFacingDoor(player, soundPos)) {
                    if (!quietAllows(player)) return;
                    heard |= FootstepsEvent.playSound(player, SoundEvents.WOODEN_DOOR_CLOSE,
                            SoundSource.BLOCKS, soundPos, DOOR_VOLUME, DOOR_PITCH, ctx.random(), EVENT_ID);
                    state = State.FINISHED;
                    return;
                }
                delayRemaining--;
                if (delayRemaining > 0 || !quietAllows(player)) return;
                heard |= FootstepsEvent.playSound(player, SoundEvents.WOODEN_DOOR_CLOSE,
                        SoundSource.BLOCKS, soundPos, DOOR_VOLUME, DOOR_PITCH, ctx.random(), EVENT_ID);
                state = State.FINISHED;
            }
            case OPEN_UNTIL_CHECKED -> {
                // A door closed by any means before the check finishes the run as checked, with no
                // scheduled close.
                if (!isDoorOpen(ctx.level())) {
                    checked = true;
                    state = State.FINISHED;
                    return;
                }
                // The look must stay within 25 degrees and 24 blocks for 10 ticks in a row.
                if (LineOfSight.looksAtBlock(ctx.level(), player, doorPos, doorPos.above(),
                        CHECK_LOOK_ANGLE_DEGREES, CHECK_DISTANCE)) {
                    checkTicks++;
                    if (checkTicks >= CHECK_TICKS_REQUIRED) {
                        checked = true;
                        state = State.CLOSING;
                        // Example: nextInt(61) returning 30 gives 40 + 30 = 70 ticks before
                        // closing.
                        delayRemaining = MIN_CLOSE_DELAY_TICKS
                                + ctx.random().nextInt(MAX_CLOSE_DELAY_TICKS - MIN_CLOSE_DELAY_TICKS + 1);
                        return;
                    }
                } else {
                    checkTicks = 0;
                }
                delayRemaining--;
                // After 3600 ticks without a check the run finishes unchecked, leaving the door
                // open and granting no progression.
                if (delayRemaining <= 0) state = State.FINISHED;
            }
            case CLOSING -> {
                delayRemaining--;
                if (delayRemaining > 0) return;
                // Closes only if the door is still open when the delay runs out.
                if (isDoorOpen(ctx.level())) setDoorOpen(ctx.level(), player, false);
                state = State.FINISHED;
            }
            default -> {
            }
        }
    }

    private boolean quietAllows(Player player) {
        // Returns true once the quiet wait reports the spot quiet and the sound audible; until its
        // timeout it just delays the step.
        if (quietWait.isQuietAndAudible(player, EVENT_ID, soundPos, DOOR_VOLUME)) return true;
        if (quietWait.timedOut()) aborted = true;
        return false;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return state == State.FINISHED || aborted;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // A sound-only run needs to be finished, not aborted and heard; a real-door run also needs
        // the door to have been checked.
        if (state == State.FINISHED && !aborted && heard && (!realDoor || checked)) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Counts as confirmed only when the run was heard and not aborted by the quiet wait.
        return retryCooldownIfUnconfirmed(!aborted && heard);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        targetPlayerUuid = null;
        doorPos = null;
        soundPos = null;
        quietWait.reset();
        aborted = false;
        heard = false;
        checkTicks = 0;
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    }

    public boolean wasChecked() { return checked; }
    public State getState() { return state; }
    @VisibleForTesting public void setStateForTesting(State state) { this.state = state; }
    public void setHeardForTesting(boolean heard) { this.heard = heard; }
    public BlockPos getDoorPos() { return doorPos; }
    @VisibleForTesting public void setDoorPosForTesting(BlockPos doorPos) { this.doorPos = doorPos; }
    public Vec3 getSoundPos() { return soundPos; }
    @VisibleForTesting public void setSoundPosForTesting(Vec3 soundPos) { this.soundPos = soundPos; }
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    @VisibleForTesting public void setTargetPlayerForTesting(UUID uuid) { this.targetPlayerUuid = uuid; }
    public int getDelayRemaining() { return delayRemaining; }
    @VisibleForTesting public void setDelayRemainingForTesting(int delay) { delayRemaining = delay; }
    public boolean isAborted() { return aborted; }
    public int getQuietWaitTicks() { return quietWait.waitedTicks(); }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
