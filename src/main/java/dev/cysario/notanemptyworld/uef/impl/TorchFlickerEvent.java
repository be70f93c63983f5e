/*
 * Shows one player fake redstone torches in place of the real torches they can see. canStart picks
 * a player, in shuffled order, who has at least one torch in line of sight within
 * MAX_TORCH_DISTANCE, and stores their UUID. onStart rescans, records each torch's real state in
 * fakedTorches and sends that player block-update packets, while the world itself stays unchanged.
 * Each tick drops torches whose real block changed and clears confirmed if none is in view.
 * onCleanup re-sends the real states. A static ACTIVE_EVENTS set lets the logout and
 * server-stopping hooks reach running instances and release their fakes.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Fake flickering torch single-phase ambient. Picks one player with a torch block in sight within
 * 24 blocks. Each visible torch is swapped to a redstone torch via a direct player-connection block
 * update so only that player sees the change. On cleanup the real blocks are re-sent to the player.
 * Progression +1 if at least one faked torch stayed in view on every tick of the window.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class TorchFlickerEvent extends WorldEvent {

    /**
     * Only the last check that failed is kept; when several candidates are tried, the value comes
     * from the last one.
     */
    public enum TorchFlickerRefusalReason {
        NONE, NULL_CONTEXT, INVALID_PLAYER, NO_TORCH
    }

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "torch_flicker");

    /** Torches within this distance (blocks) of the player are visible. */
    public static final double MAX_TORCH_DISTANCE = 24.0;

    /**
     * Default EventConfig for this event.
     */
    public static EventConfig createDefaultConfig() {
        // Restricted to Level.OVERWORLD through the Optional dimension argument.
        return new EventConfig(EVENT_ID, 8, EventCategory.CONCURRENT, 18000, 40, 60,
                Optional.of(Level.OVERWORLD), 1, 4L, List.of());
    }

    // ── Active-event registry (for resource-safety paths) ──────────

    private static final Set<TorchFlickerEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    /**
     * Clears only the shared registry, not the state of instances already created.
     */
    @VisibleForTesting
    public static void resetForTesting() {
        ACTIVE_EVENTS.clear();
    }

    @VisibleForTesting
    public static int activeCountForTesting() {
        // Counts instances between a successful onStart and their cleanup, logout release or
        // server stop.
        return ACTIVE_EVENTS.size();
    }

    // ── Instance state ─────────────────────────────────────────────

    private UUID targetPlayerUuid;
    /**
     * Captured in onStart; onTick and restoreFakes compare the current level against it, so
     * packets are never sent for another dimension.
     */
    private ResourceKey<Level> dimensionKey;
    /** pos -> original real BlockState for each torch faked for the target player. */
    private final Map<BlockPos, BlockState> fakedTorches = new LinkedHashMap<>();
    /**
     * Guards restoreFakes so that restore packets go out only after onStart sent fakes.
     */
    private boolean fakeSent = false;
    /**
     * Starts true and is reset to true in onStart; only onTick ever sets it false, and nothing
     * within a run sets it back.
     */
    private boolean confirmed = true;
    /**
     * Set by onTick's exit paths and by releaseFakes; isComplete returns it directly.
     */
    private boolean finished = false;
    private TorchFlickerRefusalReason refusalReason = TorchFlickerRefusalReason.NONE;

    public TorchFlickerEvent(EventConfig config) {
        super(config);
    }

    // ── Static helpers ─────────────────────────────────────────────

    /**
     * @return true if state is a vanilla torch (standing, wall, or soul variants).
     */
    public static boolean isTorch(BlockState state) {
        // Null is treated as not a torch, so callers can pass a missing state directly.
        if (state == null) return false;
        return state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.SOUL_TORCH)
                || state.is(Blocks.SOUL_WALL_TORCH);
    }

    /**
     * Compute the "fake" blockstate shown in place of a torch.
     * Returns a default redstone torch, or redstone wall torch with the same FACING when applicable;
     * null if the state is not a torch (caller must not fake).
     */
    public static BlockState fakeStateFor(BlockState realState) {
        if (realState == null) return null;
        // Standing torches have no facing, so the default redstone torch state is enough.
        if (realState.is(Blocks.TORCH) || realState.is(Blocks.SOUL_TORCH)) {
            return Blocks.REDSTONE_TORCH.defaultBlockState();
        }
        // Soul variants map to the same redstone blocks as ordinary torches.
        if (realState.is(Blocks.WALL_TORCH) || realState.is(Blocks.SOUL_WALL_TORCH)) {
            BlockState fake = Blocks.REDSTONE_WALL_TORCH.defaultBlockState();
            if (realState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                // Copying FACING keeps the fake attached to the same wall; for example, a
                // WALL_TORCH facing east becomes a REDSTONE_WALL_TORCH facing east.
                fake = fake.setValue(HorizontalDirectionalBlock.FACING,
                        realState.getValue(HorizontalDirectionalBlock.FACING));
            }
            return fake;
        }
        // onStart uses this null to leave out any position that cannot be faked.
        return null;
    }

    /**
     * Scan for torches within {@link #MAX_TORCH_DISTANCE} of a player that the player has line
     * of sight to.
     */
    public static List<BlockPos> findVisibleTorches(ServerPlayer player, ServerLevel level) {
        List<BlockPos> visible = new ArrayList<>();
        // Null input yields an empty mutable list rather than null.
        if (player == null || level == null) return visible;
        Vec3 eye = player.getEyePosition();
        // Scans a cube of radius ceil(24) = 24, which is 49³ = 117,649 positions, and keeps only
        // those whose centre is within 24 blocks of the eye. For example, an offset of (20, 0, 15)
        // gives 400 + 225 = 625 > 576 and is rejected even though it lies inside the cube.
        double maxSq = MAX_TORCH_DISTANCE * MAX_TORCH_DISTANCE;
        int radius = (int) Math.ceil(MAX_TORCH_DISTANCE);
        BlockPos center = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            double dx = pos.getX() + 0.5 - eye.x;
            double dy = pos.getY() + 0.5 - eye.y;
            double dz = pos.getZ() + 0.5 - eye.z;
            // The squared-distance test comes first, so the block lookup and the line-of-sight ray
            // are done only for positions in range.
            if (dx * dx + dy * dy + dz * dz > maxSq) continue;
            if (!isTorch(level.getBlockState(pos))) continue;
            // BlockPos.betweenClosed reuses one mutable position, so each result must be copied
            // before it is stored or passed on.
            BlockPos immutable = pos.immutable();
            if (!LineOfSight.inView(level, player, immutable, ClipContext.Block.OUTLINE)) continue;
            visible.add(immutable);
        }
        return visible;
    }

    // ── canStart ───────────────────────────────────────────────────

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = TorchFlickerRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();

        // Once a target is set, by an earlier canStart or by the test setter, only that player is
        // re-evaluated; nobody else is tried.
        if (targetPlayerUuid != null) {
            return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid), level);
        }

        List<ServerPlayer> players = EventPlayers.of(level, ctx);
        // No players at all is reported as INVALID_PLAYER, the same as when every candidate is
        // invalid.
        if (players.isEmpty()) {
            refusalReason = TorchFlickerRefusalReason.INVALID_PLAYER;
            return false;
        }
        // Shuffling makes the chosen player random; the first candidate that passes wins and stops
        // the loop.
        List<ServerPlayer> candidates = EventPlayers.shuffled(level, ctx);
        // The reason reported is the last candidate's. If A has no torch in view and B is invalid,
        // the result is INVALID_PLAYER.
        TorchFlickerRefusalReason lastReason = TorchFlickerRefusalReason.INVALID_PLAYER;
        for (ServerPlayer player : candidates) {
            if (evaluateCandidate(player, level)) {
                return true;
            }
            lastReason = refusalReason;
        }
        refusalReason = lastReason;
        return false;
    }

    /**
     * Evaluates a single candidate player for eligibility. Sets refusalReason on failure.
     */
    private boolean evaluateCandidate(ServerPlayer player, ServerLevel level) {
        if (!EventPlayers.isValid(player)) {
            refusalReason = TorchFlickerRefusalReason.INVALID_PLAYER;
            return false;
        }
        if (findVisibleTorches(player, level).isEmpty()) {
            refusalReason = TorchFlickerRefusalReason.NO_TORCH;
            return false;
        }
        // Side effect: the chosen UUID stays set and decides both later canStart calls and
        // onStart.
        targetPlayerUuid = player.getUUID();
        refusalReason = TorchFlickerRefusalReason.NONE;
        return true;
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // Without a level or a chosen target, the run is cancelled before any packet is sent or
        // the instance is registered.
        if (level == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !EventPlayers.isValid(player)) {
            cancel(ctx);
            return;
        }

        // The map is rebuilt from a fresh scan, because the visible torches may differ from what
        // canStart saw.
        fakedTorches.clear();
        for (BlockPos pos : findVisibleTorches(player, level)) {
            BlockState real = level.getBlockState(pos);
            if (fakeStateFor(real) != null) {
                // Stores the real state, which onTick compares against each tick and which the
                // fake is derived from again when sending.
                fakedTorches.put(pos, real);
            }
        }
        // If no torch is visible any more, cancelling here leaves nothing registered to restore.
        if (fakedTorches.isEmpty()) {
            cancel(ctx);
            return;
        }

        // The state is set and the instance registered only after at least one fake is known to
        // exist, so the logout and stop hooks see only instances with something to undo.
        dimensionKey = level.dimension();
        finished = false;
        confirmed = true;
        fakeSent = true;
        ACTIVE_EVENTS.add(this);

        for (Map.Entry<BlockPos, BlockState> entry : fakedTorches.entrySet()) {
            BlockState fake = fakeStateFor(entry.getValue());
            // Sent only on this player's connection; the server-side blocks stay real torches.
            player.connection.send(new ClientboundBlockUpdatePacket(entry.getKey(), fake));
        }

        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "torch_flicker start torches=" + fakedTorches.size());
            DebugLog.log(ctx, "FAKE", "torch_flicker fake block updates count="
                    + fakedTorches.size() + " positions=" + fakedTorches.keySet());
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // With no level or target, or every faked torch pruned, there is nothing to watch, so the
        // run ends.
        if (level == null || targetPlayerUuid == null || fakedTorches.isEmpty()) {
            finished = true;
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        // The run ends if the player has logged out or died, or if the level differs from the one
        // the fakes were sent in.
        if (player == null || !player.isAlive() || !level.dimension().equals(dimensionKey)) {
            finished = true;
            return;
        }

        boolean anyVisible = false;
        // An explicit iterator lets entries be removed while the map is being iterated.
        Iterator<Map.Entry<BlockPos, BlockState>> it = fakedTorches.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, BlockState> entry = it.next();
            BlockState current = level.getBlockState(entry.getKey());
            // Any difference from the recorded state, even a changed property, drops the position,
            // so it is no longer checked or restored.
            if (!current.equals(entry.getValue())) {
                // Real block changed: drop from faked map.
                it.remove();
                continue;
            }
            // There is no break, because the loop must still visit every entry to prune changed
            // blocks.
            if (LineOfSight.inView(level, player, entry.getKey(), ClipContext.Block.OUTLINE)) {
                anyVisible = true;
            }
        }

        if (fakedTorches.isEmpty()) {
            finished = true;
            return;
        }
        // One tick without a visible fake leaves confirmed false for the rest of the run.
        if (!anyVisible) {
            // No faked torch in view this tick -> unconfirmed.
            confirmed = false;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is added only when every tick kept a fake in view and persistent state is
        // present.
        if (confirmed && ctx != null && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // An unconfirmed run passes false, so the base class decides whether a retry cooldown
        // applies.
        return retryCooldownIfUnconfirmed(confirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // Must run before fakedTorches is cleared and fakeSent reset below, because restoreFakes
        // reads both.
        restoreFakes(level, targetPlayerUuid, "cleanup");
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "torch_flicker result confirmed=" + confirmed);
        }
        fakedTorches.clear();
        targetPlayerUuid = null;
        dimensionKey = null;
        fakeSent = false;
        ACTIVE_EVENTS.remove(this);
    }

    private void restoreFakes(ServerLevel level, UUID playerUuid, String reason) {
        // After releaseFakes the map is empty, so a cleanup that follows a logout or server stop
        // sends nothing.
        if (!fakeSent || fakedTorches.isEmpty()) return;
        // If the player's current level doesn't match the recorded dimension, no packets are sent.
        if (level == null || dimensionKey == null || !level.dimension().equals(dimensionKey)) {
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, playerUuid);
        if (player == null) return;
        for (BlockPos pos : fakedTorches.keySet()) {
            // Only positions in loaded chunks get a restore packet.
            if (!level.hasChunkAt(pos)) continue;
            BlockState real = level.getBlockState(pos);
            // Sends the block's current real state, not the stored one, so the client matches the
            // world even if the block changed.
            player.connection.send(new ClientboundBlockUpdatePacket(pos, real));
            if (DebugLog.isEnabled()) {
                DebugLog.log(level.getGameTime(), null, "FAKE",
                        "torch_flicker restore real block pos=(" + pos.getX() + ", "
                                + pos.getY() + ", " + pos.getZ() + ") -> "
                                + real.getBlock() + " reason=" + reason);
            }
        }
    }

    /** Drop per-instance fake state without sending packets (caller already handled network restore). */
    private void releaseFakes() {
        // No packets are sent here. Emptying the map turns the next restoreFakes call into a
        // no-op, and setting finished ends the run.
        fakedTorches.clear();
        finished = true;
    }

    // ── Event hooks ────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (TorchFlickerEvent active : ACTIVE_EVENTS) {
            if (active.targetPlayerUuid != null && active.targetPlayerUuid.equals(player.getUUID())) {
                // Restores through the player's own level before releaseFakes, because releasing
                // empties the map that restoreFakes reads.
                active.restoreFakes(player.serverLevel(), player.getUUID(), "logout");
                active.releaseFakes();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // On shutdown, fakes are released without any packets and the registry is emptied in one
        // go.
        for (TorchFlickerEvent active : ACTIVE_EVENTS) {
            active.releaseFakes();
        }
        ACTIVE_EVENTS.clear();
    }

    // ── Diagnostics ────────────────────────────────────────────────

    @Override
    public String getCanStartFailureReason() {
        // The switch covers every enum constant; NO_TORCH prints the distance as the integer 24.
        return switch (refusalReason) {
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
            case NO_TORCH -> "no torch in view within " + (int) MAX_TORCH_DISTANCE + " blocks";
            case NONE -> super.getCanStartFailureReason();
        };
    }

    @Override
    public String debugDetails() {
        // Reports the refusal reason, the target UUID, how many torches are still faked and the
        // confirmed flag in one line.
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", fakedTorches=" + fakedTorches.size()
                + ", confirmed=" + confirmed;
    }

    // ── Accessors (tests / diagnostics) ────────────────────────────

    public TorchFlickerRefusalReason getRefusalReason() { return refusalReason; }

    /**
     * Presetting a UUID makes canStart evaluate only that player.
     */
    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    public int getFakedTorchCount() { return fakedTorches.size(); }
    /**
     * Reflects the current run, and stays true until onTick sees a tick without any fake in view.
     */
    public boolean isConfirmed() { return confirmed; }
}
