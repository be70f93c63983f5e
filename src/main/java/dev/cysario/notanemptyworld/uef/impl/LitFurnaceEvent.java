/*
 * Makes one unlit furnace near a player's confirmed base look lit to that player alone, using a
 * client-only block update packet, and later reverts it. canStart picks a target player and the
 * nearest unlit furnace within a distance band of that player. onStart sends the fake state and
 * registers the instance in a shared static set. onTick counts how long the player looks at it and
 * ends the event when the player comes close, changes dimension, the furnace changes or time runs
 * out. Static bus handlers reach active instances through that set, and onComplete grants
 * progression only if the fake was seen long enough.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "notanemptyworld")
public class LitFurnaceEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "lit_furnace");
    /**
     * Distances are in blocks, but every check squares them and compares against squared
     * distances, so the 6 to 48 band becomes 36 to 2304.
     */
    public static final double MIN_DISTANCE_BLOCKS = 6.0D;
    public static final double MAX_DISTANCE_BLOCKS = 48.0D;
    public static final double CLOSE_DISTANCE_BLOCKS = 8.0D;
    public static final double FORCE_RESTORE_DISTANCE_BLOCKS = 4.0D;
    public static final double SEEN_DISTANCE_BLOCKS = 32.0D;
    /**
     * Counted across visible ticks without being reset when the player looks away, so 10 visible
     * ticks, a glance away, then 10 more still reach it.
     */
    public static final int SEEN_TICKS_REQUIRED = 20;
    /**
     * Compared against ticksActive() in onTick and also passed twice into the default config.
     */
    public static final int TIMEOUT_TICKS = 3600;
    /**
     * The scan box spans 49 by 17 by 49 positions around the home, 40,817 block states per
     * candidate player.
     */
    public static final int BASE_SCAN_RADIUS = 24;
    public static final int BASE_SCAN_HEIGHT = 8;

    /**
     * Records why the most recent canStart or candidate check failed; NONE after a success.
     */
    public enum RefusalReason {
        NONE,
        NULL_CONTEXT,
        BASE_TRACKING_DISABLED,
        INVALID_PLAYER,
        NO_CONFIRMED_BASE,
        NO_UNLIT_FURNACE
    }

    /**
     * Concurrent so the static handlers can iterate while instances add themselves in onStart and
     * remove themselves in onCleanup.
     */
    private static final Set<LitFurnaceEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    private UUID targetPlayerUuid;
    private BlockPos furnacePos;
    private ResourceKey<Level> dimensionKey;
    /**
     * Kept only so tests can inspect the sent state; fakeActive is what gates restoreFake.
     */
    private BlockState fakeState;
    private boolean fakeActive = false;
    /**
     * Set once seenTicks reaches SEEN_TICKS_REQUIRED; decides progression in onComplete.
     */
    private boolean seenLit = false;
    private int seenTicks = 0;
    private boolean finished = false;
    private RefusalReason refusalReason = RefusalReason.NONE;

    public LitFurnaceEvent(EventConfig config) {
        super(config);
    }

    @Override
    public int weightPercentAt(long progression) {
        return baseDisturbanceWeightPercentAt(progression);
    }

    public static EventConfig createDefaultConfig() {
        // Restricted to the overworld and gated on progression of at least 2; the remaining
        // positional values are interpreted by EventConfig.
        return new EventConfig(
                EVENT_ID,
                8,
                EventCategory.CONCURRENT,
                24000,
                TIMEOUT_TICKS,
                TIMEOUT_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                2L,
                List.of(EventCondition.progressionAtLeast(2L))
        );
    }

    @VisibleForTesting
    public static void resetForTesting() {
        // The static set outlives instances, so tests clear it to avoid leaking events between
        // cases.
        ACTIVE_EVENTS.clear();
    }

    @VisibleForTesting
    public static int activeCountForTesting() {
        return ACTIVE_EVENTS.size();
    }

    /**
     * Any AbstractFurnaceBlock subclass qualifies, so smokers and blast furnaces count too; null
     * yields false.
     */
    public static boolean isUnlitFurnace(BlockState state) {
        if (state == null) return false;
        if (!(state.getBlock() instanceof AbstractFurnaceBlock)) return false;
        return !state.getValue(AbstractFurnaceBlock.LIT);
    }

    /**
     * setValue keeps the block's other properties such as facing, so the fake differs from the
     * real block only in LIT.
     */
    public static BlockState fakeLitState(BlockState state) {
        if (!isUnlitFurnace(state)) return null;
        return state.setValue(AbstractFurnaceBlock.LIT, true);
    }

    public static boolean isDistanceInBand(double distanceSq) {
        if (Double.isNaN(distanceSq)) return false;
        // Both ends are inclusive: a furnace exactly 6 blocks away (36) passes, while one 5 blocks
        // away (25) is rejected.
        return distanceSq >= MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS
                && distanceSq <= MAX_DISTANCE_BLOCKS * MAX_DISTANCE_BLOCKS;
    }

    /**
     * Within 4 blocks (16) the fake is always restored; within 8 (64) only when out of view. For
     * example, at 6 blocks (36) a player looking at it keeps the fake, and turning away reverts it
     * unseen.
     */
    public static boolean shouldRestoreLate(double distanceSq, boolean visible) {
        if (distanceSq <= FORCE_RESTORE_DISTANCE_BLOCKS * FORCE_RESTORE_DISTANCE_BLOCKS) return true;
        return distanceSq <= CLOSE_DISTANCE_BLOCKS * CLOSE_DISTANCE_BLOCKS && !visible;
    }

    /**
     * The box is centred on the home, but distance is measured from the player's eye, so a furnace
     * in the box can still fail the band.
     */
    public static BlockPos findCandidate(ServerLevel level, Player player, BlockPos home) {
        if (level == null || player == null || home == null) return null;
        Vec3 playerEye = player.getEyePosition();
        BlockPos min = home.offset(-BASE_SCAN_RADIUS, -BASE_SCAN_HEIGHT, -BASE_SCAN_RADIUS);
        BlockPos max = home.offset(BASE_SCAN_RADIUS, BASE_SCAN_HEIGHT, BASE_SCAN_RADIUS);
        BlockPos nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Shifting by 4 turns block coordinates into chunk coordinates; columns whose chunk
            // the level does not hold are skipped.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
            BlockState state = level.getBlockState(pos);
            if (!isUnlitFurnace(state)) continue;
            Vec3 center = Vec3.atCenterOf(pos);
            double distanceSq = playerEye.distanceToSqr(center);
            if (!isDistanceInBand(distanceSq)) continue;
            // The strict comparison keeps the first position found in iteration order when two
            // candidates tie.
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
                // betweenClosed reuses one mutable position while iterating, so the winner must be
                // copied.
                nearest = pos.immutable();
            }
        }
        return nearest;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = RefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();
        if (!ServerConfig.isBaseTrackingEnabled()) {
            refusalReason = RefusalReason.BASE_TRACKING_DISABLED;
            return false;
        }
        // Re-check an already chosen target player; otherwise try players in random order.
        if (targetPlayerUuid != null) {
            return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid), level);
        }
        // This stays the reported reason when the shuffled list is empty.
        RefusalReason lastReason = RefusalReason.INVALID_PLAYER;
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (evaluateCandidate(player, level)) return true;
            // The reason reported on failure is the one from the last player tried, not the first.
            lastReason = refusalReason;
        }
        refusalReason = lastReason;
        return false;
    }

    private boolean evaluateCandidate(ServerPlayer player, ServerLevel level) {
        // Cleared first so a failed check leaves no furnace from an earlier evaluation;
        // targetPlayerUuid is not cleared here.
        furnacePos = null;
        if (!EventPlayers.isValid(player)) {
            refusalReason = RefusalReason.INVALID_PLAYER;
            return false;
        }
        Optional<BlockPos> home = BaseTracker.getInstance().getConfirmedHome(player.getUUID());
        if (home.isEmpty()) {
            refusalReason = RefusalReason.NO_CONFIRMED_BASE;
            return false;
        }
        String homeDimension = BaseTracker.getInstance().getHomeDimension(player.getUUID());
        // The home's dimension is stored as a string and compared with this level's id; any
        // mismatch is treated as having no base here.
        if (homeDimension == null || !homeDimension.equals(level.dimension().location().toString())) {
            refusalReason = RefusalReason.NO_CONFIRMED_BASE;
            return false;
        }
        BlockPos candidate = findCandidate(level, player, home.get());
        if (candidate == null) {
            refusalReason = RefusalReason.NO_UNLIT_FURNACE;
            return false;
        }
        // Binding the target here makes later canStart calls take the re-check branch above.
        targetPlayerUuid = player.getUUID();
        furnacePos = candidate;
        refusalReason = RefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        // canStart must have set both target and furnace; otherwise the event is cancelled.
        if (level == null || targetPlayerUuid == null || furnacePos == null) {
            cancel(ctx);
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !EventPlayers.isValid(player)) {
            cancel(ctx);
            return;
        }
        // The world may have changed since canStart, so the furnace is re-read before faking it.
        if (!isUnlitFurnace(level.getBlockState(furnacePos))) {
            cancel(ctx);
            return;
        }
        // Counters are reset here because onCleanup leaves seenLit and seenTicks untouched.
        dimensionKey = level.dimension();
        seenLit = false;
        seenTicks = 0;
        finished = false;
        sendFake(player, level);
        // Registered only after the fake is sent, so the interaction and logout handlers see only
        // started events.
        ACTIVE_EVENTS.add(this);
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "lit_furnace start pos=(" + furnacePos.getX() + ", " + furnacePos.getY() + ", " + furnacePos.getZ() + ")");
        }
    }

    private void sendFake(ServerPlayer player, ServerLevel level) {
        // Reading the current real state lets the fake keep its other properties; if it is no
        // longer unlit, nothing is sent and fakeActive stays false.
        BlockState real = level.getBlockState(furnacePos);
        BlockState fake = fakeLitState(real);
        if (fake == null) return;
        fakeState = fake;
        fakeActive = true;
        if (player != null && player.connection != null) {
            // Only this player's connection gets the packet; the server-side block is never
            // changed.
            player.connection.send(new ClientboundBlockUpdatePacket(furnacePos, fake));
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log(level.getGameTime(), DebugLog.playerName(player), "FAKE",
                    "lit_furnace fake lit pos=(" + furnacePos.getX() + ", " + furnacePos.getY() + ", " + furnacePos.getZ() + ") client_only=true");
        }
    }

    private void restoreFake(ServerPlayer player, ServerLevel level, String reason) {
        if (!fakeActive) return;
        // Cleared before sending, so a restore from onTick followed by one from onCleanup sends
        // only one packet.
        fakeActive = false;
        if (furnacePos != null && level != null && player != null && player.connection != null) {
            // The restore sends whatever the server holds now, overwriting the fake on the client.
            player.connection.send(new ClientboundBlockUpdatePacket(furnacePos, level.getBlockState(furnacePos)));
        }
        if (DebugLog.isEnabled()) {
            // Without a level the log entry uses time 0.
            long gameTime = level != null ? level.getGameTime() : 0L;
            DebugLog.log(gameTime, DebugLog.playerName(player), "FAKE",
                    "lit_furnace restore real pos=(" + furnacePos + ") reason=" + reason);
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Missing data ends the event without a restore packet; onCleanup still tries one.
        if (ctx == null || ctx.level() == null || targetPlayerUuid == null || furnacePos == null) {
            finished = true;
            return;
        }
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !EventPlayers.isValid(player)) {
            finished = true;
            return;
        }
        // The player is in another dimension, yet the restore packet is still sent before
        // finishing.
        if (player.serverLevel() != level) {
            restoreFake(player, level, "dimension_change");
            finished = true;
            return;
        }
        // The furnace was lit, broken or replaced for real; fakeActive is dropped without a
        // packet, so cleanup sends none either.
        if (!isUnlitFurnace(level.getBlockState(furnacePos))) {
            fakeActive = false;
            finished = true;
            return;
        }
        Vec3 center = Vec3.atCenterOf(furnacePos);
        double distanceSq = player.getEyePosition().distanceToSqr(center);
        boolean visible = LineOfSight.inView(level, player, furnacePos);
        // Visibility is counted before the close-range check, so the tick that ends the event can
        // still complete the 20 needed.
        if (!seenLit && visible && distanceSq <= SEEN_DISTANCE_BLOCKS * SEEN_DISTANCE_BLOCKS) {
            seenTicks++;
            if (seenTicks >= SEEN_TICKS_REQUIRED) seenLit = true;
        }
        if (shouldRestoreLate(distanceSq, visible)) {
            restoreFake(player, level, "player_close");
            finished = true;
            return;
        }
        // Checked last, so a close-range restore on the same tick reports player_close rather than
        // timeout.
        if (ticksActive() >= TIMEOUT_TICKS) {
            restoreFake(player, level, "timeout");
            finished = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Set by onTick, interactions, logout, dimension change and server stop.
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is granted only when the player actually saw the fake lit for the required
        // ticks.
        if (seenLit && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "lit_furnace result seenLit=" + seenLit + " ticks=" + ticksActive() + " pos=" + furnacePos);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The base helper receives whether the fake was seen and decides the cooldown from that.
        return retryCooldownIfUnconfirmed(seenLit);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // ctx may be null here; restoreFake then skips the packet because it needs a level.
        ServerLevel level = ctx != null ? ctx.level() : null;
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        restoreFake(player, level, "cleanup");
        furnacePos = null;
        targetPlayerUuid = null;
        dimensionKey = null;
        fakeState = null;
        // Returned to unfinished with no target so the next canStart selects afresh.
        finished = false;
        ACTIVE_EVENTS.remove(this);
    }

    /**
     * Both the exact furnace position and the target player must match, so other players clicking
     * it change nothing.
     */
    private boolean matches(ServerPlayer player, BlockPos pos) {
        return furnacePos != null
                && furnacePos.equals(pos)
                && targetPlayerUuid != null
                && targetPlayerUuid.equals(player.getUUID());
    }

    private void onInteracted(ServerLevel level, ServerPlayer player) {
        // The real block is restored as soon as the target player clicks the furnace.
        restoreFake(player, level, "interaction");
        finished = true;
    }

    /**
     * Ignores every player but the target; no packet is sent because the player is leaving this
     * level or the server.
     */
    private void finishForPlayer(UUID playerUuid, String reason) {
        if (targetPlayerUuid == null || !targetPlayerUuid.equals(playerUuid)) return;
        if (fakeActive) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("FAKE", "lit_furnace clear fake pos=(" + furnacePos + ") reason=" + reason);
            }
        }
        fakeActive = false;
        finished = true;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        handleInteraction(event.getEntity(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action counts, so one mining attempt triggers at most one interaction.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        handleInteraction(event.getEntity(), event.getLevel(), event.getPos());
    }

    private static void handleInteraction(Player player, Level level, BlockPos pos) {
        // Client-side copies of these events are ignored through the instanceof checks.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) return;
        for (LitFurnaceEvent active : ACTIVE_EVENTS) {
            if (active.matches(serverPlayer, pos)) active.onInteracted(serverLevel, serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (LitFurnaceEvent active : ACTIVE_EVENTS) {
            active.finishForPlayer(player.getUUID(), "logout");
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (LitFurnaceEvent active : ACTIVE_EVENTS) {
            active.finishForPlayer(player.getUUID(), "dimension_change");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates over a copy and then clears the set; flags are set directly and no packets are
        // sent.
        for (LitFurnaceEvent active : new ArrayList<>(ACTIVE_EVENTS)) {
            if (active.fakeActive && DebugLog.isEnabled()) {
                DebugLog.log("FAKE", "lit_furnace clear fake pos=(" + active.furnacePos + ") reason=server_stopping");
            }
            active.fakeActive = false;
            active.finished = true;
        }
        ACTIVE_EVENTS.clear();
    }

    public RefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(RefusalReason reason) {
        refusalReason = reason;
    }

    @Override
    public String getCanStartFailureReason() {
        // NONE falls back to the base class message.
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case BASE_TRACKING_DISABLED -> "base_tracking is false";
            case INVALID_PLAYER -> "player is invalid";
            case NO_CONFIRMED_BASE -> "no confirmed base";
            case NO_UNLIT_FURNACE -> "no unlit furnace near the base";
        };
    }

    @Override
    public String debugDetails() {
        // One-line state dump for debug output.
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", furnacePos=" + furnacePos
                + ", fakeActive=" + fakeActive
                + ", seenLit=" + seenLit
                + ", seenTicks=" + seenTicks
                + ", finished=" + finished;
    }

    /**
     * Lets tests bind a target without running canStart.
     */
    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    @VisibleForTesting
    public void setFurnacePosForTesting(BlockPos pos) {
        this.furnacePos = pos;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public boolean isFakeActiveForTesting() {
        return fakeActive;
    }

    @VisibleForTesting
    public BlockState getFakeStateForTesting() {
        return fakeState;
    }

    public boolean isSeenLit() {
        return seenLit;
    }

    @VisibleForTesting
    public void setSeenLitForTesting(boolean seenLit) {
        this.seenLit = seenLit;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        // Runs the progression logic directly, outside the base class's lifecycle.
        onComplete(ctx);
    }
}
