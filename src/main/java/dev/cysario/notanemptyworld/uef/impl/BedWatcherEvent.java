package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.trigger.TriggerType;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Sleep event: a Watcher appears on the far side of a closed door near a
 * sleeping player.
 *
 * <p>{@link #canStart} selects the door and spawn position, preferring a door
 * the player is looking at ({@link PlayerFovTracker} away angles), and
 * {@link #onStart} consumes that choice, opening the door when world changes
 * are allowed and spawning a {@link WatcherEntity} there.</p>
 *
 * <p>The event completes once the watcher has been seen for
 * {@value #SEEN_HOLD_TICKS} ticks, or is dismissed after the player wakes.</p>
 */
public class BedWatcherEvent extends WorldEvent implements TriggerAware {

    public static final ResourceLocation EVENT_ID =
        ResourceLocation.fromNamespaceAndPath("notanemptyworld", "bed_watcher");

    public static final double MAX_SPAWN_DISTANCE = 2.5;
    public static final double MAX_SPAWN_DISTANCE_SQ =
        MAX_SPAWN_DISTANCE * MAX_SPAWN_DISTANCE;
    public static final int DURATION_TICKS = 400;
    /** Ticks after the sighting before the event completes. */
    public static final int SEEN_HOLD_TICKS = 15;
    // Ticks awake after which the event is dismissed even without a sighting.
    public static final int MAX_AWAKE_TICKS = 1200;
    /** Player-watcher distance under which the event completes. */
    public static final double MIN_PROXIMITY_DISTANCE = 1.5;
    public static final double MIN_PROXIMITY_DISTANCE_SQ =
        MIN_PROXIMITY_DISTANCE * MIN_PROXIMITY_DISTANCE;

    private TriggerCause cause;
    private UUID watcherUuid;
    private BlockPos doorPos;
    private BlockPos doorOtherPos;
    private boolean doorWasOpen;
    private boolean doorOtherWasOpen;
    private Vec3 spawnPos;
    private boolean sightingConfirmed = false;
    private int seenHoldTicks = 0;
    private boolean awake = false;
    private boolean seenAtWake = false;
    private int awakeTicks = 0;
    private boolean dismissed = false;
    private BedWatcherRefusalReason refusalReason = BedWatcherRefusalReason.NONE;

    public enum BedWatcherRefusalReason {
        NONE,
        NO_LEVEL,
        PLAYER_NOT_ALIVE,
        NOT_SLEEPING,
        NO_DOORS_IN_RANGE,
        ONLY_UPPER_DOORS_IN_RANGE,
        ALL_DOORS_OPEN,
        NO_VALID_SPAWN_OUTSIDE_DOOR,
        SPAWN_OUTSIDE_DOOR_TOO_DISTANT
    }

    // Strategy to find the spawn position
    @FunctionalInterface
    public interface SpawnFinder {
        Vec3 findSpawnPos(ServerPlayer player, BlockPos doorLower, ServerLevel level);
    }

    private SpawnFinder spawnFinder =
        DoorGlimpseEvent::findSpawnPos;

    public BedWatcherEvent(EventConfig config) {
        super(config);
    }

    /**
     * Exclusive overworld event.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            0, EventCategory.EXCLUSIVE,
            36000, DURATION_TICKS,
            DURATION_TICKS, Optional.of(Level.OVERWORLD), 1,
            9L, List.of()
        );
    }

    @Override
    public void acceptTrigger(TriggerCause cause) {
        this.cause = cause;
    }

    public TriggerCause getCause() {
        return cause;
    }

    public UUID getWatcherUuid() {
        return watcherUuid;
    }

    public BlockPos getDoorPos() {
        return doorPos;
    }

    public Vec3 getSpawnPos() {
        return spawnPos;
    }

    public boolean isSightingConfirmed() {
        return sightingConfirmed;
    }

    public BedWatcherRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_LEVEL -> "level is null";
            case PLAYER_NOT_ALIVE -> "player is not alive";
            case NOT_SLEEPING -> "player is not sleeping";
            case NO_DOORS_IN_RANGE -> "no doors in range";
            case ONLY_UPPER_DOORS_IN_RANGE -> "only upper door halves in range";
            case ALL_DOORS_OPEN -> "all doors in range are open";
            case NO_VALID_SPAWN_OUTSIDE_DOOR -> "door found but nowhere to stand outside it";
            case SPAWN_OUTSIDE_DOOR_TOO_DISTANT -> "door found but spawn position is too distant";
        };
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(BedWatcherRefusalReason reason) {
        this.refusalReason = reason;
    }

    /**
     * Replaces the spawn-position algorithm used by {@link #canStart}. Pass
     * {@code null} to restore the real
     * {@code DoorGlimpseEvent.findSpawnPos}.
     */
    @VisibleForTesting
    public void setSpawnFinderForTesting(SpawnFinder finder) {
        this.spawnFinder = finder != null ? finder : DoorGlimpseEvent::findSpawnPos;
    }

    /** Sets the watcher UUID; the target player UUID is not used. */
    @VisibleForTesting
    public void setWatcherForTesting(UUID watcherUuid, UUID targetPlayerUuid) {
        this.watcherUuid = watcherUuid;
    }

    @VisibleForTesting
    public void setSightingConfirmedForTesting(boolean confirmed) {
        this.sightingConfirmed = confirmed;
    }

    public int getSeenHoldTicks() {
        return seenHoldTicks;
    }

    @VisibleForTesting
    public void setSeenHoldTicksForTesting(int ticks) {
        this.seenHoldTicks = ticks;
    }

    @VisibleForTesting
    public void setCauseForTesting(TriggerCause cause) {
        this.cause = cause;
    }

    @VisibleForTesting
    public void setDoorAndSpawnForTesting(BlockPos doorPos, Vec3 spawnPos) {
        this.doorPos = doorPos;
        this.spawnPos = spawnPos;
    }

    @Override
    // Picks a closed door near the sleeping player, preferring one in view, and a spawn spot outside it
    public boolean canStart(EventContext ctx) {
        // A guarantee refusal leaves the reason as NONE, so getCanStartFailureReason falls back to
        // the superclass message instead of a door-specific one.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            refusalReason = BedWatcherRefusalReason.NONE;
            return false;
        }
        ServerLevel level = ctx.level();
        if (level == null) { refusalReason = BedWatcherRefusalReason.NO_LEVEL; return false; }
        // With no trigger player, the first living sleeper from EventPlayers is used; if none is
        // found the refusal is PLAYER_NOT_ALIVE, not NOT_SLEEPING.
        ServerPlayer player = cause != null ? cause.player() : null;
        if (player == null) {
            for (ServerPlayer sp : EventPlayers.of(level, ctx)) {
                if (sp.isAlive() && sp.isSleeping()) { player = sp; break; }
            }
        }
        if (player == null || !player.isAlive()) { refusalReason = BedWatcherRefusalReason.PLAYER_NOT_ALIVE; return false; }
        if (!player.isSleeping()) { refusalReason = BedWatcherRefusalReason.NOT_SLEEPING; return false; }

        // The search box is centred on the trigger position when present, else the bed, else the
        // player's block position.
        BlockPos center = (cause != null && cause.pos() != null)
            ? cause.pos()
            : player.getSleepingPos().orElse(player.blockPosition());

        BlockPos nearestInViewDoor = null;
        Vec3 nearestInViewSpawn = null;
        double nearestInViewDistSq = Double.MAX_VALUE;
        BlockPos nearestAnyDoor = null;
        Vec3 nearestAnySpawn = null;
        double nearestAnyDistSq = Double.MAX_VALUE;

        double awayAngle = PlayerFovTracker.getAwayAngle(player.getUUID());
        Vec3 lookVec = player.getViewVector(1.0f);
        Vec3 eyePos = player.getEyePosition();
        // counters for refusal reason determination
        int totalDoorsFound = 0;
        int lowerHalfDoorsFound = 0;
        int closedLowerHalfDoorsFound = 0;
        int placeableDoorsFound = 0;

        // Scans a 17 x 9 x 17 box around the centre, 2601 positions, every time canStart is
        // called.
        for (BlockPos p : BlockPos.betweenClosed(
            center.offset(-8, -4, -8), center.offset(8, 4, 8))) {
            BlockState state = level.getBlockState(p);
            if (!(state.getBlock() instanceof DoorBlock)) continue;
            ++totalDoorsFound;

            // Skip upper halves of doors
            if (state.hasProperty(DoorBlock.HALF)
                && state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            ++lowerHalfDoorsFound;

            // Ignore open doors
            if (state.hasProperty(DoorBlock.OPEN)
                && state.getValue(DoorBlock.OPEN)) continue;
            ++closedLowerHalfDoorsFound;

            // Doors with no spawn spot or a spot beyond MAX_SPAWN_DISTANCE are skipped before any
            // distance comparison, so they can never be chosen.
            Vec3 candidateSpawn = spawnFinder.findSpawnPos(player, p, level);
            if (candidateSpawn == null) continue;
            ++placeableDoorsFound;
            Vec3 doorBottomCenter = Vec3.atBottomCenterOf(p);
            // Measured from the door's bottom centre; with 2.5 blocks the squared limit is 6.25,
            // so a spawn 2 blocks out and 1.5 sideways (4 + 2.25 = 6.25) still passes.
            if (candidateSpawn.distanceToSqr(doorBottomCenter) > MAX_SPAWN_DISTANCE_SQ) continue;

            // Distance is to the search centre, not to the player's eyes, so a door behind the bed
            // can win over one nearer the head.
            double distSq = p.distSqr(center);
            if (distSq < nearestAnyDistSq) {
                nearestAnyDistSq = distSq;
                // betweenClosed reuses one mutable position, so the chosen door must be copied
                // with immutable or it would change on the next step.
                nearestAnyDoor = p.immutable();
                nearestAnySpawn = candidateSpawn;
            }

            // Prefer the nearest door the player is looking at.
            boolean inView =
                WatcherSightingEvent.isLookingAt(lookVec, eyePos,
                    Vec3.atCenterOf(p), awayAngle)
                    || WatcherSightingEvent.isLookingAt(lookVec, eyePos,
                        candidateSpawn, awayAngle);
            if (inView && distSq < nearestInViewDistSq) {
                nearestInViewDistSq = distSq;
                nearestInViewDoor = p.immutable();
                nearestInViewSpawn = candidateSpawn;
            }
        }

        // A door in view wins even when another door is nearer; both in-view fields are set
        // together, so door and spawn always come from the same candidate.
        BlockPos chosenDoor = nearestInViewDoor != null ? nearestInViewDoor : nearestAnyDoor;
        Vec3 chosenSpawn = nearestInViewSpawn != null ? nearestInViewSpawn : nearestAnySpawn;
        // Reaching here with every counter above zero means each door with a spawn spot had it too
        // far away, hence the final fallback reason.
        if (chosenDoor == null || chosenSpawn == null) {
            // Report the first stage at which every door was filtered out
            if (totalDoorsFound == 0) refusalReason = BedWatcherRefusalReason.NO_DOORS_IN_RANGE;
            else if (lowerHalfDoorsFound == 0) refusalReason = BedWatcherRefusalReason.ONLY_UPPER_DOORS_IN_RANGE;
            else if (closedLowerHalfDoorsFound == 0) refusalReason = BedWatcherRefusalReason.ALL_DOORS_OPEN;
            else if (placeableDoorsFound == 0) refusalReason = BedWatcherRefusalReason.NO_VALID_SPAWN_OUTSIDE_DOOR;
            else refusalReason = BedWatcherRefusalReason.SPAWN_OUTSIDE_DOOR_TOO_DISTANT;
            return false;
        }
        refusalReason = BedWatcherRefusalReason.NONE;
        // Commit the choice: onStart consumes these verbatim (no re-scan).
        this.doorPos = chosenDoor;
        this.spawnPos = chosenSpawn;
        if (cause == null) {
            this.cause = new TriggerCause(
                TriggerType.SLEEP_ENTERED, player, center, ctx.gameTime());
        }
        return true;
    }

    @Override
    // Opens the chosen door (if world changes are allowed) and spawns the watcher outside it
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        // Without a prior successful canStart there is nothing to place, and the event is left for
        // onTick to cancel because watcherUuid stays null.
        if (level == null || doorPos == null || spawnPos == null) return;
        ServerPlayer player = cause != null ? cause.player() : null;
        if (player == null) return;

        // Open the door!
        if (ServerConfig.allowWorldChanges()) {
            BlockState doorState = level.getBlockState(doorPos);
            if (doorState.getBlock() instanceof DoorBlock doorBlock) {
                // The pre-open state is stored so onCleanup can put both halves back as they were.
                doorWasOpen = doorState.hasProperty(DoorBlock.OPEN)
                    && doorState.getValue(DoorBlock.OPEN);

                // Remember the real state so the other half restores exactly too.
                BlockPos otherPos = doorState.hasProperty(DoorBlock.HALF)
                    && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    ? doorPos.above() : doorPos.below();
                BlockState otherState = level.getBlockState(otherPos);
                if (otherState.is(doorBlock)) {
                    doorOtherPos = otherPos;
                    doorOtherWasOpen = otherState.hasProperty(DoorBlock.OPEN)
                        && otherState.getValue(DoorBlock.OPEN);
                } else {
                    // no matching other half: nothing to restore there
                    doorOtherPos = null;
                    doorOtherWasOpen = false;
                }

                // setOpen is given no entity as the opener.
                doorBlock.setOpen(null, level, doorState, doorPos, true);
                DebugLog.worldChange(level, player, "open bed door", doorPos,
                    bedDoorGuard());

                // Open the other half too if it is still closed
                if (otherState.is(doorBlock)
                    && !otherState.getValue(DoorBlock.OPEN)) {
                    level.setBlock(otherPos,
                        otherState.setValue(DoorBlock.OPEN, true), 10);
                    DebugLog.worldChange(level, player, "open bed door",
                        otherPos, bedDoorGuard());
                }
            }
        }

        WatcherEntity watcher = WatcherEntity.createLookingAt(
            level, spawnPos, player, this);
        // On failure watcherUuid stays null, so the first tick cancels the event.
        if (watcher == null) {
            // No watcher could be created at the spawn position.
            return;
        }
        watcher.setKeepsDistance(false);
        watcherUuid = watcher.getUUID();
        level.addFreshEntity(watcher);

        // Tracking state is reset here so a reused instance does not carry a sighting or wake
        // state from an earlier run.
        sightingConfirmed = false;
        seenHoldTicks = 0;
        awake = false;
        seenAtWake = false;
        awakeTicks = 0;
        dismissed = false;
    }

    @Override
    // Cancels when the player or watcher is gone; tracks the sighting and dismisses once the player is awake
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || cause == null || watcherUuid == null) {
            cancel(ctx);
            return;
        }

        ServerPlayer player = cause.player();
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }

        // Cancels if the watcher is missing or has not settled within MAX_SPAWN_DISTANCE of where
        // it should be.
        Entity watcher = WatcherSpawnColumn.settledWatcher(
            ctx.level(), watcherUuid, MAX_SPAWN_DISTANCE);
        if (watcher == null) {
            cancel(ctx);
            return;
        }

        // Count hold ticks once seen; otherwise check whether the player sees it now.
        if (sightingConfirmed) {
            // Starts counting from the tick after the sighting; with SEEN_HOLD_TICKS at 15 the
            // event completes 15 ticks later.
            seenHoldTicks++;
        } else {
            double awayAngle = PlayerFovTracker.getAwayAngle(player.getUUID());
            if (WatcherSightingEvent.isDestinationVisible(
                    player, watcher.getEyePosition(), ctx.level(), awayAngle)) {
                sightingConfirmed = true;
                seenHoldTicks = 0;
            }
        }

        // Once awake, dismiss if the watcher was seen, or after MAX_AWAKE_TICKS.
        if (player.isSleeping()) {
            // Reset wake tracking while asleep.
            awake = false;
            seenAtWake = false;
            awakeTicks = 0;
            return;
        }
        awakeTicks++;
        if (!awake) {
            awake = true;
            // Records whether the watcher had already been seen at the moment of waking.
            seenAtWake = sightingConfirmed;
        }
        // Any sighting once awake dismisses at once, skipping the hold.
        if (seenAtWake || sightingConfirmed || awakeTicks >= MAX_AWAKE_TICKS) {
            dismissed = true;
        }
    }

    @Override
    // Completes when dismissed, when the player or watcher is gone, when the player gets close, or after the seen hold
    protected boolean isComplete(EventContext ctx) {
        // Completion is also reported when the player or watcher is gone, so onCleanup still runs
        // and discards the watcher.
        if (dismissed) return true;
        if (cause == null) return true;
        ServerPlayer player = cause.player();
        if (player == null || !player.isAlive()) return true;

        if (watcherUuid == null) return true;
        if (ctx.level() != null) {
            Entity watcher = EventEntities.alive(ctx.level(), watcherUuid);
            if (watcher == null) return true;

            // A close approach ends the event.
            if (player.distanceToSqr(watcher) < MIN_PROXIMITY_DISTANCE_SQ) return true;
        }
        // Without a level, only the sighting hold decides completion.
        return sightingConfirmed && seenHoldTicks >= SEEN_HOLD_TICKS;
    }

    @Override
    // If the watcher was seen, record progression, the sighting and the encounter
    protected void onComplete(EventContext ctx) {
        // Progression and sighting records are written only when the player actually saw the
        // watcher, even if it completed for another reason.
        if (sightingConfirmed) {
            ctx.persistentState().addProgression(2, EVENT_ID);
            ctx.persistentState().recordWatcherSighting(ctx.gameTime());
            ctx.persistentState().recordAct3Encounter();
        }
    }

    @Override
    // Use the retry cooldown if the watcher was never seen
    public OptionalInt cooldownOverrideTicks() {
        // An unseen run uses the retry cooldown from the base class instead of the configured one.
        return retryCooldownIfUnconfirmed(sightingConfirmed);
    }

    @Override
    // Restores the doors unless the event completed naturally, then removes the watcher and resets state
    protected void onCleanup(EventContext ctx) {
        // Natural completion leaves the doors open; any cancel or failure puts them back as they
        // were before onStart.
        if (!completedNaturally()) restoreDoorStates(ctx.level());
        EventEntities.discard(ctx.level(), watcherUuid);
        // All run state is cleared so the next canStart starts from scratch; refusalReason and
        // sightingConfirmed are kept, the latter because cooldownOverrideTicks reads it.
        watcherUuid = null;
        spawnPos = null;
        doorPos = null;
        doorOtherPos = null;
        doorWasOpen = false;
        doorOtherWasOpen = false;
        cause = null;
        seenHoldTicks = 0;
        awake = false;
        seenAtWake = false;
        awakeTicks = 0;
        dismissed = false;
    }

    private void restoreDoorStates(ServerLevel level) {
        if (level == null) return;
        // Doors are only restored when world changes are allowed, matching the condition under
        // which onStart opened them.
        if (!ServerConfig.allowWorldChanges()) return;
        restoreDoorState(level, doorPos, doorWasOpen);
        restoreDoorState(level, doorOtherPos, doorOtherWasOpen);
    }

    private static void restoreDoorState(ServerLevel level, BlockPos pos,
            boolean wasOpen) {
        if (pos == null) return;
        BlockState now = level.getBlockState(pos);
        // Only touches the block if it is still a door whose open state differs, so a door
        // replaced or already reset is left alone.
        if (now.getBlock() instanceof DoorBlock doorBlock
            && now.hasProperty(DoorBlock.OPEN)
            && now.getValue(DoorBlock.OPEN) != wasOpen) {
            doorBlock.setOpen(null, level, now, pos, wasOpen);
            DebugLog.worldChange(level, null, "restore bed door", pos,
                bedDoorGuard());
        }
    }

    // Config flags logged with each door change
    private static String bedDoorGuard() {
        return "allow_sleep_interference="
            + ServerConfig.allowSleepInterference()
            + " allow_world_changes=" + ServerConfig.allowWorldChanges();
    }

    @VisibleForTesting
    public boolean isCompleteForTesting(EventContext ctx) {
        return isComplete(ctx);
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
