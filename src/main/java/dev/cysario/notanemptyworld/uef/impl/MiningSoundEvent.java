/*
 * Plays a short burst of positional block sounds near one living player, suggesting someone
 * mining, chopping, building or opening a chest. canStart picks and remembers a target player and
 * an activity. onStart fixes the sound position and the counters for that activity. onTick then
 * runs a single countdown and plays one sound each time it reaches zero and the quiet check
 * passes. A run ends when its counters are spent (finished) or the quiet wait times out (aborted);
 * only a finished run in which some playSound call reported true adds progression, and onCleanup
 * clears every per-run field before the next run.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.BlockSearch;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.QuietWait;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * "Mining / chopping / building / chest-open" ambience. A pure sound event -- no particles, just
 * block-appropriate mining/chipping/wood sounds or nearby chest interactions. The event is one-shot per
 * activity (a fixed number of cycles, not an endless loop) and plays through the shared sound helpers of
 * {@link FootstepsEvent}.
 *
 * <p>Each activity picks a random bearing and an activity-specific depth offset:
 * <ul>
 *   <li><b>Mining</b> -- underground (4-6 blocks below the player).</li>
 *   <li><b>Chopping</b> -- at the player's height, wood sounds.</li>
 *   <li><b>Building</b> -- at the player's height, block place sounds.</li>
 *   <li><b>Chest-open</b> -- snaps to an <em>actual</em> nearby chest block; without an audible chest
 *       another activity is rolled instead.</li>
 * </ul>
 * </p>
 *
 * <p>Sounds: {@code hitSound()} grinds, {@code breakSound()} resolves each mined block. Building uses
 * {@link SoundEvents#STONE_PLACE}/{@link SoundEvents#WOOD_PLACE}. Chest-open uses {@link SoundEvents#CHEST_OPEN}
 * then {@link SoundEvents#CHEST_CLOSE}.</p>
 */
public class MiningSoundEvent extends WorldEvent {
    /**
     * Identifier passed to every FootstepsEvent sound and quiet call and to the progression
     * counter, so all of this event's sounds and progress are attributed to it.
     */
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "mining_sound");

    // --- Tuning (activity-dependent) ---
    public static final int HIT_CADENCE_TICKS = 4;       // mining/chopping hit cadence
    /**
     * A mining or chopping cycle plays this many hit sounds and then one break sound on the
     * following action.
     */
    public static final int HITS_PER_BLOCK = 6;
    /**
     * Pause before the first hit of the next cycle when a second cycle remains.
     */
    public static final int GAP_TICKS = 5;
    /**
     * Horizontal distance is drawn uniformly from [MIN_DISTANCE, MAX_DISTANCE) by rollDistance.
     */
    public static final double MIN_DISTANCE = 3.0;
    public static final double MAX_DISTANCE = 6.0;
    /**
     * Vertical offset below the player's feet for mining only, drawn uniformly from [MIN_DEPTH,
     * MAX_DEPTH) by rollDepth.
     */
    public static final double MIN_DEPTH = 4.0;
    public static final double MAX_DEPTH = 6.0;
    /**
     * A depth of zero keeps the sound at the player's own y coordinate.
     */
    public static final double CHOPPING_DEPTH = 0.0;
    public static final double BUILDING_DEPTH = 0.0;
    // Building: placement cadence (8-14 ticks between placements)
    public static final int BUILDING_MIN_DELAY_TICKS = 8;
    /**
     * Inclusive upper bound: rollPlacementDelay yields 8 to 14.
     */
    public static final int BUILDING_MAX_DELAY_TICKS = 14;
    /**
     * Inclusive bounds for the number of placements: onStart draws 2, 3 or 4.
     */
    public static final int BUILDING_MIN_PLACEMENTS = 2;
    public static final int BUILDING_MAX_PLACEMENTS = 4;
    // Chest-open: search radius for actual chest block
    public static final int CHEST_SEARCH_RADIUS_XZ = 16;
    public static final int CHEST_SEARCH_RADIUS_Y = 6;
    /**
     * A found chest whose centre is farther than this from the player's eye is treated as
     * inaudible.
     */
    public static final double CHEST_MAX_DISTANCE = 9.0;
    /**
     * Ticks between onStart and the chest-open sound.
     */
    public static final int CHEST_INITIAL_DELAY_TICKS = 4;
    /**
     * Inclusive bounds for the open-to-close pause: rollChestPause yields 40 to 60.
     */
    public static final int CHEST_MIN_PAUSE_TICKS = 40;
    public static final int CHEST_MAX_PAUSE_TICKS = 60;
    // Mining/chopping/building loudness -- scaled by distance from player
    public static final float HIT_LOUDNESS = 0.55f;
    public static final float BREAK_LOUDNESS = 0.45f;
    public static final float PLACE_LOUDNESS = 0.45f;
    // Per-sound ceilings for the distance-based volume
    public static final float HIT_MAX_VOLUME = 3.0f;   // higher ceiling for hit sounds
    /**
     * Break and place sounds share a ceiling of 1.0.
     */
    public static final float BREAK_MAX_VOLUME = 1.0f;
    public static final float PLACE_MAX_VOLUME = 1.0f;
    // Chest volume: always 1.0
    public static final float CHEST_VOLUME = 1.0f;
    // Pitches
    public static final float HIT_PITCH = 0.5f;            // deep, heavy grind
    public static final float BREAK_PITCH = 0.8f;          // low resonant break
    public static final float PLACE_PITCH = 0.8f;          // heavy thud
    /**
     * calculateChestPitch draws from [0.9, 1.0).
     */
    public static final float CHEST_PITCH_MIN = 0.9f;
    public static final float CHEST_PITCH_RANGE = 0.1f;    // uniform 0.9-1.0

    // --- Activity probabilities ---
    public static final int MINING_WEIGHT = 35;
    public static final int CHOPPING_WEIGHT = 30;
    public static final int BUILDING_WEIGHT = 25;
    // Remaining 10% = chest-open.

    /** The interaction occurring around a player. */
    public enum Activity { MINING, CHOPPING, BUILDING, CHEST }

    /**
     * Chosen lazily by evaluateCandidate (or defaulted in onStart) and kept across canStart calls
     * until onCleanup clears it.
     */
    private Activity activity;
    /**
     * Block sound set whose hit and break sounds mining and chopping play; onStart overwrites it
     * for those two activities, and building and chest ignore it.
     */
    private net.minecraft.world.level.block.SoundType minedSound = net.minecraft.world.level.block.SoundType.STONE;
    /**
     * Stored as an id rather than a Player, so canStart, onStart and every tick re-resolve the
     * player, and a player who leaves or dies makes the event cancel.
     */
    private UUID targetPlayerUuid;
    /**
     * World position every sound plays at and that the quiet check and the volume distance use.
     */
    private Vec3 soundPos;
    /**
     * Only set for the chest activity; re-checked before the open and before the close.
     */
    private BlockPos chestPos;

    // Mining/chopping hit-cycle state
    private int currentCycle;
    /**
     * Number of hit-then-break cycles, 1 or 2, drawn in onStart.
     */
    private int totalCycles;
    /**
     * Runs 0 to HITS_PER_BLOCK; reaching HITS_PER_BLOCK means the next action plays the break
     * sound instead of a hit.
     */
    private int currentHit;
    // Building placement state
    private int currentPlacement;
    private int totalPlacements;
    // Shared pacing
    private int ticksUntilNextAction;
    /**
     * False until the open sound plays; the next action then plays the close sound and finishes.
     */
    private boolean chestOpened;

    /**
     * Set when the activity's counters are spent; both it and aborted end the run through
     * isComplete.
     */
    private boolean finished;
    /**
     * Set when the quiet wait times out; an aborted run earns no progression.
     */
    private boolean aborted;
    /**
     * OR of every playSound result in this run; a run with no true result earns no progression.
     */
    private boolean heard;

    /**
     * Tracks how long the event has waited for quiet before a sound; reset in onCleanup.
     */
    private final QuietWait quietWait = new QuietWait();
    /**
     * Last quiet refusal seen by evaluateCandidate, reported by getCanStartFailureReason.
     */
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;

    public MiningSoundEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        // Builds a CONCURRENT config limited to the overworld whose only condition is progression
        // at least zero.
        return new EventConfig(
                EVENT_ID, 10, EventCategory.CONCURRENT,
                18000, 80, 160,
                Optional.of(Level.OVERWORLD), 1, 0L,
                List.of(EventCondition.progressionAtLeast(0L))
        );
    }

    public static Activity rollActivity(RandomSource random) {
        // Example: roll 40 is not below 35, becomes 5 after subtracting, and 5 is below 30, so
        // CHOPPING.
        int roll = random.nextInt(100);
        if (roll < MINING_WEIGHT) return Activity.MINING;
        roll -= MINING_WEIGHT;
        if (roll < CHOPPING_WEIGHT) return Activity.CHOPPING;
        roll -= CHOPPING_WEIGHT;
        if (roll < BUILDING_WEIGHT) return Activity.BUILDING;
        return Activity.CHEST;
    }

    /** A replacement activity for when a chest-open roll cannot find an audible chest. */
    public static Activity rollNonChestActivity(RandomSource random) {
        // Draws over the sum of the three remaining weights (90), so their relative odds match
        // rollActivity; rolls 0-34 mine, 35-64 chop, 65-89 build.
        int total = MINING_WEIGHT + CHOPPING_WEIGHT + BUILDING_WEIGHT;
        int roll = random.nextInt(total);
        if (roll < MINING_WEIGHT) return Activity.MINING;
        roll -= MINING_WEIGHT;
        if (roll < CHOPPING_WEIGHT) return Activity.CHOPPING;
        return Activity.BUILDING;
    }

    /** Random total ticks between building placements within configured bounds. */
    public static int rollPlacementDelay(RandomSource random) {
        // nextInt(7) gives 0-6, so the result spans 8 to 14 inclusive.
        return BUILDING_MIN_DELAY_TICKS + random.nextInt(BUILDING_MAX_DELAY_TICKS - BUILDING_MIN_DELAY_TICKS + 1);
    }

    /** Random pause between chest open and close in ticks. */
    public static int rollChestPause(RandomSource random) {
        // nextInt(21) gives 0-20, so the result spans 40 to 60 inclusive.
        return CHEST_MIN_PAUSE_TICKS + random.nextInt(CHEST_MAX_PAUSE_TICKS - CHEST_MIN_PAUSE_TICKS + 1);
    }

    /** Uniform pitch: random(0.9, 1.0). */
    public static float calculateChestPitch(RandomSource random) {
        // nextFloat is in [0, 1), so the pitch covers [0.9, 1.0) and never reaches 1.0.
        return CHEST_PITCH_MIN + random.nextFloat() * CHEST_PITCH_RANGE;
    }

    /** Sound position: player pos at bearing, with activity-appropriate depth offset. */
    public static Vec3 computeMiningSoundPosition(Vec3 playerPos, float bearingYaw,
                                                  double distance, double depth) {
        // Horizontal placement comes from the footsteps helper; its y is then replaced, so depth
        // is measured from the player's feet: y 64 with depth 5 gives y 59.
        Vec3 stepPos = FootstepsEvent.computeStepPosition(playerPos, bearingYaw, distance);
        return new Vec3(stepPos.x, playerPos.y - depth, stepPos.z);
    }

    public static double rollDistance(RandomSource random) {
        // A null random yields the minimum distance rather than throwing.
        if (random == null) return MIN_DISTANCE;
        return MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
    }

    public static double rollDepth(RandomSource random) {
        // A null random yields the minimum depth rather than throwing.
        if (random == null) return MIN_DEPTH;
        return MIN_DEPTH + random.nextDouble() * (MAX_DEPTH - MIN_DEPTH);
    }

    /** Whether a block position holds a chest-like block or block entity. */
    public static boolean isChestBlock(BlockGetter level, BlockPos pos) {
        // Null inputs count as "no chest" so callers need no separate guard.
        if (level == null || pos == null) return false;
        BlockState state = level.getBlockState(pos);
        // Matches the two chest blocks by state, or any position whose block entity is a
        // ChestBlockEntity.
        return state.is(Blocks.CHEST)
                || state.is(Blocks.TRAPPED_CHEST)
                || level.getBlockEntity(pos) instanceof ChestBlockEntity;
    }

    /**
     * Finds the nearest chest-like block within the given radii.
     *
     * @return the chest position, or null if none found
     */
    public static BlockPos findChest(BlockGetter level, BlockPos center, int radiusXZ, int radiusY) {
        if (level == null || center == null) return null;
        // BlockSearch.nearest decides the scan order and which match counts as nearest; this
        // method only supplies the chest predicate.
        return BlockSearch.nearest(center, radiusXZ, radiusY, p -> isChestBlock(level, p));
    }

    /** Overload for {@link ServerLevel} callers. */
    public static BlockPos findChest(ServerLevel level, BlockPos center, int radiusXZ, int radiusY) {
        // The cast selects the BlockGetter overload; without it this call would resolve to itself.
        return findChest((BlockGetter) level, center, radiusXZ, radiusY);
    }

    /**
     * The nearest chest within audible range of a player's eye, for chest activity selection.
     *
     * @return the audible chest position, or null if none
     */
    public static BlockPos findAudibleChest(ServerLevel level, Player player) {
        if (level == null || player == null) return null;
        // Searches from the player's block position, but the distance check below uses the eye
        // position.
        BlockPos found = findChest(level, player.blockPosition(),
                CHEST_SEARCH_RADIUS_XZ, CHEST_SEARCH_RADIUS_Y);
        if (found == null) return null;
        Vec3 chestCenter = Vec3.atCenterOf(found);
        double dist = chestCenter.distanceTo(player.getEyePosition());
        // Only the single result from findChest is distance-checked; if it lies beyond 9 blocks of
        // the eye, the method returns null without trying other chests.
        return dist <= CHEST_MAX_DISTANCE ? found : null;
    }

    /** Whether any chest is audible from a player's eye for chest activity selection. */
    public static boolean hasAudibleChest(ServerLevel level, Player player) {
        return findAudibleChest(level, player) != null;
    }

    /**
     * A chest roll with no audible chest is rerolled once among the three other activities, so the
     * result is never CHEST without a chest in range.
     */
    private static Activity chooseActivity(RandomSource random, ServerLevel level, Player player) {
        Activity rolled = rollActivity(random);
        if (rolled == Activity.CHEST && !hasAudibleChest(level, player)) {
            return rollNonChestActivity(random);
        }
        return rolled;
    }

    @Override
    public boolean comesFromBelow() {
        // Reports true for every activity, including chopping and building at the player's height.
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) return false;

        // Once a target is remembered, only that player is considered; if they have left,
        // getPlayerByUUID yields null and evaluateCandidate refuses.
        if (targetPlayerUuid != null) {
            Player target = level.getPlayerByUUID(targetPlayerUuid);
            return evaluateCandidate(target, level, ctx);
        }

        // Takes the first living player from EventPlayers.of that passes evaluation and remembers
        // them for onStart.
        for (Player player : EventPlayers.of(level, ctx)) {
            if (!player.isAlive()) continue;
            if (evaluateCandidate(player, level, ctx)) {
                targetPlayerUuid = player.getUUID();
                return true;
            }
        }
        return false;
    }

    private boolean evaluateCandidate(Player player, ServerLevel level, EventContext ctx) {
        // Clears any earlier refusal so a missing or dead player is not reported as a quiet
        // failure.
        if (player == null || !player.isAlive()) {
            quietRefusal = FootstepsEvent.QuietRefusal.NONE;
            return false;
        }
        // A refusal here is kept in quietRefusal so getCanStartFailureReason can explain it.
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        if (quiet != FootstepsEvent.QuietRefusal.NONE) {
            quietRefusal = quiet;
            return false;
        }
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        // A chest roll falls back to another activity when no chest is within earshot of this player.
        if (activity == null) {
            // The activity is rolled once and then kept, even when this candidate is later refused
            // or a different player is evaluated.
            activity = chooseActivity(ctx.random(), level, player);
        }
        // A kept CHEST choice is re-checked against this player, because the chest was found near
        // whichever player first set the activity.
        if (activity == Activity.CHEST && !hasAudibleChest(level, player)) {
            activity = rollNonChestActivity(ctx.random());
        }
        return true;
    }

    @Override
    public String getCanStartFailureReason() {
        // A quiet refusal takes priority over the base class's own reason.
        if (quietRefusal != FootstepsEvent.QuietRefusal.NONE) {
            return "not quiet: " + quietRefusal.describe();
        }
        return super.getCanStartFailureReason();
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start MiningSoundEvent without level");
        }
        // Covers a start without a prior canStart that chose an activity.
        if (activity == null) activity = Activity.MINING;

        Player target = null;
        if (targetPlayerUuid != null) {
            target = level.getPlayerByUUID(targetPlayerUuid);
        }
        // With no remembered target, or one who has left, a living player is taken from a shuffled
        // list, and for CHEST only one with an audible chest.
        if (target == null) {
            java.util.List<ServerPlayer> shuffled = EventPlayers.shuffled(level, ctx);
            for (ServerPlayer player : shuffled) {
                if (player.isAlive() && (activity != Activity.CHEST || findAudibleChest(level, player) != null)) {
                    target = player;
                    break;
                }
            }
            // Reached only when CHEST was chosen and no living player has a chest in range.
            if (target == null && activity == Activity.CHEST) {
                // Fallback: no player has an audible chest, so downgrade to a non-chest activity and
                // take any living player.
                activity = rollNonChestActivity(ctx.random());
                for (ServerPlayer player : shuffled) {
                    if (player.isAlive()) {
                        target = player;
                        break;
                    }
                }
            }
        }
        if (target == null) {
            // Thrown only when no living player exists at all.
            throw new IllegalStateException("No living player available for MiningSoundEvent");
        }
        targetPlayerUuid = target.getUUID();

        if (activity == Activity.CHEST) {
            // Searched again from the final target, since the chest may have vanished since
            // selection.
            BlockPos foundChest = findAudibleChest(level, target);
            if (foundChest != null) {
                chestPos = foundChest;
                soundPos = Vec3.atCenterOf(foundChest);
                chestOpened = false;
                ticksUntilNextAction = CHEST_INITIAL_DELAY_TICKS;
                finished = false;
                return;
            }
            // No audible chest remains, so the run is cancelled and no position or counters are
            // set.
            this.cancel(ctx);
            return;
        }

        // Bearing in degrees, uniform over [0, 360).
        float bearingYaw = ctx.random().nextFloat() * 360.0f;
        double dist = rollDistance(ctx.random());

        switch (activity) {
            case MINING -> {
                double depth = rollDepth(ctx.random());
                soundPos = computeMiningSoundPosition(target.position(), bearingYaw, dist, depth);
                minedSound = minedSoundAt(ctx.level(), soundPos);
                // 1 or 2 cycles. At the first hit the countdown is 4, so with quiet allowing every
                // action, hits fall on ticks 4, 8 to 24, the break on 28 and a second cycle's
                // first hit on 33.
                totalCycles = 1 + ctx.random().nextInt(2);
                currentCycle = 0;
                currentHit = 0;
                ticksUntilNextAction = HIT_CADENCE_TICKS;
            }
            case CHOPPING -> {
                soundPos = computeMiningSoundPosition(target.position(), bearingYaw, dist, CHOPPING_DEPTH);
                // Chopping forces wood sounds instead of sampling the block at the position.
                minedSound = net.minecraft.world.level.block.SoundType.WOOD;
                totalCycles = 1 + ctx.random().nextInt(2);
                currentCycle = 0;
                currentHit = 0;
                ticksUntilNextAction = HIT_CADENCE_TICKS;
            }
            case BUILDING -> {
                soundPos = computeMiningSoundPosition(target.position(), bearingYaw, dist, BUILDING_DEPTH);
                // nextInt(3) gives 0-2, so 2 to 4 placements.
                totalPlacements = BUILDING_MIN_PLACEMENTS
                        + ctx.random().nextInt(BUILDING_MAX_PLACEMENTS - BUILDING_MIN_PLACEMENTS + 1);
                currentPlacement = 0;
                // The first placement also waits a rolled 8-14 ticks.
                ticksUntilNextAction = rollPlacementDelay(ctx.random());
            }
            case CHEST -> {
                throw new IllegalStateException("Chest activity requires an audible chest");
            }
        }
        finished = false;
    }

    /**
     * The {@code SoundType} of the block occupying {@code pos}, or {@code STONE} for air or non-solid
     * blocks. Drives mining hit + break sounds.
     */
    public static net.minecraft.world.level.block.SoundType minedSoundAt(ServerLevel level, Vec3 pos) {
        if (level == null || pos == null) return net.minecraft.world.level.block.SoundType.STONE;
        // containing floors each coordinate to the block cell the point lies in.
        BlockPos blockPos = BlockPos.containing(pos);
        BlockState state = level.getBlockState(blockPos);
        // Air or blocks that do not render as solid fall back to stone, so a sound point inside a
        // cave or grass still grinds like stone.
        if (state.isAir() || !state.isSolidRender(level, blockPos)) {
            return net.minecraft.world.level.block.SoundType.STONE;
        }
        // Passes a null entity, so the block's sound type is taken without reference to any
        // entity.
        return state.getSoundType(level, blockPos, null);
    }

    @Override
    protected void onTick(EventContext ctx) {
        // The run is cancelled as soon as the level or the remembered target is unavailable.
        if (ctx.level() == null || targetPlayerUuid == null) { this.cancel(ctx); return; }
        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) { this.cancel(ctx); return; }
        // A finished run plays nothing more and waits for isComplete to end it.
        if (finished) return;

        // The decrement happens before the quiet check, so while quiet blocks an action the
        // counter keeps falling below zero and the action fires on the first quiet tick.
        ticksUntilNextAction--;
        if (ticksUntilNextAction > 0) return;
        // A timed-out quiet wait sets aborted inside quietAllows, which ends the run through
        // isComplete.
        if (!quietAllows(player)) return;

        switch (activity) {
            case MINING -> {
                if (currentHit < HITS_PER_BLOCK) {
                    // Offset in [-0.05, 0.05); for a sound type of pitch 1.0 the hit pitch lands
                    // in [0.45, 0.55).
                    float pitchOffset = (ctx.random().nextFloat() * 0.10f) - 0.05f;
                    heard |= FootstepsEvent.playSound(player, minedSound.getHitSound(), SoundSource.BLOCKS,
                            soundPos, volumeFor(player, HIT_LOUDNESS, HIT_MAX_VOLUME),
                            minedSound.getPitch() * HIT_PITCH + pitchOffset, ctx.random(), EVENT_ID);
                    currentHit++;
                    ticksUntilNextAction = HIT_CADENCE_TICKS;
                } else {
                    // The break plays on the action after the sixth hit, 4 ticks later, at a fixed
                    // pitch with no random offset.
                    heard |= FootstepsEvent.playSound(player, minedSound.getBreakSound(), SoundSource.BLOCKS,
                            soundPos, volumeFor(player, BREAK_LOUDNESS, BREAK_MAX_VOLUME), minedSound.getPitch() * BREAK_PITCH, ctx.random(), EVENT_ID);
                    currentCycle++;
                    // After the last cycle the run finishes; otherwise the hit count resets and
                    // the gap delay runs.
                    if (currentCycle >= totalCycles) {
                        finished = true;
                    } else {
                        currentHit = 0;
                        ticksUntilNextAction = GAP_TICKS;
                    }
                }
            }
            case CHOPPING -> {
                // Same hit-hit-hit-break cycle, but with wood sounds.
                if (currentHit < HITS_PER_BLOCK) {
                    float pitchOffset = (ctx.random().nextFloat() * 0.10f) - 0.05f;
                    heard |= FootstepsEvent.playSound(player, minedSound.getHitSound(), SoundSource.BLOCKS,
                            soundPos, volumeFor(player, HIT_LOUDNESS, HIT_MAX_VOLUME),
                            minedSound.getPitch() * HIT_PITCH + pitchOffset, ctx.random(), EVENT_ID);
                    currentHit++;
                    ticksUntilNextAction = HIT_CADENCE_TICKS;
                } else {
                    heard |= FootstepsEvent.playSound(player, minedSound.getBreakSound(), SoundSource.BLOCKS,
                            soundPos, volumeFor(player, BREAK_LOUDNESS, BREAK_MAX_VOLUME), minedSound.getPitch() * BREAK_PITCH, ctx.random(), EVENT_ID);
                    currentCycle++;
                    if (currentCycle >= totalCycles) {
                        finished = true;
                    } else {
                        currentHit = 0;
                        ticksUntilNextAction = GAP_TICKS;
                    }
                }
            }
            case BUILDING -> {
                // Random block place sound, 8-14 ticks apart.
                net.minecraft.sounds.SoundEvent sound = ctx.random().nextBoolean()
                        ? net.minecraft.sounds.SoundEvents.WOOD_PLACE
                        : net.minecraft.sounds.SoundEvents.STONE_PLACE;
                heard |= FootstepsEvent.playSound(player, sound, SoundSource.BLOCKS,
                        soundPos, volumeFor(player, PLACE_LOUDNESS, PLACE_MAX_VOLUME),
                        PLACE_PITCH, ctx.random(), EVENT_ID);
                currentPlacement++;
                // The run finishes on the last placement; otherwise a fresh 8-14 tick delay is
                // drawn.
                if (currentPlacement >= totalPlacements) {
                    finished = true;
                } else {
                    ticksUntilNextAction = rollPlacementDelay(ctx.random());
                }
            }
            case CHEST -> {
                // A vanished chest (mined/destroyed) cancels the event; checked before the open and
                // before the close.
                if (chestPos == null || !isChestBlock(ctx.level(), chestPos)) {
                    this.cancel(ctx);
                    return;
                }
                // Open and close each draw their own pitch, so they rarely match.
                if (!chestOpened) {
                    float pitch = calculateChestPitch(ctx.random());
                    heard |= FootstepsEvent.playSound(player, net.minecraft.sounds.SoundEvents.CHEST_OPEN,
                            SoundSource.BLOCKS, soundPos,
                            CHEST_VOLUME, pitch, ctx.random(), EVENT_ID);
                    chestOpened = true;
                    // The close waits 40-60 ticks, with the chest checked again before it plays.
                    ticksUntilNextAction = rollChestPause(ctx.random());
                } else {
                    float pitch = calculateChestPitch(ctx.random());
                    heard |= FootstepsEvent.playSound(player, net.minecraft.sounds.SoundEvents.CHEST_CLOSE,
                            SoundSource.BLOCKS, soundPos,
                            CHEST_VOLUME, pitch, ctx.random(), EVENT_ID);
                    finished = true;
                }
            }
        }
    }

    private boolean quietAllows(Player player) {
        // The check is made at the sound position with a fixed 1.0 argument, separate from the
        // distance-scaled volume actually played.
        if (quietWait.isQuietAndAudible(player, EVENT_ID, soundPos, 1.0f)) {
            return true;
        }
        // A timed-out wait aborts the run rather than letting it wait indefinitely.
        if (quietWait.timedOut()) aborted = true;
        return false;
    }

    /** Caps volume by distance from the player. Delegates to the shared actor helper. */
    private float volumeFor(Player player, float loudness, float maxVolume) {
        // Distance is measured from the eye, the same reference findAudibleChest uses.
        return FootstepsEvent.volumeForLoudness(loudness, player.getEyePosition().distanceTo(soundPos), maxVolume);
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Either flag ends the run; onComplete decides what it earns.
        return finished || aborted;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // An aborted or unheard run ends without adding progression.
        if (finished && !aborted && heard) {
            // Only a finished, heard run counts toward progression.
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The same finished, not aborted and heard test decides whether the base class's retry
        // cooldown replaces the normal one.
        return retryCooldownIfUnconfirmed(finished && !aborted && heard);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Clearing activity and target makes the next canStart roll and choose afresh; minedSound
        // is left as is, because onStart sets it again for the activities that use it.
        targetPlayerUuid = null;
        soundPos = null;
        chestPos = null;
        activity = null;
        finished = false;
        aborted = false;
        heard = false;
        quietWait.reset();
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        currentCycle = 0;
        totalCycles = 0;
        currentHit = 0;
        currentPlacement = 0;
        totalPlacements = 0;
        ticksUntilNextAction = 0;
        chestOpened = false;
    }

    /**
     * Accessors and setters below expose per-run state so tests can read it or force a particular
     * point in the sequence.
     */
    public Activity getActivity() { return activity; }
    @VisibleForTesting public void setActivityForTesting(Activity activity) { this.activity = activity; }
    public Vec3 getSoundPos() { return soundPos; }
    @VisibleForTesting public void setSoundPosForTesting(Vec3 soundPos) { this.soundPos = soundPos; }
    public BlockPos getChestPos() { return chestPos; }
    @VisibleForTesting public void setChestPosForTesting(BlockPos chestPos) { this.chestPos = chestPos; }
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    @VisibleForTesting public void setTargetPlayerForTesting(UUID uuid) { this.targetPlayerUuid = uuid; }
    public int getCurrentHit() { return currentHit; }
    @VisibleForTesting public void setCurrentHitForTesting(int hit) { this.currentHit = hit; }
    public int getCurrentCycle() { return currentCycle; }
    public int getTotalCycles() { return totalCycles; }
    @VisibleForTesting public void setCyclesForTesting(int currentCycle, int totalCycles) {
        this.currentCycle = currentCycle;
        this.totalCycles = totalCycles;
    }
    public int getCurrentPlacement() { return currentPlacement; }
    @VisibleForTesting public void setCurrentPlacementForTesting(int currentPlacement) {
        this.currentPlacement = currentPlacement;
    }
    public int getTotalPlacements() { return totalPlacements; }
    @VisibleForTesting public void setTotalPlacementsForTesting(int totalPlacements) {
        this.totalPlacements = totalPlacements;
    }
    public boolean isChestOpened() { return chestOpened; }
    @VisibleForTesting public void setChestOpenedForTesting(boolean chestOpened) {
        this.chestOpened = chestOpened;
    }
    public int getTicksUntilNextAction() { return ticksUntilNextAction; }
    @VisibleForTesting public void setTicksUntilNextActionForTesting(int ticks) {
        this.ticksUntilNextAction = ticks;
    }
    public boolean isFinished() { return finished; }
    @VisibleForTesting public void setFinishedForTesting(boolean finished) { this.finished = finished; }
    /**
     * Lets tests mark the run as heard without playing a sound, which onComplete and
     * cooldownOverrideTicks then observe.
     */
    public void setHeardForTesting(boolean heard) { this.heard = heard; }
    public boolean isAborted() { return aborted; }
    public int getQuietWaitTicks() { return quietWait.waitedTicks(); }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        // Exposes the protected hook so tests can check the progression rule directly.
        onComplete(ctx);
    }

    @VisibleForTesting
    public void cleanupForTesting(EventContext ctx) {
        // Exposes the protected reset so tests can check that every field returns to its initial
        // value.
        onCleanup(ctx);
    }
}
