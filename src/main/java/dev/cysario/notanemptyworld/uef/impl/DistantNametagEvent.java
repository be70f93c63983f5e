/*
 * Picks one player and a random air spot 18 to 30 blocks away horizontally that the player cannot
 * see, then sends that player a payload that draws a floating name tag there. The tag shows either
 * the player's own name or one of four line keys. canStart chooses the player and spot through
 * evaluateCandidate, which stores the UUID, position and text in fields that onStart then sends.
 * onTick ends the run when the player is gone, dead, in another dimension, closer than 10 blocks
 * or able to see the tag, and it counts ticks spent looking at it. Twenty such ticks confirm the
 * sighting and earn one progression point; onCleanup sends a hide payload and clears the per-run
 * fields.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.DistantNametagPayload;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class DistantNametagEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "distant_nametag");
    /**
     * Bounds on horizontal distance from the eye, used both to sample a distance and to recheck
     * the sampled point.
     */
    public static final double MIN_DISTANCE_BLOCKS = 18.0D;
    public static final double MAX_DISTANCE_BLOCKS = 30.0D;
    /**
     * Unlike the sampling ring, this is a full 3D distance from the eye, checked every tick.
     */
    public static final double MIN_VISIBLE_DISTANCE_BLOCKS = 10.0D;
    /**
     * Used for both duration arguments of the config; at 20 ticks per second this is two minutes,
     * the same span as SHOW_DURATION_MS.
     */
    public static final int DURATION_TICKS = 2400;
    /**
     * Looking ticks are counted, not necessarily consecutive; only onStart, onCleanup and the test
     * setter reset the count.
     */
    public static final int VIEW_TICKS_REQUIRED = 20;
    public static final int SHOW_DURATION_MS = 120000;
    public static final int SAMPLE_ATTEMPTS = 64;
    /**
     * Vertical offset from the eye, sampled uniformly from -6 to +8 blocks.
     */
    public static final double Y_MIN_OFFSET = -6.0D;
    public static final double Y_MAX_OFFSET = 8.0D;
    public static final int LINE_COUNT = 4;
    /**
     * Probability that the tag shows the player's own name instead of a line key.
     */
    public static final float NAME_CHANCE = 0.5F;

    /**
     * Written by canStart and evaluateCandidate and turned into text by getCanStartFailureReason.
     */
    public enum DistantNametagRefusalReason { NONE, NULL_CONTEXT, INVALID_PLAYER, NO_SPOT }

    @FunctionalInterface
    public interface PayloadSender {
        void send(ServerPlayer player, DistantNametagPayload payload);
    }

    private UUID targetPlayerUuid;
    private ResourceKey<Level> dimensionKey;
    private Vec3 tagPos;
    private String textKey;
    private boolean literal;
    private int viewTicks = 0;
    private boolean confirmed = false;
    private boolean finished = false;
    private DistantNametagRefusalReason refusalReason = DistantNametagRefusalReason.NONE;
    /**
     * Static, so a sender set for testing applies to every instance until it is replaced.
     */
    private static PayloadSender payloadSender =
            (player, payload) -> PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);

    @VisibleForTesting
    public static void setPayloadSenderForTesting(PayloadSender sender) {
        // Passing null restores the default PacketDistributor sender.
        payloadSender = sender != null
                ? sender
                : (player, payload) -> PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
    }

    public DistantNametagEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                5,
                EventCategory.EXCLUSIVE,
                24000,
                DURATION_TICKS,
                DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                6L,
                List.of());
    }

    /**
     * floorMod wraps any index, negatives included, into suffixes 1 to 4: index 5 gives line2 and
     * index -1 gives line4.
     */
    public static String lineKey(int index) {
        return "notanemptyworld.event.distant_nametag.line" + (Math.floorMod(index, LINE_COUNT) + 1);
    }

    public static double sampleDistance(RandomSource random) {
        // Uniform over [18, 30): nextDouble 0.5 gives 18 + 0.5 * 12 = 24.
        return MIN_DISTANCE_BLOCKS + random.nextDouble() * (MAX_DISTANCE_BLOCKS - MIN_DISTANCE_BLOCKS);
    }

    // Looks for a loaded air block within the ring around the player that the player cannot currently see.
    private static Vec3 findHiddenSpot(ServerPlayer player, ServerLevel level, RandomSource random) {
        Vec3 eye = player.getEyePosition();
        for (int attempt = 0; attempt < SAMPLE_ATTEMPTS; attempt++) {
            double bearing = random.nextDouble() * 360.0D;
            double distance = sampleDistance(random);
            double yOffset = Y_MIN_OFFSET + random.nextDouble() * (Y_MAX_OFFSET - Y_MIN_OFFSET);
            // With pitch 0 the direction is a horizontal unit vector, so the x and z offsets span
            // exactly the sampled distance.
            Vec3 direction = Vec3.directionFromRotation(0.0F, (float) bearing);
            Vec3 target = new Vec3(
                    eye.x + direction.x * distance,
                    eye.y + yOffset,
                    eye.z + direction.z * distance);
            BlockPos pos = BlockPos.containing(target);
            // The chunk is checked before the block state, so unloaded areas are skipped without
            // being read.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                continue;
            }
            // This horizontal distance equals the sampled distance apart from rounding, so the
            // check only rejects edge cases.
            double horizontal = Math.sqrt((target.x - eye.x) * (target.x - eye.x) + (target.z - eye.z) * (target.z - eye.z));
            if (horizontal < MIN_DISTANCE_BLOCKS || horizontal > MAX_DISTANCE_BLOCKS) {
                continue;
            }
            // A clear line of sight means the player could already see the spot, so the candidate
            // is discarded.
            if (LineOfSight.clear(level, eye, target, player)) {
                continue;
            }
            // Returns the centre of the block, not the sampled point; the sight test above used
            // the sampled point.
            return Vec3.atCenterOf(pos);
        }
        // After 64 failed samples the caller records NO_SPOT.
        return null;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null) {
            refusalReason = DistantNametagRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            refusalReason = DistantNametagRefusalReason.NULL_CONTEXT;
            return false;
        }

        // A preset target, for example one set by the test setter, is the only player evaluated.
        if (targetPlayerUuid != null) {
            return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid), level, ctx.random());
        }

        List<ServerPlayer> players = EventPlayers.of(level, ctx);
        if (players.isEmpty()) {
            refusalReason = DistantNametagRefusalReason.INVALID_PLAYER;
            return false;
        }

        List<ServerPlayer> candidates = EventPlayers.shuffled(level, ctx);
        // Each failing candidate overwrites refusalReason, so the reported reason is the one from
        // the last player tried.
        DistantNametagRefusalReason lastReason = DistantNametagRefusalReason.INVALID_PLAYER;
        for (ServerPlayer player : candidates) {
            if (evaluateCandidate(player, level, ctx.random())) {
                return true;
            }
            lastReason = refusalReason;
        }
        refusalReason = lastReason;
        return false;
    }

    private boolean evaluateCandidate(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Cleared first, so a failed attempt never leaves a spot from an earlier attempt for
        // onStart to use.
        tagPos = null;
        if (!EventPlayers.isValid(player)) {
            refusalReason = DistantNametagRefusalReason.INVALID_PLAYER;
            return false;
        }

        Vec3 spot = findHiddenSpot(player, level, random);
        if (spot == null) {
            refusalReason = DistantNametagRefusalReason.NO_SPOT;
            return false;
        }

        // The random source is drawn in this order: nextFloat for the name chance, then nextInt
        // for the line index.
        boolean useName = random.nextFloat() < NAME_CHANCE;
        targetPlayerUuid = player.getUUID();
        tagPos = spot;
        // literal tells the payload that textKey holds a raw player name rather than a line key.
        literal = useName;
        textKey = useName
                ? (player.getGameProfile() != null ? player.getGameProfile().getName() : player.getName().getString())
                : lineKey(random.nextInt(LINE_COUNT));
        refusalReason = DistantNametagRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // Cancels when canStart did not leave a target and spot behind.
        if (level == null || targetPlayerUuid == null || tagPos == null) {
            cancel(ctx);
            return;
        }

        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null) {
            cancel(ctx);
            return;
        }

        // The dimension is recorded so that onTick and onCleanup can compare it; the counters are
        // reset for the new run.
        dimensionKey = level.dimension();
        viewTicks = 0;
        confirmed = false;
        finished = false;
        payloadSender.send(player, new DistantNametagPayload(
                tagPos.x,
                tagPos.y,
                tagPos.z,
                textKey,
                literal,
                SHOW_DURATION_MS));
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "distant_nametag start pos=(" + tagPos.x + ", " + tagPos.y + ", " + tagPos.z
                    + ") text=" + textKey + " literal=" + literal);
            DebugLog.log(ctx, "FAKE", "distant_nametag name tag at=(" + tagPos.x + ", " + tagPos.y + ", "
                    + tagPos.z + ") text=" + textKey);
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        if (level == null || targetPlayerUuid == null || tagPos == null) {
            finished = true;
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !player.isAlive() || !level.dimension().equals(dimensionKey)) {
            finished = true;
            return;
        }

        Vec3 eye = player.getEyePosition();
        // Walking within 10 blocks ends the run even before the sighting is confirmed.
        if (eye.distanceTo(tagPos) < MIN_VISIBLE_DISTANCE_BLOCKS) {
            finished = true;
            return;
        }
        // Once the tag is in plain line of sight the run ends, so a tag the player can see does
        // not stay in view.
        if (LineOfSight.clear(level, eye, tagPos, player)) {
            finished = true;
            return;
        }

        // Counting stops once confirmed; for example, 20 ticks of looking is about one second.
        if (!confirmed) {
            // The player's tracked away angle sets the cone width that isLookingAt uses.
            double awayAngle = PlayerFovTracker.getAwayAngle(targetPlayerUuid);
            if (WatcherSightingEvent.isLookingAt(player.getViewVector(1.0F), eye, tagPos, awayAngle)) {
                viewTicks++;
                if (viewTicks >= VIEW_TICKS_REQUIRED) {
                    confirmed = true;
                }
            }
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Only onTick sets finished.
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Only a confirmed sighting adds progression.
        if (confirmed && ctx != null && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(confirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // The hide payload is sent only while the context level is still in the dimension where
        // the tag was shown.
        if (level != null && targetPlayerUuid != null && level.dimension().equals(dimensionKey)) {
            ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
            if (player != null) {
                payloadSender.send(player, DistantNametagPayload.hide());
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "distant_nametag result confirmed=" + confirmed + " viewTicks=" + viewTicks);
        }
        // confirmed, finished and refusalReason survive cleanup so they can be read afterwards;
        // onStart resets the first two.
        tagPos = null;
        textKey = null;
        literal = false;
        targetPlayerUuid = null;
        dimensionKey = null;
        viewTicks = 0;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
            // Renders as "no hidden spot 18 to 30 blocks away".
            case NO_SPOT -> "no hidden spot " + (int) MIN_DISTANCE_BLOCKS + " to " + (int) MAX_DISTANCE_BLOCKS + " blocks away";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", tagPos=" + tagPos
                + ", viewTicks=" + viewTicks
                + ", confirmed=" + confirmed;
    }

    public DistantNametagRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        targetPlayerUuid = uuid;
    }

    @VisibleForTesting
    public void setViewTicksForTesting(int ticks) {
        viewTicks = ticks;
        // confirmed is derived from the tick count, just as onTick would set it.
        confirmed = ticks >= VIEW_TICKS_REQUIRED;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
