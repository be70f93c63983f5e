package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Close encounter: a Watcher spawns 2-4 blocks in front of a player, and the encounter ends once the
 * player has seen it and either looked away or kept it in view for a few ticks.
 */
public class WatcherCloseEncounterEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "watcher_close_encounter");
    /**
     * Tried nearest first; the first distance whose column settles wins, so the Watcher spawns as
     * close as space allows.
     */
    public static final double[] CANDIDATE_DISTANCES = {2.0, 2.5, 3.0, 3.5, 4.0};
    /**
     * Half-angle of the view cone passed to the sighting checks; used both for isLookingAt and the
     * per-tick in-view test.
     */
    public static final double MAX_LOOK_ANGLE_DEGREES = 40.0;
    /** In-view ticks before we count it as a sighting (player actually sees the thing). */
    public static final int SEEN_TICKS_REQUIRED = 1;
    /** Further in-view ticks after a confirmed sighting before the encounter ends on its own. */
    public static final int HOLD_TICKS_AFTER_SEEN = 4;

    /**
     * Set only after a confirmed sighting, so looking away before ever seeing the Watcher does not
     * end the encounter.
     */
    private boolean lookedAwayAfterSeen = false;
    private UUID watcherUuid;
    private UUID targetPlayerUuid;
    private int seenTicks = 0;
    private boolean sightingConfirmed = false;
    /**
     * canStart and onStart run separately; caching here lets onStart reuse the spot canStart
     * already validated instead of searching again.
     */
    private UUID cachedTargetPlayerUuid;  // Cached by canStart for onStart
    private Vec3 cachedSpawnPos;  // Cached by canStart for onStart
    /** Optional override for spawn distance. When set, spawn position uses this instead of CANDIDATE_DISTANCES. */
    private Double customDistance;

    public WatcherCloseEncounterEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            30,
            EventCategory.EXCLUSIVE,
            36000,
            100,
            140,
            Optional.of(Level.OVERWORLD),
            1,
            9L,
            java.util.List.of()
        );
    }

    /**
     * Computes the spawn position for a Watcher near a player at the given distance behind.
     * @param playerPos The player's position
     * @param yaw The player's yaw (direction the player is facing)
     * @param distance How many blocks behind the player
     * @return The spawn position
     */
    public static Vec3 computeSpawnPosition(Vec3 playerPos, float yaw, double distance) {
        // Yaw 0 faces south (+z) and 90 faces west (-x), so +sin for x and -cos for z step away
        // from the facing. Example: yaw 0, distance 2 gives x unchanged, z - 2.
        double rad = Math.toRadians(yaw);
        double x = playerPos.x + Math.sin(rad) * distance;
        double z = playerPos.z - Math.cos(rad) * distance;
        return new Vec3(x, playerPos.y, z);
    }

    public static boolean isSpawnColumnClear(Level level, Vec3 spawnPos) {
        if (level == null || spawnPos == null) return false;

        // Sampling 0.1 above the feet keeps a position resting exactly on a block top from landing
        // in the block below.
        BlockPos feetPos = BlockPos.containing(spawnPos.x, spawnPos.y + 0.1, spawnPos.z);
        if (!level.hasChunkAt(feetPos)) return false;
        BlockState feetState = level.getBlockState(feetPos);
        // 1.8 above the feet probes the head block; both feet and head must be air before the
        // shared column check runs.
        BlockState headState = level.getBlockState(BlockPos.containing(spawnPos.x, spawnPos.y + 1.8, spawnPos.z));
        if (!feetState.isAir() || !headState.isAir()) return false;
        return WatcherSpawnColumn.isSpawnColumnClear(level, spawnPos);
    }

    /**
     * Finds the best spawn position for a Watcher near a player.
     * Iterates candidate distances in order, computing spawn position relative to player's facing.
     * Returns null if no candidate settles on a clear spawn column.
     *
     * @param player The player to spawn near
     * @param level The world
     * @return The first candidate spawn position passing all checks, or null if none pass
     */
    public static Vec3 findSpawnPos(Player player, ServerLevel level) {
        return findSpawnPos(player, level, null);
    }

    /**
     * A non-null customDistance tries only that one distance and returns its result, including
     * null, without falling back to the candidates.
     */
    public static Vec3 findSpawnPos(Player player, ServerLevel level, Double customDistance) {
        // Turned around, as computeSpawnPosition steps away from the yaw it is given: the Watcher
        // spawns in front.
        float playerYaw = player.getYRot() + 180.0f;
        Vec3 playerPos = player.position();

        if (customDistance != null) {
            Vec3 candidate = computeSpawnPosition(playerPos, playerYaw, customDistance);
            // Starts half a block above the player's feet so settling can find floor at the same
            // level or a little lower.
            return WatcherSpawnColumn.settle(
                level,
                candidate.x,
                playerPos.y + 0.5,
                candidate.z,
                1.0,
                WatcherSpawnColumn.SETTLE_STEP,
                WatcherCloseEncounterEvent::isSpawnColumnClear
            );
        }

        for (double distance : CANDIDATE_DISTANCES) {
            Vec3 candidate = computeSpawnPosition(playerPos, playerYaw, distance);
            Vec3 settled = WatcherSpawnColumn.settle(
                level,
                candidate.x,
                playerPos.y + 0.5,
                candidate.z,
                1.0,
                WatcherSpawnColumn.SETTLE_STEP,
                WatcherCloseEncounterEvent::isSpawnColumnClear
            );
            if (settled != null) {
                return settled;
            }
        }

        return null;
    }

    /**
     * Returns true if the player's look vector is within MAX_LOOK_ANGLE_DEGREES of the target.
     * Thin wrapper over {@link WatcherSightingEvent#isLookingAt} with the close-encounter threshold.
     */
    public static boolean isLookingAt(Vec3 lookVec, Vec3 eyePos, Vec3 targetPos) {
        return WatcherSightingEvent.isLookingAt(lookVec, eyePos, targetPos, MAX_LOOK_ANGLE_DEGREES);
    }

    /** Set a custom spawn distance; null falls back to CANDIDATE_DISTANCES. */
    public void setCustomDistance(Double customDistance) {
        this.customDistance = customDistance;
    }

    /** Pre-assigns the target player, bypassing random/scan selection. */
    public void setTargetPlayer(Player player) {
        // Null is ignored, so an earlier pre-assignment is kept.
        if (player != null) {
            cachedTargetPlayerUuid = player.getUUID();
        }
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Once running, the encounter is already committed.
        if (watcherUuid != null) return true;
        // Returning true here keeps a running encounter from being refused because spawn space
        // later filled up.
        if (ctx.level() == null) return refuse("level is null");

        // Check if cached target is still available and has space
        if (cachedTargetPlayerUuid != null) {
            Player targeted = ctx.level().getPlayerByUUID(cachedTargetPlayerUuid);
            if (targeted != null && targeted.isAlive()) {
                Vec3 pos = findSpawnPos(targeted, ctx.level(), customDistance);
                if (pos != null) {
                    cachedSpawnPos = pos;
                    return true;
                }
            }
            return refuse("no spawn spot close to the player");
        }

        // Try to find any player with valid spawn position
        List<? extends Player> players = EventPlayers.of(ctx.level(), ctx);
        if (players.isEmpty()) return refuse("no player");

        // Copied before shuffling so the list returned by EventPlayers is not reordered; the
        // shuffle spreads encounters across players instead of always picking the first.
        List<Player> shuffled = new ArrayList<>(players);
        Util.shuffle(shuffled, ctx.random());

        for (Player player : shuffled) {
            if (!player.isAlive()) continue;
            Vec3 pos = findSpawnPos(player, ctx.level(), customDistance);
            if (pos != null) {
                cachedTargetPlayerUuid = player.getUUID();
                cachedSpawnPos = pos;
                return true;
            }
        }

        return refuse("no spawn spot close to the player");
    }

    @Override
    protected void onStart(EventContext ctx) {
        // A repeated onStart must not spawn a second Watcher.
        if (watcherUuid != null) return;

        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start Watcher close encounter without level");
        }

        // The cached target may have left or died between canStart and onStart, so both target and
        // position are checked again below.
        Player target = cachedTargetPlayerUuid != null ? level.getPlayerByUUID(cachedTargetPlayerUuid) : null;
        Vec3 spawnPos = cachedSpawnPos;

        // If cache is stale, re-find a valid target
        if (target == null || !target.isAlive() || spawnPos == null) {
            List<? extends Player> players = EventPlayers.of(level, ctx);
            List<Player> shuffled = new ArrayList<>(players);
            Util.shuffle(shuffled, ctx.random());

            for (Player player : shuffled) {
                if (!player.isAlive()) continue;
                Vec3 pos = findSpawnPos(player, level, customDistance);
                if (pos != null) {
                    target = player;
                    spawnPos = pos;
                    break;
                }
            }
        } 


        if (target != null && spawnPos != null) {
            // Turned toward the player's feet with zero pitch rather than looking at the eyes.
            WatcherEntity watcher = WatcherEntity.createTurnedTo(level, spawnPos, target, this);
            if (watcher == null) {
                throw new IllegalStateException("Failed to instantiate Watcher entity");
            }
            // The player is meant to get close in this encounter, so the vanish-on-approach rule
            // is switched off.
            watcher.setKeepsDistance(false);
            watcherUuid = watcher.getUUID();
            targetPlayerUuid = target.getUUID();
            // Counters reset before the entity is added so a reused event instance starts with no
            // sighting.
            seenTicks = 0;
            sightingConfirmed = false;
            level.addFreshEntity(watcher);
        } else {
            throw new IllegalStateException("Failed to find valid target player or spawn position for Watcher close encounter");
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Without a level, target or Watcher there is nothing to run; cancel instead of respawning.
        if (ctx.level() == null || targetPlayerUuid == null || watcherUuid == null) {
            cancel(ctx);
            return;
        }

        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null) {
            // No players left in the level: keep the event armed rather than cancelling.
            if (ctx.level().players().isEmpty()) return;
            cancel(ctx);  // Player disconnected → clean up
            return;
        }

        if (!player.isAlive()) {
            cancel(ctx);  // Player dead → clean up
            return;
        }

        // Watcher is accepted only once settled within 4 blocks; otherwise the encounter is
        // cancelled.
        Entity watcher = WatcherSpawnColumn.settledWatcher(ctx.level(), watcherUuid, 4.0);
        if (watcher == null) {
            cancel(ctx);  // Watcher missing or not settled
            return;
        }

        final boolean inView = WatcherSightingEvent.visibleBodyPoint(
            ctx.level(),
            player,
            watcher,
            MAX_LOOK_ANGLE_DEGREES
        ) != null;

        if (inView) {
            // With SEEN_TICKS_REQUIRED = 1 the first in-view tick confirms the sighting.
            seenTicks++;
            if (seenTicks >= SEEN_TICKS_REQUIRED) sightingConfirmed = true;
        } else if (sightingConfirmed) {
            lookedAwayAfterSeen = true;
        }
    }

    // Complete once the player has seen the Watcher and then looked away or kept looking for a bit.
    @Override
    protected boolean isComplete(EventContext ctx) {
        return isEncounterOver(sightingConfirmed, lookedAwayAfterSeen, seenTicks);
    }

    /** Test seam: the encounter ends once a confirmed sighting is followed by looking away or persists. */
    public static boolean isEncounterOver(boolean confirmed, boolean lookedAway, int seenTicks) {
        // Example: with 1 and 4, a player who keeps looking ends it at seenTicks 5; looking away
        // after confirmation ends it at once.
        return confirmed && (lookedAway || seenTicks >= SEEN_TICKS_REQUIRED + HOLD_TICKS_AFTER_SEEN);
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression and sighting records are only written when the player actually saw the
        // Watcher, not on timeout or cancel.
        if (sightingConfirmed) {
            ctx.persistentState().addProgression(2L, EVENT_ID);
            ctx.persistentState().recordWatcherSighting(ctx.gameTime());
            ctx.persistentState().recordAct3Encounter();
        }
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Clears both live and cached fields so the next canStart searches fresh instead of
        // reusing an old target or spot.
        EventEntities.discard(ctx.level(), watcherUuid);
        watcherUuid = null;
        targetPlayerUuid = null;
        cachedTargetPlayerUuid = null;
        cachedSpawnPos = null;
    }

    /** Returns the watcher entity UUID (for test assertions). */
    public UUID getWatcherUuid() { return watcherUuid; }

    /** Returns the target player UUID (for test assertions). */
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }

    /** True once the player has actually seen the Watcher (not just a timeout). */
    public boolean isSightingConfirmed() { return sightingConfirmed; }

    /** Test seam: wires a watcher in without running onStart (no level available). */
    @VisibleForTesting
    public void setWatcherForTesting(UUID watcherUuid, UUID targetPlayerUuid) {
        this.watcherUuid = watcherUuid;
        this.targetPlayerUuid = targetPlayerUuid;
    }

    /** Test seam: marks the sighting confirmed (tick() can't run without a level). */
    @VisibleForTesting
    public void setSightingConfirmedForTesting(boolean confirmed) {
        this.sightingConfirmed = confirmed;
    }

    /** Test seam: invokes the production completion hook without needing a live level. */
    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    @Override
    public boolean retriesQuicklyWhenMissed() {
        return true;
    }

    /** Uses the retry cooldown while no sighting was confirmed. */
    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Unconfirmed runs use the shorter retry cooldown; confirmed ones fall back to the normal
        // one.
        return retryCooldownIfUnconfirmed(sightingConfirmed);
    }
}
