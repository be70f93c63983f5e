package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Takes one of a player's recorded cave torches while they are not looking, then waits for the player to notice
 * the missing torch.
 *
 * <p>At start, a takeable torch placed by the target player is picked from the saved ledger. It is removed and the
 * event then watches whether the player comes close to the spot with a clear line of sight.
 *
 * <p>If noticed, progression advances. If not, a retry cooldown may apply via
 * {@link WorldEvent#cooldownOverrideTicks()}.
 */
public class TorchTakenEvent extends WorldEvent {
    /** Stable registry id for the torch-theft world event. */
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "torch_taken");
    /** Ticks the player has to notice the missing torch. */
    public static final int NOTICE_WINDOW_TICKS = 6000;
    /** Maximum distance from the torch spot at which the player can notice it. */
    public static final double NOTICE_DISTANCE = 8.0;

    private static final String NO_TORCH_RECORDS_MESSAGE =
            "none of your torches are recorded (they only count if you placed them below y=55 with no sky above)";

    /** Why the last canStart refused, for scheduler/debug diagnostics. */
    public enum RefusalReason { NONE, NO_PLAYER, NOT_UNDERGROUND, RATE_LIMITED, NO_TAKEABLE_TORCH }

    private EventDirectorSavedData.PlacedTorch cachedTorch;
    private UUID targetPlayerUuid;
    private RefusalReason refusalReason = RefusalReason.NONE;
    private CaveTorches.TakeTally takeTally;
    private boolean done;
    private boolean torchTaken;
    private boolean noticed;
    private BlockPos torchPos;

    /** @param definition torch-theft definition. */
    public TorchTakenEvent(EventConfig definition) {
        super(definition);
    }

    @Override
    public int weightPercentAt(long progressionUnits) {
        return baseDisturbanceWeightPercentAt(progressionUnits);
    }

    /** Default config: concurrent overworld event, available once progression is at least 1. */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(EVENT_ID, 2, EventCategory.CONCURRENT,
                24000, 6000, 6000,
                Optional.of(Level.OVERWORLD), 1, 1, List.of(EventCondition.progressionAtLeast(1)));
    }

    /** Why the most recent canStart refused, or {@link RefusalReason#NONE}. For scheduler/debug diagnostics. */
    public RefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setCachedTorchForTesting(EventDirectorSavedData.PlacedTorch torch) {
        this.cachedTorch = torch;
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    /**
     * Builds the no takeable torch reason from the tally counts. Pure given a tally, so testable.
     *
     * @param tally take tally for the empty-decline diagnostic, or {@code null}.
     */
    public static String buildNoTakeableTorchReason(CaveTorches.TakeTally tally) {
        // A null or zero-count tally means no scan found any records, so the fixed explanation is
        // returned.
        if (tally == null || tally.total() == 0) {
            return NO_TORCH_RECORDS_MESSAGE;
        }
        List<CaveTorches.TakeFailure> reasons = new ArrayList<>();
        for (CaveTorches.TakeFailure failure : CaveTorches.TakeFailure.values()) {
            // NONE is a placeholder, never a failure cause, so it is never listed.
            if (failure != CaveTorches.TakeFailure.NONE && tally.count(failure) > 0) {
                reasons.add(failure);
            }
        }
        // Most frequent failures first; ties keep enum declaration order so the message is stable.
        reasons.sort(Comparator
                .comparingInt((CaveTorches.TakeFailure f) -> tally.count(f)).reversed()
                .thenComparingInt(f -> f.ordinal()));
        StringBuilder reason = new StringBuilder();
        reason.append(tally.total()).append(" of your torches recorded, none takeable: ");
        for (int i = 0; i < reasons.size(); i++) {
            if (i > 0) {
                reason.append(", ");
            }
            CaveTorches.TakeFailure failure = reasons.get(i);
            reason.append(tally.count(failure)).append(' ').append(failureLabel(failure));
            if (failure == CaveTorches.TakeFailure.TOO_NEW) {
                // Shows the oldest too-new torch's age against 2400 ticks, e.g. "3 too new (oldest
                // 1800/2400 ticks)".
                reason.append(" (oldest ").append(tally.oldestTooNewAgeTicks())
                        .append('/').append(CaveTorches.TAKE_MIN_AGE_TICKS).append(" ticks)");
            } else if (failure == CaveTorches.TakeFailure.TOO_CLOSE) {
                reason.append(" (nearest ").append(formatNumber(tally.nearestTooCloseDistance()))
                        .append(", need ").append(formatNumber(CaveTorches.takeMinDistance())).append("+)");
            }
        }
        return reason.toString();
    }

    private static String failureLabel(CaveTorches.TakeFailure failure) {
        return switch (failure) {
            case NOT_PLACER -> "placed by another player";
            case NOT_A_TORCH -> "no longer a torch";
            case CHUNK_NOT_LOADED -> "in an unloaded chunk";
            case TOO_CLOSE -> "too close";
            case TOO_FAR -> "too far";
            case TOO_NEW -> "too new";
            case VISIBLE -> "in your view";
            case RATE_LIMITED -> "rate limited";
            case NONE -> "";
        };
    }

    private static String formatNumber(double value) {
        // Whole values print without decimals, e.g. 6.0 as "6"; fractions and infinity get one
        // decimal, e.g. "5.5" or "Infinity".
        if (Double.isInfinite(value) || value != Math.rint(value)) {
            return String.format(java.util.Locale.ROOT, "%.1f", value);
        }
        return Long.toString((long) value);
    }

    /** The take tally from the last canStart scan, or {@code null}. For observability/tests. */
    public CaveTorches.TakeTally getTakeTally() {
        return takeTally;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_PLAYER -> "no valid player found";
            case NOT_UNDERGROUND -> "player is not underground";
            case RATE_LIMITED -> "a torch was taken too recently";
            case NO_TAKEABLE_TORCH -> buildNoTakeableTorchReason(takeTally);
        };
    }

    @Override
    public String debugDetails() {
        if (cachedTorch == null) {
            return "torch=unset";
        }
        return String.format(java.util.Locale.ROOT, "torch=(%d, %d, %d)",
                cachedTorch.pos().getX(), cachedTorch.pos().getY(), cachedTorch.pos().getZ());
    }

    @Override
    public boolean canStart(EventContext context) {
        // The tally is cleared first so a refusal before the scan reports no stale counts from an
        // earlier attempt.
        takeTally = null;
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            // Refusals from the guarantee check or a missing level leave the reason NONE, so the
            // failure text falls back to the base class message.
            refusalReason = RefusalReason.NONE;
            return false;
        }
        if (context == null || context.level() == null) {
            refusalReason = RefusalReason.NONE;
            return false;
        }
        // Once a torch and player are cached, later checks accept without rescanning; the torch is
        // re-verified in onStart before anything is removed.
        if (cachedTorch != null && targetPlayerUuid != null) {
            refusalReason = RefusalReason.NONE;
            return true;
        }
        ServerLevel level = context.level();
        ServerPlayer player = null;

        // Prefer the already targeted player if they are still online and alive.
        if (targetPlayerUuid != null) {
            Player byUuid = level.getPlayerByUUID(targetPlayerUuid);
            // Only a live server player counts; a dead or offline target falls through to random
            // selection.
            if (byUuid instanceof ServerPlayer live && live.isAlive()) {
                player = live;
            }
        }

        // Fallback to random selection if the uuid didn't resolve.
        if (player == null) {
            for (ServerPlayer candidate : EventPlayers.shuffled(level, context)) {
                if (candidate != null && candidate.isAlive()) {
                    player = candidate;
                    break;
                }
            }
        }
        if (player == null) {
            refusalReason = RefusalReason.NO_PLAYER;
            return false;
        }

        // Update cached uuid from the resolved player.
        targetPlayerUuid = player.getUUID();

        EventDirectorSavedData data = context.persistentState();
        // Only pick a torch if not rate-limited.
        if (CaveTorches.isRateLimited(data, context.gameTime())) {
            refusalReason = RefusalReason.RATE_LIMITED;
            return false;
        }

        // Pick a takeable torch, tallying why the others were rejected.
        CaveTorches.TakeTally tally = new CaveTorches.TakeTally();
        EventDirectorSavedData.PlacedTorch picked = CaveTorches.pickTakeableTorch(
                level, player, data, context.gameTime(), context.random(), tally);
        takeTally = tally;
        if (picked == null) {
            refusalReason = RefusalReason.NO_TAKEABLE_TORCH;
            return false;
        }

        // Cache the picked torch for this run.
        cachedTorch = picked;
        refusalReason = RefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext context) {
        // Reset every per-run flag up front so an early exit below still leaves a consistent
        // state, with done marking the run as finished.
        done = false; torchTaken = false; noticed = false; torchPos = null;
        if (context.level() == null || cachedTorch == null || targetPlayerUuid == null) {
            done = true;
            return;
        }
        ServerLevel level = context.level();
        Player player = level.getPlayerByUUID(targetPlayerUuid);
        // The target may have logged out between canStart and start; with no player the run ends
        // without taking anything.
        if (!(player instanceof ServerPlayer live)) {
            done = true;
            return;
        }

        EventDirectorSavedData data = context.persistentState();
        // Re-verify before removal: the torch must still be takeable.
        if (!CaveTorches.isStillTakeable(level, live, cachedTorch, data, context.gameTime())) {
            done = true;
            return;
        }

        // Take the torch and remember where it was.
        CaveTorches.removeTorch(level, live, cachedTorch, data, context.gameTime());
        torchTaken = true;
        torchPos = cachedTorch.pos();
    }

    @Override
    protected void onTick(EventContext context) {
        // Nothing to watch until a torch was actually removed, and once noticed the result is
        // fixed for this run.
        if (noticed || !torchTaken || torchPos == null || targetPlayerUuid == null) return;
        ServerLevel level = context.level();
        if (level == null) return;
        Player player = level.getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) return;
        if (isNoticed(level, player, torchPos)) {
            noticed = true;
        }
    }

    /**
     * Whether a player has noticed the theft: close enough to the torch spot and with a clear line of sight to it.
     *
     * @param level    server level.
     * @param player   the player.
     * @param torchPos position of the (now removed) torch.
     * @return whether they noticed it.
     */
    public static boolean isNoticed(ServerLevel level, Player player, BlockPos torchPos) {
        if (level == null || player == null || torchPos == null) {
            return false;
        }
        // Distance gate: the player must be near the torch to notice it.
        Vec3 torch = Vec3.atCenterOf(torchPos);
        // Squared distances avoid a square root; with NOTICE_DISTANCE 8.0 the limit is 64.0,
        // measured from the block centre.
        if (player.distanceToSqr(torch) > NOTICE_DISTANCE * NOTICE_DISTANCE) {
            return false;
        }
        // The player must have a clear line of sight to the spot.
        return LineOfSight.clear(level, player.getEyePosition(), torch, player);
    }

    @Override
    protected boolean isComplete(EventContext context) {
        // The run ends on the first of three outcomes: aborted in onStart, noticed, or 6000 ticks
        // elapsed without notice.
        return done || noticed || ticksActive() >= NOTICE_WINDOW_TICKS;
    }

    @Override
    protected void onComplete(EventContext context) {
        // Only a noticed theft grants progression; a timed-out or aborted run adds nothing.
        if (noticed && context.persistentState() != null) {
            context.persistentState().addProgression(1, EVENT_ID);
        }
    }

    /** An unnoticed theft does not advance progression, so a retry cooldown may apply instead. */
    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(noticed);
    }

    @Override
    protected void onCleanup(EventContext context) {
        // Clear per-run state.
        cachedTorch = null;
        targetPlayerUuid = null;
        takeTally = null;
        done = false;
        torchTaken = false;
        // noticed is left set here so cooldownOverrideTicks can still read the outcome after
        // cleanup; onStart resets it for the next run.
        torchPos = null;
    }

    /** @return whether the runtime has finished its take-and-watch. */
    public boolean isDone() { return done; }
    /** @return whether the player noticed the missing torch (the confirmation that grants progression). */
    public boolean isNoticed() { return noticed; }

    @VisibleForTesting
    public void setTorchTakenForTesting(boolean torchTaken) {
        this.torchTaken = torchTaken;
    }

    @VisibleForTesting
    public void setDoneForTesting(boolean done) {
        this.done = done;
    }

    @VisibleForTesting
    public void setNoticedForTesting(boolean noticed) {
        this.noticed = noticed;
    }

    @VisibleForTesting
    public void setTorchPosForTesting(BlockPos torchPos) {
        this.torchPos = torchPos;
    }

    /** Test-only hook to run the completion side effect on a controlled context. */
    @VisibleForTesting
    public void completeForTesting(EventContext context) {
        onComplete(context);
    }
}
