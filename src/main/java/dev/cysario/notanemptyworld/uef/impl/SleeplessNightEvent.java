/*
 * Runs a one-night event that keeps players from sleeping in its dimension and plays a short
 * series of unsettling "beats" to one player. onStart clears the persistent pending flag, sets the
 * done flag, rolls the beat schedule, records the dimension and arc player, picks a target and
 * adds the instance to a static set. The static NeoForge handlers search that set by dimension to
 * refuse sleep, wake sleepers and, when spawn changes are allowed, deny phantoms. Each tick drives
 * any child sign event, then fires beats whose offsets have passed, holding them until QuietWait
 * reports a quiet moment. The event ends at day, at the backstop or on a quiet timeout, and
 * onCleanup removes it from the set.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.EventLifecycleState;
import dev.cysario.notanemptyworld.uef.api.UefActs;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.QuietWait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;

/**
 * One-shot night event, available from act 2 on.
 *
 * Sleep is denied while this event is active, and a sequence of unsettling beats
 * plays to a target player until dawn.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class SleeplessNightEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "sleepless_night");
    public static final int MIN_DURATION_TICKS = 100;
    public static final int MAX_DURATION_TICKS = 12000;
    /**
     * Equal to MAX_DURATION_TICKS; isComplete ends the event once ticksActive reaches it, even if
     * the level never turns to day.
     */
    public static final int BACKSTOP_TICKS = 12000;
    public static final int MIN_BEATS = 4;
    public static final int MAX_BEATS = 7;
    /**
     * Every beat lands at least this many ticks after the previous one (the first counts from the
     * start).
     */
    public static final int MIN_BEAT_GAP_TICKS = 1200;
    /**
     * Upper bound for the last beat's offset: rollBeatOffsets never spreads extra slack past this
     * window.
     */
    public static final int BEAT_WINDOW_TICKS = 10000;

    public static final int DEFAULT_WEIGHT = 0;
    public static final int DEFAULT_COOLDOWN_TICKS = 18000;
    public static final long MIN_PROGRESSION = 4;

    public enum BeatType { FOOTSTEPS, DISTORTED_CAVE, DOOR_CREAK, VANISHING_SIGN }

    /**
     * Shared by all instances and read by the static event handlers; a concurrent set so lookups
     * can iterate while events register or unregister.
     */
    private static final Set<SleeplessNightEvent> ACTIVE_EVENTS =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Ascending tick offsets from the event start, one per beat; filled by onStart and consumed in
     * order through nextBeatIndex.
     */
    private final List<Integer> beatOffsets = new ArrayList<>();
    /**
     * Lets orderBeatCandidates try types that have not yet played this night before repeats.
     */
    private final Set<BeatType> playedBeatTypes = EnumSet.noneOf(BeatType.class);
    /**
     * Advances when a beat runs or is skipped for lack of a player, but not while a beat is held
     * for quiet.
     */
    private int nextBeatIndex = 0;
    private int beatsAttempted = 0;
    private int beatsPlayed = 0;
    private BeatType lastBeatType = null;
    /**
     * Limits the night to one sign; once true, VANISHING_SIGN is no longer a candidate.
     */
    private boolean signPlaced = false;
    private VanishingSignEvent signChild = null;
    /**
     * While null, matchesDimension is false, so the static handlers ignore this instance.
     */
    private ResourceKey<Level> dimension = null;
    /**
     * When null, any player's sleep attempt in the dimension is recorded and refused; otherwise
     * only this player's.
     */
    private UUID arcPlayer = null;
    private UUID targetPlayerUuid = null;
    private boolean sleepAttempted = false;
    /**
     * The most recent player to try sleeping; resolveTargetPlayer prefers them over the chosen
     * target.
     */
    private UUID lastAttemptPlayerUuid = null;
    private BlockPos lastAttemptBedPos = null;
    /**
     * Remembers the last logged hold reason so a repeated reason is logged only once.
     */
    private String lastFootstepsHoldReason = null;
    private final QuietWait quietWait = new QuietWait();
    /** Set once the quiet window is exhausted; makes isComplete true so the event ends cleanly. */
    private boolean quietAborted = false;
    /**
     * When set, replaces both the backstop and the day check in isComplete, but a quiet abort
     * still wins.
     */
    private BooleanSupplier dawnCheckForTesting = null;
    /**
     * Swappable sender for the cave beat; setCaveNoiseSenderForTesting restores this default when
     * given null.
     */
    private DistortedCaveEvent.CaveNoiseSender caveNoiseSender = DistortedCaveEvent::sendCaveNoise;

    public SleeplessNightEvent(EventConfig config) {
        super(config);
    }

    /**
     * Default config: weight 0, concurrent category, the cooldown and duration constants above,
     * the overworld only and MIN_PROGRESSION.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                DEFAULT_WEIGHT,
                EventCategory.CONCURRENT,
                DEFAULT_COOLDOWN_TICKS,
                MIN_DURATION_TICKS,
                MAX_DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                MIN_PROGRESSION,
                List.of());
    }

    /**
     * True only when every condition holds; the act is derived from progression, so progression
     * alone decides the "act 2 or later" gate.
     */
    public static boolean shouldStart(boolean pending,
                                      boolean done,
                                      long progression,
                                      boolean night,
                                      boolean livingPlayer) {
        return pending
                && !done
                && night
                && livingPlayer
                && UefActs.actFor(progression) >= 2;
    }

    /**
     * Picks 4 to 7 beats and spreads them with at least MIN_BEAT_GAP_TICKS between them. The slack
     * left in the window is handed out beat by beat. For 4 beats the budget is 10000 - 4 * 1200 =
     * 5200; with no extra rolled the offsets are 1200, 2400, 3600, 4800. Extras never exceed the
     * starting budget, so the last offset stays within 10000.
     */
    public static List<Integer> rollBeatOffsets(RandomSource random) {
        int count = MIN_BEATS + random.nextInt(MAX_BEATS - MIN_BEATS + 1);
        // With at most 7 beats, 7 * 1200 = 8400, so the budget is always at least 1600; the max(0)
        // only matters if the constants change.
        int budget = Math.max(0, BEAT_WINDOW_TICKS - count * MIN_BEAT_GAP_TICKS);
        List<Integer> offsets = new ArrayList<>(count);
        int cursor = 0;
        for (int i = 0; i < count; i++) {
            int remainingBeats = count - i;
            // Each beat may take at most an even share of what remains, e.g. 5200 / 4 = 1300 for
            // the first of four beats. That leaves slack for the later beats.
            int cap = budget / remainingBeats;
            int extra = cap <= 0 ? 0 : random.nextInt(cap + 1);
            budget -= extra;
            cursor += MIN_BEAT_GAP_TICKS + extra;
            offsets.add(cursor);
        }
        return offsets;
    }

    /**
     * A read-only view of the live set, so callers see later changes but cannot modify it.
     */
    public static Set<SleeplessNightEvent> getActiveEvents() {
        return Collections.unmodifiableSet(ACTIVE_EVENTS);
    }

    public static void registerActive(SleeplessNightEvent event) {
        if (event != null) {
            ACTIVE_EVENTS.add(event);
        }
    }

    public static void unregisterActive(SleeplessNightEvent event) {
        if (event != null) {
            ACTIVE_EVENTS.remove(event);
        }
    }

    @VisibleForTesting
    public static void clearActiveForTesting() {
        ACTIVE_EVENTS.clear();
    }

    public static boolean isActiveIn(ResourceKey<Level> dimensionKey) {
        return findActive(dimensionKey) != null;
    }

    /**
     * Returns the first registered event whose dimension matches; a null key matches nothing.
     */
    private static SleeplessNightEvent findActive(ResourceKey<Level> dimensionKey) {
        if (dimensionKey == null) {
            return null;
        }
        for (SleeplessNightEvent event : ACTIVE_EVENTS) {
            if (event.matchesDimension(dimensionKey)) {
                return event;
            }
        }
        return null;
    }

    public boolean matchesDimension(ResourceKey<Level> dimensionKey) {
        return dimension != null && dimension.equals(dimensionKey);
    }

    @SubscribeEvent
    public static void onCanPlayerSleep(CanPlayerSleepEvent event) {
        if (event == null || event.getEntity() == null || event.getLevel() == null) {
            return;
        }
        SleeplessNightEvent active = findActive(event.getLevel().dimension());
        if (active == null) {
            return;
        }
        if (active.arcPlayer == null || active.arcPlayer.equals(event.getEntity().getUUID())) {
            active.recordSleepAttempt(event.getEntity(), event.getPos());
            event.setProblem(Player.BedSleepingProblem.NOT_SAFE);
        }
    }

    @SubscribeEvent
    public static void onCanContinueSleeping(CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level() == null) {
            return;
        }
        if (isActiveIn(player.level().dimension())) {
            event.setContinueSleeping(false);
        }
    }

    @SubscribeEvent
    public static void onPlayerSpawnPhantoms(PlayerSpawnPhantomsEvent event) {
        if (!ServerConfig.allowSpawnChanges()) {
            return;
        }
        Player player = event.getEntity();
        if (player == null || player.level() == null) {
            return;
        }
        if (isActiveIn(player.level().dimension())) {
            event.setResult(PlayerSpawnPhantomsEvent.Result.DENY);
        }
    }

    @Override
    protected boolean usesMaxPlannedDuration() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false;
        }
        if (ctx == null || ctx.level() == null) {
            return false;
        }
        for (ServerPlayer player : EventPlayers.of(ctx.level(), ctx)) {
            if (player.isAlive() && !player.isSpectator()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        EventDirectorSavedData data = ctx.persistentState();
        if (data != null) {
            data.setSleeplessNightPending(false);
            data.setSleeplessNightDone(true);
        }
        sleepAttempted = false;
        lastAttemptPlayerUuid = null;
        lastAttemptBedPos = null;
        signPlaced = false;
        discardSignChild(ctx);
        beatOffsets.clear();
        beatOffsets.addAll(rollBeatOffsets(ctx.random()));
        nextBeatIndex = 0;
        beatsAttempted = 0;
        beatsPlayed = 0;
        targetPlayerUuid = null;
        // Cleared first so that, with no level, the event stays unmatched and is never registered.
        dimension = null;
        lastFootstepsHoldReason = null;
        lastBeatType = null;
        quietWait.reset();
        quietAborted = false;
        playedBeatTypes.clear();
        ServerLevel level = ctx.level();
        if (level == null) {
            return;
        }
        dimension = level.dimension();
        arcPlayer = ctx.arcPlayer();
        ServerPlayer target = chooseTargetPlayer(level, ctx);
        if (target != null) {
            targetPlayerUuid = target.getUUID();
        }
        // Registered last, after dimension is set, so the handlers can find it by dimension as
        // soon as it is in the set.
        registerActive(this);
    }

    @Override
    protected void onTick(EventContext ctx) {
        // The sign child ticks before new beats fire, so a sign placed this tick gets its first
        // driveTick on the next tick.
        tickSignChild(ctx);
        ServerLevel level = ctx.level();
        if (level == null) {
            return;
        }
        fireDueBeats(ctx, level);
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // A wait that never gets a quiet moment ends the event rather than hanging.
        if (quietAborted) {
            return true;
        }
        if (dawnCheckForTesting != null) {
            return dawnCheckForTesting.getAsBoolean();
        }
        if (ticksActive() >= BACKSTOP_TICKS) {
            return true;
        }
        return ctx.level() != null && ctx.level().isDay();
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // A quiet abort is not a confirmation: it awards no progression and does not
        // open the good-night chain.
        if (sleepAttempted && !quietAborted && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
            if (!ctx.persistentState().isGoodNightDone()) {
                ctx.persistentState().setGoodNightPending(true);
            }
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Uses the same confirmation test as onComplete, so an unconfirmed night gets the base
        // class's retry cooldown.
        return retryCooldownIfUnconfirmed(sleepAttempted && !quietAborted);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        unregisterActive(this);
        discardSignChild(ctx);
        beatOffsets.clear();
        nextBeatIndex = 0;
        targetPlayerUuid = null;
        lastAttemptPlayerUuid = null;
        lastAttemptBedPos = null;
        dimension = null;
        quietWait.reset();
        quietAborted = false;
    }

    /**
     * Can fire several beats in one tick when more than one offset has passed, e.g. offsets 1200
     * and 2400 held for quiet until tick 2500 both fire once quiet returns.
     */
    private void fireDueBeats(EventContext ctx, ServerLevel level) {
        ctx.random();
        while (nextBeatIndex < beatOffsets.size() && ticksActive() >= beatOffsets.get(nextBeatIndex)) {
            ServerPlayer player = resolveTargetPlayer(level, ctx);
            if (player == null) {
                // With no usable player, the beat is skipped for good rather than retried.
                nextBeatIndex++;
                continue;
            }
            // A beat may land only in a quiet moment; until then it is held, and a wait
            // that times out aborts the event.
            if (!quietWait.isQuiet(player, EVENT_ID)) {
                if (quietWait.timedOut()) {
                    quietAborted = true;
                }
                // Returning without advancing keeps the beat due, so it is retried every tick;
                // later beats queue behind it.
                return;
            }
            // The index advances before runBeat, so a beat where every candidate fails is not
            // retried.
            nextBeatIndex++;
            beatsAttempted++;
            if (runBeat(ctx, level, player)) {
                beatsPlayed++;
            }
        }
    }

    /**
     * Builds the candidate list (footsteps and cave always, sign while unplaced and world changes
     * are allowed, door only when one is audible) and plays the first one that succeeds in the
     * preferred order.
     */
    private boolean runBeat(EventContext ctx, ServerLevel level, ServerPlayer player) {
        List<BeatType> candidates = new ArrayList<>(4);
        candidates.add(BeatType.FOOTSTEPS);
        candidates.add(BeatType.DISTORTED_CAVE);
        if (!signPlaced && ServerConfig.allowWorldChanges()) {
            candidates.add(BeatType.VANISHING_SIGN);
        }
        if (DoorSoundEvent.findAudibleDoor(level, player) != null) {
            candidates.add(BeatType.DOOR_CREAK);
        }
        List<BeatType> ordered = orderBeatCandidates(candidates, playedBeatTypes, lastBeatType, ctx.random());
        while (!ordered.isEmpty()) {
            BeatType type = ordered.remove(0);
            if (playBeat(type, ctx, level, player)) {
                lastBeatType = type;
                playedBeatTypes.add(type);
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    public static List<BeatType> orderBeatCandidates(List<BeatType> candidates,
                                                     Set<BeatType> played,
                                                     BeatType lastPlayed,
                                                     RandomSource random) {
        List<BeatType> unplayed = new ArrayList<>();
        List<BeatType> alreadyPlayed = new ArrayList<>();
        for (BeatType type : candidates) {
            if (type == lastPlayed) {
                continue;
            }
            if (played.contains(type)) {
                alreadyPlayed.add(type);
            } else {
                unplayed.add(type);
            }
        }
        Util.shuffle(unplayed, random);
        Util.shuffle(alreadyPlayed, random);
        unplayed.addAll(alreadyPlayed);
        return unplayed;
    }

    private boolean playBeat(BeatType type, EventContext ctx, ServerLevel level, ServerPlayer player) {
        RandomSource random = ctx.random();
        return switch (type) {
            case FOOTSTEPS -> playFootstepsBeat(ctx, level, player);
            case DISTORTED_CAVE -> {
                playDistortedCaveBeat(player);
                yield true;
            }
            case DOOR_CREAK -> {
                // The door is looked up again at play time, and the beat fails if none is audible
                // now.
                BlockPos doorPos = DoorSoundEvent.findAudibleDoor(level, player);
                yield doorPos != null && FootstepsEvent.playSound(
                        player,
                        SoundEvents.WOODEN_DOOR_OPEN,
                        SoundSource.BLOCKS,
                        Vec3.atCenterOf(doorPos),
                        1.0f,
                        1.0f,
                        random,
                        EVENT_ID);
            }
            case VANISHING_SIGN -> {
                // Uses the awardless subclass so the sign's own completion does nothing extra; it
                // stays a sub-effect of this event.
                VanishingSignEvent child = new AwardlessVanishingSign(VanishingSignEvent.createDefaultConfig());
                if (!child.canStart(ctx)) {
                    yield false;
                }
                // Any failure in driveInit only fails this candidate, so runBeat moves on to the
                // next type.
                try {
                    child.driveInit(ctx);
                } catch (Throwable t) {
                    yield false;
                }
                // Kept only after a successful init; tickSignChild then drives it each tick until
                // it finishes.
                signChild = child;
                signPlaced = true;
                yield true;
            }
        };
    }

    /**
     * Always counts as played: the sender is called, and a debug record of the non-positional
     * sound is written.
     */
    public void playDistortedCaveBeat(ServerPlayer player) {
        caveNoiseSender.send(player);
        DebugLog.nonPositionalSound(player,
                ModSounds.DISTORTED_CAVE.getId(),
                DistortedCaveEvent.DISTORTED_CAVE_SOURCE, 0.35f);
    }

    public boolean playFootstepsBeat(EventContext ctx, ServerLevel level, ServerPlayer player) {
        // The player is observed first so the menu-moment check sees the current game time;
        // footsteps are held until such a moment.
        MenuMomentTracker.observe(player, ctx.gameTime());
        if (!MenuMomentTracker.isMenuMoment(player, ctx.gameTime())) {
            logFootstepsHold(ctx, "menu: waiting for a menu moment");
            return false;
        }
        // A beat refused for quiet reasons is simply not played.
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        if (quiet != FootstepsEvent.QuietRefusal.NONE) {
            logFootstepsHold(ctx, "quiet: " + quiet.describe());
            return false;
        }
        // A null reason clears the remembered hold, so the next hold is logged again even if it
        // repeats an earlier reason.
        logFootstepsHold(ctx, null);
        // The step is placed at the rolled distance from the player's position along their yaw;
        // the result is whether playStepSoundWithFallback reports a sound was played.
        double distance = FootstepsEvent.rollStepDistance(ctx.random());
        Vec3 stepPos = FootstepsEvent.computeStepPosition(
                player.position(),
                player.getYRot(),
                distance);
        return FootstepsEvent.playStepSoundWithFallback(
                level,
                player,
                stepPos,
                ctx.random(),
                3.0f,
                EVENT_ID);
    }

    /**
     * Skips repeats of the last reason; a null reason only resets the memory and never logs.
     */
    private void logFootstepsHold(EventContext ctx, String reason) {
        if (Objects.equals(lastFootstepsHoldReason, reason)) {
            return;
        }
        lastFootstepsHoldReason = reason;
        if (reason != null && DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "sleepless_night footsteps hold reason=" + reason);
        }
    }

    @VisibleForTesting
    public void setCaveNoiseSenderForTesting(DistortedCaveEvent.CaveNoiseSender sender) {
        this.caveNoiseSender = sender != null ? sender : DistortedCaveEvent::sendCaveNoise;
    }

    private void tickSignChild(EventContext ctx) {
        // Drops the reference once the child reports FINISHED, so it is neither ticked nor
        // cancelled again.
        VanishingSignEvent child = signChild;
        if (child == null) {
            return;
        }
        if (child.driveTick(ctx) == EventLifecycleState.FINISHED) {
            signChild = null;
        }
    }

    private void discardSignChild(EventContext ctx) {
        VanishingSignEvent child = signChild;
        // The field is cleared before cancelling, and only an unfinished child is cancelled.
        signChild = null;
        if (child != null && child.state() != EventLifecycleState.FINISHED) {
            child.cancel(ctx);
        }
    }

    private void recordSleepAttempt(ServerPlayer player, BlockPos bedPos) {
        sleepAttempted = true;
        lastAttemptPlayerUuid = player.getUUID();
        // Stored as an immutable copy so a mutable position passed in by the event cannot change
        // later.
        lastAttemptBedPos = bedPos != null ? bedPos.immutable() : null;
    }

    private ServerPlayer resolveTargetPlayer(ServerLevel level, EventContext ctx) {
        // Order: the last player who tried to sleep, then the stored target, then a fresh random
        // pick, which is not stored.
        ServerPlayer attemptPlayer = resolvePlayer(level, lastAttemptPlayerUuid);
        if (attemptPlayer != null) {
            return attemptPlayer;
        }
        ServerPlayer target = resolvePlayer(level, targetPlayerUuid);
        if (target != null) {
            return target;
        }
        return chooseTargetPlayer(level, ctx);
    }

    private static ServerPlayer resolvePlayer(ServerLevel level, UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        // A player missing from this level, dead or spectating resolves to null, so the next
        // fallback is tried.
        Player player = level.getPlayerByUUID(playerUuid);
        return player instanceof ServerPlayer serverPlayer
                && serverPlayer.isAlive()
                && !serverPlayer.isSpectator() ? serverPlayer : null;
    }

    /**
     * Picks uniformly among living non-spectators, or returns null when there are none.
     */
    private static ServerPlayer chooseTargetPlayer(ServerLevel level, EventContext ctx) {
        List<ServerPlayer> living = new ArrayList<>();
        for (ServerPlayer player : EventPlayers.of(level, ctx)) {
            if (player.isAlive() && !player.isSpectator()) {
                living.add(player);
            }
        }
        if (living.isEmpty()) {
            return null;
        }
        return living.get(ctx.random().nextInt(living.size()));
    }

    @Override
    public String debugDetails() {
        // E.g. "beats=2/5, sleepAttempted=true": beats actually played against beats scheduled.
        return "beats=" + beatsPlayed + "/" + beatOffsets.size() + ", sleepAttempted=" + sleepAttempted;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public void setSleepAttemptedForTesting(boolean attempted) {
        this.sleepAttempted = attempted;
    }

    @VisibleForTesting
    public void setDimensionForTesting(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    @VisibleForTesting
    public void setDawnCheckForTesting(BooleanSupplier dawnCheck) {
        this.dawnCheckForTesting = dawnCheck;
    }

    /**
     * Only created by the VANISHING_SIGN beat; its empty onComplete replaces the parent's
     * completion step.
     */
    private static final class AwardlessVanishingSign extends VanishingSignEvent {
        private AwardlessVanishingSign(EventConfig config) {
            super(config);
        }

        @Override
        protected void onComplete(EventContext ctx) {
            // The sign may finish, but its own completion effects are suppressed.
        }
    }
}
