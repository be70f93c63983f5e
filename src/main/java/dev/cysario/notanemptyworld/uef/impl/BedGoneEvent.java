package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.BedGoneSavedData;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * bed_gone is a two-step event.
 *
 * <h2>Two-step nature</h2>
 * <p><b>Step 1 (the occurrence)</b> - {@link #onStart} removes the target
 * player's respawn bed (both halves), clears their respawn point and sets a
 * {@link BedGoneSavedData pending} marker. The once-per-world flag is not
 * set yet.</p>
 *
 * <p><b>Step 2 (return confirmation)</b> - a server tick poll
 * ({@link #tickPendingConfirmations(MinecraftServer)}) watches the target
 * player; when that player comes back within
 * {@value #CONFIRM_DISTANCE_BLOCKS} blocks of the former bed position (in the
 * recorded dimension), the once-per-world flag is set, +1 progression is added
 * to that player's record and the Act III encounter counter is increased. If
 * the player never comes back, no progression is counted.</p>
 *
 * <p>While the confirmation is pending, {@link #isSpent} reports the event as
 * spent.</p>
 *
 * <h2>Gating</h2>
 * <ul>
 *   <li>{@code allow_world_changes}</li>
 *   <li>{@code allow_sleep_interference}</li>
 * </ul>
 *
 * <h2>Preconditions</h2>
 * <ul>
 *   <li>overworld only;</li>
 *   <li>not already fired or pending for the world;</li>
 *   <li>progression &ge; {@value #MIN_PROGRESSION};</li>
 *   <li>the selected player has a respawn bed in the current dimension,
 *       is more than {@value #MIN_DISTANCE_BLOCKS} blocks away from it,
 *       and the bed is not visible from them (the
 *       {@link WatcherSightingEvent} visibility probe).</li>
 * </ul>
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class BedGoneEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "bed_gone");
    /** Minimum progression score required to start. */
    public static final long MIN_PROGRESSION = 11L;
    /** The player must be farther than this from the bed. */
    public static final double MIN_DISTANCE_BLOCKS = 16.0;
    public static final double MIN_DISTANCE_SQ = MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS;
    /** Distance to the former bed that counts as the player's return. */
    public static final double CONFIRM_DISTANCE_BLOCKS = 8.0;
    public static final double CONFIRM_DISTANCE_SQ =
            CONFIRM_DISTANCE_BLOCKS * CONFIRM_DISTANCE_BLOCKS;
    /** Event slot occupation is short; confirmation happens outside the slot. */
    public static final int DURATION_TICKS = 20;
    /** Player eye offset above the bed block's base for the probe. */
    public static final double BED_EYE_Y_OFFSET = 0.6;
    private static final Logger LOGGER = LogUtils.getLogger();

    private UUID targetPlayerUuid;
    private BlockPos bedPos;
    private BlockPos bedOtherPos;
    private ResourceKey<Level> bedDimension;

    public enum BedGoneRefusalReason {
        NONE,
        ALLOW_WORLD_CHANGES_DISABLED,
        ALLOW_SLEEP_INTERFERENCE_DISABLED,
        NULL_CONTEXT,
        WRONG_DIMENSION,
        ALREADY_FIRED,
        INSUFFICIENT_PROGRESSION,
        NO_VALID_PLAYER,
        BED_IN_ANOTHER_DIMENSION,
        NO_RESPAWN_BED,
        BED_TOO_CLOSE,
        BED_IN_VIEW
    }

    private BedGoneRefusalReason refusalReason = BedGoneRefusalReason.NONE;
    private boolean confirmed = false;

    public BedGoneEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                6,
                EventCategory.EXCLUSIVE,
                36_000,
                DURATION_TICKS,
                DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                MIN_PROGRESSION,
                List.of()
        );
    }

    /** Gating first: removing the player's bed is both a world change and
     * sleep interference. */
    public static BedGoneRefusalReason guardRefusal() {
        if (!ServerConfig.allowWorldChanges()) {
            return BedGoneRefusalReason.ALLOW_WORLD_CHANGES_DISABLED;
        }
        if (!ServerConfig.allowSleepInterference()) {
            return BedGoneRefusalReason.ALLOW_SLEEP_INTERFERENCE_DISABLED;
        }
        return BedGoneRefusalReason.NONE;
    }

    /**
     * The other half of a bed, read from the blockstate's part and facing;
     * null if the state is not a bed.
     */
    public static BlockPos otherBedHalf(BlockState state, BlockPos pos) {
        if (state == null || pos == null || !(state.getBlock() instanceof BedBlock)) {
            return null;
        }
        // Guards against a BedBlock subclass state that lacks these properties, since getValue
        // would throw on them.
        if (!state.hasProperty(BedBlock.PART) || !state.hasProperty(BedBlock.FACING)) {
            return null;
        }
        Direction facing = state.getValue(BedBlock.FACING);
        // The HEAD part pairs with the block behind it (opposite of FACING), and FOOT pairs with
        // the block in front of it.
        return state.getValue(BedBlock.PART) == BedPart.HEAD
                ? pos.relative(facing.getOpposite())
                : pos.relative(facing);
    }

    public static Vec3 bedEyePosition(BlockPos bedPos) {
        // The bed is sampled at block centre in X/Z and at the configured eye height above its
        // base, to serve as the target of the visibility probe.
        return new Vec3(bedPos.getX() + 0.5, bedPos.getY() + BED_EYE_Y_OFFSET, bedPos.getZ() + 0.5);
    }

    public static boolean isFarEnough(Vec3 playerPos, BlockPos bedPos) {
        // The check is strict, with a squared limit of 256. A player exactly 16 blocks from the
        // bed centre is still too close. Returns false when either argument is null.
        return playerPos != null && bedPos != null
                && playerPos.distanceToSqr(Vec3.atCenterOf(bedPos)) > MIN_DISTANCE_SQ;
    }

    public static boolean isWithinConfirmDistance(Vec3 playerPos, BlockPos bedPos) {
        // Returns false when either argument is null, so a missing saved bed position never
        // confirms.
        return playerPos != null && bedPos != null
                && playerPos.distanceToSqr(Vec3.atCenterOf(bedPos)) <= CONFIRM_DISTANCE_SQ;
    }

    @Override
    public boolean isSpent(EventContext ctx) {
        // With no level the saved data cannot be read, so the event is reported as not spent.
        if (ctx.level() == null) {
            return false;
        }
        BedGoneSavedData saved = BedGoneSavedData.get(ctx.level());
        return saved.isFired() || saved.isPending();
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Reset on every call so a stale reason from an earlier attempt is never reported.
        refusalReason = BedGoneRefusalReason.NONE;

        BedGoneRefusalReason guard = guardRefusal();
        if (guard != BedGoneRefusalReason.NONE) {
            refusalReason = guard;
            return false;
        }
        // The guarantee refusal leaves refusalReason as NONE, so getCanStartFailureReason falls
        // back to the superclass text in this case.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false;
        }

        if (ctx == null || ctx.level() == null) {
            refusalReason = BedGoneRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();
        // The saved data is only ever read from and written to the overworld. The poll reads it
        // from server.overworld() too, so the two sides stay on the same store.
        if (level.dimension() != Level.OVERWORLD) {
            refusalReason = BedGoneRefusalReason.WRONG_DIMENSION;
            return false;
        }
        BedGoneSavedData saved = BedGoneSavedData.get(level);
        if (saved.isFired() || saved.isPending()) {
            refusalReason = BedGoneRefusalReason.ALREADY_FIRED;
            return false;
        }
        if (ctx.persistentState() == null
                || ctx.persistentState().getProgression() < MIN_PROGRESSION) {
            refusalReason = BedGoneRefusalReason.INSUFFICIENT_PROGRESSION;
            return false;
        }

        // Reuse the cached target if still valid, otherwise take the first
        // valid candidate.
        ServerPlayer player = null;
        // A target cached from an earlier successful canStart is reused so onStart acts on the
        // same player. If the cache no longer resolves to a valid player it is dropped and a fresh
        // candidate is picked.
        if (targetPlayerUuid != null) {
            ServerPlayer cached = EventPlayers.resolve(level, targetPlayerUuid);
            if (EventPlayers.isValid(cached)) {
                player = cached;
            } else {
                targetPlayerUuid = null;
            }
        }
        if (player == null) {
            for (ServerPlayer candidate : EventPlayers.shuffled(level, ctx)) {
                if (EventPlayers.isValid(candidate)) {
                    player = candidate;
                    break;
                }
            }
        }
        if (player == null) {
            refusalReason = BedGoneRefusalReason.NO_VALID_PLAYER;
            return false;
        }

        BlockPos respawnPos = player.getRespawnPosition();
        ResourceKey<Level> respawnDimension = player.getRespawnDimension();
        if (respawnPos == null || respawnDimension == null) {
            refusalReason = BedGoneRefusalReason.NO_RESPAWN_BED;
            return false;
        }
        // Only beds in the current level are handled, because the removal and the poll both work
        // on this level.
        if (!respawnDimension.equals(level.dimension())) {
            refusalReason = BedGoneRefusalReason.BED_IN_ANOTHER_DIMENSION;
            return false;
        }
        BlockState bedState = level.getBlockState(respawnPos);
        if (!(bedState.getBlock() instanceof BedBlock)) {
            refusalReason = BedGoneRefusalReason.NO_RESPAWN_BED;
            return false;
        }
        BlockPos otherHalf = otherBedHalf(bedState, respawnPos);
        // Both halves must still be present. A half-broken bed is treated as no bed.
        if (otherHalf == null || !(level.getBlockState(otherHalf).getBlock() instanceof BedBlock)) {
            refusalReason = BedGoneRefusalReason.NO_RESPAWN_BED;
            return false;
        }
        if (!isFarEnough(player.position(), respawnPos)) {
            refusalReason = BedGoneRefusalReason.BED_TOO_CLOSE;
            return false;
        }
        // Refuse if the bed is visible from the player.
        if (WatcherSightingEvent.isDestinationVisible(player, bedEyePosition(respawnPos), level)) {
            refusalReason = BedGoneRefusalReason.BED_IN_VIEW;
            return false;
        }

        // This state is consumed by onStart and cleared in onCleanup. It is set only after every
        // precondition has passed.
        targetPlayerUuid = player.getUUID();
        bedPos = respawnPos.immutable();
        bedOtherPos = otherHalf.immutable();
        bedDimension = respawnDimension;
        refusalReason = BedGoneRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        // Re-check the config guard before changing the world.
        if (guardRefusal() != BedGoneRefusalReason.NONE) {
            cancel(ctx);
            return;
        }
        ServerLevel level = ctx != null ? ctx.level() : null;
        if (level == null || bedPos == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (!EventPlayers.isValid(player)) {
            cancel(ctx);
            return;
        }
        // Remove both halves directly with setBlock.
        BlockState bedState = level.getBlockState(bedPos);
        // The bed may have been broken since canStart. In that case the event cancels and sets no
        // pending marker.
        if (!(bedState.getBlock() instanceof BedBlock)) {
            cancel(ctx);
            return;
        }
        BlockPos otherHalf = otherBedHalf(bedState, bedPos);
        // The other half is removed first and only if it is still a bed, so that an unrelated
        // block is never overwritten with air.
        if (otherHalf != null && level.getBlockState(otherHalf).getBlock() instanceof BedBlock) {
            // Flag 3 sends a block update and syncs the change to clients.
            level.setBlock(otherHalf, Blocks.AIR.defaultBlockState(), 3);
            if (DebugLog.isEnabled()) {
                DebugLog.worldChange(level, player, "remove bed_gone", otherHalf, guardText());
            }
            bedOtherPos = otherHalf.immutable();
        }
        level.setBlock(bedPos, Blocks.AIR.defaultBlockState(), 3);
        if (DebugLog.isEnabled()) {
            DebugLog.worldChange(level, player, "remove bed_gone", bedPos, guardText());
        }

        // Clear the target player's respawn point.
        player.setRespawnPosition(level.dimension(), null, 0.0F, false, false);

        // Do not set the once-per-world flag yet - that happens on confirmation.
        confirmed = false;
        // Writing pending rather than fired is what keeps isSpent and canStart refusing further
        // runs, while the confirmation poll can still award progression later. If this call were
        // dropped, the bed could be removed again for another player with nothing ever counted.
        BedGoneSavedData.get(level).setPending(targetPlayerUuid, bedPos, level.dimension());

        DebugLog.log(ctx, "EVENT", "bed_gone removed bed at " + bedPos
                + " (other half " + bedOtherPos + ") and cleared the respawn point of "
                + DebugLog.playerName(player)
                + "; return confirmation is now pending outside the slot");
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Nothing to do per tick.
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Never completes early; the confirmation is handled separately
        // by tickPendingConfirmations.
        return false;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // The progression count happens in tickPendingConfirmations - or never.
        DebugLog.log(ctx, "EVENT", "result bed_gone removed=true bedPos=" + bedPos
                + " returnConfirmation=pending");
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Use the retry cooldown while the return is unconfirmed.
        return retryCooldownIfUnconfirmed(true);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        DebugLog.log(ctx, "EVENT", "cleanup bed_gone confirmed=" + confirmed
                + " bedPos=" + bedPos);
        // Clears the per-attempt target so the next canStart picks a new player instead of reusing
        // this one.
        targetPlayerUuid = null;
        bedPos = null;
        bedOtherPos = null;
        bedDimension = null;
    }

    /**
     * Step 2: server tick poll; returns early when nothing is pending.
     * On confirmation: once-per-world flag, +1 progression to that player
     * and +1 Act III encounter.
     */
    public static void tickPendingConfirmations(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        // If the overworld is not loaded, polling is skipped for that tick.
        if (overworld == null) {
            return;
        }
        BedGoneSavedData saved = BedGoneSavedData.get(overworld);
        if (!saved.isPending()) {
            return;
        }
        // The poll runs on every server tick but only resolves the player recorded in the saved
        // data. An absent or invalid player leaves the marker pending indefinitely, so there is no
        // timeout.
        ServerPlayer player = EventPlayers.resolve(overworld, saved.getPendingPlayer());
        if (!EventPlayers.isValid(player)) {
            return;
        }
        // The player's current dimension must match the recorded one. Standing at the same
        // coordinates in another dimension does not count as a return.
        if (!player.level().dimension().equals(saved.getPendingDimension())) {
            return;
        }
        BlockPos bedPos = saved.getPendingBedPos();
        // The check is inclusive, with a squared limit of 64. Example: a player 8 blocks due east
        // of the bed centre gives 64 <= 64 and confirms, while 8.1 blocks gives 65.61 and keeps
        // waiting.
        if (!isWithinConfirmDistance(player.position(), bedPos)) {
            return;
        }

        // Pending is cleared and fired is set together in one poll. Every later poll then returns
        // at the isPending check, so the progression and Act III encounter are added at most once
        // per world.
        saved.clearPending();
        saved.setFired(true);
        // One confirmed return = one personal progression + one Act III encounter.
        EventDirectorSavedData directorData =
                EventDirectorManager.savedDataFor(overworld, player.getUUID());
        // Progression goes to the returning player's own director record, looked up by their UUID.
        directorData.addProgression(1L, EVENT_ID);
        directorData.recordAct3Encounter();
        LOGGER.info("bed_gone confirmed: player {} returned within {} blocks of {};"
                        + " once-per-world flag set",
                player.getName().getString(), (int) CONFIRM_DISTANCE_BLOCKS, bedPos);
        DebugLog.log(overworld.getGameTime(), null, "EVENT",
                "bed_gone confirmed: player came back within "
                        + (int) CONFIRM_DISTANCE_BLOCKS + " blocks of "
                        + bedPos + "; once-per-world flag set");
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickPendingConfirmations(event.getServer());
    }

    private static String guardText() {
        return "allow_sleep_interference=" + ServerConfig.allowSleepInterference()
                + " allow_world_changes=" + ServerConfig.allowWorldChanges();
    }

    // --- Getters for tests / diagnostics ---

    public BedGoneRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(BedGoneRefusalReason reason) {
        this.refusalReason = reason;
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public String getCanStartFailureReason() {
        // The switch is exhaustive over the enum, so adding a reason without a case here will not
        // compile.
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case ALLOW_WORLD_CHANGES_DISABLED -> "allow_world_changes is false";
            case ALLOW_SLEEP_INTERFERENCE_DISABLED -> "allow_sleep_interference is false";
            case NULL_CONTEXT -> "level or context is null";
            case WRONG_DIMENSION -> "must be in overworld";
            case ALREADY_FIRED -> "bed_gone already happened in this world";
            case INSUFFICIENT_PROGRESSION -> "progression score is below " + MIN_PROGRESSION;
            case NO_VALID_PLAYER -> "no valid player found";
            case BED_IN_ANOTHER_DIMENSION -> "the player's respawn bed is in another dimension";
            case NO_RESPAWN_BED -> "the player has no respawn bed";
            case BED_TOO_CLOSE -> "the player is within " + (int) MIN_DISTANCE_BLOCKS + " blocks of the bed";
            case BED_IN_VIEW -> "the bed is in the player's view";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", bedPos=" + bedPos
                + ", bedOtherPos=" + bedOtherPos
                + ", confirmed=" + confirmed;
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
