package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The "staring animals" event.
 *
 * The animals around the player stop their AI and only look at him (forced head
 * and body rotation), then everything is restored when the event ends (player
 * moved too far away, logged out, changed dimension, or no tracked animal left).
 *
 * Not lethal, not destructive: the critical element is to ALWAYS restore the
 * mobs that were put to sleep. A persistent NBT marker lets mobs frozen across
 * a chunk unload or a restart be recovered.
 */
@SuppressWarnings({"SameParameterValue", "deprecation"})
@EventBusSubscriber(modid = "notanemptyworld")
public class StaringAnimalsEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "staring_animals");

    /** Search radius for the animals to freeze (blocks). */
    public static final double MOB_SEARCH_RADIUS = 32.0;
    /** Maximum distance (blocks, squared internally) between the player and his starting point: beyond that, the event ends early. */
    public static final double MAX_STARE_DISTANCE_BLOCKS = 48.0;
    /** Minimum number of eligible animals required to start (otherwise the event does not run). */
    public static final int MIN_MOBS = 1;
    /** Minimum number of eligible animals actually in the player's view at the start (otherwise no spectacle). */
    public static final int MIN_VISIBLE_MOBS = 1;
    /** Random duration of the stare (2–3 min). */
    public static final int MIN_DURATION_TICKS = 2400;
    public static final int MAX_DURATION_TICKS = 3600;
    /** Scan interval for animals that join during the stare. */
    public static final int JOIN_SCAN_INTERVAL_TICKS = 10;

    /** Key of the "mob currently frozen" marker (persistent NBT). */
    private static final String MARKER_KEY = "notanemptyworld:staring_animals";
    private static final String MARKER_NOAI_KEY = "noai";
    private static final String MARKER_SILENT_KEY = "silent";

    /** Why the last {@link #canStart(EventContext)} call failed. */
    public enum RefusalReason {
        /** Last check passed (or the event was never checked / the context was valid). */
        NONE,
        /** Level or context was {@code null} -> earliest return {@code false}. */
        NULL_CONTEXT,
        /** The target player is invalid. */
        INVALID_PLAYER,
        /** Too few eligible animals within the search radius. */
        NOT_ENOUGH_MOBS,
        /** Enough animals, but none actually visible by the player. */
        NOT_ENOUGH_VISIBLE
    }

    /** Pair of a mob and its state before freezing, used both for tracking and for rollback. */
    private record TrackedMob(Mob mob, boolean wasSilent, boolean wasNoAi) {}

    /** Registry of events currently in progress, to restore them from the static event handlers. */
    private static final Set<StaringAnimalsEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    private UUID targetPlayerUuid;
    /** Dimension in which the tracked animals were frozen (static-handler guard). */
    private ResourceKey<Level> dimensionKey;
    /** The animals currently put to sleep, with their original state. */
    private final Map<UUID, TrackedMob> trackedMobs = new LinkedHashMap<>();
    /** Counter of ticks since the last scan for freezable animals that appeared during the stare. */
    private int ticksSinceJoinScan = 0;
    /** Number of eligible animals actually in view at the beginning of the stare. */
    private int mobsInView = 0;
    /** Position of the target player at the start of the event (reference point for {@link #MAX_STARE_DISTANCE_BLOCKS}). */
    private Vec3 startPlayerPos;
    /** The player actually saw an animal of the staring pack -> the sighting is confirmed (only this one triggers the global progression in {@link #onComplete}). */
    private boolean seen = false;
    private boolean finished = false;

    // ----- Diagnostic: reason for the last failure of canStart(EventContext) -----
    private RefusalReason refusalReason = RefusalReason.NONE;

    public StaringAnimalsEvent(EventConfig config) {
        super(config);
    }

    /**
     * Default configuration of this event: category {@link EventCategory#EXCLUSIVE},
     * overworld only, available for a progression between 3 and 10 until the finale.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID, 9, EventCategory.EXCLUSIVE,
            15 * 20 * 60, MIN_DURATION_TICKS, MAX_DURATION_TICKS,
            Optional.of(Level.OVERWORLD),
            1,
            3L,
            List.of(EventCondition.progressionBetweenUntilFinale(3L, 10L))
        );
    }

    /** Test only: registry clear. */
    @VisibleForTesting
    public static void resetForTesting() {
        ACTIVE_EVENTS.clear();
    }

    @VisibleForTesting
    public static int activeCountForTesting() {
        return ACTIVE_EVENTS.size();
    }

    // ================= Static helpers (testable) =================

    /** Whether a mob can be put to sleep by this event (pure predicate on type). */
    public static boolean isEligibleMob(Entity entity) {
        if (!(entity instanceof Mob mob)) return false;
        if (mob.isRemoved() || !mob.isAlive()) return false;
        if (mob.isNoAi()) return false;
        return mob instanceof Animal
            || mob instanceof AbstractVillager
            || mob instanceof AbstractGolem
            || mob instanceof AmbientCreature;
    }

    // ================= WorldEvent contract =================

    @Override
    public boolean canStart(EventContext ctx) {
        // A refusal from EventGuarantees is not this event's own refusal, so the reason is reset
        // to NONE and getCanStartFailureReason falls back to the parent's text.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            refusalReason = RefusalReason.NONE;
            return false; // genuine universal guarantee, not a real refusal by the event
        }
        if (ctx == null || ctx.level() == null) {
            refusalReason = RefusalReason.NULL_CONTEXT;
            return false;
        }

        ServerLevel level = ctx.level();

        // Silent candidate selection: an invalid or isolated player is simply skipped.
        // If none passes, the returned reason is that of the last one tried.
        if (targetPlayerUuid != null) {
            return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid), level);
        }
        RefusalReason lastReason = RefusalReason.INVALID_PLAYER;
        for (ServerPlayer candidate : EventPlayers.shuffled(level, ctx)) {
            if (evaluateCandidate(candidate, level)) {
                return true;
            }
            // Each failed candidate overwrites refusalReason, so the reason reported is that of
            // the last player tried; with no candidates it stays INVALID_PLAYER.
            lastReason = refusalReason;
        }
        refusalReason = lastReason;
        return false;
    }

    /** Checks whether a single candidate player can host the event (and records it if so). */
    private boolean evaluateCandidate(ServerPlayer player, ServerLevel level) {
        if (!EventPlayers.isValid(player)) {
            refusalReason = RefusalReason.INVALID_PLAYER;
            return false;
        }

        List<Mob> mobs = findEligibleMobs(level, player, MOB_SEARCH_RADIUS);
        if (mobs.size() < MIN_MOBS) {
            refusalReason = RefusalReason.NOT_ENOUGH_MOBS;
            return false;
        }
        if (countVisibleMobs(player, level, mobs) < MIN_VISIBLE_MOBS) {
            refusalReason = RefusalReason.NOT_ENOUGH_VISIBLE;
            return false;
        }

        // Candidate found: recorded so that onStart targets it (same player).
        targetPlayerUuid = player.getUUID();
        refusalReason = RefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !EventPlayers.isValid(player)) {
            cancel(ctx);
            return;
        }

        // The checks are redone at start because mobs or the player may have changed since
        // canStart; any failure cancels before anything is frozen.
        List<Mob> mobs = findEligibleMobs(level, player, MOB_SEARCH_RADIUS);
        if (mobs.size() < MIN_MOBS) { cancel(ctx); return; }
        int visible = countVisibleMobs(player, level, mobs);
        if (visible < MIN_VISIBLE_MOBS) { cancel(ctx); return; }

        this.dimensionKey = level.dimension();
        this.trackedMobs.clear();
        this.ticksSinceJoinScan = 0;
        for (Mob mob : mobs) {
            adoptMob(mob, player);
        }
        this.mobsInView = visible;
        // Start of the stare: reference point and state of the sighting.
        this.startPlayerPos = player.position();
        this.seen = false;
        this.finished = false;
        // Registered only after all mobs are adopted, so the static handlers see this event once
        // it has state to restore.
        ACTIVE_EVENTS.add(this);

        DebugLog.log(ctx, "EVENT", "staring_animals start mobs=" + trackedMobs.size()
            + " inView=" + mobsInView + " player=" + DebugLog.playerName(player));
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx == null || ctx.level() == null || targetPlayerUuid == null) {
            finished = true;
            return;
        }
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !EventPlayers.isValid(player)) {
            finished = true;
            return;
        }
        if (player.serverLevel() != level) {
            // The player is no longer in this dimension: we stop tracking.
            finished = true;
            return;
        }

        // Too far from the starting point (> 48 blocks): the event ends early.
        if (startPlayerPos != null && player.position().distanceToSqr(startPlayerPos) > MAX_STARE_DISTANCE_BLOCKS * MAX_STARE_DISTANCE_BLOCKS) {
            DebugLog.log(ctx, "EVENT", "staring_animals ended early: player moved more than "
                + (int) MAX_STARE_DISTANCE_BLOCKS + " blocks from the start");
            finished = true;
            return;
        }

        // Every tick: re-aims the body/head at the player (the mob does not move,
        // its AI is disabled). The seen flag is raised once a tracked mob is actually
        // visible (isDestinationVisible), not by the initial view count.
        List<UUID> gone = new ArrayList<>();
        for (Map.Entry<UUID, TrackedMob> entry : trackedMobs.entrySet()) {
            Mob mob = entry.getValue().mob();
            if (mob == null || mob.isRemoved() || !mob.isAlive()) {
                gone.add(entry.getKey());
                continue;
            }
            forceLook(mob, player);
            // Only the first visible mob is needed; after seen is set, the raycast is skipped.
            if (!seen && WatcherSightingEvent.isDestinationVisible(player, mob.getEyePosition(), level)) {
                seen = true;
            }
        }
        // Dead or removed mobs are removed after the loop, because removing during entry iteration
        // would fail.
        for (UUID uuid : gone) {
            trackedMobs.remove(uuid);
        }

        // Captures the freezable animals that appeared during the stare.
        ticksSinceJoinScan++;
        // Scans every 10 ticks (twice a second at 20 TPS); mobs joining in between are caught at
        // once by onEntityJoinLevel.
        if (ticksSinceJoinScan >= JOIN_SCAN_INTERVAL_TICKS) {
            ticksSinceJoinScan = 0;
            int joiners = 0;
            for (Mob mob : findEligibleMobs(level, player, MOB_SEARCH_RADIUS)) {
                if (!trackedMobs.containsKey(mob.getUUID())) {
                    adoptMob(mob, player);
                    joiners++;
                }
            }
            if (joiners > 0) {
                DebugLog.log(ctx, "EVENT", "staring_animals joiners=" + joiners + " mobs=" + trackedMobs.size());
            }
        }

        // No tracked mob left: the event ends.
        if (trackedMobs.isEmpty()) finished = true;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression only counts when a staring animal was actually seen.
        if (seen && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
        DebugLog.log(ctx, "EVENT", "staring_animals result seen=" + seen
            + " ticks=" + ticksActive() + " mobs=" + trackedMobs.size() + " inView=" + mobsInView);
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The seen flag decides whether a retry cooldown applies when no sighting was confirmed.
        return retryCooldownIfUnconfirmed(seen);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // "At all costs" restoration: toggles the AI back on after freezing and deletes the markers.
        ServerLevel level = ctx != null ? ctx.level() : null;
        // Iterates a copy because restoreMob runs while the map is still live; the map is cleared
        // right after.
        for (TrackedMob tracked : new ArrayList<>(trackedMobs.values())) {
            restoreMob(tracked, "cleanup", level);
        }
        trackedMobs.clear();
        targetPlayerUuid = null;
        dimensionKey = null;
        mobsInView = 0;
        startPlayerPos = null;
        finished = false;
        // Removing from the registry last keeps the static handlers able to reach this event until
        // all its mobs are restored.
        ACTIVE_EVENTS.remove(this);
    }

    // ================= Chunk-unload-proof rollback =================

    /**
     * Rolls back the mobs of this event that are in the unloaded chunk. If none remains,
     * the event completes.
     */
    private void restoreMobsInChunk(ServerLevel level, ChunkPos chunkPos) {
        if (dimensionKey == null || !dimensionKey.equals(level.dimension())) return;

        List<UUID> toRestore = new ArrayList<>();
        for (Map.Entry<UUID, TrackedMob> entry : trackedMobs.entrySet()) {
            Mob mob = entry.getValue().mob();
            // A tracked entry with a null mob is dropped here as well, so it cannot keep the event
            // alive.
            if (mob == null || new ChunkPos(mob.blockPosition()).equals(chunkPos)) {
                toRestore.add(entry.getKey());
            }
        }
        for (UUID uuid : toRestore) {
            // Entries are removed from the map before restoring, so this event no longer touches
            // mobs whose chunk is being saved without it.
            TrackedMob tracked = trackedMobs.remove(uuid);
            restoreMob(tracked, "chunk_unload", level);
        }
        // Unloading the last tracked chunk ends the event, since nothing is left to stare.
        if (trackedMobs.isEmpty()) finished = true;
    }

    /** Rollback of this event's mobs when its player leaves/changes dimension. */
    private void restoreForPlayer(UUID playerUuid, String reason) {
        if (targetPlayerUuid == null || !targetPlayerUuid.equals(playerUuid)) return;
        for (TrackedMob tracked : new ArrayList<>(trackedMobs.values())) {
            restoreMob(tracked, reason, null);
        }
        trackedMobs.clear();
        finished = true;
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ChunkPos chunkPos = event.getChunk().getPos();
        for (StaringAnimalsEvent active : ACTIVE_EVENTS) {
            active.restoreMobsInChunk(level, chunkPos);
        }
    }

    // ================= Capture of the animals spawned during the stare =================

    /**
     * The active event in {@code level} whose player is valid and within
     * {@link #MOB_SEARCH_RADIUS} of {@code mob}, or {@code null} if no event
     * is interested in this mob right now — the criterion for adopting a joining mob
     * during the stare, OR for recapturing a frozen mob found by its marker.
     */
    private static StaringAnimalsEvent findActiveStareFor(ServerLevel level, Mob mob) {
        for (StaringAnimalsEvent active : ACTIVE_EVENTS) {
            // Only events in the same dimension are considered, since the mob's distance to a
            // player elsewhere means nothing.
            if (active.dimensionKey == null || !active.dimensionKey.equals(level.dimension())) continue;
            ServerPlayer player = EventPlayers.resolve(level, active.targetPlayerUuid);
            if (player == null || !EventPlayers.isValid(player)) continue;
            if (mob.isRemoved() || !mob.isAlive()) continue;
            // The range matches MOB_SEARCH_RADIUS, so a recaptured mob is one the periodic scan
            // would also have found.
            if (mob.distanceToSqr(player) <= MOB_SEARCH_RADIUS * MOB_SEARCH_RADIUS) {
                return active;
            }
        }
        return null;
    }

    /**
     * An animal joins the level. Two cases: (a) it joins during an active stare ->
     * it is put to sleep immediately (otherwise it moves until the next scan);
     * (b) it still carries the freeze marker (see {@link #recoverMarkedMob}) -> it is
     * either recaptured by the stare that is near it, or restored immediately.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;

        StaringAnimalsEvent active = findActiveStareFor(level, mob);
        // An active stare takes priority over recovery: a marked mob near a live stare is
        // re-adopted, staying frozen instead of being woken and then frozen again at the next
        // scan.
        if (active != null) {
            // A marked mob is adopted again even though it is no longer eligible (its AI is disabled);
            // its original state is read back from the marker.
            if (hasMarker(mob) || isEligibleMob(mob)) {
                active.adoptMob(mob, EventPlayers.resolve(level, active.targetPlayerUuid));
            }
            return;
        }
        if (hasMarker(mob)) {
            // Frozen trace but no event staring at it: wake it up.
            recoverMarkedMob(mob);
        }
    }

    /**
     * During the stare, the frozen animals make no cries: sounds of a mob tracked
     * by an active event are cancelled.
     */
    @SubscribeEvent
    public static void onPlayLevelSound(PlayLevelSoundEvent.AtEntity event) {
        // Only marked mobs can be tracked, since adoptMob always leaves a marker, so unmarked mobs
        // skip the loop over every active event.
        if (!(event.getEntity() instanceof Mob mob) || !hasMarker(mob)) return; // cheap early exit for unmarked mobs
        for (StaringAnimalsEvent active : ACTIVE_EVENTS) {
            if (active.trackedMobs.containsKey(mob.getUUID())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Chunk load: the marked mobs of the chunk are recaptured by the active stare
     * near them, or restored.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ChunkPos chunkPos = event.getChunk().getPos();
        // The box covers the whole chunk column, from the minimum to the maximum build height,
        // because +1 on the max X/Z makes the block-coordinate bounds inclusive.
        AABB box = new AABB(chunkPos.getMinBlockX(), level.getMinBuildHeight(), chunkPos.getMinBlockZ(),
            (double) chunkPos.getMaxBlockX() + 1, level.getMaxBuildHeight(), (double) chunkPos.getMaxBlockZ() + 1);
        try {
            for (Mob mob : level.getEntitiesOfClass(Mob.class, box)) {
                if (!hasMarker(mob)) continue;
                StaringAnimalsEvent active = findActiveStareFor(level, mob);
                if (active != null) {
                    active.adoptMob(mob, EventPlayers.resolve(level, active.targetPlayerUuid));
                } else {
                    recoverMarkedMob(mob);
                }
            }
        } catch (Throwable ignored) {
            // Chunk not ready: ignored, the mob is recovered when it joins the level.
        }
    }

    // ================= Server-wide restoration guards =================

    /** Logout: restoration of this event's mobs. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (StaringAnimalsEvent active : ACTIVE_EVENTS) {
            active.restoreForPlayer(player.getUUID(), "logout");
        }
    }

    /** Dimension change: the tracked {@link Mob}s do not move with the player, so they are restored. */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (StaringAnimalsEvent active : ACTIVE_EVENTS) {
            active.restoreForPlayer(player.getUUID(), "dimension_change");
        }
    }

    /** Server stopping: restores every frozen mob of every active event. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates a copy of the registry, which is cleared at the end; every tracked mob is
        // restored so none is saved to disk frozen, and any missed one is still recovered through
        // its marker.
        for (StaringAnimalsEvent active : new ArrayList<>(ACTIVE_EVENTS)) {
            for (TrackedMob tracked : new ArrayList<>(active.trackedMobs.values())) {
                restoreMob(tracked, "server_stopping", null);
            }
            active.trackedMobs.clear();
            active.finished = true;
            DebugLog.log("EVENT", "staring_animals restore all reason=server_stopping");
        }
        ACTIVE_EVENTS.clear();
    }

    // ================= Public getters for unit tests =================

    public RefusalReason getRefusalReason() {
        return refusalReason;
    }

    /** Test only: forces the recorded failure reason (drive getCanStartFailureReason without reproducing the level). */
    @VisibleForTesting
    public void setRefusalReasonForTesting(RefusalReason reason) {
        this.refusalReason = reason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
            case NOT_ENOUGH_MOBS -> "no animal nearby";
            case NOT_ENOUGH_VISIBLE -> "no animal in view";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
            + ", targetPlayerUuid=" + targetPlayerUuid
            + ", trackedMobs=" + trackedMobs.size()
            + ", inView=" + mobsInView
            + ", seen=" + seen
            + ", finished=" + finished;
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID targetPlayerUuid) {
        this.targetPlayerUuid = targetPlayerUuid;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public int trackedMobCountForTesting() {
        return trackedMobs.size();
    }

    @VisibleForTesting
    public int mobsInViewForTesting() {
        return mobsInView;
    }

    public boolean isSeen() {
        return seen;
    }

    /** Test only: positions {@code seen} without replaying the visibility detection. */
    @VisibleForTesting
    public void setSeenForTesting(boolean seen) {
        this.seen = seen;
    }

    /** Test only: runs {@link #onComplete} directly. */
    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    // ================= Static mob helpers (tracking/backstop) =================

    /**
     * Mobs around {@code player}, FILTERED by {@link #isEligibleMob(Entity)} and
     * by spherical radius. The caller is responsible for passing the level matching the
     * player.
     */
    public static List<Mob> findEligibleMobs(ServerLevel level, Player player, double radius) {
        if (level == null || player == null || radius <= 0) return List.of();
        List<Mob> found = new ArrayList<>();
        // The inflated box is taken around the player's bounding box, so the distance check below
        // sets the real limit.
        double radiusSq = radius * radius;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(radius))) {
            if (!isEligibleMob(mob)) continue;
            // The inflated box is a cube; this drops its corners. At radius 32, a mob at (30, 0,
            // 30) is inside the box but about 42.4 blocks away, so it is skipped.
            if (mob.distanceToSqr(player) > radiusSq) continue; // corners of the box exceeding the spherical radius
            found.add(mob);
        }
        return found;
    }

    /** Number of visible eligible animals for {@code player} (same raycast as WatcherSightingEvent). */
    public static int countVisibleMobs(Player player, ServerLevel level, List<Mob> eligibleMobs) {
        if (player == null || level == null || eligibleMobs == null) return 0;
        int count = 0;
        for (Mob mob : eligibleMobs) {
            if (mob == null) continue;
            if (WatcherSightingEvent.isDestinationVisible(player, mob.getEyePosition(), level)) count++;
        }
        return count;
    }

    /** Forces a mob's head AND body to look at a target player (dx/dz -> yaw, atan2(dy, horizontal) -> pitch). */
    private static void forceLook(Mob mob, ServerPlayer player) {
        double dx = player.getX() - mob.getX();
        double dy = player.getEyeY() - mob.getEyeY();
        double dz = player.getZ() - mob.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // 57.29577951308232 converts radians to degrees. The minus 90 turns the atan2 angle into
        // Minecraft yaw, where 0 faces +Z: a player straight at +Z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0f;
        // Negated because Minecraft pitch is positive when looking down, so a player above the mob
        // gives a negative pitch.
        float pitch = (float) -(Mth.atan2(dy, horizontalDistance) * 57.29577951308232);

        // Body too, so the stare is not rendered on a turned body.
        mob.setYRot(yaw);
        mob.setXRot(pitch);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // Setting the previous-tick rotations too stops clients from interpolating from an old
        // angle, so the mob snaps without a visible turn.
        mob.yRotO = yaw;
        mob.xRotO = pitch;
        mob.yHeadRotO = yaw;
        mob.yBodyRotO = yaw;
        // No drift, no perceptible displacement.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.getNavigation().stop();
    }

    // ================= Freeze / restoration =================

    // ----- Freeze marker: "this mob is frozen by the event" (NBT read/write) -----

    /** The mob carries the freeze marker (and therefore possibly frozen). */
    private static boolean hasMarker(Mob mob) {
        // The type check only accepts a compound under the key, matching what writeMarker stores.
        return mob != null && mob.getPersistentData().contains(MARKER_KEY, Tag.TAG_COMPOUND);
    }

    /** Original state recorded in the marker, or {@code null} if none. */
    private static CompoundTag markerOf(Mob mob) {
        if (mob == null) return null;
        CompoundTag data = mob.getPersistentData();
        return data.contains(MARKER_KEY, Tag.TAG_COMPOUND) ? data.getCompound(MARKER_KEY) : null;
    }

    /** Writes the marker with the mob's current ({@code wasNoAi}, {@code wasSilent}) state, for recovery. */
    private static void writeMarker(Mob mob, boolean wasNoAi, boolean wasSilent) {
        CompoundTag marker = new CompoundTag();
        marker.putBoolean(MARKER_NOAI_KEY, wasNoAi);
        marker.putBoolean(MARKER_SILENT_KEY, wasSilent);
        mob.getPersistentData().put(MARKER_KEY, marker);
    }

    private static void clearMarker(Mob mob) {
        if (mob != null) {
            mob.getPersistentData().remove(MARKER_KEY);
        }
    }

    /** Whether the mob is a candidate for recovery by the static joinLevel/chunkLoad handlers (frozen by the event). */
    @VisibleForTesting
    public static boolean hasFreezeMarker(Mob mob) {
        return hasMarker(mob);
    }

    /**
     * Recognizes a mob frozen by this event and restores its original state from
     * the marker. Used by the entity / chunk handlers and by tests.
     * @return {@code true} if a mark was found and the mob has been restored.
     */
    @VisibleForTesting
    public static boolean recoverMarkedMob(Mob mob) {
        CompoundTag marker = markerOf(mob);
        if (marker == null) return false;
        // getBoolean gives false for a missing key, so a marker without fields restores the mob as
        // AI on and not silent.
        mob.setNoAi(marker.getBoolean(MARKER_NOAI_KEY));
        mob.setSilent(marker.getBoolean(MARKER_SILENT_KEY));
        clearMarker(mob);
        DebugLog.log("EVENT", "staring_animals recovered marked mob=" + mob.getUUID()
            + " noai=" + mob.isNoAi() + " silent=" + mob.isSilent());
        return true;
    }

    /**
     * Adopts a mob: records its original state (or recovers it if it is
     * already marked), applies the freeze and looks at the player.
     * No-op if already tracked.
     */
    private void adoptMob(Mob mob, ServerPlayer player) {
        // Also covers the UUID already being tracked, so repeated join scans, join events and
        // chunk loads never record a frozen state as the original one.
        if (mob == null || player == null || trackedMobs.containsKey(mob.getUUID())) return;

        boolean wasNoAi;
        boolean wasSilent;
        // A marker already present means the mob is still frozen from an earlier stare, so its
        // live noAi/silent flags are the frozen ones; the marker holds the state to restore, and
        // overwriting it would lose that state.
        CompoundTag marker = markerOf(mob);
        if (marker != null) {
            // Already frozen by a previous stare: we keep its original state, not that
            // of the frozen mob (otherwise, an adopted mob would remain with noAi=true forever).
            wasNoAi = marker.getBoolean(MARKER_NOAI_KEY);
            wasSilent = marker.getBoolean(MARKER_SILENT_KEY);
        } else {
            wasNoAi = mob.isNoAi();
            wasSilent = mob.isSilent();
            // The marker is written before the freeze is applied, so a mob saved or unloaded at
            // any point after this still carries its original state on disk and can be recovered
            // on load or join.
            writeMarker(mob, wasNoAi, wasSilent);
        }

        // Argument order matters: the record takes (wasSilent, wasNoAi) while writeMarker takes
        // (wasNoAi, wasSilent); swapping them would restore the flags crossed.
        TrackedMob tracked = new TrackedMob(mob, wasSilent, wasNoAi);
        trackedMobs.put(mob.getUUID(), tracked);
        startStaring(tracked);
        forceLook(mob, player);
    }

    /**
     * Puts a mob to sleep: disables its AI, stops its pathfinder, clears its target
     * and its motion, and silences it.
     */
    private static void startStaring(TrackedMob tracked) {
        Mob mob = tracked.mob();
        // Disabling AI comes first so no goal restarts navigation or targeting between the
        // following steps.
        mob.setNoAi(true);
        mob.getNavigation().stop();
        mob.setTarget(null);
        mob.setDeltaMovement(Vec3.ZERO);
        // Silenced; sounds of tracked mobs are also cancelled in onPlayLevelSound.
        mob.setSilent(true);
    }

    /**
     * Restores an event's mob: reverses the AI, re-enables the sounds and clears
     * the marker. Also called from the static handlers (chunk unload, logout,
     * dimension change, server stop), where {@code level} may be {@code null}.
     */
    private static void restoreMob(TrackedMob tracked, String reason, ServerLevel level) {
        if (tracked == null || tracked.mob() == null) return;
        Mob mob = tracked.mob();
        // Restores from the values captured at adoption, never from the mob's current flags, which
        // are noAi=true and silent=true while frozen.
        mob.setNoAi(tracked.wasNoAi());
        mob.setSilent(tracked.wasSilent());
        // Clearing the marker last means a mob left unrestored keeps its marker, and the
        // join/chunk-load handlers can still wake it later.
        clearMarker(mob);
        if (DebugLog.isEnabled()) {
            long tick = level != null ? level.getGameTime() : 0L;
            DebugLog.log(tick, null, "EVENT", "staring_animals restore ai mob=" + mob.getUUID() + " reason=" + reason);
        }
    }
}
