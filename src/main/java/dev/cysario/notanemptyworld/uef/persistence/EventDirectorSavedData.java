/*
 * Holds the event director's persistent world state in one SavedData object: per-event cooldowns,
 * start times and trigger counts, story progression behind an Act 3 gate, quiet and miss timers,
 * Watcher sightings, story-beat flags, placed-structure positions, torches, and per-player death
 * and return points. Each mutator writes its field and calls setDirty so the game writes the data
 * with the next world save; only the safety-net update methods and the test-only clear skip that
 * mark. Scalars live in atomics and volatile fields and keyed state in concurrent maps, while the
 * sighting and torch lists and the progression gate share this object's monitor. load rebuilds an
 * instance from any tag whose schema version is at least 1, reading each key only if present, and
 * save writes the whole state back; copy chains the two as a deep copy. Cooldowns and quiet timers
 * keep raw tick counts and apply the director's pacing scale when read.
 */
package dev.cysario.notanemptyworld.uef.persistence;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.UefActs;
import dev.cysario.notanemptyworld.uef.director.EventDirector;
import dev.cysario.notanemptyworld.uef.impl.WatcherEscalation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Save data for the event director.
 * Tracks cooldowns, last-start times, trigger counts, story progression,
 * quiet gaps, miss streaks and per-player positions.
 *
 * <p>Uses a flat schema with {@link ResourceLocation}-keyed maps held in
 * {@link ConcurrentMap}s.</p>
 */
public class EventDirectorSavedData extends SavedData {

    /**
     * Used for progression and act-change info lines and for the warning when a save is discarded.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String DATA_NAME = "uef_event_director";
    /**
     * Written as schema_version by save; load accepts any version of at least 1, so this value is
     * recorded but never compared against on read.
     */
    private static final int CURRENT_SCHEMA_VERSION = 16;
    /** Cap for stored placed torches — oldest fall off. */
    private static final int MAX_PLACED_TORCHES = 128;
    /**
     * Progression value at which the Act 3 gate holds further gains.
     * Progression beyond this value is held (pendingProgression) until the
     * gate is released.
     */
    public static final long ACT_THREE_GATE_PROGRESSION = 8;

    /** Static factory for serialization. */
    public static final SavedData.Factory<EventDirectorSavedData> FACTORY =
            new SavedData.Factory<>(
                    EventDirectorSavedData::new,
                    EventDirectorSavedData::load,
                    null);

    // -------------------------------------------------------------------------
    // Maps
    // -------------------------------------------------------------------------

    private final ConcurrentMap<ResourceLocation, Long> cooldownExpiry = new ConcurrentHashMap<>();
    /**
     * Raw (unscaled) cooldown duration recorded when each cooldown started,
     * used to recompute the expiry under a new effective pacing scale.
     * Absent for cooldowns set through {@link #setCooldown} — those have no
     * record and are never re-scaled.
     */
    private final ConcurrentMap<ResourceLocation, Long> cooldownPacedTicks = new ConcurrentHashMap<>();
    /**
     * Game time each event last started, keyed by event id; absent until setLastStartGameTime is
     * called for that id, which getLastStartGameTime reports as an empty OptionalLong.
     */
    private final ConcurrentMap<ResourceLocation, Long> lastStartGameTimes = new ConcurrentHashMap<>();
    /**
     * Lifetime start counts per event, bumped by incrementTriggerCount and by recordEventFinished
     * when its count flag is set; absent ids read as zero.
     */
    private final ConcurrentMap<ResourceLocation, Integer> triggerCounts = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    // Story progression
    // -------------------------------------------------------------------------

    private final AtomicLong globalProgression = new AtomicLong(0);

    /**
     * Progression awaiting the Act 3 gate: adds while the gate is ahead of
     * {@link #globalProgression} are held here and applied when the gate releases.
     */
    private final AtomicLong pendingProgression = new AtomicLong(0);

    /** Game time when the Act 3 gate first armed (0 = not armed). */
    private final AtomicLong actThreeGateArmedGameTime = new AtomicLong(0);

    /** Once true, progression is no longer held by the gate. */
    private final AtomicBoolean actThreeGateReleased = new AtomicBoolean(false);

    /** Game time when act 3 began (0 = not started). */
    private final AtomicLong actThreeStartGameTime = new AtomicLong(0);

    /**
     * The Act 1 safety net's tick accumulator, persisted so scheduler
     * rebuilds and server restarts don't reset it to zero.
     */
    private final AtomicLong act1SafetyNetTicks = new AtomicLong(0);

    /** Game time of the accumulator's last real advance. */
    private final AtomicLong act1SafetyNetLastAdvanceGameTime = new AtomicLong(Long.MIN_VALUE);

    /** The effective pacing scale the safety net last used. */
    private volatile double act1SafetyNetScale = 1.0;

    // -------------------------------------------------------------------------
    // Exclusion/quiet tracking — separate for exclusive and concurrent categories
    // -------------------------------------------------------------------------

    private final AtomicLong lastExclusiveStartGameTime = new AtomicLong(0);
    /**
     * Game time of the last start in the concurrent category; the exclusive counterpart sits just
     * above.
     */
    private final AtomicLong lastConcurrentStartGameTime = new AtomicLong(0);
    /**
     * Quiet gap after an exclusive start, kept as raw ticks; getExclusiveQuietTicks applies the
     * pacing scale on every read, so a scale change takes effect without rewriting this value.
     */
    private final AtomicLong exclusiveQuietTicks = new AtomicLong(0);
    /**
     * Same raw storage as the exclusive quiet gap, paced only when read through
     * getConcurrentQuietTicks.
     */
    private final AtomicLong concurrentQuietTicks = new AtomicLong(0);
    /** Game time of the last noticeable start. */
    private final AtomicLong lastNoticeableStartGameTime = new AtomicLong(0);
    /** Game time of the last trigger-policy start. */
    private final AtomicLong lastTriggerStartGameTime = new AtomicLong(0);
    /** Quiet ticks applied after a trigger-policy start. */
    private final AtomicLong triggerQuietTicks = new AtomicLong(0);

    /**
     * Consecutive passive triggers that found no eligible player, per category.
     */
    private final AtomicLong exclusiveConsecutiveMisses = new AtomicLong(0);
    /**
     * Backed by an AtomicLong and saved as a long, while the accessors take and return int.
     */
    private final AtomicLong concurrentConsecutiveMisses = new AtomicLong(0);

    // -------------------------------------------------------------------------
    // Watcher sighting tracking — for escalation
    // -------------------------------------------------------------------------

    private final List<Long> watcherSightingTimestamps = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Player death positions — persist across the entire run
    // -------------------------------------------------------------------------

    private final ConcurrentMap<UUID, BlockPos> playerDeathPositions = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    // LAN publish tracking
    // -------------------------------------------------------------------------

    private final AtomicBoolean lanPublishFired = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // Behind You tracking
    // -------------------------------------------------------------------------

    private final AtomicBoolean behindYouFired = new AtomicBoolean(false);

    /** Position of the Behind You sign. */
    private volatile BlockPos behindYouSignPos = null;

    /** Opening of the unfound tunnel. */
    private volatile BlockPos unfoundTunnelOpening = null;

    /** Position where the distant light was shown. */
    private volatile BlockPos distantLightPos = null;

    /** Position of the shaft below. */
    private volatile BlockPos belowShaftPos = null;

    /** Hidden tunnel location; persisted masked under "drift_seed". */
    private volatile BlockPos secretTunnelPos = null;

    /** True once the secret tunnel has been built.
     *  Also rides in the persisted "drift_state" flags word (bit 0). */
    private final AtomicBoolean secretTunnelBuilt = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // Strange screenshot tracking
    // -------------------------------------------------------------------------

    private final AtomicBoolean strangeScreenshotFired = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // Red figure appearance tracking (Act 3 escalation)
    // -------------------------------------------------------------------------

    private final AtomicInteger redFigureAppearances = new AtomicInteger(0);

    // -------------------------------------------------------------------------
    // The Entity Chase — first watcher sighting state
    // -------------------------------------------------------------------------

    /** True once the entity has been seen for the first time. */
    private final AtomicBoolean firstSightingSeen = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // "See You Soon" double-Watcher tracking (Act 3, stage 1)
    // -------------------------------------------------------------------------

    private final AtomicInteger act3EncountersSeen = new AtomicInteger(0);

    // -------------------------------------------------------------------------
    // Placed torch tracking
    // -------------------------------------------------------------------------

    /** Snapshot of one player-placed torch, recorded on placement. */
    public record PlacedTorch(BlockPos pos, UUID placer, long gameTime) {}

    /**
     * A plain ArrayList guarded by this object's monitor; every reader and writer, including save,
     * resetForTesting and resetArcKeepingWorld, locks this before touching it. Kept in insertion
     * order, so index 0 is the oldest torch.
     */
    private final List<PlacedTorch> placedTorches = new ArrayList<>();

    /**
     * Separate presence flag so a torch taken at game time 0 still counts as present;
     * recordTorchTaken sets it, and load sets it when either taken-torch key exists.
     */
    private final AtomicBoolean lastTorchTakenPresent = new AtomicBoolean(false);
    private final AtomicLong lastTorchTakenGameTime = new AtomicLong(0);

    /** The most recently taken player torch. */
    private volatile TakenTorch lastTakenTorch = null;

    /** Position, player and game time of a taken torch. */
    public record TakenTorch(BlockPos pos, UUID player, long gameTime) {}

    // -------------------------------------------------------------------------
    // Sleepless Night Event — arms once progression reaches Act 2
    // -------------------------------------------------------------------------

    private final AtomicBoolean sleeplessNightPending = new AtomicBoolean(false);
    /**
     * Once true, neither maybeArmSleeplessNight nor load arms the pending flag again.
     */
    private final AtomicBoolean sleeplessNightDone = new AtomicBoolean(false);

    /** Good Night (Act 3) state. */
    private final AtomicBoolean goodNightPending = new AtomicBoolean(false);
    /**
     * Completion flag for Good Night; nothing in this class arms its pending flag automatically,
     * unlike Sleepless Night.
     */
    private final AtomicBoolean goodNightDone = new AtomicBoolean(false);
    /** Whether the duplicate join message has already run. */
    private final AtomicBoolean joinMessageDupeDone = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // Story-beat persisted state — phantom music count, sign cycle, counters
    // -------------------------------------------------------------------------

    private final AtomicInteger phantomMusicPlays = new AtomicInteger(0);
    /** Next story sign index. */
    private final AtomicInteger storySignIndex = new AtomicInteger(0);
    /** Number of Watcher appearances. */
    private final AtomicInteger watcherAppearances = new AtomicInteger(0);

    /** Bedrock door placements counter. */
    private final AtomicInteger bedrockDoorPlacements = new AtomicInteger(0);

    /** Last music disc track played by the Phantom Music haunted jukebox (-1 = none yet). */
    private final AtomicInteger phantomMusicLastTrack = new AtomicInteger(-1);
    /** Whether the Traces crafting table has been placed. */
    private final AtomicBoolean tracesCraftingTablePlaced = new AtomicBoolean(false);
    /**
     * Whether the player has visited the bedrock hall. Once set, the Act 3
     * gate no longer holds progression in {@link #addProgression(long, ResourceLocation)}.
     */
    private final AtomicBoolean bedrockHallVisited = new AtomicBoolean(false);
    /**
     * Whether the bedrock hall has been placed this run; kept across
     * {@link #resetArcKeepingWorld(boolean)}.
     */
    private final AtomicBoolean bedrockHallPlaced = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // Per-player return points
    // -------------------------------------------------------------------------

    /**
     * Where to send a player back to.
     */
    public record ReturnPoint(ResourceLocation dimension, double x, double y, double z, float yaw, float pitch) {
        /**
         * Rejects a null dimension; load skips entries whose dimension fails to parse before
         * building the record, so a bad entry is dropped rather than throwing here.
         */
        public ReturnPoint {
            Objects.requireNonNull(dimension, "Return dimension must not be null");
        }
    }
    /**
     * Keyed by player UUID; setPlayerReturnPoint overwrites any earlier point, and entries stay
     * until clearPlayerReturnPoint or a reset removes them.
     */
    private final ConcurrentMap<UUID, ReturnPoint> playerReturnPoints = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    // Near-miss streaks
    // -------------------------------------------------------------------------

    /** Near-miss streak per event. */
    private final ConcurrentMap<ResourceLocation, Integer> eventMissStreaks = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    // Finale lifecycle — the finale flag and arc claim
    // -------------------------------------------------------------------------

    /** True once a player-arc finale has fully wound down. */
    private final AtomicBoolean finaleComplete = new AtomicBoolean(false);

    /**
     * True only while no saved data has been loaded and the flag has not been
     * consumed; {@link #load} always clears it.
     */
    private final AtomicBoolean freshWorld = new AtomicBoolean(true);

    /** Whether a player arc currently owns the lifecycle. */
    private final AtomicBoolean claimedByPlayerArc = new AtomicBoolean(false);

    // -------------------------------------------------------------------------
    // Last scheduled event IDs
    // -------------------------------------------------------------------------

    private volatile ResourceLocation lastScheduledExclusiveId = null;
    /**
     * Most recent scheduled id per category; null until set, and save omits a null id so it is
     * still null after a reload.
     */
    private volatile ResourceLocation lastScheduledConcurrentId = null;

    // -------------------------------------------------------------------------
    // Effective (pacing-scaled) cooldowns
    // -------------------------------------------------------------------------

    /** Scales positive tick counts by the effective pacing scale. */
    private static long paced(long ticks) {
        // Only positive counts go through EventDirector.scalePacingTicks; zero and negative values
        // pass through unchanged, so an unset timer of 0 stays 0 whatever the scale.
        return ticks > 0 ? EventDirector.scalePacingTicks(ticks) : ticks;
    }

    // -------------------------------------------------------------------------
    // Cooldown queries / commands
    // -------------------------------------------------------------------------

    public boolean isOnCooldown(ResourceLocation id, long gameTime) {
        // The containsKey guard keeps an absent id off cooldown: getCooldownExpiry returns 0 for
        // it, which alone would read as active for any negative gameTime. An expiry equal to
        // gameTime counts as expired because the comparison is strict.
        return cooldownExpiry.containsKey(id) && getCooldownExpiry(id) > gameTime;
    }

    /** Base expiry plus the paced recorded duration, or 0 if no cooldown exists. */
    public long getCooldownExpiry(ResourceLocation id) {
        // For a cooldown written by startCooldown or recordEventFinished the stored base is the
        // start time, not the end; setCooldown stores the end itself.
        Long base = cooldownExpiry.get(id);
        if (base == null) return 0L;
        // Worked case: startCooldown(id, 1000, 600) stores base 1000 and paced 600; if
        // scalePacingTicks(600) returns 300, the effective expiry is 1300. A setCooldown entry has
        // no paced record, so getOrDefault yields 0, paced leaves 0 untouched, and the stored
        // absolute expiry comes back as is.
        return base + paced(cooldownPacedTicks.getOrDefault(id, 0L));
    }

    /**
     * Sets a cooldown for an event, overwriting any existing one.
     * Clears any recorded paced duration.
     */
    public void setCooldown(ResourceLocation id, long expiryGameTime) {
        // Null ids are rejected up front because the concurrent maps cannot hold a null key.
        Objects.requireNonNull(id, "Event id must not be null");
        // Stores an absolute expiry; removing the paced record next is what stops
        // getCooldownExpiry from adding a duration on top of it.
        cooldownExpiry.put(id, expiryGameTime);
        cooldownPacedTicks.remove(id);
        setDirty();
    }

    /**
     * Records a new cooldown with its raw duration so later scale changes
     * can recompute the effective expiry.
     */
    public void startCooldown(ResourceLocation id, long gameTime, long unscaledTicks) {
        Objects.requireNonNull(id, "Event id must not be null");
        // The base here is the start time and only becomes an expiry once combined with the paced
        // duration stored next; both puts belong together, or getCooldownExpiry would treat a
        // start time as the expiry.
        cooldownExpiry.put(id, gameTime);
        cooldownPacedTicks.put(id, unscaledTicks);
        setDirty();
    }

    public void clearCooldown(ResourceLocation id) {
        Objects.requireNonNull(id, "Event id must not be null");
        // The paced record is dropped unconditionally, but the data is marked dirty only when an
        // expiry entry actually existed.
        cooldownPacedTicks.remove(id);
        if (cooldownExpiry.remove(id) != null) {
            setDirty();
        }
    }

    public void clearAllCooldowns() {
        // Paced records are cleared before the emptiness check, so no stray duration outlives its
        // cooldown; the early return only skips the dirty mark.
        cooldownPacedTicks.clear();
        if (cooldownExpiry.isEmpty()){
            return;
        }
        cooldownExpiry.clear();
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Last start time
    // -------------------------------------------------------------------------

    public OptionalLong getLastStartGameTime(ResourceLocation id) {
        Objects.requireNonNull(id, "Event id must not be null");
        Long time = lastStartGameTimes.get(id);
        // Empty rather than 0 lets callers tell a never-started event from one started at game
        // time 0.
        return time != null ? OptionalLong.of(time) : OptionalLong.empty();
    }

    public void setLastStartGameTime(ResourceLocation id, long gameTime) {
        Objects.requireNonNull(id, "Event id must not be null");
        // Overwrites any earlier start time for the id.
        lastStartGameTimes.put(id, gameTime);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Lifecycle tracking
    // -------------------------------------------------------------------------

    public ResourceLocation getLastScheduledExclusiveId() {
        return lastScheduledExclusiveId;
    }

    public void setLastScheduledExclusiveId(ResourceLocation id) {
        // Null is accepted to clear the id; the next save then leaves the key out.
        this.lastScheduledExclusiveId = id;
        setDirty();
    }

    public ResourceLocation getLastScheduledConcurrentId() {
        return lastScheduledConcurrentId;
    }

    public void setLastScheduledConcurrentId(ResourceLocation id) {
        // Same null-clears rule as the exclusive id.
        this.lastScheduledConcurrentId = id;
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Trigger counts
    // -------------------------------------------------------------------------

    public int getTriggerCount(ResourceLocation id) {
        // Ids never triggered read as 0.
        return triggerCounts.getOrDefault(id, 0);
    }

    public int incrementTriggerCount(ResourceLocation id) {
        Objects.requireNonNull(id, "Event id must not be null");
        // merge inserts 1 for a new id or adds 1 to the stored count in one atomic step, so
        // concurrent callers each get a distinct updated value.
        int updated = triggerCounts.merge(id, 1, Integer::sum);
        setDirty();
        return updated;
    }

    @VisibleForTesting
    public void setTriggerCountForTesting(ResourceLocation id, int count) {
        Objects.requireNonNull(id, "Event id must not be null");
        // Writes the count directly rather than merging, for tests that need a preset number of
        // triggers.
        triggerCounts.put(id, count);
        setDirty();
    }

    /**
     * Persists one finished event as a single batch: optional cooldown
     * start, optional lifetime count increment. Passing {@code count=false}
     * records the stop without incrementing the natural-trigger count.
     */
    public void recordEventFinished(ResourceLocation id, long gameTime, long unscaledCooldownTicks, boolean count) {
        Objects.requireNonNull(id, "Event id must not be null");
        // A zero or negative duration leaves any existing cooldown untouched, so finishing an
        // event that has no cooldown does not clear an earlier one.
        if (unscaledCooldownTicks > 0) {
            // The expiry base and its paced duration are written together.
            cooldownExpiry.put(id, gameTime);
            cooldownPacedTicks.put(id, unscaledCooldownTicks);
        }
        if (count) {
            // With count false the stop is still persisted but the lifetime count stays where it
            // was.
            triggerCounts.merge(id, 1, Integer::sum);
        }
        // Marked dirty even when neither branch changed anything, so the call always schedules a
        // save.
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Progression
    // -------------------------------------------------------------------------

    public long getProgression() {
        return globalProgression.get();
    }

    /** Sets progression directly, bypassing the Act 3 gate. */
    public void setProgression(long value) {
        // getAndSet hands back the old value for the debug line and act-change log. A lower value
        // is accepted, and a decrease never arms Sleepless Night because that needs the act to
        // rise from below 2 to 2 or more.
        long prev = globalProgression.getAndSet(value);
        setDirty();
        if (DebugLog.isEnabled()) {
            DebugLog.log("PROGRESSION", prev + " -> " + value + " (+" + (value - prev) + ")"
                    + " act " + UefActs.actFor(prev) + " -> " + UefActs.actFor(value)
                    + " cause=command");
        }
        logActChange(prev, value, "command");
        // Direct sets bypass the Act 3 gate entirely but still arm Sleepless Night when the jump
        // crosses into Act 2.
        maybeArmSleeplessNight(prev, value);
    }

    public long addProgression(long delta) {
        // Forwards with a null source, which the log lines show as unknown.
        return addProgression(delta, null);
    }

    /** Accepts progression below the gate and holds the surplus at exactly eight. */
    public long addProgression(long delta, ResourceLocation source) {
        // Zero and negative deltas skip the gate and the lock and go straight to applyProgression.
        if (delta <= 0) {
            return applyProgression(delta, source);
        }
        // Locks the same monitor as the synchronized releaseActThreeGate, so a release cannot slip
        // between reading the gate state and moving the surplus into pendingProgression.
        synchronized (this) {
            long previous = this.globalProgression.get();
            // The gate holds only while it is unreleased, the bedrock hall is unvisited, and
            // progression has not passed the gate value; once progression is above it, later adds
            // flow through unchecked.
            boolean gateActive = !this.actThreeGateReleased.get()
                    && !this.bedrockHallVisited.get()
                    && previous <= ACT_THREE_GATE_PROGRESSION;
            long requested = previous + delta;
            // An add landing at or below the gate value passes through whole; for example 5 plus 3
            // reaches 8 and is applied in full.
            if (!gateActive || requested <= ACT_THREE_GATE_PROGRESSION) {
                return applyProgression(delta, source);
            }

            // Worked case: previous 6 and delta 5 give requested 11, so visible is 2 and held is
            // 3; progression becomes 8 and pendingProgression grows by 3. At previous 8 the
            // visible part is 0 and the whole delta is held.
            long visible = ACT_THREE_GATE_PROGRESSION - previous;
            long held = requested - ACT_THREE_GATE_PROGRESSION;
            // Since previous is at most the gate value and visible fills the gap exactly,
            // addAndGet always returns the gate value in this branch.
            long updated = this.globalProgression.addAndGet(visible);
            this.pendingProgression.addAndGet(held);
            this.setDirty();
            String sourceName = source != null ? source.toString() : "unknown";
            if (DebugLog.isEnabled()) {
                DebugLog.log("PROGRESSION", previous + " -> " + updated + " (+" + visible + ")"
                        + " act " + UefActs.actFor(previous) + " -> " + UefActs.actFor(updated)
                        + " cause=" + sourceName + " (act 3 gate, +" + held + " pending)");
            }
            LOGGER.info("UEF progression changed from {} to {} (+{}) by {}; {} held pending until the bedrock door completes",
                    previous, updated, visible, sourceName, held);
            return updated;
        }
    }

    /**
     * Used by the pass-through path of addProgression and for non-positive deltas; getAndAdd
     * applies the delta atomically and returns the old value, so the logged before and after pair
     * describes this change even under concurrent adds.
     */
    private long applyProgression(long delta, ResourceLocation source) {
        long prev = globalProgression.getAndAdd(delta);
        long updated = prev + delta;
        setDirty();
        if (DebugLog.isEnabled()) {
            DebugLog.log("PROGRESSION", prev + " -> " + updated + " (+" + delta + ")"
                    + " act " + UefActs.actFor(prev) + " -> " + UefActs.actFor(updated)
                    + " cause=" + (source != null ? source : "unknown"));
        }
        LOGGER.info("UEF progression changed from {} to {} (+{}) by {}",
                prev, updated, delta, source != null ? source : "unknown");
        // Both the act-change log and the Sleepless Night check compare the before and after
        // values, so they react only when actFor places them in different acts.
        logActChange(prev, updated, source != null ? source.toString() : "unknown");
        maybeArmSleeplessNight(prev, updated);
        return updated;
    }

    public long getPendingProgression() {
        // Progression held behind the gate; within this class only releaseActThreeGate moves it
        // into globalProgression.
        return pendingProgression.get();
    }

    public long getActThreeGateArmedGameTime() {
        return actThreeGateArmedGameTime.get();
    }

    /** Stamps the instant the Act 3 gate first armed. Idempotent. */
    public void setActThreeGateArmedGameTime(long gameTime) {
        // Non-positive times are ignored because 0 is the not-armed marker, and load clamps
        // negatives to 0 anyway.
        if (gameTime <= 0) {
            return;
        }
        // First arm wins.
        actThreeGateArmedGameTime.compareAndSet(0, gameTime);
    }

    public long getActThreeStartGameTime() {
        return actThreeStartGameTime.get();
    }

    /** Stamps the exact instant Act 3 began. Idempotent; first arm wins. */
    public void markActThreeStartGameTime(long gameTime) {
        // Only the first positive stamp is stored and marks the data dirty; later calls leave both
        // the instant and the dirty state alone.
        if (gameTime > 0 && actThreeStartGameTime.compareAndSet(0, gameTime)) {
            setDirty();
        }
    }

    public boolean isActThreeGateReleased() {
        return actThreeGateReleased.get();
    }

    /**
     * Releases the Act 3 gate and applies any held progression.
     * Idempotent. First release wins.
     *
     * @return the updated global progression
     */
    public synchronized long releaseActThreeGate(String source, long gameTime) {
        // compareAndSet makes the release one-shot; a repeat call returns the current progression
        // without touching the pending amount.
        if (!actThreeGateReleased.compareAndSet(false, true)) {
            return globalProgression.get();
        }
        // getAndSet(0) empties the holding counter as it is read, so held progression is applied
        // at most once.
        long held = pendingProgression.getAndSet(0);
        // With nothing held, the current progression is what gets returned.
        long updated = globalProgression.get();
        if (held > 0) {
            // Worked case: progression 8 with 3 pending becomes 11 and pending becomes 0; the
            // act-change and Sleepless Night checks then see the step from 8 to 11.
            long prev = globalProgression.getAndAdd(held);
            updated = prev + held;
            logActChange(prev, updated, source);
            maybeArmSleeplessNight(prev, updated);
        }
        // Marked dirty even when nothing was held, because the released flag itself changed.
        setDirty();
        // The debug line reports how long the gate held; Math.max clamps to 0 when gameTime is
        // before the armed time, and an unarmed gate (stored 0) reports the whole gameTime.
        if (DebugLog.isEnabled()) {
            DebugLog.log("PROGRESSION", "act 3 gate released by " + source + " after "
                    + Math.max(0L, gameTime - actThreeGateArmedGameTime.get())
                    + "t (pending +" + held + ")");
        }
        if (held > 0) {
            LOGGER.info("UEF act 3 gate released by {}; {} held progression applied", source, held);
        }
        return updated;
    }

    /**
     * Logs only when UefActs.actFor maps the two values to different acts; moves within one act
     * produce no output.
     */
    private void logActChange(long fromProgression, long toProgression, String cause) {
        int fromAct = UefActs.actFor(fromProgression);
        int toAct = UefActs.actFor(toProgression);
        if (fromAct != toAct) {
            LOGGER.info("UEF act changed from {} to {} at progression {} (by {})",
                    fromAct, toAct, toProgression, cause);
        }
    }

    // -------------------------------------------------------------------------
    // Act 1 safety net state
    // -------------------------------------------------------------------------

    public long getAct1SafetyNetTicks() {
        return act1SafetyNetTicks.get();
    }

    /**
     * Updates the safety-net accumulator without marking the data dirty;
     * the value is written with the next save.
     */
    public void updateAct1SafetyNetTicks(long ticks) {
        // Negative inputs are clamped to 0, the same clamp load applies. No setDirty here, so a
        // caller using only this method relies on some other change marking the data dirty before
        // the value is written.
        act1SafetyNetTicks.set(Math.max(0L, ticks));
    }

    /** Updates the accumulator and marks the data dirty. */
    public void setAct1SafetyNetTicks(long ticks) {
        // Same clamp as updateAct1SafetyNetTicks, followed by the dirty mark.
        this.updateAct1SafetyNetTicks(ticks);
        this.setDirty();
    }

    public long getAct1SafetyNetLastAdvanceGameTime() {
        // Long.MIN_VALUE until an advance is recorded; resetForTesting restores that value and
        // load keeps it when the key is absent.
        return act1SafetyNetLastAdvanceGameTime.get();
    }

    /** See {@link #updateAct1SafetyNetTicks(long)} — same no-dirty contract. */
    public void updateAct1SafetyNetLastAdvanceGameTime(long gameTime) {
        // Stored as given with no clamp, unlike the tick accumulator.
        act1SafetyNetLastAdvanceGameTime.set(gameTime);
    }

    public void setAct1SafetyNetLastAdvanceGameTime(long gameTime) {
        this.updateAct1SafetyNetLastAdvanceGameTime(gameTime);
        this.setDirty();
    }

    public double getAct1SafetyNetScale() {
        return act1SafetyNetScale;
    }

    public void setAct1SafetyNetScale(double scale) {
        // Not validated; load restores whatever double was saved.
        act1SafetyNetScale = scale;
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Read-only access to all map state for diagnostics
    // -------------------------------------------------------------------------

    /** Returns an unmodifiable copy of all effective cooldown expiries. */
    public Map<ResourceLocation, Long> getAllCooldowns() {
        // Each value goes through getCooldownExpiry, so paced cooldowns show their scaled expiry
        // as of this call rather than the stored start time.
        Map<ResourceLocation, Long> expiries = new HashMap<>();
        this.cooldownExpiry.keySet().forEach(id -> expiries.put(id, this.getCooldownExpiry(id)));
        // Map.copyOf returns an immutable snapshot; cooldown changes made afterward do not appear
        // in it.
        return Map.copyOf(expiries);
    }

    // -------------------------------------------------------------------------
    // Exclusion/quiet state
    // -------------------------------------------------------------------------

    public long getLastExclusiveStartGameTime() { return lastExclusiveStartGameTime.get(); }
    /**
     * Like the other setters in this block, stores the value as given and marks the data dirty.
     */
    public void setLastExclusiveStartGameTime(long t) { lastExclusiveStartGameTime.set(t); setDirty(); }

    public long getLastConcurrentStartGameTime() { return lastConcurrentStartGameTime.get(); }
    public void setLastConcurrentStartGameTime(long t) { lastConcurrentStartGameTime.set(t); setDirty(); }

    /**
     * Stored raw and paced on each read, so setExclusiveQuietTicks must be given the unscaled
     * count or the scale is applied twice.
     */
    public long getExclusiveQuietTicks() { return paced(exclusiveQuietTicks.get()); }
    public void setExclusiveQuietTicks(long t) { exclusiveQuietTicks.set(t); setDirty(); }

    /**
     * Same raw-in, paced-out rule as the exclusive quiet ticks.
     */
    public long getConcurrentQuietTicks() { return paced(concurrentQuietTicks.get()); }
    public void setConcurrentQuietTicks(long t) { concurrentQuietTicks.set(t); setDirty(); }

    public long getLastNoticeableStartGameTime() {
        return lastNoticeableStartGameTime.get();
    }

    public void setLastNoticeableStartGameTime(long t) {
        lastNoticeableStartGameTime.set(t);
        setDirty();
    }

    public long getLastTriggerStartGameTime() { return lastTriggerStartGameTime.get(); }

    public void setLastTriggerStartGameTime(long t) {
        lastTriggerStartGameTime.set(t);
        setDirty();
    }

    /**
     * Follows the same raw-in, paced-out rule as the category quiet ticks.
     */
    public long getTriggerQuietTicks() { return paced(triggerQuietTicks.get()); }

    public void setTriggerQuietTicks(long t) {
        triggerQuietTicks.set(t);
        setDirty();
    }

    /** Consecutive no-eligible-player passive triggers for a category. */
    public int getConsecutiveMisses(EventCategory category) {
        // Any category other than EXCLUSIVE reads the concurrent counter.
        Objects.requireNonNull(category, "EventCategory must not be null");
        return (int) (category == EventCategory.EXCLUSIVE
                ? exclusiveConsecutiveMisses.get()
                : concurrentConsecutiveMisses.get());
    }

    public void setConsecutiveMisses(EventCategory category, int value) {
        Objects.requireNonNull(category, "EventCategory must not be null");
        // Negative inputs are stored as 0 (for example -3 becomes 0), and the int is widened to
        // fit the long counter.
        long widened = Math.max(0, value);
        if (category == EventCategory.EXCLUSIVE) {
            exclusiveConsecutiveMisses.set(widened);
        } else {
            concurrentConsecutiveMisses.set(widened);
        }
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Watcher sighting tracking
    // -------------------------------------------------------------------------

    public synchronized int getWatcherSightings(long currentTime) {
        // Copies the list into a primitive array under the lock so
        // WatcherEscalation.countWithinWindow works on a stable snapshot; how the window is
        // applied lives in that method.
        long[] timestamps = new long[watcherSightingTimestamps.size()];
        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i] = watcherSightingTimestamps.get(i);
        }
        return WatcherEscalation.countWithinWindow(timestamps, currentTime);
    }

    public synchronized int recordWatcherSighting(long gameTime) {
        // The new time is appended before filtering, so it goes through the same pruning as the
        // stored ones.
        watcherSightingTimestamps.add(gameTime);
        // Keep only sightings from the last 72000 ticks, newest five at most.
        watcherSightingTimestamps.removeIf(t -> {
            long age = gameTime - t;
            return age < 0L || age >= WatcherEscalation.SIGHTING_WINDOW_TICKS;
        });
        // Sorting ascending puts the oldest at index 0, which the trim loop then removes first
        // until the list fits MAX_TRACKED_SIGHTINGS.
        watcherSightingTimestamps.sort(Long::compare);
        while (watcherSightingTimestamps.size() > WatcherEscalation.MAX_TRACKED_SIGHTINGS) {
            watcherSightingTimestamps.remove(0);
        }
        setDirty();
        // Calling the synchronized getWatcherSightings here is fine because Java monitors are
        // reentrant for the holding thread.
        return getWatcherSightings(gameTime);
    }

    public synchronized void setWatcherSightings(int count, long lastSightingTime) {
        // Replaces the history with count copies of one time, count clamped to
        // 0..MAX_TRACKED_SIGHTINGS; for example count 3 at time 500 yields [500, 500, 500].
        // Individual times are lost, so all copies leave the window together.
        watcherSightingTimestamps.clear();
        int safeCount = Math.max(0, Math.min(WatcherEscalation.MAX_TRACKED_SIGHTINGS, count));
        for (int i = 0; i < safeCount; i++) {
            watcherSightingTimestamps.add(lastSightingTime);
        }
        setDirty();
    }

    public synchronized long getLastWatcherSightingGameTime() {
        // An empty list reads as 0, and because max starts at 0, timestamps at or below 0 also
        // report 0.
        if (watcherSightingTimestamps.isEmpty()) return 0;
        long max = 0;
        for (long t : watcherSightingTimestamps) {
            if (t > max) max = t;
        }
        return max;
    }

    // -------------------------------------------------------------------------
    // Sighting counts
    // -------------------------------------------------------------------------

    /**
     * Returns the number of stored Watcher sightings.
     *
     * @return sightings currently tracked (at most 5 in storage)
     */
    public synchronized long getTrackedSightingCount() {
        // Counts every stored timestamp, including any outside the window that have not yet been
        // pruned, since only recordWatcherSighting prunes by age.
        return watcherSightingTimestamps.size();
    }

    // -------------------------------------------------------------------------
    // Player death positions
    // -------------------------------------------------------------------------

    public BlockPos getPlayerDeathPosition(UUID playerUuid) {
        // A null UUID reads as no position instead of reaching the concurrent map, which would
        // throw.
        if (playerUuid == null) return null;
        return playerDeathPositions.get(playerUuid);
    }

    public void setPlayerDeathPosition(UUID playerUuid, BlockPos pos) {
        Objects.requireNonNull(playerUuid, "Player UUID must not be null");
        Objects.requireNonNull(pos, "BlockPos must not be null");
        // immutable() stores a fixed copy, so a caller that reuses a mutable position cannot alter
        // the saved entry afterward.
        playerDeathPositions.put(playerUuid, pos.immutable());
        setDirty();
    }

    public void clearPlayerDeathPosition(UUID playerUuid) {
        if (playerUuid == null) return;
        // Marks dirty only when an entry was actually removed.
        if (playerDeathPositions.remove(playerUuid) != null) {
            setDirty();
        }
    }

    public boolean hasPlayerDeathPosition(UUID playerUuid) {
        return playerUuid != null && playerDeathPositions.containsKey(playerUuid);
    }

    public Map<UUID, BlockPos> getAllPlayerDeathPositions() {
        // Immutable snapshot of the current entries.
        return Map.copyOf(playerDeathPositions);
    }

    // -------------------------------------------------------------------------
    // LAN publish tracking
    // -------------------------------------------------------------------------

    public boolean isLanPublishFired() {
        return lanPublishFired.get();
    }

    public void setLanPublishFired(boolean fired) {
        lanPublishFired.set(fired);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Behind You tracking
    // -------------------------------------------------------------------------

    public boolean isBehindYouFired() {
        return behindYouFired.get();
    }

    public void setBehindYouFired(boolean fired) {
        behindYouFired.set(fired);
        setDirty();
    }

    public BlockPos getBehindYouSignPos() {
        return behindYouSignPos;
    }

    public void setBehindYouSignPos(BlockPos pos) {
        // Null is accepted and clears the position; save then omits the key, and the same holds
        // for the other marker setters below.
        behindYouSignPos = pos;
        setDirty();
    }

    // -- Secret tunnel marker ---------------------------------------------------

    public BlockPos getSecretTunnelPos() {
        return secretTunnelPos;
    }

    public void setSecretTunnelPos(BlockPos pos) {
        // Null clears the marker. On save the position is stored XOR-ed with DRIFT_MASK under
        // drift_seed rather than as a plain packed position.
        secretTunnelPos = pos;
        setDirty();
    }

    public boolean isSecretTunnelBuilt() {
        return secretTunnelBuilt.get();
    }

    public void setSecretTunnelBuilt(boolean built) {
        // Saved as bit 0 of drift_state; load reads that bit and treats an absent key as not
        // built.
        secretTunnelBuilt.set(built);
        setDirty();
    }

    public BlockPos getDistantLightPos() { return distantLightPos; }

    public BlockPos getBelowShaftPos() { return belowShaftPos; }

    public void setBelowShaftPos(BlockPos pos) {
        belowShaftPos = pos;
        setDirty();
    }

    public void setDistantLightPos(BlockPos pos) {
        distantLightPos = pos;
        setDirty();
    }

    /** Opening of the unfound tunnel; null if not set. */
    public BlockPos getUnfoundTunnelOpening() {
        return unfoundTunnelOpening;
    }

    public void setUnfoundTunnelOpening(BlockPos pos) {
        unfoundTunnelOpening = pos;
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Strange screenshot tracking
    // -------------------------------------------------------------------------

    public boolean isStrangeScreenshotFired() {
        return strangeScreenshotFired.get();
    }

    public void setStrangeScreenshotFired(boolean fired) {
        strangeScreenshotFired.set(fired);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Red figure appearance tracking (Act 3)
    // -------------------------------------------------------------------------

    public int getRedFigureAppearances() {
        return redFigureAppearances.get();
    }

    /** Records one red figure appearance. */
    public void recordRedFigureAppearance() {
        // Increments with no upper bound; load restores the saved count unclamped.
        redFigureAppearances.incrementAndGet();
        setDirty();
    }

    // -------------------------------------------------------------------------
    // The Entity Chase — first sighting tracking
    // -------------------------------------------------------------------------

    public boolean isFirstSightingSeen() { return firstSightingSeen.get(); }

    public void setFirstSightingSeen(boolean seen) {
        firstSightingSeen.set(seen);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // "See You Soon" encounter tracking
    // -------------------------------------------------------------------------

    public int getAct3EncountersSeen() { return act3EncountersSeen.get(); }

    /** Increments and returns the new encounter count. */
    public int recordAct3Encounter() {
        // incrementAndGet returns the post-increment value, so the first encounter returns 1.
        int value = act3EncountersSeen.incrementAndGet();
        setDirty();
        return value;
    }

    public void setAct3EncountersSeen(int value) {
        // Negative values are stored as 0.
        act3EncountersSeen.set(Math.max(0, value));
        setDirty();
    }

    @VisibleForTesting
    public void setAct3EncountersSeenForTesting(int value) {
        // Delegates to the public setter, including its clamp and dirty mark.
        setAct3EncountersSeen(value);
    }

    // -------------------------------------------------------------------------
    // Sleepless Night Event state
    // -------------------------------------------------------------------------

    public boolean isSleeplessNightPending() {
        return sleeplessNightPending.get();
    }

    public void setSleeplessNightPending(boolean pending) {
        sleeplessNightPending.set(pending);
        setDirty();
    }

    public boolean isSleeplessNightDone() {
        return sleeplessNightDone.get();
    }

    public void setSleeplessNightDone(boolean done) {
        sleeplessNightDone.set(done);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Good Night (Act 3) and the duplicate join message
    // -------------------------------------------------------------------------

    public boolean isGoodNightPending() { return goodNightPending.get(); }

    public void setGoodNightPending(boolean pending) {
        goodNightPending.set(pending);
        setDirty();
    }

    public boolean isGoodNightDone() { return goodNightDone.get(); }

    public void setGoodNightDone(boolean done) {
        goodNightDone.set(done);
        setDirty();
    }

    public boolean isJoinMessageDupeDone() { return joinMessageDupeDone.get(); }

    public void setJoinMessageDupeDone(boolean done) {
        joinMessageDupeDone.set(done);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Story-beat counters (Phantom Music, story signs, Watcher, bedrock door)
    // -------------------------------------------------------------------------

    public int getPhantomMusicPlays() { return phantomMusicPlays.get(); }

    public void setPhantomMusicPlays(int value) {
        // Negative counts are clamped to 0, as with the other story counters here.
        phantomMusicPlays.set(Math.max(0, value));
        setDirty();
    }

    public int getBedrockDoorPlacements() { return bedrockDoorPlacements.get(); }

    /** Records one bedrock door placement. */
    public void recordBedrockDoorPlacement() {
        bedrockDoorPlacements.incrementAndGet();
        setDirty();
    }

    public int getWatcherAppearances() { return watcherAppearances.get(); }

    public void setWatcherAppearances(int value) {
        watcherAppearances.set(Math.max(0, value));
        setDirty();
    }

    public int getStorySignIndex() { return storySignIndex.get(); }

    public void setStorySignIndex(int value) {
        // Clamped non-negative, so the index cannot be set below 0.
        storySignIndex.set(Math.max(0, value));
        setDirty();
    }

    public int getPhantomMusicLastTrack() { return phantomMusicLastTrack.get(); }

    public void setPhantomMusicLastTrack(int value) {
        // Stored unclamped, because -1 is the marker for no track played yet.
        phantomMusicLastTrack.set(value);
        setDirty();
    }

    public boolean isTracesCraftingTablePlaced() {
        return tracesCraftingTablePlaced.get();
    }

    public void setTracesCraftingTablePlaced(boolean value) {
        tracesCraftingTablePlaced.set(value);
        setDirty();
    }

    public boolean isBedrockHallVisited() {
        return bedrockHallVisited.get();
    }

    public void setBedrockHallVisited(boolean value) {
        // Setting this true stops addProgression from holding surplus at the gate even before
        // releaseActThreeGate runs; progression already held stays in pendingProgression until a
        // release.
        bedrockHallVisited.set(value);
        setDirty();
    }

    public boolean isBedrockHallPlaced() {
        return bedrockHallPlaced.get();
    }

    public void setBedrockHallPlaced(boolean value) {
        // Kept across resetArcKeepingWorld along with the placed markers.
        bedrockHallPlaced.set(value);
        setDirty();
    }

    // ── Per-player return points ─────────────────────────────────────────────

    public void setPlayerReturnPoint(UUID playerUuid, ReturnPoint point) {
        Objects.requireNonNull(playerUuid, "Player UUID must not be null");
        Objects.requireNonNull(point, "Return point must not be null");
        // Overwrites any earlier point for the same player.
        playerReturnPoints.put(playerUuid, point);
        setDirty();
    }

    public ReturnPoint getPlayerReturnPoint(UUID playerUuid) {
        // A null UUID reads as no return point.
        if (playerUuid == null) return null;
        return playerReturnPoints.get(playerUuid);
    }

    public boolean hasPlayerReturnPoint(UUID playerUuid) {
        return playerUuid != null && playerReturnPoints.containsKey(playerUuid);
    }

    public void clearPlayerReturnPoint(UUID playerUuid) {
        if (playerUuid == null) return;
        if (playerReturnPoints.remove(playerUuid) != null) setDirty();
    }

    // ── Near-miss streaks ─────────────────────────────────────────────────────

    public int getEventMissStreak(ResourceLocation id) {
        if (id == null) return 0;
        // Null and absent ids both read as 0.
        return eventMissStreaks.getOrDefault(id, 0);
    }

    /** Stores the streak; a streak of zero or less removes the entry. */
    public void setEventMissStreak(ResourceLocation id, int streak) {
        Objects.requireNonNull(id, "Event id must not be null");
        // Worked case: streak -2 clamps to 0 and removes the entry; streak 4 over a stored 4
        // writes the same value but skips the dirty mark.
        int clamped = Math.max(0, streak);
        if (clamped == 0) {
            if (eventMissStreaks.remove(id) != null) {
                setDirty();
            }
            return;
        }
        Integer previous = eventMissStreaks.put(id, clamped);
        // The null check comes first so a missing previous entry is never unboxed; otherwise
        // previous is unboxed and compared by value.
        if (previous == null || previous != clamped) {
            setDirty();
        }
    }

    // ── Finale lifecycle ──────────────────────────────────────────────────────

    /** Whether the finale has already wound down. */
    public boolean isFinaleComplete() { return finaleComplete.get(); }

    public void setFinaleComplete(boolean complete) {
        finaleComplete.set(complete);
        setDirty();
    }

    /**
     * Claims the event lifecycle for a player arc. Returns true only for the
     * first claim; dirty-marked so the claim survives restarts.
     */
    public boolean claimForPlayerArc() {
        // compareAndSet lets only one caller win; later calls return false and change nothing
        // until resetForTesting, copy, or a load of an unclaimed save clears the flag.
        boolean first = claimedByPlayerArc.compareAndSet(false, true);
        if (first) setDirty();
        return first;
    }

    /**
     * Deep copy through a save/load round trip; the copy is never claimed by
     * a player arc.
     */
    public EventDirectorSavedData copy(HolderLookup.Provider registries) {
        // The copy shares no maps or lists with this object because every field is rebuilt from
        // the serialized tag; load also clears the fresh-world flag on the copy.
        EventDirectorSavedData copy = load(this.save(new CompoundTag(), registries), registries);
        // Cleared after load because the saved tag carries this object's own claim.
        copy.claimedByPlayerArc.set(false);
        return copy;
    }

    /**
     * True if this data was not loaded from a saved file and the flag has not
     * been consumed yet.
     */
    public boolean isFreshWorld() {
        // True for instances built through the constructor; load, resetForTesting and a successful
        // consume set it false, and resetArcKeepingWorld sets it to its argument.
        return this.freshWorld.get();
    }

    /** Atomically reads and clears the fresh-world flag. */
    public boolean consumeFreshWorld() {
        // Only the first caller after the flag was set gets true; every later call returns false.
        return this.freshWorld.compareAndSet(true, false);
    }

    // ── Placed torches ────────────────────────────────────────────────────────

    /**
     * Flags the Sleepless Night event as pending once progression crosses
     * from below Act 2 into Act 2 or later, unless it has already run.
     */
    private void maybeArmSleeplessNight(long previousProgression, long newProgression) {
        // Once the event has run it is never re-armed, even if progression drops and rises again.
        if (sleeplessNightDone.get()) {
            return;
        }
        // Arms when actFor puts the old value below 2 and the new one at 2 or more, so a jump
        // straight from below Act 2 to Act 3 arms it too, while moves within Act 2 or later do
        // not.
        if (UefActs.actFor(previousProgression) < 2 && UefActs.actFor(newProgression) >= 2) {
            sleeplessNightPending.set(true);
            setDirty();
        }
    }

    /** Records a player-placed torch. */
    public synchronized void recordPlacedTorch(BlockPos pos, UUID placer, long gameTime) {
        Objects.requireNonNull(pos, "BlockPos must not be null");
        Objects.requireNonNull(placer, "Placer UUID must not be null");
        // Duplicate positions are allowed; each call appends a new entry even if a torch is
        // already recorded at that position.
        placedTorches.add(new PlacedTorch(pos.immutable(), placer, gameTime));
        // Trims from the front, so recording the 129th torch drops the oldest one.
        while (placedTorches.size() > MAX_PLACED_TORCHES) {
            placedTorches.remove(0);
        }
        setDirty();
    }

    /** Snapshot of all recorded torches (oldest first). */
    public synchronized List<PlacedTorch> getPlacedTorches() {
        // Immutable copy taken under the lock so callers can iterate without holding it.
        return List.copyOf(placedTorches);
    }

    /** Removes the torch at {@code pos}; returns whether one was removed. */
    public synchronized boolean removePlacedTorch(BlockPos pos) {
        if (pos == null) return false;
        // Removes every entry at the position, not just the first.
        boolean removed = placedTorches.removeIf(t -> t.pos().equals(pos));
        if (removed) setDirty();
        return removed;
    }

    public boolean hasLastTorchTaken() {
        return lastTorchTakenPresent.get();
    }

    public long getLastTorchTakenGameTime() {
        return lastTorchTakenGameTime.get();
    }

    /** The most recently taken player torch, or null if none yet. */
    public TakenTorch getLastTakenTorch() {
        return lastTakenTorch;
    }

    /** Records a taken torch: position, player, game time. */
    public void recordTorchTaken(BlockPos pos, UUID player, long gameTime) {
        Objects.requireNonNull(pos, "BlockPos must not be null");
        Objects.requireNonNull(player, "Player UUID must not be null");
        // Writes the record and the separate time and presence fields together, so
        // hasLastTorchTaken and getLastTorchTakenGameTime match getLastTakenTorch.
        lastTakenTorch = new TakenTorch(pos.immutable(), player, gameTime);
        lastTorchTakenGameTime.set(gameTime);
        lastTorchTakenPresent.set(true);
        setDirty();
    }

    /** Test-only reset of the last taken torch. */
    @VisibleForTesting
    public void clearLastTorchTakenForTesting() {
        // Leaves the dirty state alone; no setDirty is called.
        lastTorchTakenPresent.set(false);
        lastTorchTakenGameTime.set(0);
        lastTakenTorch = null;
    }

    /**
     * Resets the arc state but keeps the world-placed markers, placed torches
     * and the arc claim. The fresh-world flag is set to {@code quietStart}.
     */
    public void resetArcKeepingWorld(boolean quietStart) {
        // Snapshots the world-placed markers, build flags and claim before the full reset wipes
        // them.
        BlockPos keptSign = this.behindYouSignPos;
        BlockPos keptUnfound = this.unfoundTunnelOpening;
        BlockPos keptLight = this.distantLightPos;
        BlockPos keptBelowShaft = this.belowShaftPos;
        BlockPos keptTunnel = this.secretTunnelPos;
        boolean keptTunnelBuilt = this.secretTunnelBuilt.get();
        boolean keptHallPlaced = this.bedrockHallPlaced.get();
        boolean keptTracesPlaced = this.tracesCraftingTablePlaced.get();
        boolean keptClaim = this.claimedByPlayerArc.get();
        List<PlacedTorch> keptTorches;
        // The torch list is copied under the lock because it is a plain ArrayList.
        synchronized (this) {
            keptTorches = new ArrayList<>(this.placedTorches);
        }

        // resetForTesting clears every field, including the claim and fresh-world flag, and marks
        // dirty; the kept values are written back afterward.
        resetForTesting();

        this.behindYouSignPos = keptSign;
        this.unfoundTunnelOpening = keptUnfound;
        this.distantLightPos = keptLight;
        this.belowShaftPos = keptBelowShaft;
        this.secretTunnelPos = keptTunnel;
        this.secretTunnelBuilt.set(keptTunnelBuilt);
        this.bedrockHallPlaced.set(keptHallPlaced);
        this.tracesCraftingTablePlaced.set(keptTracesPlaced);
        this.claimedByPlayerArc.set(keptClaim);
        synchronized (this) {
            this.placedTorches.addAll(keptTorches);
        }
        // Marks the duplicate join message done so it is not run again for the restarted arc.
        this.joinMessageDupeDone.set(true);
        // With quietStart true, the next consumeFreshWorld call returns true.
        this.freshWorld.set(quietStart);
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Testing
    // -------------------------------------------------------------------------

    @VisibleForTesting
    public void resetForTesting() {
        // Returns every field to its constructor default except freshWorld, which is set false
        // rather than true.
        cooldownExpiry.clear();
        cooldownPacedTicks.clear();
        lastStartGameTimes.clear();
        triggerCounts.clear();
        globalProgression.set(0);
        pendingProgression.set(0);
        actThreeGateArmedGameTime.set(0);
        actThreeGateReleased.set(false);
        actThreeStartGameTime.set(0);
        act1SafetyNetTicks.set(0);
        // Restores the Long.MIN_VALUE sentinel rather than 0.
        act1SafetyNetLastAdvanceGameTime.set(Long.MIN_VALUE);
        act1SafetyNetScale = 1.0D;
        lastExclusiveStartGameTime.set(0);
        lastConcurrentStartGameTime.set(0);
        exclusiveQuietTicks.set(0);
        concurrentQuietTicks.set(0);
        lastNoticeableStartGameTime.set(0);
        lastTriggerStartGameTime.set(0);
        triggerQuietTicks.set(0);
        exclusiveConsecutiveMisses.set(0);
        concurrentConsecutiveMisses.set(0);
        // The list clears take the monitor because these lists are plain ArrayLists.
        synchronized (this) {
            watcherSightingTimestamps.clear();
        }
        playerDeathPositions.clear();
        lanPublishFired.set(false);
        behindYouFired.set(false);
        behindYouSignPos = null;
        unfoundTunnelOpening = null;
        distantLightPos = null;
        belowShaftPos = null;
        secretTunnelPos = null;
        secretTunnelBuilt.set(false);
        strangeScreenshotFired.set(false);
        redFigureAppearances.set(0);
        firstSightingSeen.set(false);
        act3EncountersSeen.set(0);
        synchronized (this) {
            placedTorches.clear();
        }
        lastTorchTakenPresent.set(false);
        lastTorchTakenGameTime.set(0);
        lastTakenTorch = null;
        sleeplessNightPending.set(false);
        sleeplessNightDone.set(false);
        goodNightPending.set(false);
        goodNightDone.set(false);
        joinMessageDupeDone.set(false);
        phantomMusicPlays.set(0);
        storySignIndex.set(0);
        watcherAppearances.set(0);
        bedrockDoorPlacements.set(0);
        phantomMusicLastTrack.set(-1);
        tracesCraftingTablePlaced.set(false);
        bedrockHallVisited.set(false);
        bedrockHallPlaced.set(false);
        playerReturnPoints.clear();
        eventMissStreaks.clear();
        finaleComplete.set(false);
        freshWorld.set(false);
        lastScheduledExclusiveId = null;
        lastScheduledConcurrentId = null;
        setDirty();
        // The claim is cleared last, after setDirty; resetArcKeepingWorld restores it right after
        // this call.
        claimedByPlayerArc.set(false);
    }

    // -------------------------------------------------------------------------
    // Serialization — schema-versioned flat schema
    // -------------------------------------------------------------------------

    /** Static factory-based loader. */
    public static EventDirectorSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Starts from a constructor-default instance; nearly every key below is guarded by
        // contains, so a missing key keeps its default.
        EventDirectorSavedData data = new EventDirectorSavedData();
        // getInt yields 0 for a missing key, which sends untagged data to the discard branch; any
        // version of 1 or higher, including one above CURRENT_SCHEMA_VERSION, goes through the
        // same reader.
        int version = tag.getInt("schema_version");
        if (version >= 1) {
            // Read without a contains guard, so an absent key gives 0.
            data.globalProgression.set(tag.getLong("global_progression"));
            if (tag.contains("act1_safety_net_ticks")) {
                // Clamped to 0 here, matching updateAct1SafetyNetTicks.
                data.act1SafetyNetTicks.set(Math.max(0L, tag.getLong("act1_safety_net_ticks")));
            }
            if (tag.contains("act1_safety_net_last_advance")) {
                data.act1SafetyNetLastAdvanceGameTime.set(tag.getLong("act1_safety_net_last_advance"));
            }
            if (tag.contains("act1_safety_net_scale")) {
                data.act1SafetyNetScale = tag.getDouble("act1_safety_net_scale");
            }

            if (tag.contains("lan_publish_fired")) {
                data.lanPublishFired.set(tag.getBoolean("lan_publish_fired"));
            }
            if (tag.contains("behind_you_fired")) {
                data.behindYouFired.set(tag.getBoolean("behind_you_fired"));
            }
            if (tag.contains("behind_you_sign_pos")) {
                data.behindYouSignPos = BlockPos.of(tag.getLong("behind_you_sign_pos"));
            }

            if (tag.contains("drift_seed")) {
                // XOR with the same mask undoes the XOR applied in save, since applying it twice
                // returns the original value.
                data.secretTunnelPos = BlockPos.of(tag.getLong("drift_seed") ^ DRIFT_MASK);
            }
            // getInt returns 0 for a missing drift_state, so an absent key means not built; only
            // bit 0 is read.
            int drift = tag.getInt("drift_state");
            data.secretTunnelBuilt.set((drift & 1) != 0);
            if (tag.contains("distant_light_pos")) {
                data.distantLightPos = BlockPos.of(tag.getLong("distant_light_pos"));
            }
            if (tag.contains("below_shaft_pos")) {
                data.belowShaftPos = BlockPos.of(tag.getLong("below_shaft_pos"));
            }
            if (tag.contains("unfound_tunnel_opening")) {
                data.unfoundTunnelOpening = BlockPos.of(tag.getLong("unfound_tunnel_opening"));
            }
            if (tag.contains("strange_screenshot_fired")) {
                data.strangeScreenshotFired.set(tag.getBoolean("strange_screenshot_fired"));
            }
            // Unguarded read; a missing key gives 0.
            data.redFigureAppearances.set(tag.getInt("red_figure_appearances"));
            if (tag.contains("first_sighting_seen")) {
                data.firstSightingSeen.set(tag.getBoolean("first_sighting_seen"));
            }
            if (tag.contains("act3_encounters_seen")) {
                data.act3EncountersSeen.set(Math.max(0, tag.getInt("act3_encounters_seen")));
            }

            // Cooldowns
            if (tag.contains("cooldowns", 10)) {
                CompoundTag cooldownsTag = tag.getCompound("cooldowns");
                for (String key : cooldownsTag.getAllKeys()) {
                    // tryParse returns null for malformed ids, which are skipped rather than
                    // failing the whole load.
                    ResourceLocation id = ResourceLocation.tryParse(key);
                    if (id != null) {
                        // Stored as is; for paced cooldowns this value is the start time, not the
                        // end.
                        data.cooldownExpiry.put(id, cooldownsTag.getLong(key));
                        // Paced durations for cooldown re-scaling.
                        if (tag.getCompound("cooldown_paced_ticks").contains(key)) {
                            data.cooldownPacedTicks.put(id,
                                    tag.getCompound("cooldown_paced_ticks").getLong(key));
                        }
                    }
                }
            }

            // Last starts
            if (tag.contains("last_starts", 10)) {
                CompoundTag lastStartsTag = tag.getCompound("last_starts");
                for (String key : lastStartsTag.getAllKeys()) {
                    ResourceLocation id = ResourceLocation.tryParse(key);
                    if (id != null) {
                        data.lastStartGameTimes.put(id, lastStartsTag.getLong(key));
                    }
                }
            }

            // Trigger counts
            if (tag.contains("trigger_counts", 10)) {
                CompoundTag triggersTag = tag.getCompound("trigger_counts");
                for (String key : triggersTag.getAllKeys()) {
                    ResourceLocation id = ResourceLocation.tryParse(key);
                    if (id != null) {
                        data.triggerCounts.put(id, triggersTag.getInt(key));
                    }
                }
            }

            // Near-miss streaks
            if (tag.contains("event_miss_streaks", 10)) {
                CompoundTag streaksTag = tag.getCompound("event_miss_streaks");
                for (String key : streaksTag.getAllKeys()) {
                    ResourceLocation id = ResourceLocation.tryParse(key);
                    if (id != null) {
                        // Streaks of zero or less are dropped, keeping the rule setEventMissStreak
                        // enforces that stored streaks are positive.
                        int streak = Math.max(0, streaksTag.getInt(key));
                        if (streak > 0) {
                            data.eventMissStreaks.put(id, streak);
                        }
                    }
                }
            }

            // Finale lifecycle flags
            if (tag.contains("finale_complete")) {
                data.finaleComplete.set(tag.getBoolean("finale_complete"));
            }
            if (tag.contains("claimed_by_player_arc")) {
                // copy overrides this afterward with false.
                data.claimedByPlayerArc.set(tag.getBoolean("claimed_by_player_arc"));
            }

            // Last scheduled IDs
            if (tag.contains("last_scheduled_exclusive")) {
                // An unparseable id leaves the field null.
                data.lastScheduledExclusiveId = ResourceLocation.tryParse(tag.getString("last_scheduled_exclusive"));
            }
            if (tag.contains("last_scheduled_concurrent")) {
                data.lastScheduledConcurrentId = ResourceLocation.tryParse(tag.getString("last_scheduled_concurrent"));
            }

            // Exclusion/quiet timers
            if (tag.contains("last_exclusive_start")) {
                data.lastExclusiveStartGameTime.set(tag.getLong("last_exclusive_start"));
            }
            if (tag.contains("last_concurrent_start")) {
                data.lastConcurrentStartGameTime.set(tag.getLong("last_concurrent_start"));
            }
            if (tag.contains("exclusive_quiet_ticks")) {
                data.exclusiveQuietTicks.set(tag.getLong("exclusive_quiet_ticks"));
            }
            if (tag.contains("concurrent_quiet_ticks")) {
                data.concurrentQuietTicks.set(tag.getLong("concurrent_quiet_ticks"));
            }
            if (tag.contains("last_noticeable_start")) {
                data.lastNoticeableStartGameTime.set(tag.getLong("last_noticeable_start"));
            }
            if (tag.contains("last_trigger_start")) {
                data.lastTriggerStartGameTime.set(tag.getLong("last_trigger_start"));
            }
            if (tag.contains("trigger_quiet_ticks")) {
                data.triggerQuietTicks.set(tag.getLong("trigger_quiet_ticks"));
            }
            if (tag.contains("exclusive_consecutive_misses")) {
                // Read as a long, matching how save writes it.
                data.exclusiveConsecutiveMisses.set(tag.getLong("exclusive_consecutive_misses"));
            }
            if (tag.contains("concurrent_consecutive_misses")) {
                data.concurrentConsecutiveMisses.set(tag.getLong("concurrent_consecutive_misses"));
            }

            // Watcher sightings
            if (tag.contains("watcher_sightings", 12)) {
                // Type id 12 is a long array, the form save writes. The array is sorted and
                // trimmed from the oldest end to MAX_TRACKED_SIGHTINGS; timestamps outside the
                // window are not pruned here.
                long[] stored = tag.getLongArray("watcher_sightings");
                data.watcherSightingTimestamps.clear();
                for (long t : stored) {
                    data.watcherSightingTimestamps.add(t);
                }
                data.watcherSightingTimestamps.sort(Long::compare);
                while (data.watcherSightingTimestamps.size() > WatcherEscalation.MAX_TRACKED_SIGHTINGS) {
                    data.watcherSightingTimestamps.remove(0);
                }
            } else if (tag.contains("watcher_sighting_count") && tag.contains("last_watcher_sighting")) {
                // Fallback for data with only a count and a last time: it expands to count copies
                // of that time, as setWatcherSightings does, but only when both values are
                // positive.
                int count = tag.getInt("watcher_sighting_count");
                long lastTime = tag.getLong("last_watcher_sighting");
                data.watcherSightingTimestamps.clear();
                if (count > 0 && lastTime > 0) {
                    int safeCount = Math.min(WatcherEscalation.MAX_TRACKED_SIGHTINGS, count);
                    for (int i = 0; i < safeCount; i++) {
                        data.watcherSightingTimestamps.add(lastTime);
                    }
                }
            }

            // Player death positions
            if (tag.contains("player_death_positions", 10)) {
                CompoundTag deathPositionsTag = tag.getCompound("player_death_positions");
                for (String key : deathPositionsTag.getAllKeys()) {
                    try {
                        // UUID.fromString throws IllegalArgumentException for a malformed key,
                        // which the catch below turns into a skipped entry.
                        UUID uuid = UUID.fromString(key);
                        Optional<BlockPos> posOpt;
                        // Tries the form save writes through NbtUtils.writeBlockPos first.
                        posOpt = NbtUtils.readBlockPos(deathPositionsTag, key);

                        if (posOpt.isPresent()) {
                            data.playerDeathPositions.put(uuid, posOpt.get());
                        } else if (deathPositionsTag.contains(key, 10)) {
                            CompoundTag posTag = deathPositionsTag.getCompound(key);
                            if (posTag.contains("x") && posTag.contains("y") && posTag.contains("z")) {
                                data.playerDeathPositions.put(uuid, new BlockPos(
                                        posTag.getInt("x"),
                                        posTag.getInt("y"),
                                        posTag.getInt("z")
                                ));
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                        // skip malformed UUID keys
                    }
                }
            }

            // Placed torch records
            if (tag.contains("placed_torches", 9)) {
                // Type 9 is a list; its elements are read as compounds (type 10).
                ListTag torchList = tag.getList("placed_torches", 10);
                for (int i = 0; i < torchList.size(); i++) {
                    CompoundTag entry = torchList.getCompound(i);
                    try {
                        // A bad placer UUID skips just that torch.
                        UUID placer = UUID.fromString(entry.getString("placer"));
                        data.placedTorches.add(new PlacedTorch(
                                BlockPos.of(entry.getLong("pos")),
                                placer,
                                entry.getLong("game_time")));
                    } catch (IllegalArgumentException ignored) {
                        // skip malformed entries
                    }
                }
                // Trims oldest-first to MAX_PLACED_TORCHES, as recordPlacedTorch does.
                while (data.placedTorches.size() > MAX_PLACED_TORCHES) {
                    data.placedTorches.remove(0);
                }
            }

            if (tag.contains("last_torch_taken")) {
                // Presence comes from the key existing, not from its value.
                data.lastTorchTakenGameTime.set(tag.getLong("last_torch_taken"));
                data.lastTorchTakenPresent.set(true);
            }
            if (tag.contains("last_taken_torch", 10)) {
                CompoundTag takenTag = tag.getCompound("last_taken_torch");
                try {
                    // On a malformed player UUID the record is dropped, but presence and time
                    // already set from last_torch_taken stay.
                    UUID player = UUID.fromString(takenTag.getString("player"));
                    data.lastTakenTorch = new TakenTorch(
                            BlockPos.of(takenTag.getLong("pos")),
                            player,
                            takenTag.getLong("game_time"));
                    // The full record's game time replaces the one from last_torch_taken so both
                    // fields agree.
                    data.lastTorchTakenGameTime.set(data.lastTakenTorch.gameTime());
                    data.lastTorchTakenPresent.set(true);
                } catch (IllegalArgumentException ignored) {
                    // malformed UUID — drop the record
                }
            }

            if (tag.contains("sleepless_night_pending")) {
                data.sleeplessNightPending.set(tag.getBoolean("sleepless_night_pending"));
            }
            if (tag.contains("sleepless_night_done")) {
                data.sleeplessNightDone.set(tag.getBoolean("sleepless_night_done"));
            }
            if (tag.contains("good_night_pending")) {
                data.goodNightPending.set(tag.getBoolean("good_night_pending"));
            }
            if (tag.contains("good_night_done")) {
                data.goodNightDone.set(tag.getBoolean("good_night_done"));
            }
            if (tag.contains("join_message_dupe_done")) {
                data.joinMessageDupeDone.set(tag.getBoolean("join_message_dupe_done"));
            }
            if (tag.contains("bedrock_door_placements")) {
                data.bedrockDoorPlacements.set(Math.max(0, tag.getInt("bedrock_door_placements")));
            }
            if (tag.contains("watcher_appearances")) {
                data.watcherAppearances.set(Math.max(0, tag.getInt("watcher_appearances")));
            }
            if (tag.contains("story_sign_index")) {
                data.storySignIndex.set(Math.max(0, tag.getInt("story_sign_index")));
            }
            if (tag.contains("phantom_music_plays")) {
                data.phantomMusicPlays.set(Math.max(0, tag.getInt("phantom_music_plays")));
            }
            if (tag.contains("phantom_music_last_track")) {
                data.phantomMusicLastTrack.set(tag.getInt("phantom_music_last_track"));
            }
            if (tag.contains("traces_crafting_table_placed")) {
                data.tracesCraftingTablePlaced.set(tag.getBoolean("traces_crafting_table_placed"));
            }
            if (tag.contains("bedrock_hall_visited")) {
                data.bedrockHallVisited.set(tag.getBoolean("bedrock_hall_visited"));
            }
            if (tag.contains("pending_progression")) {
                // Negative saved values are clamped to 0.
                data.pendingProgression.set(Math.max(0L, tag.getLong("pending_progression")));
            }
            if (tag.contains("act_three_gate_armed")) {
                data.actThreeGateArmedGameTime.set(Math.max(0L, tag.getLong("act_three_gate_armed")));
            }
            if (tag.contains("act_three_start")) {
                data.actThreeStartGameTime.set(Math.max(0L, tag.getLong("act_three_start")));
            }
            if (tag.contains("act_three_gate_released")) {
                data.actThreeGateReleased.set(tag.getBoolean("act_three_gate_released"));
            }

            if (tag.contains("bedrock_hall_placed")) {
                data.bedrockHallPlaced.set(tag.getBoolean("bedrock_hall_placed"));
            }

            // Per-player return points
            if (tag.contains("player_return_points", 10)) {
                CompoundTag returnPointsTag = tag.getCompound("player_return_points");
                for (String key : returnPointsTag.getAllKeys()) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        CompoundTag entry = returnPointsTag.getCompound(key);
                        // A missing or unparseable dimension skips the entry before the
                        // ReturnPoint constructor, which rejects null, is reached.
                        ResourceLocation dimension = ResourceLocation.tryParse(entry.getString("dimension"));
                        if (dimension == null) continue;
                        data.playerReturnPoints.put(uuid, new ReturnPoint(
                                dimension,
                                entry.getDouble("x"),
                                entry.getDouble("y"),
                                entry.getDouble("z"),
                                entry.getFloat("yaw"),
                                entry.getFloat("pitch")));
                    } catch (IllegalArgumentException ignored) {
                        // skip malformed UUID keys
                    }
                }
            }

            // Arm Sleepless Night for a save already in Act 2 or later that
            // has neither run nor armed it.
            if (!data.sleeplessNightDone.get()
                    && !data.sleeplessNightPending.get()
                    && UefActs.actFor(data.globalProgression.get()) >= 2) {
                // Covers saves already at Act 2 or later whose Sleepless Night flags were never
                // set, since maybeArmSleeplessNight only reacts to a crossing during a change.
                data.sleeplessNightPending.set(true);
            }
        } else {
            // Unsupported or missing schema: start from a fresh state.
            LOGGER.warn(
                    "Discarding UEF saved data: unsupported or missing schema_version {} (expected >= 1); starting fresh.",
                    version
            );
        }
        // Cleared on both branches, so even a discarded save counts as loaded rather than fresh.
        data.freshWorld.set(false);
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes CURRENT_SCHEMA_VERSION so the version check in load passes on the next read.
        tag.putInt("schema_version", CURRENT_SCHEMA_VERSION);
        tag.putLong("global_progression", globalProgression.get());
        tag.putLong("act1_safety_net_ticks", act1SafetyNetTicks.get());
        tag.putLong("act1_safety_net_last_advance", act1SafetyNetLastAdvanceGameTime.get());
        tag.putDouble("act1_safety_net_scale", act1SafetyNetScale);

        tag.putLong("last_exclusive_start", lastExclusiveStartGameTime.get());
        tag.putLong("last_concurrent_start", lastConcurrentStartGameTime.get());
        tag.putLong("exclusive_quiet_ticks", exclusiveQuietTicks.get());
        tag.putLong("concurrent_quiet_ticks", concurrentQuietTicks.get());
        tag.putLong("last_noticeable_start", lastNoticeableStartGameTime.get());
        tag.putLong("last_trigger_start", lastTriggerStartGameTime.get());
        tag.putLong("trigger_quiet_ticks", triggerQuietTicks.get());
        tag.putLong("exclusive_consecutive_misses", exclusiveConsecutiveMisses.get());
        tag.putLong("concurrent_consecutive_misses", concurrentConsecutiveMisses.get());

        tag.putBoolean("lan_publish_fired", lanPublishFired.get());
        tag.putBoolean("behind_you_fired", behindYouFired.get());
        // Null positions are left out entirely; the contains checks in load then keep them null.
        if (behindYouSignPos != null) {
            tag.putLong("behind_you_sign_pos", behindYouSignPos.asLong());
        }
        if (secretTunnelPos != null) {
            // Stored XOR-ed with DRIFT_MASK; load applies the same mask to recover the position.
            tag.putLong("drift_seed", secretTunnelPos.asLong() ^ DRIFT_MASK);
        }
        // Packs the built flag into bit 0 of an int.
        tag.putInt("drift_state", secretTunnelBuilt.get() ? 1 : 0);

        if (belowShaftPos != null) {
            tag.putLong("below_shaft_pos", belowShaftPos.asLong());
        }
        if (distantLightPos != null) {
            tag.putLong("distant_light_pos", distantLightPos.asLong());
        }
        if (unfoundTunnelOpening != null) {
            tag.putLong("unfound_tunnel_opening", unfoundTunnelOpening.asLong());
        }
        tag.putBoolean("strange_screenshot_fired", strangeScreenshotFired.get());
        tag.putInt("red_figure_appearances", redFigureAppearances.get());
        tag.putBoolean("first_sighting_seen", firstSightingSeen.get());
        tag.putInt("act3_encounters_seen", act3EncountersSeen.get());
        tag.putBoolean("finale_complete", finaleComplete.get());
        tag.putBoolean("claimed_by_player_arc", claimedByPlayerArc.get());

        if (lastScheduledExclusiveId != null) {
            tag.putString("last_scheduled_exclusive", lastScheduledExclusiveId.toString());
        }
        if (lastScheduledConcurrentId != null) {
            tag.putString("last_scheduled_concurrent", lastScheduledConcurrentId.toString());
        }

        // Copied under the monitor that guards the list, the same one recordWatcherSighting holds.
        synchronized (this) {
            long[] times = new long[watcherSightingTimestamps.size()];
            for (int i = 0; i < times.length; i++) {
                times[i] = watcherSightingTimestamps.get(i);
            }
            tag.putLongArray("watcher_sightings", times);
        }

        CompoundTag cooldownsTag = new CompoundTag();
        // Stores the raw base values, not getCooldownExpiry results, so the pacing scale is
        // applied fresh after loading.
        cooldownExpiry.forEach((id, expiry) -> cooldownsTag.putLong(id.toString(), expiry));
        tag.put("cooldowns", cooldownsTag);

        CompoundTag pacedTag = new CompoundTag();
        // Always written, even when empty; load reads it only for ids present in cooldowns.
        cooldownPacedTicks.forEach((id, ticks) -> pacedTag.putLong(id.toString(), ticks));
        tag.put("cooldown_paced_ticks", pacedTag);

        CompoundTag lastStartsTag = new CompoundTag();
        lastStartGameTimes.forEach((id, time) -> lastStartsTag.putLong(id.toString(), time));
        tag.put("last_starts", lastStartsTag);

        CompoundTag triggersTag = new CompoundTag();
        triggerCounts.forEach((id, count) -> triggersTag.putInt(id.toString(), count));
        tag.put("trigger_counts", triggersTag);

        CompoundTag missStreaksTag = new CompoundTag();
        eventMissStreaks.forEach((id, streak) -> missStreaksTag.putInt(id.toString(), streak));
        tag.put("event_miss_streaks", missStreaksTag);

        CompoundTag deathPositionsTag = new CompoundTag();
        // NbtUtils.writeBlockPos produces the form that NbtUtils.readBlockPos reads first in load.
        playerDeathPositions.forEach((uuid, pos) ->
                deathPositionsTag.put(uuid.toString(), NbtUtils.writeBlockPos(pos)));
        tag.put("player_death_positions", deathPositionsTag);

        ListTag placedTorchesTag = new ListTag();
        List<PlacedTorch> torchSnapshot;
        // Snapshot taken under the lock, then serialized outside it.
        synchronized (this) {
            torchSnapshot = List.copyOf(placedTorches);
        }
        for (PlacedTorch torch : torchSnapshot) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", torch.pos().asLong());
            entry.putString("placer", torch.placer().toString());
            entry.putLong("game_time", torch.gameTime());
            placedTorchesTag.add(entry);
        }
        tag.put("placed_torches", placedTorchesTag);

        // Written only when a torch has been taken, because load treats the key's presence as the
        // presence flag.
        if (lastTorchTakenPresent.get()) {
            tag.putLong("last_torch_taken", lastTorchTakenGameTime.get());
        }
        // Read once into a local so the null check and the writes see the same record.
        TakenTorch takenRecord = lastTakenTorch;
        if (takenRecord != null) {
            CompoundTag takenTag = new CompoundTag();
            takenTag.putLong("pos", takenRecord.pos().asLong());
            takenTag.putString("player", takenRecord.player().toString());
            takenTag.putLong("game_time", takenRecord.gameTime());
            tag.put("last_taken_torch", takenTag);
        }

        tag.putBoolean("sleepless_night_pending", sleeplessNightPending.get());
        tag.putBoolean("sleepless_night_done", sleeplessNightDone.get());
        tag.putBoolean("good_night_pending", goodNightPending.get());
        tag.putBoolean("good_night_done", goodNightDone.get());
        tag.putBoolean("join_message_dupe_done", joinMessageDupeDone.get());
        tag.putInt("phantom_music_plays", phantomMusicPlays.get());
        tag.putInt("story_sign_index", storySignIndex.get());
        tag.putInt("watcher_appearances", watcherAppearances.get());
        tag.putInt("bedrock_door_placements", bedrockDoorPlacements.get());
        tag.putInt("phantom_music_last_track", phantomMusicLastTrack.get());
        tag.putBoolean("traces_crafting_table_placed", tracesCraftingTablePlaced.get());
        tag.putBoolean("bedrock_hall_visited", bedrockHallVisited.get());
        tag.putBoolean("bedrock_hall_placed", bedrockHallPlaced.get());
        // The gate state is saved in full, so a held surplus survives a restart and is still
        // applied on release.
        tag.putLong("pending_progression", pendingProgression.get());
        tag.putLong("act_three_gate_armed", actThreeGateArmedGameTime.get());
        tag.putBoolean("act_three_gate_released", actThreeGateReleased.get());
        tag.putLong("act_three_start", actThreeStartGameTime.get());

        CompoundTag returnPointsTag = new CompoundTag();
        // Each point becomes a compound keyed by the player UUID string, holding the dimension id,
        // three coordinates and two angles.
        playerReturnPoints.forEach((uuid, point) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", point.dimension().toString());
            entry.putDouble("x", point.x());
            entry.putDouble("y", point.y());
            entry.putDouble("z", point.z());
            entry.putFloat("yaw", point.yaw());
            entry.putFloat("pitch", point.pitch());
            returnPointsTag.put(uuid.toString(), entry);
        });
        tag.put("player_return_points", returnPointsTag);

        // Returns the same tag that was passed in, now filled.
        return tag;
    }

    // XOR mask applied to the secret tunnel position stored under "drift_seed".
    private static final long DRIFT_MASK = 0x5F3759DF2A6B9C41L;
}
