package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Records the torches players place underground and can take them back.
 *
 * <p>Only the placer's own torches are candidates, each one at least 2
 * minutes old, within a distance window, out of the player's view, and
 * removing one is rate-limited (at most one per 20 minutes game time).</p>
 *
 * <p>Pure eligibility logic is kept separate from the Minecraft-bound
 * scheduling so it stays unit-testable.</p>
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class CaveTorches {
    // Default take-distance window (blocks).
    public static final double TAKE_MIN_DISTANCE = 10.0;
    /**
     * 2 * 20 * 60 = 2400 ticks, two minutes at 20 ticks per second; a torch of exactly 2400 ticks
     * already passes, since the check is a strict less-than.
     */
    public static final double TAKE_MAX_DISTANCE = 64.0;

    // Minimum age before a torch can be removed.
    public static final int TAKE_MIN_AGE_TICKS = 2 * 20 * 60;

    // Rate limit: at most one removal per 20 minutes overall.
    public static final int TAKE_RATE_LIMIT_TICKS = 20 * 60 * 20;

    // Test seams so tests can vary the distance window.
    private static volatile Double takeMinDistanceOverride = null;
    /**
     * Read once into a local by the getters so a concurrent reset cannot null the value between
     * the check and the unboxing.
     */
    private static volatile Double takeMaxDistanceOverride = null;

    private CaveTorches() {
    }

    @VisibleForTesting
    public static void setDistanceBoundsForTesting(Double minDistance, Double maxDistance) {
        // Either bound may be null to fall back to its default independently of the other.
        takeMinDistanceOverride = minDistance;
        takeMaxDistanceOverride = maxDistance;
    }

    @VisibleForTesting
    public static void resetForTesting() {
        // Tests should call this afterwards, since the overrides are static and would leak into
        // every later caller.
        takeMinDistanceOverride = null;
        takeMaxDistanceOverride = null;
    }

    public static double takeMinDistance() {
        Double override = takeMinDistanceOverride;
        return override != null ? override : TAKE_MIN_DISTANCE;
    }

    public static double takeMaxDistance() {
        Double override = takeMaxDistanceOverride;
        return override != null ? override : TAKE_MAX_DISTANCE;
    }

    /** Pure: does placing this block count as a "cave torch"? */
    public static boolean isTorch(BlockState state) {
        if (state == null) {
            return false;
        }
        return state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.SOUL_TORCH)
                || state.is(Blocks.SOUL_WALL_TORCH);
    }

    @SubscribeEvent
    public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        // Only server-side players count; mobs, dispensers and client levels never record torches.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!isTorch(event.getPlacedBlock())) {
            return;
        }
        // Copied to an immutable position because the event's position may be a mutable instance
        // reused after the handler returns.
        BlockPos pos = event.getPos().immutable();
        if (!TunnelWatcherEvent.isUnderground(level, pos)) {
            return;
        }

        // Saved data is looked up per placing player, so each player's torches live in their own
        // record.
        EventDirectorSavedData data = EventDirectorManager.savedDataFor(level, player.getUUID());
        data.recordPlacedTorch(pos, player.getUUID(), level.getGameTime());
    }

    /**
     * Why a candidate torch is, or isn't, takeable. Only the first failing
     * reason is reported, in the order checked by {@link #firstTakeFailure}.
     */
    public enum TakeFailure {
        NONE, // takeable

        /** The torch was placed by a different player. */
        NOT_PLACER,

        /** The block is no longer a torch. */
        NOT_A_TORCH,

        /** The torch's chunk isn't loaded. */
        CHUNK_NOT_LOADED,

        /** Closer than {@link #takeMinDistance()}. Tallied, as {@link TakeTally#nearestTooCloseDistance}. */
        TOO_CLOSE,

        /** Farther than {@link #takeMaxDistance()}. Tallied by count alone. */
        TOO_FAR,

        /** Younger than {@link #TAKE_MIN_AGE_TICKS}. Tallied, as {@link TakeTally#oldestTooNewAgeTicks}. */
        TOO_NEW,

        /** The player can see the torch's position right now. */
        VISIBLE,

        /** The rate limit ({@link #TAKE_RATE_LIMIT_TICKS}) is engaged. */
        RATE_LIMITED,
    }

    /**
     * Why a candidate torch was, or wasn't, takeable this tick — plus the
     * candidate's own age and distance, so the caller can tally a reason
     * without re-deriving either.
     */
    public record TorchEvaluation(TakeFailure failure, long ageTicks, double distance) {
        /**
         * NONE is the only takeable outcome; every other value means at least one check failed.
         */
        public boolean takeable() {
            return failure == TakeFailure.NONE;
        }
    }

    /**
     * Per-reason tally of why candidates weren't takeable. Fed by
     * {@link #pickTakeableTorch}; this type only accumulates.
     */
    public static final class TakeTally {
        /**
         * Indexed by ordinal, so reordering or adding enum values keeps the array sized correctly
         * but changes which slot means what.
         */
        private final int[] counts = new int[TakeFailure.values().length];
        private long oldestTooNewAgeTicks = -1L;
        private double nearestTooCloseDistance = Double.NaN;

        public void record(TakeFailure failure, long ageTicks, double distance) {
            // NONE and null are ignored, so total() never counts takeable candidates.
            if (failure == null || failure == TakeFailure.NONE) {
                return;
            }
            counts[failure.ordinal()]++;
            // Strict greater-than keeps the first-seen value on ties; starting at -1 lets an age
            // of 0 still register.
            if (failure == TakeFailure.TOO_NEW && ageTicks > oldestTooNewAgeTicks) {
                oldestTooNewAgeTicks = ageTicks;
            }
            // NaN means nothing recorded yet; comparisons with NaN are always false, so it needs
            // the explicit check.
            if (failure == TakeFailure.TOO_CLOSE
                    && (Double.isNaN(nearestTooCloseDistance) || distance < nearestTooCloseDistance)) {
                nearestTooCloseDistance = distance;
            }
        }

        public int count(TakeFailure failure) {
            return failure == null ? 0 : counts[failure.ordinal()];
        }

        /** Sum of every tallied failure reason. */
        public int total() {
            int total = 0;
            for (TakeFailure failure : TakeFailure.values()) {
                if (failure != TakeFailure.NONE) {
                    total += counts[failure.ordinal()];
                }
            }
            return total;
        }

        /** Oldest {@link TakeFailure#TOO_NEW} age across every candidate tallied — {@code -1} if none tallied {@code TOO_NEW}. */
        public long oldestTooNewAgeTicks() {
            return oldestTooNewAgeTicks;
        }

        /** Smallest {@link TakeFailure#TOO_CLOSE} distance across every candidate tallied — {@link Double#NaN} if none tallied {@code TOO_CLOSE}. */
        public double nearestTooCloseDistance() {
            return nearestTooCloseDistance;
        }
    }

    /**
     * The first reason a torch isn't takeable, or {@link TakeFailure#NONE}.
     * Pure (no Minecraft types) so tests can exercise every boundary without
     * a running server.
     */
    public static TakeFailure firstTakeFailure(boolean placedByPlayer, boolean stillTorch,
                                                double distance, boolean chunkLoaded,
                                                long placedAgeTicks, boolean visible,
                                                boolean rateLimited,
                                                double minDistance, double maxDistance) {
        // Order matters: only the first failing check is reported, so tallies reflect this order,
        // e.g. a distant, new torch counts as TOO_FAR, never TOO_NEW.
        if (!placedByPlayer) {
            return TakeFailure.NOT_PLACER;
        }
        // The torch is gone (mined, exploded, replaced...).
        if (!stillTorch) {
            return TakeFailure.NOT_A_TORCH;
        }
        if (!chunkLoaded) {
            return TakeFailure.CHUNK_NOT_LOADED;
        }
        // Both bounds are inclusive: a distance exactly equal to min or max is in range.
        if (distance < minDistance) {
            return TakeFailure.TOO_CLOSE;
        }
        if (distance > maxDistance) {
            return TakeFailure.TOO_FAR;
        }
        if (placedAgeTicks < TAKE_MIN_AGE_TICKS) {
            return TakeFailure.TOO_NEW;
        }
        // Only torches out of view can be taken.
        if (visible) {
            return TakeFailure.VISIBLE;
        }
        if (rateLimited) {
            return TakeFailure.RATE_LIMITED;
        }
        return TakeFailure.NONE;
    }

    /**
     * Pure boolean form of {@link #firstTakeFailure} for callers that only
     * care about takeability, not why.
     */
    public static boolean isTakeableForPlayer(boolean placedByPlayer, boolean stillTorch,
                                              double distance, boolean chunkLoaded,
                                              long placedAgeTicks, boolean visible,
                                              boolean rateLimited) {
        // Uses the current bounds, including any test overrides.
        return isTakeableForPlayer(placedByPlayer, stillTorch, distance, chunkLoaded,
                placedAgeTicks, visible, rateLimited, takeMinDistance(), takeMaxDistance());
    }

    /** As above with explicit distance bounds. */
    public static boolean isTakeableForPlayer(boolean placedByPlayer, boolean stillTorch,
                                              double distance, boolean chunkLoaded,
                                              long placedAgeTicks, boolean visible,
                                              boolean rateLimited, double minDistance,
                                              double maxDistance) {
        return firstTakeFailure(placedByPlayer, stillTorch, distance, chunkLoaded,
                placedAgeTicks, visible, rateLimited, minDistance, maxDistance) == TakeFailure.NONE;
    }

    // ── World-bound logic ────────────────────────────────────────────────

    /** True while the rate limit (at most one removal per 20 min) is engaged. */
    public static boolean isRateLimited(EventDirectorSavedData data, long gameTime) {
        // With no removal ever recorded there is no limit to honour.
        if (data == null || !data.hasLastTorchTaken()) {
            return false;
        }
        // 24000 ticks; at exactly 24000 ticks since the last removal the limit has lifted.
        return gameTime - data.getLastTorchTakenGameTime() < TAKE_RATE_LIMIT_TICKS;
    }

    /**
     * Evaluates one recorded torch's takeability this tick, keeping the
     * reason instead of collapsing it to a boolean, plus the raw age and
     * distance that were used.
     */
    public static TorchEvaluation evaluatePlacedTorch(ServerLevel level, ServerPlayer player,
                                                       EventDirectorSavedData.PlacedTorch torch,
                                                       EventDirectorSavedData data, long gameTime) {
        Vec3 center = Vec3.atCenterOf(torch.pos());
        // Measured from the player's position to the block centre, e.g. a torch 10 blocks straight
        // along x from a player standing at a block centre is at 10.0 and is not too close.
        double distance = Math.sqrt(player.distanceToSqr(center));
        // Age in game-time ticks; a negative value is possible only if game time ran backwards,
        // and it fails as TOO_NEW.
        long ageTicks = gameTime - torch.gameTime();
        TakeFailure failure = firstTakeFailure(
                torch.placer().equals(player.getUUID()),
                isTorch(level.getBlockState(torch.pos())),
                distance,
                level.hasChunkAt(torch.pos()),
                ageTicks,
                WatcherSightingEvent.isDestinationVisible(player, center, level),
                isRateLimited(data, gameTime),
                takeMinDistance(),
                takeMaxDistance());
        return new TorchEvaluation(failure, ageTicks, distance);
    }

    /** Re-checks one specific torch's takeability right now. */
    public static boolean isStillTakeable(ServerLevel level, ServerPlayer player,
                                          EventDirectorSavedData.PlacedTorch torch,
                                          EventDirectorSavedData data, long gameTime) {
        // Any missing input counts as not takeable rather than throwing.
        if (level == null || player == null || torch == null || data == null) {
            return false;
        }
        return evaluatePlacedTorch(level, player, torch, data, gameTime).takeable();
    }

    /** Picks a uniformly random takeable torch, or null if none qualifies this tick. */
    public static EventDirectorSavedData.PlacedTorch pickTakeableTorch(ServerLevel level, ServerPlayer player,
                                                                       EventDirectorSavedData data,
                                                                       long gameTime, RandomSource random) {
        return pickTakeableTorch(level, player, data, gameTime, random, null);
    }

    /**
     * As {@link #pickTakeableTorch}, tallying why each of this player's
     * non-takeable candidates was passed over into {@code tally}. Passing
     * {@code null} skips the bookkeeping. Recorded torches that are no
     * longer torches are forgotten along the way.
     */
    public static EventDirectorSavedData.PlacedTorch pickTakeableTorch(ServerLevel level, ServerPlayer player,
                                                                       EventDirectorSavedData data,
                                                                       long gameTime, RandomSource random,
                                                                       TakeTally tally) {
        // Missing inputs yield no pick rather than an exception.
        if (level == null || player == null || data == null || random == null) {
            return null;
        }

        List<EventDirectorSavedData.PlacedTorch> takeable = new ArrayList<>();
        // Removes from the saved data while iterating its list, so this relies on getPlacedTorches
        // returning a collection safe to modify underneath.
        for (EventDirectorSavedData.PlacedTorch torch : data.getPlacedTorches()) {
            // Any player's vanished torch is forgotten here, not only this player's.
            if (!isTorch(level.getBlockState(torch.pos()))) {
                data.removePlacedTorch(torch.pos());
                continue;
            }
            // Other players' torches are skipped before evaluation, so they are never tallied as
            // NOT_PLACER.
            if (!torch.placer().equals(player.getUUID())) {
                continue; // not this player's torch
            }
            TorchEvaluation evaluation = evaluatePlacedTorch(level, player, torch, data, gameTime);
            if (evaluation.takeable()) {
                takeable.add(torch);
            } else if (tally != null) {
                tally.record(evaluation.failure(), evaluation.ageTicks(), evaluation.distance());
            }
        }
        if (takeable.isEmpty()) {
            return null;
        }
        // nextInt(size) yields 0..size-1; the empty case is excluded above because nextInt(0)
        // would throw.
        return takeable.get(random.nextInt(takeable.size()));
    }

    /** Removes the torch, forgets it, and records the removal for the placer. */
    public static void removeTorch(ServerLevel level, ServerPlayer player,
                                   EventDirectorSavedData.PlacedTorch torch,
                                   EventDirectorSavedData data, long gameTime) {
        // Silently does nothing on missing input, leaving the block and the records untouched.
        if (level == null || player == null || torch == null || data == null) {
            return;
        }
        // Replace with air directly; the torch simply isn't there anymore.
        level.setBlock(torch.pos(), Blocks.AIR.defaultBlockState(), 3);
        // Logged after the block change, together with the world-change setting in effect.
        DebugLog.worldChange(level, player, "remove cave torch",
                torch.pos(), "allow_world_changes=" + ServerConfig.allowWorldChanges());
        // Forgetting the torch and stamping the removal time together starts the rate limit for
        // this player's data.
        data.removePlacedTorch(torch.pos());
        data.recordTorchTaken(torch.pos(), player.getUUID(), gameTime);
    }
}
