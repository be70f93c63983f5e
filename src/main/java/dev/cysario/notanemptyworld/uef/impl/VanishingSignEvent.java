/*
 * Places a waxed oak standing sign at a hidden spot behind a chosen player, optionally carrying
 * story text, and tracks whether that player looks at it. canStart picks a target player and a
 * spot; onStart places and registers the sign and rolls an outcome; onTick counts sighting and
 * look-away ticks, then removes the sign, relocates it, or leaves it. The static ACTIVE_EVENTS and
 * ACTIVE_SIGNS are shared by all instances: they allow one running sign per dimension and let the
 * static block handlers map a punched or broken position back to its event. onComplete and
 * onCleanup award progression and advance the story index only for a seen sign, and remove a sign
 * that was never seen.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.ActiveBlockRegistry;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "notanemptyworld")
public class VanishingSignEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "vanishing_sign");

    /**
     * Each entry becomes sign text through SecretTunnelSite.unscramble in storyLines and is split
     * on newlines; which entry is used comes from the persistent story sign index.
     */
    private static final List<String> SCRAMBLED_STORY = List.of(
            "Xl5FUF5UXEB+SUZeQl1VX15+UV9UXUFESUZlQl1VXl9FUV4=",
            "ABoYDWQLAgQNFgIdBQMWAgt+DxsJAXoaDBsD",
            "GAAdBRgKBBQCFh4LBAMNCmUCDgcBGx8dHQEAGwgSAQYQaxgKBBQCFh4LBAMNChkbCApvGx8dHQEAGwgSAQYQFwEMCQ=="
    );
    
    /**
     * rollOutcome uses cumulative thresholds: a roll below 0.50 is VANISH, below 0.80 is MOVE, and
     * the remaining 0.20 is STAY.
     */
    public static final float VANISH_OUTCOME_CHANCE = 0.50f;

    public static final float MOVE_OUTCOME_CHANCE = 0.30f;
    
    /**
     * Relocation distances are measured from the old sign's center, not from the player.
     */
    public static final double MOVE_DISTANCE_MIN_BLOCKS = 4.0;

    public static final double MOVE_DISTANCE_MAX_BLOCKS = 10.0;
    
    /**
     * The check runs before searching, so after three successful moves the next tryRelocate call
     * turns the outcome into STAY.
     */
    public static final int MAX_MOVES = 3;

    /**
     * Bearings are added to the player's yaw, so 180 points straight behind the player and the 90
     * to 270 range covers the half behind them.
     */
    public static final double BEARING_MIN_DEGREES = 90.0;

    public static final double BEARING_MAX_DEGREES = 270.0;
    
    /**
     * Initial placement distance is measured horizontally from the player's feet.
     */
    public static final double DISTANCE_MIN_BLOCKS = 6.0;

    public static final double DISTANCE_MAX_BLOCKS = 14.0;

    /**
     * Cast to int by both searches, giving a scan of 7 block levels from 3 above to 3 below the
     * reference height.
     */
    public static final double MAX_VERTICAL_DISTANCE = 3.0;

    /**
     * Height above the block origin of the point used for every visibility and distance test on
     * the sign.
     */
    public static final double SIGN_EYE_Y_OFFSET = 0.7;

    /**
     * Compared against a squared distance, so the limit is 32 * 32 = 1024.
     */
    public static final double SEEN_VIEW_DISTANCE = 32.0;

    public static final int SEEN_TICKS_REQUIRED = 10;
    
    /**
     * At the standard 20 ticks per second this is two minutes; it only applies while the sign has
     * never been seen.
     */
    public static final int UNSEEN_TIMEOUT_TICKS = 2_400;

    /**
     * Counts consecutive ticks with the sign out of view; any tick where it is visible resets the
     * counter.
     */
    public static final int LOOK_AWAY_TICKS_REQUIRED = 20;

    /**
     * Caps both placement searches; each attempt samples a fresh bearing and distance.
     */
    public static final int PLACEMENT_SAMPLE_ATTEMPTS = 40;

    /**
     * NONE is also kept when EventGuarantees blocks the event, so getCanStartFailureReason falls
     * back to the superclass text in that case.
     */
    public enum VanishingSignRefusalReason {
        NONE,
        NULL_CONTEXT,
        INVALID_PLAYER,
        NO_PLACEMENT_SPOT,
        ALREADY_RUNNING
    }
    
    /**
     * Set only by a successful evaluateCandidate; once set, later canStart calls evaluate only
     * this player until onCleanup clears it.
     */
    private UUID targetPlayerUuid;

    /**
     * Cleared at the start of each candidate evaluation and replaced by tryRelocate after each
     * move.
     */
    private BlockPos signPos;

    /**
     * Set only once a sign is actually placed; isActiveIn and the ACTIVE_SIGNS keys depend on it.
     */
    private ResourceKey<Level> dimensionKey;

    /**
     * Decides what happens once the sign has been seen and the player looks away: VANISH removes
     * it, MOVE relocates it, STAY leaves it where it is.
     */
    public enum VanishOutcome {
        /** Rolled once per sign when the event starts. */
        VANISH,
        MOVE,
        STAY
    }
    
    /**
     * Holds VANISH only until onStart rolls the real outcome.
     */
    private VanishOutcome outcome = VanishOutcome.VANISH;
    
    private int movesDone = 0;

    /**
     * Once true it stays true for the rest of the run and is reset only by onStart; it gates
     * progression, the story index advance and whether cleanup removes the sign.
     */
    private boolean seen = false;

    /**
     * True after a move until the player has seen the sign again at its new spot; look-away
     * counting is paused meanwhile.
     */
    private boolean resightNeeded = false;

    private List<String> storyLines = List.of();
    
    /**
     * Not reset on ticks when the sign is out of view, so sighting needs 10 qualifying ticks in
     * total rather than 10 in a row.
     */
    private int seenTicks = 0;

    private int awayTicks = 0;
  
    /**
     * Read by isComplete; set by the tick checks, by onPunched and by a failed relocation.
     */
    private boolean finished = false;

    private VanishingSignRefusalReason refusalReason = VanishingSignRefusalReason.NONE;

    /**
     * Concurrent set of running instances; an instance is added in onStart and removed in
     * onCleanup.
     */
    private static final Set<VanishingSignEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    /**
     * Maps a dimension and block position to the event that placed a sign there; the block
     * handlers and isOwnedSign depend on it.
     */
    private static final ActiveBlockRegistry<VanishingSignEvent> ACTIVE_SIGNS = new ActiveBlockRegistry<>();

    @VisibleForTesting
    public static void resetForTesting() {
        ACTIVE_SIGNS.clear();
        ACTIVE_EVENTS.clear();
    }

    /**
     * Linear scan over running events; a null key always gives false.
     */
    public static boolean isActiveIn(ResourceKey<Level> dimensionKey) {
        if (dimensionKey == null) {
            return false;
        }
        for (VanishingSignEvent event : ACTIVE_EVENTS) {
            if (dimensionKey.equals(event.dimensionKey)) {
                return true;
            }
        }
        return false;
    }
    
    @VisibleForTesting
    public static int activeCountForTesting() {
        return ACTIVE_EVENTS.size();
    }

    @VisibleForTesting
    public static boolean isRegisteredForTesting(ResourceKey<Level> dimension, BlockPos pos) {
        return ACTIVE_SIGNS.get(dimension, pos) != null;
    }

    public VanishingSignEvent(EventConfig config) {
        super(config);
    }

    /**
     * Default configuration handed to the event framework; the conditions list allows the event
     * only within the progression range given to progressionBetweenUntilFinale.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                8,
                EventCategory.CONCURRENT,
                18000,
                6_000,
                6_000,
                Optional.of(Level.OVERWORLD),
                1,
                3L,
                List.of(
                        EventCondition.progressionBetweenUntilFinale(
                                3L,
                                10L))
        );
    }
    
    /**
     * Uniform in [90, 270); for example nextDouble 0.5 gives 90 + 0.5 * 180 = 180, straight
     * behind.
     */
    public static double sampleBearingDegrees(RandomSource random) {
        return BEARING_MIN_DEGREES
                + random.nextDouble() * (BEARING_MAX_DEGREES - BEARING_MIN_DEGREES);
    }

    /**
     * Uniform in [6, 14); for example nextDouble 0.25 gives 6 + 0.25 * 8 = 8 blocks.
     */
    public static double sampleDistance(RandomSource random) {
        return DISTANCE_MIN_BLOCKS
                + random.nextDouble() * (DISTANCE_MAX_BLOCKS - DISTANCE_MIN_BLOCKS);
    }

    /**
     * Maps a yaw to the 16-step standing sign rotation, rounding to the nearest step; the & 15
     * wraps negative and over-360 values, so yaw 90 gives floor(4.5) = 4 and yaw -22.5 gives
     * floor(-0.5) = -1 & 15 = 15.
     */
    public static int yawToRotationSegment(float yaw) {
        return Mth.floor((yaw * 16.0F) / 360.0F + 0.5) & 15;
    }

    /**
     * One float decides the outcome; for example 0.65 is not below 0.50 but is below 0.80, so the
     * result is MOVE.
     */
    public static VanishOutcome rollOutcome(RandomSource random) {
        float roll = random.nextFloat();
        if (roll < VANISH_OUTCOME_CHANCE) {
            return VanishOutcome.VANISH;
        }
        if (roll < VANISH_OUTCOME_CHANCE + MOVE_OUTCOME_CHANCE) {
            return VanishOutcome.MOVE;
        }
        return VanishOutcome.STAY;
    }

    public VanishOutcome getOutcome() {
        return outcome;
    }

    @VisibleForTesting
    public void setOutcomeForTesting(VanishOutcome outcome) {
        // A null argument falls back to VANISH so the field is never null.
        this.outcome = outcome != null ? outcome : VanishOutcome.VANISH;
    }

    public int getMovesDone() {
        return movesDone;
    }

    /**
     * Returns true only when the sign really moved; a search that finds no spot leaves the sign
     * and counters as they are so the caller can retry later.
     */
    public boolean tryRelocate(ServerPlayer player, ServerLevel level, RandomSource random) {
        if (outcome != VanishOutcome.MOVE) {
            return false;
        }
        if (movesDone >= MAX_MOVES) {
            // Stop moving and stay for good
            outcome = VanishOutcome.STAY;
            return false;
        }
        if (player == null || level == null || signPos == null) {
            return false;
        }

        BlockPos newPos = findRelocation(player, level, signPos, random);
        if (newPos == null) {
            // Couldn't place a new sign this roll, but still stay in place.
            return false;
        }

        // removeSignSilently returns false when the block at signPos is no longer this event's
        // unchanged sign; the event then ends instead of placing a second sign.
        if (!removeSignSilently(level)) {
            finished = true; // bail out gracefully
            return false;
        }
        placeSign(level, player, newPos, storyLines);
        // The position and key are updated before registering, because removeSignSilently has
        // already unregistered the old position.
        signPos = newPos;
        dimensionKey = level.dimension();
        ACTIVE_SIGNS.register(dimensionKey, newPos, this);
        movesDone++;
        // Each move resets the sighting count, so the player must see the sign again at its new
        // spot before the next look-away counts. The earlier sighting still counts as seen.
        resightNeeded = true;
        seenTicks = 0;
        awayTicks = 0;
        return true;
    }
    
    /**
     * Hook used only by findRelocation; findPlacement calls isValidSignSpot directly, so an
     * override changes relocation spots only.
     */
    protected boolean isPlacementSpotValid(ServerLevel level, BlockPos pos) {
        return isValidSignSpot(level, pos);
    }

    /**
     * Samples like findPlacement, but the offset starts at the old sign's center while the bearing
     * still follows the player's current yaw, and the vertical window is centered on the old
     * sign's height.
     */
    private BlockPos findRelocation(ServerPlayer player, ServerLevel level, BlockPos oldPos, RandomSource random) {
        Vec3 oldCenter = Vec3.atCenterOf(oldPos);
        float playerYaw = player.getYRot();
        Vec3 playerEye = player.getEyePosition();

        for (int attempt = 0; attempt < PLACEMENT_SAMPLE_ATTEMPTS; attempt++) {
            double bearing = sampleBearingDegrees(random);
            double distance = MOVE_DISTANCE_MIN_BLOCKS
                    + random.nextDouble() * (MOVE_DISTANCE_MAX_BLOCKS - MOVE_DISTANCE_MIN_BLOCKS);
            double yaw = playerYaw + bearing;
            Vec3 dir = Vec3.directionFromRotation(0.0F, (float) yaw);

            BlockPos columnPos = BlockPos.containing(
                    oldCenter.x + dir.x * distance,
                    oldCenter.y,
                    oldCenter.z + dir.z * distance);

            if (!level.hasChunkAt(columnPos)) {
                continue;
            }

            int topY = oldPos.getY() + (int) MAX_VERTICAL_DISTANCE;
            int bottomY = oldPos.getY() - (int) MAX_VERTICAL_DISTANCE;
            BlockPos candidate = null;
            // Scans from the top down, so the highest valid spot in the column is chosen.
            for (int y = topY; y >= bottomY; y--) {
                BlockPos scanPos = new BlockPos(columnPos.getX(), y, columnPos.getZ());
                if (isPlacementSpotValid(level, scanPos)) {
                    candidate = scanPos;
                    break;
                }
            }
            if (candidate == null) {
                continue;
            }

            // The column snap and vertical shift can push the true 3D distance outside [4, 10];
            // for example a sampled 9.8 blocks with the spot 3 blocks lower gives about sqrt(96.04
            // + 9) = 10.25 and is rejected.
            double actualDistance = Math.sqrt(oldCenter.distanceToSqr(Vec3.atCenterOf(candidate)));
            if (actualDistance < MOVE_DISTANCE_MIN_BLOCKS - 1.0E-6
                    || actualDistance > MOVE_DISTANCE_MAX_BLOCKS + 1.0E-6) {
                continue;
            }
            // A spot is kept only when WatcherSightingEvent.isDestinationVisible reports false for
            // it and a VISUAL-shape ray from the player's eye still reaches the sign point.
            Vec3 signEye = signEyePosition(candidate);
            if (WatcherSightingEvent.isDestinationVisible(player, signEye, level)) {
                continue;
            }
            if (!hasClearVisualLine(player, playerEye, signEye, level, candidate)) {
                continue;
            }

            return candidate;
        }
        return null;
    }

    public static int storyLength() {
        return SCRAMBLED_STORY.size();
    }

    /**
     * Out-of-range indexes give an empty list, which makes placeSign leave the sign blank and
     * stops cleanup from advancing the index.
     */
    public static List<String> storyLines(int index) {
        if (index < 0 || index >= SCRAMBLED_STORY.size()) {
            return List.of();
        }
        // String.split drops trailing empty strings, so a trailing newline adds no blank row.
        return List.of(SecretTunnelSite.unscramble(SCRAMBLED_STORY.get(index)).split("\n"));
    }

    /**
     * Rows are 0 to 3; 0 lines start at row 2, 1 or 2 lines at row 1, 3 or 4 lines at row 0.
     */
    public static int firstRow(List<String> lines) {
        // Center vertically when lines.size < 4;
        return (4 - lines.size()) / 2;
    }

    /**
     * Every one of the four rows must match, and rows outside the centered block must be empty; an
     * empty list therefore requires a fully blank side.
     */
    public static boolean showsLines(SignText text, List<String> lines) {
        for (int row = 0; row < 4; row++) {
            int lineIndex = row - firstRow(lines);
            String expected = (lineIndex >= 0 && lineIndex < lines.size()) ? lines.get(lineIndex) : "";
            if (!text.getMessage(row, false).getString().equals(expected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rotation comes from WatcherEntity.computeLookYaw applied to the sign center and the
     * player's position, rounded to one of 16 steps.
     */
    private static void placeSign(ServerLevel level, ServerPlayer player, BlockPos pos, List<String> lines) {
        float yaw = WatcherEntity.computeLookYaw(Vec3.atCenterOf(pos), player.position());
        int rotation = yawToRotationSegment(yaw);
        BlockState signState = Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, rotation);
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, signState, 3);
        if (!lines.isEmpty() && level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            for (int i = 0; i < lines.size(); i++) {
                // Rows are offset by firstRow in the same way showsLines expects, so isOwnedSign
                // later recognizes this text.
                text = text.setMessage(i + firstRow(lines), Component.literal(lines.get(i)));
            }
            sign.setText(text, true);
            // In vanilla, waxed signs cannot be edited by players, which keeps the text matching
            // the ownership check.
            sign.setWaxed(true);
            // Sends the block again so clients receive the text written after the first setBlock.
            level.sendBlockUpdated(pos, signState, signState, 3);
        }
        DebugLog.worldChange(level, player, "place vanishing_sign", pos,
                "allow_world_changes=" + ServerConfig.allowWorldChanges());
    }

    private static Vec3 signEyePosition(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + SIGN_EYE_Y_OFFSET, pos.getZ() + 0.5);
    }
    
    /**
     * A spot needs air with air above it, must not be a crafted block according to TracesEvent,
     * and must pass the oak sign's survival check at that position.
     */
    private static boolean isValidSignSpot(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() || TracesEvent.isCraftedBlock(state)) {
            return false;
        }
        BlockState above = level.getBlockState(pos.above());
        if (!above.isAir()) {
            return false;
        }
       
        return Blocks.OAK_SIGN.defaultBlockState().canSurvive(level, pos);
    }

    private static boolean hasClearVisualLine(ServerPlayer player, Vec3 from, Vec3 to,
            ServerLevel level, BlockPos targetPos) {
        return LineOfSight.reaches(level, from, to, ClipContext.Block.VISUAL, player, targetPos);
    }
    
    /**
     * Returns the first sampled spot behind the player that passes the validity and visibility
     * checks, or null after PLACEMENT_SAMPLE_ATTEMPTS failures; only the column's x and z come
     * from the sample.
     */
    private static BlockPos findPlacement(ServerPlayer player, ServerLevel level, RandomSource random) {
        float playerYaw = player.getYRot();
        double playerY = player.getY();
        Vec3 playerEye = player.getEyePosition();

        for (int attempt = 0; attempt < PLACEMENT_SAMPLE_ATTEMPTS; attempt++) {
            double bearing = sampleBearingDegrees(random);
            double distance = sampleDistance(random);

            double yaw = playerYaw + bearing;
            Vec3 dir = Vec3.directionFromRotation(0.0F, (float) yaw);
            double targetX = player.getX() + dir.x * distance;
            double targetZ = player.getZ() + dir.z * distance;
            BlockPos columnPos = BlockPos.containing(targetX, playerY, targetZ);

            if (!level.hasChunkAt(columnPos)) {
                continue;
            }
            // Prefer a spot near player's y
            int topY = Mth.floor(playerY) + (int) MAX_VERTICAL_DISTANCE;
            int bottomY = Mth.floor(playerY) - (int) MAX_VERTICAL_DISTANCE;
            BlockPos candidate = null;
            for (int y = topY; y >= bottomY; y--) {
                BlockPos scanPos = new BlockPos(columnPos.getX(), y, columnPos.getZ());
                if (isValidSignSpot(level, scanPos)) {
                    candidate = scanPos;
                    break;
                }
            }
            if (candidate == null) {
                continue;
            }

            Vec3 signEye = signEyePosition(candidate);

            if (WatcherSightingEvent.isDestinationVisible(player, signEye, level)) {
                continue;
            }

            if (!hasClearVisualLine(player, playerEye, signEye, level, candidate)) {
                continue;
            }

            return candidate;
        }
        return null;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // A refusal from EventGuarantees is checked first and leaves the reason at NONE.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            refusalReason = VanishingSignRefusalReason.NONE;
            return false;
        }
        if (ctx == null || ctx.level() == null) {
            refusalReason = VanishingSignRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();

        // Avoid overlapping with another active sign
        if (isActiveIn(level.dimension())) {
            refusalReason = VanishingSignRefusalReason.ALREADY_RUNNING;
            return false;
        }

        if (targetPlayerUuid != null) {
            // Target already chosen: evaluate only that player.
            ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
            // The result and refusalReason both come from evaluateCandidate for the stored player.
            return evaluateCandidate(player, level, ctx.random());
        }

        // Try each player in the level, in random order.
        List<ServerPlayer> players = EventPlayers.of(level, ctx);
        // This list serves only the empty check; the loop walks the separately shuffled list.
        if (players.isEmpty()) {
            refusalReason = VanishingSignRefusalReason.INVALID_PLAYER;
            return false;
        }
        List<ServerPlayer> candidates = EventPlayers.shuffled(level, ctx);

        // Ends with the reason from the last failing candidate; for example a first player with no
        // spot and a second invalid player report INVALID_PLAYER, and an empty shuffled list also
        // reports INVALID_PLAYER.
        VanishingSignRefusalReason lastReason = VanishingSignRefusalReason.INVALID_PLAYER;
        for (ServerPlayer player: candidates) {
            if (evaluateCandidate(player, level, ctx.random())) {
                return true;
            } else {
                lastReason = refusalReason;
            }
        }

        refusalReason = lastReason;
        return false;
    }

    /**
     * On success it records both target and spot; on failure signPos is left null so a spot from
     * an earlier candidate cannot be paired with the wrong player.
     */
    private boolean evaluateCandidate(ServerPlayer player, ServerLevel level, RandomSource random) {
        this.signPos = null; //per-candidate

        if (!EventPlayers.isValid(player)) {
            refusalReason = VanishingSignRefusalReason.INVALID_PLAYER;
            return false;
        }
        BlockPos spot = findPlacement(player, level, random);
        if (spot == null) {
            refusalReason = VanishingSignRefusalReason.NO_PLACEMENT_SPOT;
            return false;
        }
        this.targetPlayerUuid = player.getUUID();
        this.signPos = spot;
        refusalReason = VanishingSignRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null || targetPlayerUuid == null || signPos == null) {
            cancel(ctx);
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null) {
            cancel(ctx);
            return;
        }

        // Without persistent state the sign is placed blank.
        storyLines = ctx.persistentState() != null
                ? storyLines(ctx.persistentState().getStorySignIndex())
                : List.of();

        placeSign(level, player, signPos, storyLines);

        dimensionKey = level.dimension();
        ACTIVE_SIGNS.register(dimensionKey, signPos, this);
        // Adding to ACTIVE_EVENTS makes isActiveIn refuse further starts in this dimension until
        // onCleanup.
        ACTIVE_EVENTS.add(this);

        outcome = rollOutcome(ctx.random());
        movesDone = 0;
        seen = false;
        resightNeeded = false;
        seenTicks = 0;
        awayTicks = 0;
        finished = false;
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx == null || ctx.level() == null 
                || targetPlayerUuid == null || signPos == null) {
            finished = true;
            return;
        }
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            // Disconnected or dead: end the event.
            finished = true;
            return;
        }

        // Sign was removed or replaced
        BlockState signState = level.getBlockState(signPos);
        // Any other block here ends the event without touching it; cleanup then handles tracking.
        if (!signState.is(Blocks.OAK_SIGN)) {
            finished = true;
            return;
        }
        Vec3 signEye = signEyePosition(signPos);

        boolean destVisible = WatcherSightingEvent.isDestinationVisible(player, signEye, level);
        double distSq = player.distanceToSqr(signEye);
        
        // "Seen": within SEEN_VIEW_DISTANCE and looking at it for SEEN_TICKS_REQUIRED ticks.
        if ((!seen || resightNeeded) && destVisible && distSq <= SEEN_VIEW_DISTANCE * SEEN_VIEW_DISTANCE) {
            seenTicks++;
            if (seenTicks >= SEEN_TICKS_REQUIRED) {
                seen = true;
                resightNeeded = false;
            }
        }
        
        // (after seen) outcomes once player looks away
        if (seen && !resightNeeded && outcome != VanishOutcome.STAY) {
            if (!destVisible) {
                awayTicks++;
                // After 20 consecutive unseen ticks a VANISH sign is removed and the event ends;
                // for MOVE the counter resets first, so a failed relocation waits another 20 ticks
                // before the next try, and once tryRelocate switches to STAY this block stops
                // running.
                if (awayTicks >= LOOK_AWAY_TICKS_REQUIRED) {
                    if (outcome == VanishOutcome.VANISH) {
                        removeSignSilently(level);
                        finished = true;
                        return;
                    } else { // MOVE
                        awayTicks = 0;
                        tryRelocate(player, level, ctx.random());
                    }
                }
            } else {
                awayTicks = 0;
            }
        }

        // Unseen for too long: remove the sign.
        if (!seen && ticksActive() >= UNSEEN_TIMEOUT_TICKS) {
            removeSignSilently(level);
            finished = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (seen && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The cooldown choice depends on whether the sign was seen.
        return retryCooldownIfUnconfirmed(seen);
    }
    
    @Override
    protected void onCleanup(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // The story index advances only for a seen sign that carried text, so an unseen or blank
        // run leaves the same story entry for the next sign.
        if (seen && !storyLines.isEmpty() && ctx != null && ctx.persistentState() != null) {
            ctx.persistentState().setStorySignIndex(ctx.persistentState().getStorySignIndex() + 1);
        }

        if (signPos != null && dimensionKey != null) {
            // An unseen sign is removed if still owned; a seen sign stays in the world but is
            // unregistered, so punching it later no longer reaches the handlers.
            if (!seen && level != null) {
                removeSignSilently(level);
            } else {
                // Seen, just stop tracking.
                ACTIVE_SIGNS.unregister(dimensionKey, signPos);
            }
        }
        signPos = null;
        targetPlayerUuid = null;
        dimensionKey = null;
        outcome = VanishOutcome.VANISH;
        movesDone = 0;
        resightNeeded = false;
        seenTicks = 0;
        awayTicks = 0;
        storyLines = List.of();
        ACTIVE_EVENTS.remove(this);
    }

    /**
     * Removes the placed sign block only if signPos still holds the exact sign block
     * @param level the server level to modify
     * @return true if a sign was removed
     */
    private boolean removeSignSilently(ServerLevel level) {
        // Ownership needs the registry entry for this position to point to this event, the block
        // to be an oak sign, the front text to match storyLines and the back text to be blank.
        boolean owned = isOwnedSign(level);
        if (owned) {
            level.setBlock(signPos, Blocks.AIR.defaultBlockState(), 3);
            if (DebugLog.isEnabled()) {
                DebugLog.worldChange(level, EventPlayers.resolve(level, targetPlayerUuid),
                        "remove vanishing_sign", signPos,
                        "allow_world_changes=" + ServerConfig.allowWorldChanges());
            }
        }
        // Unregistration happens even when the block was not owned, so a replaced or edited sign
        // is dropped from tracking.
        if (dimensionKey != null && signPos != null) {
            ACTIVE_SIGNS.unregister(dimensionKey, signPos);
        }
        return owned;
    }

    /**
     * The registry lookup uses the given level's dimension rather than dimensionKey, so a level
     * from another dimension finds no entry and fails.
     */
    private boolean isOwnedSign(ServerLevel level) {
        if (signPos == null || dimensionKey == null) {
            return false;
        }
        if (ACTIVE_SIGNS.get(level.dimension(), signPos) != this) {
            return false;
        }
        BlockState state = level.getBlockState(signPos);
        if (!state.is(Blocks.OAK_SIGN)) {
            return false;
        }
        BlockEntity be = level.getBlockEntity(signPos);
        if (be instanceof SignBlockEntity sbe) {
            return showsLines(sbe.getFrontText(), storyLines) && isBlankSignText(sbe.getBackText());
        }
        return false;
    }

    /**
     * Null text counts as not blank; otherwise all four rows must have empty strings.
     */
    public static boolean isBlankSignText(SignText text) {
        if (text == null) {
            return false;
        }
        for (int line = 0; line < 4; line++) {
            if (!text.getMessage(line, false).getString().isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The sign is removed and the event ends; onComplete still awards progression if it had
     * already been seen.
     */
    private void onPunched(ServerLevel level, ServerPlayer player) {
        removeSignSilently(level);
        finished = true; // no narrative on destroy
    }

    /**
     * Returns an event only when the position is registered and still holds an oak sign.
     */
    private static VanishingSignEvent resolveRegisteredSign(ServerLevel level, BlockPos pos) {
        VanishingSignEvent signEvent = ACTIVE_SIGNS.get(level.dimension(), pos);
        if (signEvent == null) {
            return null;
        }
        if (!level.getBlockState(pos).is(Blocks.OAK_SIGN)) {
            return null;
        }
        return signEvent;
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        VanishingSignEvent signEvent = resolveRegisteredSign(level, event.getPos());
        if (signEvent == null) {
            return;
        }
        event.setCanceled(true);
        signEvent.onPunched(level, player);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        VanishingSignEvent signEvent = resolveRegisteredSign(level, event.getPos());
        if (signEvent == null) {
            return;
        }
        event.setCanceled(true);
        signEvent.onPunched(level, player);
    }
    
    public VanishingSignRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
            case NO_PLACEMENT_SPOT -> "no place to put the sign";
            case ALREADY_RUNNING -> "another vanishing sign is already running";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", signPos=" + signPos
                + ", seen=" + seen
                + ", outcome=" + outcome
                + ", movesDone=" + movesDone;
    }
    
    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    @VisibleForTesting
    public void setSignPosForTesting(BlockPos pos) {
        this.signPos = pos;
    }

    @VisibleForTesting
    public void setSeenForTesting(boolean seen) {
        this.seen = seen;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public BlockPos getSignPos() {
        return signPos;
    }

    public boolean isSeen() {
        return seen;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }
}
