package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.network.ServerCrashProtection;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.command.UEFCommands;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.trigger.TriggerType;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Behind You" — EXCLUSIVE SCRIPTED world event.
 *
 * <p>A one-shot finale. The player enters their home through a door, reads a
 * "behind you" sign, and then turns around to see a Watcher standing near the
 * doorway. After they see it, a crash is triggered once (via
 * {@link ServerCrashProtection}).
 * </p>
 *
 * <h3>Gate conditions (all must hold)</h3>
 * <ul>
 *   <li>OVERWORLD only</li>
 *   <li>not already fired in this world</li>
 *   <li>progression score ≥ 9</li>
 *   <li>≥ 2 Act 3 encounters</li>
 *   <li>confirmed home present, in this dimension</li>
 *   <li>absence ≥ 24000 ticks (20 minutes)</li>
 *   <li>trigger door position exists and within 28 blocks of home</li>
 *   <li>player is outside entering (signed distance to the panel plane &lt; 0), not inside</li>
 *   <li>a settled (grounded) interior Watcher candidate exists</li>
 *   <li>a sign position inside the doorway exists</li>
 * </ul>
 */
public class BehindYouEvent extends WorldEvent implements TriggerAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(BehindYouEvent.class);

    /** Unique ID for this event. */
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "behind_you");

    // -------------------------------------------------------------------------
    // Tuning constants
    // -------------------------------------------------------------------------

    /** Minimum progression score required (Act 3). */
    public static final long MIN_PROGRESSION = 9L;

    /** Minimum Act 3 encounters required. */
    public static final int MIN_ACT3_ENCOUNTERS = 2;

    /** Minimum absence ticks (20 minutes ≈ 24000 ticks). */
    public static final long ABSENCE_THRESHOLD_TICKS = 24000L;

    /** The text written on the sign. */
    public static final String SIGN_TEXT = "behind you";

    /** Maximum angle (degrees) for the player to count as "reading" the sign. */
    public static final double READ_SIGN_LOOK_ANGLE = 20.0;

    /** Minimum ticks the sign must be read before the Watcher spawns. */
    public static final int READ_SIGN_MIN_TICKS = 15; // 0.75 seconds

    /** Short delay after the Watcher becomes visible before the crash fires. */
    public static final int SEE_WATCHER_DELAY_TICKS = 8; // 0.4 seconds

    /** Crash duration for this one-shot kill. */
    public static final int CRASH_DURATION_MS = 3000;

    public static final int BURST_TICK_DELAY = 3;

    public static final int MAX_BURST_WAIT_TICKS = 5;

    public static final int FREEZE_ONLY_DISCARD_MARGIN_TICKS = 10;

    /** Ticks after the crash before the Watcher is discarded and the event finishes. */
    public static final int FREEZE_ONLY_DISCARD_DELAY_TICKS = 78;

    /** Offset of the door panel plane from the door cell centre, in blocks. */
    public static final double PANEL_PLANE_OFFSET = 6.5 / 16.0; // 6.5 / 16 ≈ 0.406

    /** Sign is "nearby" if within this squared distance from the player. */
    public static final double MAX_READ_SIGN_DISTANCE_SQR = 64.0; // 8 blocks

    /** Minimum distance from player for an outside spawn candidate (blocks). */
    public static final double OUTSIDE_SPAWN_MIN_DISTANCE = 1.0;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    public enum Stage {
        /** Waiting for the player to read the sign. */
        WAITING_FOR_READ,
        /** Watcher has spawned; waiting for the player to turn toward it. */
        WAITING_FOR_TURN,
        /** Crash is about to fire; short delay before sending it. */
        CRASH_PENDING,
        /** Crash sent; waiting briefly before despawning the Watcher. */
        CRASH_ACTIVE,
        /** Event is finished. */
        FINISHED
    }

    private TriggerCause cause;

    /** Chosen sign position. */
    private BlockPos signPos;

    /** The spawn position for the Watcher (computed at reading time). */
    private Vec3 watcherSpawnPos;

    /** The UUID of the spawned Watcher entity. */
    private UUID watcherUuid;

    /** Direction pointing from outside → inside through the door. */
    private Direction inward;

    /**
     * Virtual doorway facing used for HOME_RETURNED triggers, where no physical
     * door exists. Cleared when a new trigger is accepted.
     */
    private Direction doorwayFacing;

    private Stage stage = Stage.WAITING_FOR_READ;

    public enum BehindYouRefusalReason {
        NONE, NULL_CONTEXT, NO_CAUSE, INVALID_PLAYER, WRONG_DIMENSION, ALREADY_FIRED, INSUFFICIENT_PROGRESSION,
        INSUFFICIENT_ACT3_ENCOUNTERS, NO_CONFIRMED_HOME, WRONG_HOME_DIMENSION, INSUFFICIENT_ABSENCE,
        NO_DOOR, DOOR_TOO_FAR_FROM_HOME, HOME_SIDE_AMBIGUOUS, PLAYER_NOT_ENTERING, NO_WATCHER_SPAWN, NO_SIGN_POSITION
    }

    /** Cached rejection reason; refreshed on every {@link #canStart} call. */
    private BehindYouRefusalReason refusalReason = BehindYouRefusalReason.NONE;
    
    /** Last known Act 3 encounter count — used for tailored refusal messaging. */
    private int lastAct3EncounterCount = 0;

    /**
     * Tick counter for how long the player has been looking at the sign.
     * Reset if the player stops reading before the threshold is reached.
     */
    private int readSignTicks = 0;

    /**
     * Counts ticks since the player saw the Watcher.
     * When this reaches SEE_WATCHER_DELAY_TICKS, the crash fires.
     */
    private int crashDelayTicks = 0;

    /** Ticks since the crash was fired; used to despawn the Watcher. */
    private int crashActiveTicks = 0;

    /** True once the player has seen the Watcher. */
    private boolean turned = false;

    /** Tracks whether the crash has been triggered for this event run. */
    private boolean crashFired = false;

    // =========================================================================
    // Construction
    // =========================================================================

    public BehindYouEvent(EventConfig config) {
        super(config);
    }

    /** Default config for this event. */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                0,
                EventCategory.EXCLUSIVE,
                0,
                6000,
                6000,
                Optional.of(Level.OVERWORLD),
                1,
                MIN_PROGRESSION,
                List.of()
        );
    }

    /** Exclusive scripted event; blocks other events while active. */
    @Override
    public boolean blocksOtherEvents() {
        return true;
    }

    // =========================================================================
    // TriggerAware
    // =========================================================================

    /** Called when this event is matched to a trigger. */
    @Override
    public void acceptTrigger(TriggerCause cause) {
        this.cause = cause;
        // State from a previous trigger must not leak into this one.
        this.doorwayFacing = null;
        // The previous refusal is cleared so that a stale reason is not reported before canStart
        // runs again.
        this.refusalReason = BehindYouRefusalReason.NONE;
    }

    /**
     * Virtual doorway facing when one was set for HOME_RETURNED, otherwise the
     * real door facing, falling back to NORTH when there is no door.
     */
    private Direction facingAt(ServerLevel level, BlockPos doorPos) {
        // A virtual facing takes precedence. Without a door FACING property at the position, NORTH
        // is used.
        if (doorwayFacing != null) {
            return doorwayFacing;
        }
        BlockState doorState = level.getBlockState(doorPos);
        return doorState.hasProperty(DoorBlock.FACING)
                ? doorState.getValue(DoorBlock.FACING)
                : Direction.NORTH;
    }

    /** Player-relative virtual doorway: one cell past the player toward home. */
    public static BlockPos virtualDoorwayPos(ServerPlayer player, BlockPos homePos) {
        // The cell is one step from the player's block toward home, at the player's Y.
        return player.blockPosition().relative(virtualDoorwayFacing(player, homePos), 1);
    }

    /** Dominant horizontal direction from the player toward home. */
    public static Direction virtualDoorwayFacing(ServerPlayer player, BlockPos homePos) {
        // The Y component is passed as 0, so only a horizontal direction can be returned. The home
        // cell centre is compared with the player's exact position.
        return Direction.getNearest(homePos.getX() + 0.5 - player.getX(),
                0.0, homePos.getZ() + 0.5 - player.getZ());
    }

    /** Structured non-start reason for tests and diagnostics. */
    public BehindYouRefusalReason getRefusalReason() { return refusalReason; }

    /** Test-only: override the cached refusal reason to exercise different failure formats. */
    @VisibleForTesting
    public void setRefusalReasonForTesting(BehindYouRefusalReason reason) {
        this.refusalReason = reason;
    }

    /** Test-only seam for the nullable spawn finder. */
    @VisibleForTesting
    public void setSpawnFinderForTesting(SpawnFinder finder) {
        this.spawnFinder = finder;
    }

    /** Test-only seam for the sign finder. */
    @VisibleForTesting
    public void setSignFinderForTesting(SignFinder finder) {
        // Passing null restores the default finder, so signFinder is never null.
        this.signFinder = (finder != null) ? finder : BehindYouEvent::findSignPlacementPos;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level is null";
            case NO_CAUSE -> "no trigger cause or door found";
            case INVALID_PLAYER -> "player is invalid";
            case WRONG_DIMENSION -> "must be in overworld";
            case ALREADY_FIRED -> "already fired in this world";
            case INSUFFICIENT_PROGRESSION -> "progression score is below 9";
            case INSUFFICIENT_ACT3_ENCOUNTERS -> "the finale waits for 2 act 3 encounters ("
                    + lastAct3EncounterCount + " so far)";
            case NO_CONFIRMED_HOME -> "no confirmed home";
            case WRONG_HOME_DIMENSION -> "home is in a different dimension";
            case INSUFFICIENT_ABSENCE -> "absence is below 24000 ticks (20 minutes)";
            case NO_DOOR -> "door position is null";
            case DOOR_TOO_FAR_FROM_HOME -> "door is too far from confirmed home";
            case HOME_SIDE_AMBIGUOUS -> "home is lateral to door (inside direction is ambiguous)";
            case PLAYER_NOT_ENTERING -> "player is already inside (leaving, not entering)";
            case NO_WATCHER_SPAWN -> "nowhere for Watcher to stand outside doorway";
            case NO_SIGN_POSITION -> "nowhere to place sign inside doorway";
        };
    }

    // =========================================================================
    // Testable helpers
    // =========================================================================

    /**
     * The plane coordinate of the doorway panel along the door's axis.
     * Player is on the outside of the door when signed distance < 0.
     */
    public static double getDoorPanelPlaneCoordinate(BlockPos baseDoorPos, Direction facing) {
        if (baseDoorPos == null || facing == null) return 0;
        Direction opp = facing.getOpposite();
        double cellCenter = (facing.getAxis() == Direction.Axis.X)
                ? (baseDoorPos.getX() + 0.5) : (baseDoorPos.getZ() + 0.5);
        // Moves the plane from the cell centre by 6.5/16 against the facing. Only one of the two
        // step terms is non-zero for a horizontal facing. For a door at z=10 facing SOUTH, the
        // opposite is NORTH (stepZ -1), giving 10.5 - 0.406 = 10.094. Facing NORTH gives 10.906
        // instead.
        return cellCenter + opp.getStepX() * PANEL_PLANE_OFFSET + opp.getStepZ() * PANEL_PLANE_OFFSET;
    }

    /**
     * Signed distance from the door panel plane to a point: < 0 = outside,
     * > 0 = inside.
     */
    public static double getSignedDistanceToPanelPlane(double x, double z,
                                                        BlockPos baseDoorPos, Direction facing, Direction inward) {
        if (baseDoorPos == null || facing == null || inward == null) return 0;
        double panelPlane = getDoorPanelPlaneCoordinate(baseDoorPos, facing);
        double coord = (facing.getAxis() == Direction.Axis.X) ? x : z;
        // Multiplying by the inward axis step makes positive always mean the home side, whichever
        // way the axis runs. With the plane at 10.094 and inward NORTH (step -1), a player at z=12
        // gives (12 - 10.094) * -1 = -1.906, which is outside.
        return (coord - panelPlane) * inward.getAxisDirection().getStep();
    }

    /**
     * Does the segment from → to cross the doorway panel plane inside the door
     * opening (between the door base and two blocks above it, within the door's
     * lateral cell), rather than merely passing the plane coordinate?
     */
    public static boolean doesSegmentCrossDoorOpening(Vec3 from, Vec3 to,
                                                       BlockPos baseDoorPos, Direction facing) {
        if (from == null || to == null || baseDoorPos == null || facing == null) return false;
        double panelPlane = getDoorPanelPlaneCoordinate(baseDoorPos, facing);
        boolean isXAxis = facing.getAxis() == Direction.Axis.X;
        double fromCoord = isXAxis ? from.x : from.z;
        double toCoord = isXAxis ? to.x : to.z;
        double denom = toCoord - fromCoord;
        // The segment runs parallel to the plane and never crosses it.
        if (Math.abs(denom) < 1e-6) return false;
        double t = (panelPlane - fromCoord) / denom;
        // The plane is crossed only beyond one end of the segment.
        if (t < 0.0 || t > 1.0) return false;
        double intersectY = from.y + t * (to.y - from.y);
        // The crossing height must lie between the door base and two blocks above it, the height
        // of a two-block door.
        if (intersectY < baseDoorPos.getY() || intersectY > baseDoorPos.getY() + 2) return false;
        double intersectLat = isXAxis
                ? from.z + t * (to.z - from.z)
                : from.x + t * (to.x - from.x);
        double minLat = isXAxis ? baseDoorPos.getZ() : baseDoorPos.getX();
        double maxLat = minLat + 1.0;
        // Both lateral edges are inclusive, so a crossing exactly on a cell edge counts.
        return intersectLat >= minLat && intersectLat <= maxLat;
    }

    /**
     * Resolve the in-door direction from door facing and home position.
     * Returns null when the home is lateral (ambiguous inside-side).
     */
    public static Direction computeInwardDirection(BlockPos baseDoorPos, Direction facing, BlockPos homePos) {
        if (baseDoorPos == null || facing == null || homePos == null) return null;
        double panelPlane = getDoorPanelPlaneCoordinate(baseDoorPos, facing);
        Vec3 homeCenter = Vec3.atCenterOf(homePos);
        double homeCoord = (facing.getAxis() == Direction.Axis.X) ? homeCenter.x : homeCenter.z;
        double homeProjection = homeCoord - panelPlane;
        // A home centre within 1.5 blocks of the plane along the door axis is treated as lateral,
        // and null is returned. With the plane at 10.094, a home at z=11 (centre 11.5) projects
        // 1.406, so null. A home at z=12 projects 2.406, which resolves to SOUTH.
        if (Math.abs(homeProjection) < 1.5) return null; // lateral, ambiguous
        return homeProjection > 0
                ? Direction.get(Direction.AxisDirection.POSITIVE, facing.getAxis())
                : Direction.get(Direction.AxisDirection.NEGATIVE, facing.getAxis());
    }

    /**
     * First grounded Watcher stance near the doorway on the inside: the door
     * cell itself (only when the door is open), then the cell just inside, then
     * its two lateral neighbours. Returns null when none settles.
     */
    public static Vec3 getFirstSettledInsideCandidate(BlockPos baseDoorPos, Direction inward, ServerLevel level) {
        if (baseDoorPos == null || inward == null || level == null) return null;
        Direction lateral = inward.getClockWise();
        BlockPos[] candidates = {
                baseDoorPos,                                       // on the threshold
                baseDoorPos.relative(inward, 1),                   // exact door interior
                baseDoorPos.relative(inward, 1).relative(lateral, 1), // door + 1 lateral
                baseDoorPos.relative(inward, 1).relative(lateral, -1) // door - 1 lateral
        };
        BlockState doorState = level.getBlockState(baseDoorPos);
        boolean isDoorOpen = doorState.hasProperty(DoorBlock.OPEN)
                && doorState.getValue(DoorBlock.OPEN);
        // Settling starts 1.5 above the door base and is allowed a search range of 5.0 blocks.
        double seedY = baseDoorPos.getY() + 1.5;
        for (int i = 0; i < candidates.length; i++) {
            // Index 0 is the door cell itself. Grounding there while the door is closed would
            // stand the Watcher inside the panel.
            if (i == 0 && !isDoorOpen) continue; // closed door: do not anchor on the panel
            BlockPos cand = candidates[i];
            if (!level.hasChunkAt(cand)) continue;
            double targetX = cand.getX() + 0.5;
            double targetZ = cand.getZ() + 0.5;
            Vec3 settled = WatcherSpawnColumn.settle(level, targetX, seedY, targetZ, 5.0);
            if (settled == null) continue;
            // Reject floors more than 3 blocks from the doorway level
            if (Math.abs(settled.y - baseDoorPos.getY()) > 3.0) continue;
            // Lateral candidates: tighter vertical tolerance.
            if (i >= 2 && Math.abs(settled.y - baseDoorPos.getY()) > 1.0) continue;
            return settled;
        }
        return null;
    }

    /** Does any near-doorway interior candidate settle to a grounded floor? */
    public static boolean canAnyInsideWatcherCandidateSettle(BlockPos baseDoorPos,
                                                              Direction inward,
                                                              ServerLevel level) {
        return getFirstSettledInsideCandidate(baseDoorPos, inward, level) != null;
    }

    // =========================================================================
    // Setup diagnostics (for command feedback)
    // =========================================================================

    /**
     * Structured setup diagnostics for a player trying to enter the finale.
     */
    public record SetupDiagnostic(
            boolean dimensionOk,
            boolean notFiredOk,
            boolean progressionOk,
            boolean act3EncountersOk,
            boolean confirmedHomeOk,
            boolean homeDimensionOk,
            boolean absenceOk,
            BlockPos doorPos,
            boolean doorDistanceOk,
            Vec3 watcherSpawnPos,
            BlockPos signPos
    ) {
        /** Returns true if every gate is satisfied. */
        public boolean allSatisfied() {
            // A null door, spawn or sign position also counts as a failed gate.
            return dimensionOk && notFiredOk && progressionOk && act3EncountersOk
                    && confirmedHomeOk && homeDimensionOk && absenceOk
                    && doorPos != null && doorDistanceOk
                    && watcherSpawnPos != null && signPos != null;
        }
    }

    /**
     * Run all setup checks for a player and return a diagnostic report.
     * Does NOT mutate world state or start the event.
     *
     * @param player       the player to check
     * @param level        the target world
     * @param savedData    the event save data (may be null)
     * @return a structured diagnostic report
     */
    public static SetupDiagnostic diagnose(ServerPlayer player, ServerLevel level,
                                           EventDirectorSavedData savedData) {
        if (player == null || level == null) {
            return new SetupDiagnostic(false, false, false, false, false,
                    false, false, null, false, null, null);
        }

        // Gate 1: Overworld
        boolean dimensionOk = level.dimension() == Level.OVERWORLD;

        // Gate 2: Not already fired
        boolean notFiredOk = savedData != null && !savedData.isBehindYouFired();

        // Gate 3: Progression
        boolean progressionOk = savedData != null
                && savedData.getProgression() >= MIN_PROGRESSION;

        // Gate 3b: Act 3 encounters
        boolean act3EncountersOk = savedData != null
                && savedData.getAct3EncountersSeen() >= MIN_ACT3_ENCOUNTERS;

        // Gate 4: Confirmed home
        BaseTracker tracker = BaseTracker.getInstance();
        Optional<BlockPos> homeOpt = tracker.getConfirmedHome(player.getUUID());
        boolean confirmedHomeOk = homeOpt.isPresent();

        // Gate 5: Home in this dimension
        String homeDim = tracker.getHomeDimension(player.getUUID());
        boolean homeDimensionOk = homeDim != null
                && homeDim.equals(level.dimension().location().toString());

        // Gate 6: Absence (effective absence)
        long currentGameTime = 0;
        // If reading the game time throws, 0 is used for the absence calculation.
        try { currentGameTime = level.getGameTime(); } catch (Throwable ignored) {}
        long absence = tracker.getEffectiveAbsenceTicks(player.getUUID(), currentGameTime);
        boolean absenceOk = absence >= ABSENCE_THRESHOLD_TICKS;

        // Gate 7: Door position + distance from home, Watcher spawn and sign position
        BlockPos doorPos = UEFCommands.findDoorForPlayer(player, level);
        boolean doorDistanceOk = false;
        Vec3 watcherSpawnPos = null;
        BlockPos signPos = null;
        if (doorPos != null) {
            BlockState doorState = level.getBlockState(doorPos);
            BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                    && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? doorPos.below() : doorPos;
            Direction facing = doorState.hasProperty(DoorBlock.FACING)
                    ? doorState.getValue(DoorBlock.FACING) : Direction.NORTH;
            Direction inward = null;
            if (confirmedHomeOk) {
                BlockPos homePos = homeOpt.get();
                // This uses the position as found, which may be the upper half, as canStart does
                // with cause.pos().
                double doorDistSq = doorPos.distSqr(homePos);
                int maxDoorDist = 28;
                doorDistanceOk = doorDistSq <= (double) maxDoorDist * maxDoorDist;
                inward = computeInwardDirection(baseDoorPos, facing, homePos);
            }
            // Unlike canStart, the diagnostic does not refuse an ambiguous home side. It falls
            // back to the opposite of the door facing, so it can report a Watcher spawn and a sign
            // where canStart would return HOME_SIDE_AMBIGUOUS.
            if (inward == null) {
                inward = facing.getOpposite();
            }
            if (canAnyInsideWatcherCandidateSettle(baseDoorPos, inward, level)) {
                watcherSpawnPos = getFirstSettledInsideCandidate(baseDoorPos, inward, level);
            }
            if (confirmedHomeOk) {
                BlockPos homePos = homeOpt.get();
                // Reuse a previously placed sign when still valid.
                BlockPos existingSignPos = savedData != null
                        ? savedData.getBehindYouSignPos() : null;
                // The chunk check comes before the block lookup so that an unloaded stored
                // position is skipped without loading it.
                if (existingSignPos != null && level.hasChunkAt(existingSignPos)) {
                    BlockState existingState = level.getBlockState(existingSignPos);
                    if (existingState.is(Blocks.OAK_SIGN)) {
                        BlockEntity be = level.getBlockEntity(existingSignPos);
                        // Reuse needs an oak sign whose front line 0 reads SIGN_TEXT, within 24
                        // blocks of home, and visible from the doorway. These are the same
                        // conditions canStart applies.
                        if (be instanceof SignBlockEntity sbe
                                && SIGN_TEXT.equals(sbe.getFrontText().getMessage(0, false).getString())
                                && existingSignPos.distSqr(homePos) <= 24.0 * 24.0
                                && hasLineOfSightFromDoorway(doorPos, existingSignPos, inward, level)) {
                            signPos = existingSignPos;
                        }
                    }
                }
                if (signPos == null) {
                    signPos = findSignPlacementPos(doorPos, inward, level, homePos);
                }
            }
        }

        return new SetupDiagnostic(dimensionOk, notFiredOk, progressionOk, act3EncountersOk,
                confirmedHomeOk, homeDimensionOk, absenceOk, doorPos, doorDistanceOk,
                watcherSpawnPos, signPos);
    }

    // =========================================================================
    // Accessors (for testing and metrics)
    // =========================================================================

    public TriggerCause getCause() { return cause; }
    public Stage getStage() { return stage; }

    /** Test-only: force the current stage for boundary tests without advancing ticks. */
    @VisibleForTesting
    public void setStageForTesting(Stage stage) { this.stage = stage; }

    public BlockPos getSignPos() { return signPos; }

    /** Test-only setter for the sign position. */
    @VisibleForTesting
    public void setSignPosForTesting(BlockPos pos) { this.signPos = pos; }

    public UUID getWatcherUuid() { return watcherUuid; }

    /** Test-only: set the Watcher's UUID without spawning an entity. */
    @VisibleForTesting
    public void setWatcherUuidForTesting(UUID uuid) { this.watcherUuid = uuid; }

    public boolean hasTurned() { return turned; }
    public boolean hasCrashFired() { return crashFired; }
    public int getReadSignTicks() { return readSignTicks; }

    /** Test-only: set the read-sign tick counter without simulating player LOS. */
    @VisibleForTesting
    public void setReadSignTicksForTesting(int ticks) { this.readSignTicks = ticks; }

    // =========================================================================
    // Sign finding
    // =========================================================================

    /**
     * Check whether an eye position just inside the doorway has an unobstructed
     * line of sight to a target position.
     *
     * @param doorPos     the door position (either half)
     * @param targetPos   the target position
     * @param inward      inside-the-home direction (from door to interior)
     * @param level       server level for block-position lookups
     * @return {@code true} if the ray from the doorway eye reaches the target
     */
    public static boolean hasLineOfSightFromDoorway(BlockPos doorPos,
                                                      BlockPos targetPos,
                                                      Direction inward,
                                                      ServerLevel level) {
        if (doorPos == null || targetPos == null || inward == null || level == null) {
            return false;
        }

        BlockState doorState = level.getBlockState(doorPos);
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;
        // Eye just over half a block inward from the door cell centre.
        Vec3 doorwayEye = new Vec3(
                baseDoorPos.getX() + 0.5 + inward.getStepX() * 0.51,
                baseDoorPos.getY() + 1.5,
                baseDoorPos.getZ() + 0.5 + inward.getStepZ() * 0.51);
        Vec3 targetEye = new Vec3(
                targetPos.getX() + 0.5, targetPos.getY() + 0.7, targetPos.getZ() + 0.5);

        return LineOfSight.reaches(level, doorwayEye, targetEye,
                ClipContext.Block.COLLIDER, null, targetPos);
    }

    /**
     * Find an interior position for the marker sign: empty air with air above,
     * where a standing sign can survive, 2-5 blocks past the door in
     * {@code inward}, within 24 blocks of home (if given) and visible from the
     * doorway.
     *
     * <p>Search order: 3 blocks in first, then 2, 4 and 5; at each distance the
     * centre cell before its lateral neighbours.</p>
     */
    public static BlockPos findSignPlacementPos(BlockPos doorPos, Direction inward,
                                                  ServerLevel level, BlockPos homePos) {
        if (doorPos == null || inward == null || level == null) return null;
        // Normalize to base half for double-block doors.
        BlockState doorState = level.getBlockState(doorPos);
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;

        Direction lateral = inward.getClockWise();
        // Three blocks in is tried first, then 2, 4 and 5. Each distance tries the centre cell,
        // then one to the clockwise side, then one to the counter-clockwise side. The first cell
        // that passes every check is returned.
        int[] forwardDistances = {3, 2, 4, 5};
        int[] lateralOffsets = {0, 1, -1};

        for (int fwd : forwardDistances) {
            for (int lat : lateralOffsets) {
                BlockPos cand = baseDoorPos.relative(inward, fwd).relative(lateral, lat);
                if (!level.hasChunkAt(cand)) continue;
                BlockState candState = level.getBlockState(cand);
                if (!candState.isAir()) continue;
                if (TracesEvent.isCraftedBlock(candState)) continue;
                BlockState aboveState = level.getBlockState(cand.above());
                if (!aboveState.isAir()) continue;
                // Standing sign needs a support block.
                BlockState signDefault = Blocks.OAK_SIGN.defaultBlockState();
                // canSurvive is checked with the default rotation. The rotation chosen later does
                // not affect standing-sign support.
                if (!signDefault.canSurvive(level, cand)) continue;
                // Must be close to home.
                if (homePos != null) {
                    double distSq = cand.distSqr(homePos);
                    // 24 * 24 = 576. distSqr compares integer block coordinates, so the limit is
                    // measured between block positions.
                    if (distSq > 24.0 * 24.0) continue;
                }
                if (hasLineOfSightFromDoorway(doorPos, cand, inward, level)) {
                    return cand;
                }
            }
        }
        return null;
    }

    /**
     * Overload that derives the inward direction from the door facing and home.
     * The player is not used by the search.
     */
    public static BlockPos findSignPlacementPos(ServerPlayer player, BlockPos doorPos,
                                                  ServerLevel level, BlockPos homePos) {
        if (doorPos == null || level == null) {
            return null;
        }

        BlockState doorState = level.getBlockState(doorPos);
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;
        Direction facing = doorState.hasProperty(DoorBlock.FACING)
                ? doorState.getValue(DoorBlock.FACING) : Direction.NORTH;
        Direction inward = computeInwardDirection(baseDoorPos, facing, homePos);
        if (inward == null) {
            inward = facing.getOpposite();
        }

        return findSignPlacementPos(doorPos, inward, level, homePos);
    }

    // =========================================================================
    // Reading-time Watcher spawn
    // =========================================================================

    /**
     * Check whether the player is reading the sign:
     * <ol>
     *   <li>Within {@link #MAX_READ_SIGN_DISTANCE_SQR} of the sign</li>
     *   <li>Look direction within {@link #READ_SIGN_LOOK_ANGLE}° of the sign centre
     *       or sign top</li>
     *   <li>For players outside, the sightline must pass through the door opening</li>
     *   <li>Clear line of sight from the player's eye to that target</li>
     * </ol>
     *
     * @param player   the player
     * @param signPos  the sign's position
     * @param doorPos  the door's position (either half)
     * @param facing   door facing direction
     * @param inward   inside-the-home direction
     * @param level    server level for block-position lookups
     * @return true if the player is reading the sign
     */
    public static boolean isPlayerReadingSign(ServerPlayer player, BlockPos signPos,
                                                BlockPos doorPos, Direction facing, Direction inward,
                                                ServerLevel level) {
        if (player == null || signPos == null || doorPos == null
                || facing == null || inward == null || level == null) return false;

        // Normalize to base half for double-block doors.
        BlockState doorState = level.getBlockState(doorPos);
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;

        // 64 is 8 blocks squared. The distance is measured from the player's feet position to the
        // sign cell centre.
        if (player.distanceToSqr(Vec3.atCenterOf(signPos)) > MAX_READ_SIGN_DISTANCE_SQR) {
            return false;
        }

        // Signed distance to plane: < 0 = player outside the door.
        double signedDist = getSignedDistanceToPanelPlane(
                player.getX(), player.getZ(), baseDoorPos, facing, inward);
        boolean outside = signedDist < 0;

        Vec3 playerEye = player.getEyePosition();
        Vec3 playerView = player.getViewVector(1.0F);

        // The centre is tried first, then the top. Either one passing is enough.
        Vec3[] targets = {
                Vec3.atCenterOf(signPos),                       // sign block center
                new Vec3(signPos.getX() + 0.5,                  // sign top
                        signPos.getY() + 0.8,
                        signPos.getZ() + 0.5)
        };

        for (Vec3 target : targets) {
            boolean looking = WatcherSightingEvent.isLookingAt(
                    playerView, playerEye, target, READ_SIGN_LOOK_ANGLE);
            // From the inside, the sightline need not pass through the door. From the outside, the
            // sign must be seen through the door opening, not through a wall or window.
            boolean crosses = !outside || doesSegmentCrossDoorOpening(playerEye, target, baseDoorPos, facing);
            if (looking && crosses
                    && LineOfSight.reaches(level, playerEye, target,
                            ClipContext.Block.COLLIDER, null, signPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find a spawn position for the Watcher once the player has read the sign,
     * using the door's own facing.
     *
     * @param player   the player reading the sign
     * @param doorPos  door position (either half)
     * @param inward   inside-the-home direction
     * @param level    server level for block-position lookups
     * @return a valid spawn position, or {@code null} if none found
     */
    public static Vec3 findWatcherSpawnAtReadingTime(ServerPlayer player,
                                                       BlockPos doorPos,
                                                       Direction inward,
                                                       ServerLevel level) {
        if (doorPos == null || level == null) return null;

        BlockState doorState = level.getBlockState(doorPos);
        Direction facing = doorState.hasProperty(DoorBlock.FACING)
                ? doorState.getValue(DoorBlock.FACING) : Direction.NORTH;
        return findWatcherSpawnAtReadingTime(player, doorPos, facing, inward, level);
    }

    /**
     * Find a spawn position for the Watcher behind the player: doorway cells
     * first, then cells beyond the player when they stand outside, then cells
     * just inside the door.
     */
    public static Vec3 findWatcherSpawnAtReadingTime(ServerPlayer player,
                                                       BlockPos doorPos,
                                                       Direction facing,
                                                       Direction inward,
                                                       ServerLevel level) {
        if (player == null || doorPos == null || facing == null || inward == null || level == null) return null;

        // Normalize door pos to the base (bottom) half for double-block doors.
        BlockState doorState = level.getBlockState(doorPos);
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;
        BlockState baseDoorState = level.getBlockState(baseDoorPos);

        // A closed door blocks the doorway; open it when allowed so the doorway
        // candidates can be used. It is closed again below if nothing fits.
        boolean isDoorOpen = baseDoorState.hasProperty(DoorBlock.OPEN)
                && baseDoorState.getValue(DoorBlock.OPEN);
        boolean openedByUs = false;
        // The door is opened only for a hand-openable type and when world changes are allowed.
        // openedByUs records that this call made the change, so the restore below never closes a
        // door the player opened.
        if (!isDoorOpen && baseDoorState.getBlock() instanceof DoorBlock doorBlock
                && doorBlock.type().canOpenByHand()
                && ServerConfig.allowWorldChanges()) {
            // Open the base half and, if present, the upper half.
            level.setBlock(baseDoorPos, baseDoorState.setValue(DoorBlock.OPEN, true), 10);
            DebugLog.worldChange(level, player, "open behind_you door", baseDoorPos,
                    doorGuard());
            BlockState upperDoorState = level.getBlockState(baseDoorPos.above());
            if (upperDoorState.getBlock() instanceof DoorBlock
                    && upperDoorState.hasProperty(DoorBlock.OPEN)
                    && !upperDoorState.getValue(DoorBlock.OPEN)) {
                level.setBlock(baseDoorPos.above(),
                        upperDoorState.setValue(DoorBlock.OPEN, true), 10);
                DebugLog.worldChange(level, player, "open behind_you door", baseDoorPos.above(),
                        doorGuard());
            }
            openedByUs = true;
            isDoorOpen = true;
        }
        Direction outward = inward.getOpposite();
        Direction lateral = inward.getClockWise();

        // Doorway candidates: the door cell and two cells outward (open door only).
        List<BlockPos> doorwayCandidates = new ArrayList<>();
        if (isDoorOpen) {
            doorwayCandidates.add(baseDoorPos);
            doorwayCandidates.add(baseDoorPos.relative(outward, 1));
            doorwayCandidates.add(baseDoorPos.relative(outward, 2));
        }
        List<BlockPos> insideCandidates = List.of(
                baseDoorPos.relative(inward, 1),
                baseDoorPos.relative(inward, 1).relative(lateral, 1),
                baseDoorPos.relative(inward, 1).relative(lateral, -1)
        );

        // Outside candidates: up to 4 cells outward from the player when the
        // player stands outside the panel plane.
        double signedDist = getSignedDistanceToPanelPlane(
                player.getX(), player.getZ(), baseDoorPos, facing, inward);
        List<BlockPos> outsideCandidates = new ArrayList<>();
        if (signedDist < 0) {
            // The player's column is taken at the door base Y, not the player's own Y, so outside
            // candidates are searched at doorway height.
            BlockPos playerBasePos = BlockPos.containing(
                    player.getX(), baseDoorPos.getY(), player.getZ());
            for (int d = 1; d <= 4; d++) {
                outsideCandidates.add(playerBasePos.relative(outward, d));
                outsideCandidates.add(playerBasePos.relative(outward, d).relative(lateral, 1));
                outsideCandidates.add(playerBasePos.relative(outward, d).relative(lateral, -1));
            }
        }

        Vec3 playerEye = player.getEyePosition();
        Vec3 playerView = player.getViewVector(1.0F);
        double viewHoriz = Math.sqrt(playerView.x * playerView.x + playerView.z * playerView.z);

        Vec3 bestCandidate;

        // Priority order: doorway > outside > inside.
        bestCandidate = evaluateBestCandidate(doorwayCandidates, baseDoorPos, inward, lateral,
                player, level, playerEye, playerView, viewHoriz, 2.0);

        if (bestCandidate == null && !outsideCandidates.isEmpty()) {
            bestCandidate = evaluateBestCandidate(outsideCandidates, baseDoorPos, inward, lateral,
                    player, level, playerEye, playerView, viewHoriz, OUTSIDE_SPAWN_MIN_DISTANCE);
        }

        if (bestCandidate == null) {
            bestCandidate = evaluateBestCandidate(insideCandidates, baseDoorPos, inward, lateral,
                    player, level, playerEye, playerView, viewHoriz, 2.0);
        }

        // If we opened the door but no candidate passed, restore the closed state.
        if (bestCandidate == null && openedByUs) {
            level.setBlock(baseDoorPos, baseDoorState.setValue(DoorBlock.OPEN, false), 10);
            DebugLog.worldChange(level, player, "restore behind_you door", baseDoorPos,
                    doorGuard());
            BlockState upperDoorState = level.getBlockState(baseDoorPos.above());
            if (upperDoorState.getBlock() instanceof DoorBlock
                    && upperDoorState.hasProperty(DoorBlock.OPEN)
                    && upperDoorState.getValue(DoorBlock.OPEN)) {
                level.setBlock(baseDoorPos.above(),
                        upperDoorState.setValue(DoorBlock.OPEN, false), 10);
                DebugLog.worldChange(level, player, "restore behind_you door", baseDoorPos.above(),
                        doorGuard());
            }
            return null;
        }

        return bestCandidate;
    }

    /**
     * Evaluate candidates for grounding, distance, view angle and line of sight;
     * returns the passing candidate farthest from the player.
     */
    private static Vec3 evaluateBestCandidate(List<BlockPos> candidates,
                                              BlockPos baseDoorPos,
                                              Direction inward,
                                              Direction lateral,
                                              ServerPlayer player,
                                              ServerLevel level,
                                              Vec3 playerEye,
                                              Vec3 playerView,
                                              double viewHoriz,
                                              double minDist) {
        Vec3 bestCandidate = null;
        double bestDistSq = -1.0;
        double candH = baseDoorPos.getY() + 1.5;

        for (BlockPos candPos : candidates) {
            if (!level.hasChunkAt(candPos)) continue;
            double cx = candPos.getX() + 0.5;
            double cz = candPos.getZ() + 0.5;
            Vec3 settled = WatcherSpawnColumn.settle(level, cx, candH, cz, 5.0);
            if (settled == null) continue;
            // Reject candidates whose floor is more than 3 blocks from the doorway level.
            if (Math.abs(settled.y - baseDoorPos.getY()) > 3.0) continue;
            // Lateral inside candidates need a tighter ±1 tolerance.
            boolean isAdjacentInside = candPos.equals(baseDoorPos.relative(inward, 1).relative(lateral, 1))
                    || candPos.equals(baseDoorPos.relative(inward, 1).relative(lateral, -1));
            if (isAdjacentInside && Math.abs(settled.y - baseDoorPos.getY()) > 1.0) continue;

            // Distance check: don't let Watcher spawn on top of player.
            double dx = settled.x - player.getX();
            double dz = settled.z - player.getZ();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            if (horizDist < minDist) continue;

            // View cone: the candidate must be at least 110° from the view direction.
            if (viewHoriz >= 0.0001) {
                // This is the cosine of the horizontal angle between view and candidate, clamped
                // below so acos never gets a value just outside [-1, 1] from rounding. Looking
                // toward +x with a candidate straight toward -x gives 180°, which passes. A
                // candidate 90° to the side fails.
                double dot = (playerView.x * dx + playerView.z * dz) / (viewHoriz * horizDist);
                dot = Math.max(-1.0, Math.min(1.0, dot));
                double angleDeg = Math.toDegrees(Math.acos(dot));
                if (angleDeg < 110.0) continue;
            }

            // Head at Y+1.62, chest at Y+1.0; one of them must be visible.
            Vec3 headPos = new Vec3(settled.x, settled.y + 1.62, settled.z);
            Vec3 chestPos = new Vec3(settled.x, settled.y + 1.00, settled.z);

            boolean headClear = LineOfSight.clear(level, playerEye, headPos, ClipContext.Block.VISUAL);
            boolean chestClear = LineOfSight.clear(level, playerEye, chestPos, ClipContext.Block.VISUAL);
            if (!headClear && !chestClear) continue;

            // Prefer the candidate farthest from the player.
            double distSq = settled.distanceToSqr(player.position());
            // Among the candidates that pass, the one farthest from the player wins. Ties keep the
            // earlier candidate in list order.
            if (distSq > bestDistSq) {
                bestDistSq = distSq;
                bestCandidate = settled;
            }
        }
        return bestCandidate;
    }

    private static String doorGuard() {
        return "allow_world_changes=" + ServerConfig.allowWorldChanges();
    }

    // =========================================================================
    // WorldEvent lifecycle
    // =========================================================================

    @Override
    public boolean isSpent(EventContext ctx) {
        // Spent depends only on the persisted flag. It is false when there is no saved data.
        return ctx.persistentState() != null && ctx.persistentState().isBehindYouFired();
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = BehindYouRefusalReason.NULL_CONTEXT;
            return false;
        }

        // Without a trigger, the first player (in EventPlayers order) for whom a door is found is
        // used as if they had opened it.
        if (cause == null) {
            // No trigger: use the first player for whom a door can be found.
            for (ServerPlayer p : EventPlayers.of(ctx.level(), ctx)) {
                BlockPos doorPos = UEFCommands.findDoorForPlayer(p, ctx.level());
                if (doorPos != null) {
                    cause = new TriggerCause(
                            TriggerType.DOOR_OPENED, p, doorPos, ctx.gameTime());
                    break;
                }
            }
        }
        if (cause == null) {
            refusalReason = BehindYouRefusalReason.NO_CAUSE;
            return false;
        }

        ServerPlayer player = cause.player();
        if (!EventPlayers.isValid(player)) {
            refusalReason = BehindYouRefusalReason.INVALID_PLAYER;
            return false;
        }

        ServerLevel level = ctx.level();

        // Gate 1: Overworld
        if (level.dimension() != Level.OVERWORLD) {
            refusalReason = BehindYouRefusalReason.WRONG_DIMENSION;
            return false;
        }

        EventDirectorSavedData savedData = ctx.persistentState();

        // Gate 2: Not already fired in this world
        if (savedData == null || savedData.isBehindYouFired()) {
            refusalReason = BehindYouRefusalReason.ALREADY_FIRED;
            return false;
        }

        // Gate 3: Progression score ≥ 9
        if (savedData.getProgression() < MIN_PROGRESSION) {
            refusalReason = BehindYouRefusalReason.INSUFFICIENT_PROGRESSION;
            return false;
        }

        // Gate 3b: Act 3 encounters
        int act3Encounters = savedData.getAct3EncountersSeen();
        if (act3Encounters < MIN_ACT3_ENCOUNTERS) {
            // The count is recorded only on this refusal, for the message. Otherwise it keeps its
            // last value.
            lastAct3EncounterCount = act3Encounters;
            refusalReason = BehindYouRefusalReason.INSUFFICIENT_ACT3_ENCOUNTERS;
            return false;
        }

        // Gate 4: Confirmed home exists
        BaseTracker tracker = BaseTracker.getInstance();
        Optional<BlockPos> homeOpt = tracker.getConfirmedHome(player.getUUID());
        if (homeOpt.isEmpty()) {
            refusalReason = BehindYouRefusalReason.NO_CONFIRMED_HOME;
            return false;
        }

        // Gate 5: Home in this dimension
        String homeDim = tracker.getHomeDimension(player.getUUID());
        if (homeDim == null || !homeDim.equals(level.dimension().location().toString())) {
            refusalReason = BehindYouRefusalReason.WRONG_HOME_DIMENSION;
            return false;
        }

        // Gate 6: Absence ≥ threshold (effective absence)
        long absence = tracker.getEffectiveAbsenceTicks(player.getUUID(), ctx.gameTime());
        if (absence < ABSENCE_THRESHOLD_TICKS) {
            refusalReason = BehindYouRefusalReason.INSUFFICIENT_ABSENCE;
            return false;
        }

        // Gate 7: Player near home with valid door
        BlockPos homePos = homeOpt.get();

        // HOME_RETURNED has no physical door: use a virtual doorway next to the
        // player, facing toward home.
        if (cause.type() == TriggerType.HOME_RETURNED) {
            // doorwayFacing must be set before facingAt is called below, and the cause is replaced
            // so that cause.pos() is the virtual cell from here on, including during ticks.
            doorwayFacing = virtualDoorwayFacing(player, homePos);
            cause = new TriggerCause(
                    TriggerType.HOME_RETURNED, player, virtualDoorwayPos(player, homePos), cause.gameTime());
        }

        BlockPos doorPos = cause.pos();
        if (doorPos == null) {
            refusalReason = BehindYouRefusalReason.NO_DOOR;
            return false;
        }

        double doorDistSq = doorPos.distSqr(homePos);
        int maxDoorDist = 28;
        // 28 * 28 = 784. distSqr uses integer block coordinates of the door and home.
        if (doorDistSq > (double) maxDoorDist * maxDoorDist) {
            refusalReason = BehindYouRefusalReason.DOOR_TOO_FAR_FROM_HOME;
            return false;
        }

        // Gate 8: Door and home resolve an unambiguous in-door direction.
        // Normalize to base half for double-block doors.
        BlockState doorState = level.getBlockState(doorPos);
        BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? doorPos.below() : doorPos;
        // For HOME_RETURNED this returns the virtual facing toward home rather than reading a
        // block state at the virtual position.
        Direction facing = facingAt(level, doorPos);
        inward = computeInwardDirection(baseDoorPos, facing, homePos);
        if (inward == null) {
            refusalReason = BehindYouRefusalReason.HOME_SIDE_AMBIGUOUS;
            return false;
        }

        // Gate 8b: player is OUTSIDE the door panel plane (signed distance < 0).
        double playerDistanceInward = getSignedDistanceToPanelPlane(
                player.getX(), player.getZ(), baseDoorPos, facing, inward);
        // Zero counts as not entering, so a player standing exactly on the plane is refused.
        if (playerDistanceInward >= 0) {
            refusalReason = BehindYouRefusalReason.PLAYER_NOT_ENTERING;
            return false;
        }

        // Gate 9: Watcher must have somewhere to stand
        if (spawnFinder != null) {
            Vec3 testSpawn = spawnFinder.findSpawnPos(player, doorPos, level);
            if (testSpawn == null) {
                refusalReason = BehindYouRefusalReason.NO_WATCHER_SPAWN;
                return false;
            }
        } else {
            if (!canAnyInsideWatcherCandidateSettle(baseDoorPos, inward, level)) {
                refusalReason = BehindYouRefusalReason.NO_WATCHER_SPAWN;
                return false;
            }
        }

        // Gate 10: Must have a sign position visible from the doorway
        BlockPos signPosCandidate = null;

        // Reuse a previously placed sign when still valid.
        BlockPos existingSignPos = savedData.getBehindYouSignPos();
        // hasChunkAt stops this check from loading the chunk. An unloaded stored position is
        // simply not reused this time.
        if (existingSignPos != null && level.hasChunkAt(existingSignPos)) {
            BlockState existingState = level.getBlockState(existingSignPos);
            if (existingState.is(Blocks.OAK_SIGN)) {
                BlockEntity be = level.getBlockEntity(existingSignPos);
                if (be instanceof SignBlockEntity sbe
                        && SIGN_TEXT.equals(sbe.getFrontText().getMessage(0, false).getString())) {
                    if (existingSignPos.distSqr(homePos) <= 24.0 * 24.0 &&
                            hasLineOfSightFromDoorway(doorPos, existingSignPos, inward, level)) {
                        signPosCandidate = existingSignPos;
                    }
                }
            }
        }

        // A virtual doorway uses the resolved inward directly.
        if (signPosCandidate == null) {
            // The default sign finder works out inward again from the door block's facing. A
            // virtual doorway has no door block, so it would fall back to NORTH. For that case the
            // already resolved inward is passed directly.
            signPosCandidate = doorwayFacing != null ? findSignPlacementPos(doorPos, inward, level, homePos)
                    : signFinder.findSignPos(player, doorPos, level, homePos);
        }
        if (signPosCandidate == null) {
            refusalReason = BehindYouRefusalReason.NO_SIGN_POSITION;
            return false;
        }

        // Spawn point is chosen later, at reading time.
        watcherSpawnPos = null;
        signPos = signPosCandidate;
        refusalReason = BehindYouRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        // Without a sign position, nothing is placed and the stage counters are not reset.
        if (level == null || cause == null || signPos == null) return;

        // Persist the sign position so it can be reused.
        if (ctx.persistentState() != null) {
            // The position is stored before placement and also when world changes are off, so a
            // later run can reuse or check it.
            ctx.persistentState().setBehindYouSignPos(signPos);
        }

        // Idempotent sign placement: if the chosen position already has a
        // Behind You sign, keep it.
        try {
            BlockState currentState = level.getBlockState(signPos);
            boolean alreadyPlaced = false;
            if (currentState.is(Blocks.OAK_SIGN)) {
                BlockEntity be = level.getBlockEntity(signPos);
                if (be instanceof SignBlockEntity sbe
                        && SIGN_TEXT.equals(sbe.getFrontText().getMessage(0, false).getString())) {
                    alreadyPlaced = true;
                }
            }

            // When world changes are disabled, no sign is placed. The position is still used for
            // reading, and any existing sign there is kept.
            if (!alreadyPlaced && ServerConfig.allowWorldChanges()) {
                Direction facing = facingAt(level, cause.pos());
                Direction signInward = inward != null ? inward : facing.getOpposite();
                // Face the sign's text toward the doorway.
                int rotation = RotationSegment.convertToSegment(signInward.getOpposite());
                BlockState signState = Blocks.OAK_SIGN.defaultBlockState()
                        .setValue(StandingSignBlock.ROTATION, rotation);
                // Flag 3 is 1 plus 2, which sends neighbour updates as well as client updates.
                level.setBlock(signPos, signState, 3);
                DebugLog.worldChange(level, cause.player(), "place behind_you sign", signPos,
                        doorGuard());

                BlockEntity be = level.getBlockEntity(signPos);
                if (be instanceof SignBlockEntity sbe) {
                    SignText front = sbe.getFrontText()
                            .setMessage(0, Component.literal(SIGN_TEXT));
                    sbe.setText(front, true);
                    // Waxing stops players from editing the text. The reuse checks match SIGN_TEXT
                    // on line 0 of the front only.
                    sbe.setWaxed(true);
                    level.sendBlockUpdated(signPos, signState, signState, 3);
                }
            }
        } catch (Throwable ignored) {
            // Sign placement failure does not abort the event.
        }

        stage = Stage.WAITING_FOR_READ;
        readSignTicks = 0;
        crashDelayTicks = 0;
        crashActiveTicks = 0;
    }

    // =========================================================================
    // Watcher spawn and lifecycle
    // =========================================================================

    /**
     * Spawn the Watcher at the chosen spawn position, facing the player.
     */
    private void spawnWatcher(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null || watcherSpawnPos == null || cause == null) return;

        ServerPlayer player = cause.player();
        if (player == null) return;

        WatcherEntity watcher = WatcherEntity.createLookingAt(
                level, watcherSpawnPos, player, this);
        if (watcher == null) return;

        // The Watcher is prevented from removing itself, so only discardWatcher ends it, and the
        // UUID stays valid for the lookups in later stages.
        watcher.setSelfDiscardDisabled(true); // The event discards it itself.
        watcher.setKeepsDistance(false);
        watcherUuid = watcher.getUUID();
        level.addFreshEntity(watcher);
    }

    /** Discard the Watcher by UUID. */
    private void discardWatcher(ServerLevel level) {
        if (level != null && watcherUuid != null) {
            try {
                EventEntities.discard(level, watcherUuid);
            } catch (Throwable ignored) {
                // Entity may already be gone.
            }
        }
        // The UUID is cleared even if the discard threw, so later stages never keep referring to a
        // stale entity.
        watcherUuid = null;
    }

    // =========================================================================
    // Event tick
    // =========================================================================

    @Override
    protected void onTick(EventContext ctx) {
        ServerLevel level = ctx.level();
        // A lost level or cause cancels the event rather than leaving it stuck in a stage.
        if (level == null || cause == null) {
            cancel(ctx);
            return;
        }

        ServerPlayer player = cause.player();
        if (!EventPlayers.isValid(player)) {
            cancel(ctx);
            return;
        }

        switch (stage) {
            case WAITING_FOR_READ -> {
                // Cancel if the sign is gone.
                if (signPos != null && !level.getBlockState(signPos).is(Blocks.OAK_SIGN)) {
                    if (ctx.persistentState() != null
                            && signPos.equals(ctx.persistentState().getBehindYouSignPos())) {
                        ctx.persistentState().setBehindYouSignPos(null);
                    }
                    cancel(ctx);
                    return;
                }

                BlockPos doorPos = cause.pos();
                Direction facing = facingAt(level, doorPos);
                // Reuse inward computed in canStart; fall back to the door's opposite facing.
                Direction inward = this.inward != null
                        ? this.inward
                        : facing.getOpposite();

                // Track how long the player is reading the sign (debounce)
                boolean isReading = isPlayerReadingSign(player, signPos, doorPos, facing, inward, level);
                if (isReading) {
                    // The counter saturates at READ_SIGN_MIN_TICKS and is not reset once it gets
                    // there. After one full read, looking away no longer undoes it, and the spawn
                    // search retries every tick until a position is found.
                    if (readSignTicks < READ_SIGN_MIN_TICKS) {
                        readSignTicks++;
                    }
                } else {
                    // Looking away — reset debounce counter
                    if (readSignTicks < READ_SIGN_MIN_TICKS) {
                        readSignTicks = 0;
                    }
                }

                // Spawn the Watcher only after the player has read the sign
                if (readSignTicks >= READ_SIGN_MIN_TICKS) {
                    Vec3 spawnPos = findWatcherSpawnAtReadingTime(
                            player, doorPos, facing, inward, level);
                    if (spawnPos != null) {
                        watcherSpawnPos = spawnPos;
                        spawnWatcher(ctx);
                        stage = Stage.WAITING_FOR_TURN;
                    }
                }
            }

            case WAITING_FOR_TURN -> {
                Entity watcher = null;
                if (watcherUuid != null) {
                    try {
                        watcher = level.getEntity(watcherUuid);
                    } catch (Throwable ignored) {
                        // Entity may be stale
                    }
                }

                // While the entity cannot be found, nothing here advances, and the stage stays
                // WAITING_FOR_TURN.
                if (watcher != null) {
                    if (!watcher.isAlive()) {
                        stage = Stage.FINISHED;
                        return;
                    }

                    // Keep the Watcher on its grounded column.
                    if (!WatcherSpawnColumn.maintainWatcherPosition(level, watcher, 2.5)) {
                        // Position could not be kept — discard the entity and
                        // finish without crashing.
                        discardWatcher(level);
                        stage = Stage.FINISHED;
                        return;
                    }

                    // Open a closed door, but only while the player isn't looking at it.
                    BlockPos doorPos = cause.pos();
                    BlockState doorState = level.getBlockState(doorPos);
                    // Normalize to base half for double-block doors.
                    BlockPos baseDoorPos = doorState.hasProperty(DoorBlock.HALF)
                            && doorState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                                    ? doorPos.below() : doorPos;
                    BlockState baseDoorState = level.getBlockState(baseDoorPos);
                    boolean isDoorOpen = baseDoorState.hasProperty(DoorBlock.OPEN)
                            && baseDoorState.getValue(DoorBlock.OPEN);
                    if (!isDoorOpen && baseDoorState.getBlock() instanceof DoorBlock doorBlock
                            && doorBlock.type().canOpenByHand()
                            && ServerConfig.allowWorldChanges()) {
                        // The angle comes from the per-player field-of-view tracker, so the door
                        // is only opened when it lies outside what this player can see.
                        double awayAngle = PlayerFovTracker.getAwayAngle(player.getUUID());
                        Vec3 doorCenter = new Vec3(baseDoorPos.getX() + 0.5,
                                baseDoorPos.getY() + 1.0,
                                baseDoorPos.getZ() + 0.5);
                        boolean lookingAtDoor = WatcherSightingEvent.isLookingAt(
                                player.getViewVector(1.0F), player.getEyePosition(), doorCenter, awayAngle);
                        if (!lookingAtDoor) {
                            level.setBlock(baseDoorPos, baseDoorState.setValue(DoorBlock.OPEN, true), 10);
                            DebugLog.worldChange(level, player, "open behind_you door", baseDoorPos,
                                    doorGuard());
                            BlockState upperDoorState = level.getBlockState(baseDoorPos.above());
                            if (upperDoorState.getBlock() instanceof DoorBlock
                                    && upperDoorState.hasProperty(DoorBlock.OPEN)
                                    && !upperDoorState.getValue(DoorBlock.OPEN)) {
                                level.setBlock(baseDoorPos.above(),
                                        upperDoorState.setValue(DoorBlock.OPEN, true), 10);
                                DebugLog.worldChange(level, player, "open behind_you door", baseDoorPos.above(),
                                        doorGuard());
                            }
                        }
                    }

                    // Sight gate against the Watcher's eye position.
                    if (WatcherSightingEvent.isDestinationVisible(
                            player, watcher.getEyePosition(), level)) {
                        // turned is set once here and never cleared in the tick code. The crash
                        // follows after SEE_WATCHER_DELAY_TICKS (8 ticks, 0.4 s).
                        turned = true;
                        // Short delay before crash
                        stage = Stage.CRASH_PENDING;
                        crashDelayTicks = 0;
                    }
                }
            }

            case CRASH_PENDING -> {
                // Keep watcher position maintained
                if (watcherUuid != null) {
                    try {
                        Entity watcher = level.getEntity(watcherUuid);
                        if (watcher != null && watcher.isAlive()) {
                            // Here the result is ignored. A failure to hold the position during
                            // the crash delay does not stop the crash.
                            WatcherSpawnColumn.maintainWatcherPosition(level, watcher, 2.5);
                        }
                    } catch (Throwable ignored) {
                        // Entity may be stale
                    }
                }

                crashDelayTicks++;
                if (crashDelayTicks >= SEE_WATCHER_DELAY_TICKS) {
                    // Fire the crash
                    if (ctx.persistentState() != null) {
                        // The fired flag is stored before the crash is attempted. A failing send
                        // therefore still spends the event and cannot let it run again.
                        ctx.persistentState().setBehindYouFired(true);
                    }
                    try {
                        ServerCrashProtection.triggerCrash(level.getServer(),
                                player, CRASH_DURATION_MS, true);
                    } catch (Throwable ignored) {
                        // Crash send failure must not break the event
                    }
                    crashFired = true;
                    stage = Stage.CRASH_ACTIVE;
                    crashActiveTicks = 0;
                }
            }

            case CRASH_ACTIVE -> {
                crashActiveTicks++;

                // The Watcher is kept for 78 ticks (3.9 s) after the crash before being discarded.
                // The stage ends on the same tick.
                if (crashActiveTicks >= FREEZE_ONLY_DISCARD_DELAY_TICKS && watcherUuid != null) {
                    discardWatcher(level);
                }

                if (crashActiveTicks >= FREEZE_ONLY_DISCARD_DELAY_TICKS) {
                    stage = Stage.FINISHED;
                }
            }

            case FINISHED -> {
                // Nothing — just wait for isComplete
            }
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return stage == Stage.FINISHED;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (ctx == null || ctx.persistentState() == null) return;
        // Mark as fired once the Watcher appeared or the scene moved past reading.
        if (watcherUuid != null || stage != Stage.WAITING_FOR_READ) {
            ctx.persistentState().setBehindYouFired(true);
        }
        // One progression point is added each time onComplete runs, whether the event was marked
        // fired or not.
        ctx.persistentState().addProgression(1L, EVENT_ID);
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(true);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        if (ctx != null && ctx.level() != null) {
            discardWatcher(ctx.level());
        }
        // Cleanup forces FINISHED, so a later tick on this instance does nothing.
        stage = Stage.FINISHED;
    }

    // =========================================================================
    // Testing seams
    // =========================================================================

    @FunctionalInterface
    public interface SpawnFinder {
        Vec3 findSpawnPos(ServerPlayer player, BlockPos doorPos, ServerLevel level);
    }

    @FunctionalInterface
    public interface SignFinder {
        BlockPos findSignPos(ServerPlayer player, BlockPos doorPos, ServerLevel level, BlockPos homePos);
    }

    private SpawnFinder spawnFinder = null;
    private SignFinder signFinder = BehindYouEvent::findSignPlacementPos;

    @VisibleForTesting
    public void expireForTesting(EventContext ctx) {
        // Simulate the event completing
        onComplete(ctx);
        // onComplete runs before onCleanup so that it still sees the Watcher UUID and stage that
        // cleanup would reset.
        onCleanup(ctx);
    }
}
