/*
 * Runs a one-time overworld event. It places an oak door near a chosen player, waits for them to
 * open it and walk through, and then teleports them into a hall under the bedrock floor. There a
 * watcher is spawned, and the player is sent home with a screen glitch and sounds. canStart picks
 * the player and door spot, and onStart places and registers the door. onTick first runs the door
 * phase and then, once visited is set, the hall phase; onComplete and onCleanup take the player
 * home and undo the door, fog, blackout and destination preload. Static maps shared by all
 * instances track the registered doors, the visits started by command and the time each player was
 * first found away from their base. Static handlers guard the door and hall and settle pending
 * return points on login or death.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.network.StrangeScreenshotPayload;
import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.EventLifecycleState;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.director.EventDirector;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.ActiveBlockRegistry;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "notanemptyworld")
public class BedrockDoorEvent extends WorldEvent {
    /**
     * Key under which this event reports progression, is checked by EventGuarantees and is named
     * in the default config.
     */
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath(
                    "notanemptyworld", "bedrock_door");

    /**
     * Passed to the default config as the event's progression setting.
     */
    public static final long MIN_PROGRESSION = 6L;

    /**
     * Bearings are added to the player's yaw in findPlacement, so 90 to 270 degrees covers the
     * half circle behind where the player faces.
     */
    public static final double BEARING_MIN_DEGREES = 90.0D;

    public static final double BEARING_MAX_DEGREES = 270.0D;

    /**
     * Sampling range for findPlacement; findBasePlacement also uses the minimum to reject doors
     * whose eye point is closer than 10 blocks to the player's eye.
     */
    public static final double DISTANCE_MIN_BLOCKS = 10.0D;

    public static final double DISTANCE_MAX_BLOCKS = 20.0D;

    /**
     * isDone reports the event as spent once the saved placement count reaches this value, even if
     * the hall was never visited.
     */
    public static final int MAX_DOORS_PER_ARC = 3;

    /**
     * Cast to int, this gives a scan of 3 blocks above and 3 below the reference Y, so 7 heights
     * per sampled column.
     */
    public static final double MAX_VERTICAL_DISTANCE = 3.0D;

    /**
     * Samples per findPlacement or findBasePlacement call; at a base, up to two base passes plus
     * two behind-player passes run, for at most 160 samples.
     */
    public static final int PLACEMENT_SAMPLE_ATTEMPTS = 40;

    /**
     * Height above the door's lower block used as its eye point for distance and sight checks.
     */
    public static final double DOOR_EYE_Y_OFFSET = 0.9D;

    /**
     * Compared in squared form (24 * 24 = 576) against distanceToSqr, both for noticing and for
     * counting unused ticks.
     */
    public static final double NOTICE_DISTANCE = 24.0D;

    /**
     * Counted cumulatively, so 20 ticks of visibility need not be in a row.
     */
    public static final int NOTICE_TICKS_REQUIRED = 20;

    /**
     * Base ring bounds: findBasePlacement samples 12 to 32 blocks from the base centre and checks
     * the final eye point against the same bounds.
     */
    public static final double BASE_PLACEMENT_MIN_BLOCKS = 12.0D;

    public static final double BASE_PLACEMENT_MAX_BLOCKS = 32.0D;

    /**
     * A player counts as near their base within 48 blocks, compared as a squared distance of 2304.
     */
    public static final double BASE_PLAYER_RADIUS = 48.0D;

    /**
     * How long a player may stay away from a confirmed base before the door is placed around them
     * instead of waiting.
     */
    public static final long BASE_RETURN_GRACE_TICKS = 12000L;

    /**
     * unusedTicks only advances while the player is beyond NOTICE_DISTANCE, so this is 6000 ticks
     * spent away from the door.
     */
    public static final int UNUSED_TIMEOUT_TICKS = 6000;

    /**
     * Compared against ticksActive(), so this caps the whole door phase whether or not the player
     * is nearby.
     */
    public static final int DOOR_HARD_CAP_TICKS = 18000;

    /**
     * Lowers the doorway box's floor so that a player stepping down through the door still touches
     * it.
     */
    public static final double DOORWAY_STEP_DOWN = 0.5D;

    public static final int ARRIVAL_LOCAL_X = 5;

    public static final int ARRIVAL_LOCAL_Y = 1;

    public static final int ARRIVAL_LOCAL_Z = 1;

    /**
     * Inclusive bounds for the sampled hall delay before the watcher may appear.
     */
    public static final int WATCHER_DELAY_MIN_TICKS = 100;

    public static final int WATCHER_DELAY_MAX_TICKS = 300;

    /**
     * Hall-local coordinates, turned into a world position by BedrockHall.localToWorld when the
     * watcher spawns.
     */
    public static final int WATCHER_LOCAL_X = 6;

    public static final int WATCHER_LOCAL_Y = 1;

    public static final int WATCHER_LOCAL_Z = 10;

    /**
     * Ticks the watcher must be in view, counted cumulatively, before it counts as seen.
     */
    public static final int WATCHER_SEEN_TICKS_REQUIRED = 10;

    /**
     * Angle passed to WatcherSightingEvent.lookedAtBodyPoint when testing whether the player looks
     * toward the watcher's body.
     */
    public static final double WATCHER_LOOK_ANGLE_DEGREES = 20.0D;

    /**
     * Inclusive bounds for the sampled delay between the watcher being seen and the return home.
     */
    public static final int GLITCH_DELAY_MIN_TICKS = 5;

    public static final int GLITCH_DELAY_MAX_TICKS = 10;

    /**
     * Volume and pitch of the amethyst chime played in triggerGlitch.
     */
    public static final float RETURN_SOUND_VOLUME = 0.35F;

    public static final float RETURN_SOUND_PITCH = 0.5F;

    /**
     * Ticks after the watcher spawns, while it stays unseen, before the player is sent home
     * anyway.
     */
    public static final int UNSEEN_RETURN_TICKS = 300;

    /**
     * Upper bound on ticks inside the hall; reaching it returns the player regardless of watcher
     * state.
     */
    public static final int HALL_HARD_CAP_TICKS = 1800;

    /**
     * Duration sent with every void fog update, whether it switches the fog on or off.
     */
    public static final int VOID_FOG_DURATION_TICKS = 3000;

    public static final float DARK_BURST_VOLUME = 1.0F;

    public static final float DARK_BURST_PITCH = 1.0F;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Replaceable room test; canStart treats any result other than NONE as its refusal reason.
     */
    @FunctionalInterface

    public interface RoomCheck {
        BedrockDoorRefusalReason check(ServerLevel level);
    }

    /**
     * Seam over the void fog packet so tests can capture what would be sent; the default is
     * ModNetwork.sendVoidFog.
     */
    @FunctionalInterface

    public interface VoidFogSender {
        void send(ServerPlayer player, boolean active, int clearAboveY, int durationTicks);
    }

    /**
     * Seam over the hall blackout packet; the default is ModNetwork.sendHallBlackout.
     */
    @FunctionalInterface

    public interface BlackoutSender {
        void send(ServerPlayer player, boolean active, int durationTicks);
    }

    /**
     * Seam over sending the screenshot-style glitch payload to one player.
     */
    @FunctionalInterface

    public interface GlitchSender {
        void send(ServerPlayer player, StrangeScreenshotPayload payload);
    }

    /**
     * Seam over the sound burst played on the way back from the hall.
     */
    @FunctionalInterface

    public interface DarkBurstPlayer {
        void play(ServerPlayer player, SoundEvent sound);
    }

    /**
     * Sends the payload only to the given player.
     */
    private static final GlitchSender DEFAULT_GLITCH_SENDER =
            (player, payload) ->
                    PacketDistributor.sendToPlayer(
                            player, payload);

    /**
     * playNotifySound plays on the player's own client on the MASTER channel.
     */
    private static final DarkBurstPlayer DEFAULT_DARK_BURST =
            (player, sound) ->
                    player.playNotifySound(
                            sound, SoundSource.MASTER, DARK_BURST_VOLUME, DARK_BURST_PITCH);

    private static final net.minecraft.world.level.block.Block DOOR_BLOCK =
            Blocks.OAK_DOOR;

    /**
     * Maps a dimension and the door's lower block position to the event that owns it; isOwnedDoor
     * and the break handler use it to tell this event's doors from ordinary ones.
     */
    private static final ActiveBlockRegistry<BedrockDoorEvent> ACTIVE_DOORS =
            new ActiveBlockRegistry<>();

    /**
     * Clears all three static maps so state from one test does not leak into the next.
     */
    @VisibleForTesting

    public static void resetForTesting() {
        ACTIVE_DOORS.clear();
        COMMAND_VISITS.clear();
        BASE_AWAY_SINCE.clear();
    }

    /**
     * Why canStart last refused; NONE makes getCanStartFailureReason defer to the base class.
     */
    public enum BedrockDoorRefusalReason {

        NONE,

        NULL_CONTEXT,

        WRONG_DIMENSION,

        ALREADY_VISITED,

        NO_ROOM,

        SLEEPLESS_NIGHT_ACTIVE,

        INVALID_PLAYER,

        NO_DOOR_SPOT,

        WAITING_FOR_BASE,

        THIRD_PERSON

    }

    /**
     * Set only by startCommandVisit; such a visit has no door, so onTick lets doorPos stay null
     * and onStart marks the player as already inside.
     */
    private boolean commandMode = false;

    /**
     * If set before canStart, only this player is evaluated; otherwise canStart fills it with the
     * first accepted candidate.
     */
    private UUID targetPlayerUuid;

    private BlockPos doorPos;

    private ResourceKey<Level> dimensionKey;

    /**
     * Reset to NONE at the start of each canStart and overwritten by each failed check.
     */
    private BedrockDoorRefusalReason refusalReason = BedrockDoorRefusalReason.NONE;

    private RoomCheck roomCheck = BedrockDoorEvent::defaultRoomCheck;

    /**
     * Ticks the door was visible while the player was within notice range; never reset during the
     * door phase.
     */
    private int seenTicks = 0;

    private boolean noticed = false;

    private boolean visited = false;

    private boolean returned = false;

    private boolean unused = false;

    private boolean finished = false;

    /**
     * Records that BedrockHall.preloadDestination was called, so cleanup and endCommandVisit
     * release it exactly when needed.
     */
    private boolean destinationPreloaded = false;

    /**
     * Latched: once the door has been seen open it stays true, even if the player closes it again.
     */
    private boolean doorOpened = false;

    private int unusedTicks = 0;

    /**
     * Player position from the previous door-phase tick, used as the start of the movement segment
     * checked against the doorway.
     */
    private Vec3 lastPlayerPos;

    private int ticksInside = 0;

    /**
     * Placeholder values until recordVisit or startCommandVisit samples the real delays.
     */
    private int watcherDelayTicks = WATCHER_DELAY_MIN_TICKS;

    private int glitchDelayTicks = GLITCH_DELAY_MIN_TICKS;

    /**
     * -1 means no watcher yet; spawnWatcherWhenHidden sets it to 0.
     */
    private int ticksSinceWatcherSpawn = -1;

    private boolean watcherSpawned = false;

    private boolean watcherSeen = false;

    private int watcherSeenTicks = 0;

    private int ticksSinceSeen = 0;

    private UUID watcherUuid;

    private boolean voidFogActive = false;

    private VoidFogSender voidFogSender = ModNetwork::sendVoidFog;

    private boolean blackoutActive = false;

    private BlackoutSender blackoutSender = ModNetwork::sendHallBlackout;

    private GlitchSender glitchSender = DEFAULT_GLITCH_SENDER;

    private DarkBurstPlayer darkBurstPlayer = DEFAULT_DARK_BURST;

    /**
     * One command visit per player UUID: startCommandVisit ends any earlier one before storing the
     * new one, and onLevelTick drives them.
     */
    private static final Map<UUID, BedrockDoorEvent> COMMAND_VISITS =
            new ConcurrentHashMap<>();

    /**
     * Game time at which each player was first found away from their confirmed base; it is cleared
     * when they come back near it or have no home in the level.
     */
    private static final Map<UUID, Long> BASE_AWAY_SINCE =
            new ConcurrentHashMap<>();

    @SuppressWarnings("unused")
    public BedrockDoorEvent(EventConfig config) {
        super(config);
    }

    /**
     * Builds the config for the EXCLUSIVE category with EVENT_ID and MIN_PROGRESSION;
     * startCommandVisit also uses it for visits that bypass the director.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                6,
                EventCategory.EXCLUSIVE,
                36000,
                20400,
                20400,
                Optional.of(Level.OVERWORLD),
                1,
                MIN_PROGRESSION,
                List.of());
    }

    /**
     * Forces the hall's chunk to FULL status, creating it if needed, then asks BedrockHall whether
     * the hall fits. Any throwable during loading is logged and treated as NO_ROOM, so a failed
     * load refuses the event instead of throwing.
     */
    public static BedrockDoorRefusalReason defaultRoomCheck(ServerLevel level) {
        if (level == null) {
            return BedrockDoorRefusalReason.NULL_CONTEXT;
        }
        // Chunk indices are block coordinates shifted right by four: 2123 >> 4 = 132 and 2321 >> 4
        // = 145.
        try {
            // Chunk holding the hall origin at X 2123, Z 2321.
            level.getChunk(
                    132,
                    145,
                    ChunkStatus.FULL,
                    true);
        } catch (Throwable t) {
            LOGGER.warn(
                    "UEF: could not load the hall chunk at X {}, Z {} to check for room",
                    BedrockHall.CENTER_X,
                    BedrockHall.CENTER_Z,
                    t);
            return BedrockDoorRefusalReason.NO_ROOM;
        }
        return BedrockHall.hasRoom(level)
                ? BedrockDoorRefusalReason.NONE
                : BedrockDoorRefusalReason.NO_ROOM;
    }

    /**
     * The floor surface sits one block above the minimum build height. For example, with minimum
     * -64 and a structure 10 tall, the top is -63 + 10 = -53, which must not exceed
     * bedrockFloorBottomY; equality still fits.
     */
    public static boolean hasRoom(int minBuildHeight, int bedrockFloorBottomY, int structureHeight) {
        final int floorTopY = minBuildHeight + 1;
        return floorTopY + structureHeight <= bedrockFloorBottomY;
    }

    public BedrockDoorRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting

    public void setRefusalReasonForTesting(BedrockDoorRefusalReason reason) {
        // A null argument resets the reason to NONE instead of storing null, which the switch in
        // getCanStartFailureReason could not handle.
        refusalReason = reason != null ? reason : BedrockDoorRefusalReason.NONE;
    }

    @VisibleForTesting

    public void setRoomCheckForTesting(RoomCheck check) {
        // A null argument restores the default room check.
        roomCheck = check != null ? check : BedrockDoorEvent::defaultRoomCheck;
    }

    @VisibleForTesting

    public void setTargetPlayerUuidForTesting(UUID uuid) {
        targetPlayerUuid = uuid;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public BlockPos getDoorPos() {
        return doorPos;
    }

    public boolean isNoticed() {
        return noticed;
    }

    @VisibleForTesting

    public void setNoticedForTesting(boolean noticed) {
        this.noticed = noticed;
    }

    @VisibleForTesting

    public void setVisitedForTesting(boolean visited) {
        this.visited = visited;
    }

    /**
     * nextInt(300 - 100 + 1) returns 0 to 200, giving a delay from 100 to 300 inclusive.
     */
    public static int sampleWatcherDelay(RandomSource random) {
        return WATCHER_DELAY_MIN_TICKS
                + random.nextInt(WATCHER_DELAY_MAX_TICKS - WATCHER_DELAY_MIN_TICKS + 1);
    }

    /**
     * nextInt(10 - 5 + 1) returns 0 to 5, giving a delay from 5 to 10 inclusive.
     */
    public static int sampleGlitchDelay(RandomSource random) {
        return GLITCH_DELAY_MIN_TICKS
                + random.nextInt(GLITCH_DELAY_MAX_TICKS - GLITCH_DELAY_MIN_TICKS + 1);
    }

    /**
     * Both conditions are needed: the delay must have run out and the spot must be out of view.
     */
    public static boolean shouldSpawnWatcher(int ticksInside, int watcherDelayTicks, boolean outOfView) {
        return ticksInside >= watcherDelayTicks && outOfView;
    }

    /**
     * With the spawn counter starting at 0, this becomes true on the 300th tick after the spawn.
     */
    public static boolean shouldReturnUnseen(int ticksSinceWatcherSpawn) {
        return ticksSinceWatcherSpawn >= UNSEEN_RETURN_TICKS;
    }

    public static boolean shouldReturnAfterSeen(int ticksSinceSeen, int glitchDelayTicks) {
        return ticksSinceSeen >= glitchDelayTicks;
    }

    /**
     * A two-stage test: the look direction must fall within WATCHER_LOOK_ANGLE_DEGREES of the
     * body, then at least one visibility ray from the sightline must succeed.
     */
    public static boolean isWatcherSeen(
            Vec3 lookVec,
            Vec3 playerEye,
            Vec3 watcherEye,
            Vec3 watcherFeet,
            WatcherSightingEvent.Sightline sightline) {
        // The body height reaches 0.2 above the eye; for an eye 1.6 above the feet, the tested
        // height is 1.8.
        final double bodyHeight = watcherEye.y - watcherFeet.y + 0.2D;
        if (WatcherSightingEvent.lookedAtBodyPoint(
                        lookVec, playerEye, watcherFeet, bodyHeight, WATCHER_LOOK_ANGLE_DEGREES)
                == null) {
            return false;
        }
        return WatcherSightingEvent.evaluateVisibility(sightline, playerEye, watcherFeet).any();
    }

    /**
     * Returns false for any null argument rather than throwing.
     */
    private static boolean isWatcherInView(ServerPlayer player, WatcherEntity watcher, ServerLevel level) {
        return player != null
                && watcher != null
                && level != null
                && isWatcherSpotInView(player, level, watcher.position(), watcher.getEyePosition());
    }

    /**
     * Uses the view vector at partial tick 1.0 and a sightline that clips against VISUAL block
     * shapes, with no target block exempted.
     */
    public static boolean isWatcherSpotInView(
            ServerPlayer player, ServerLevel level, Vec3 watcherFeet, Vec3 watcherEye) {
        if (player == null || level == null || watcherFeet == null || watcherEye == null) {
            return false;
        }
        return isWatcherSeen(
                player.getViewVector(1.0F),
                player.getEyePosition(),
                watcherEye,
                watcherFeet,
                (from, to) -> hasClearVisualLine(player, from, to, level, null));
    }

    /**
     * True from the 1800th tick inside the hall onward.
     */
    public static boolean hardCapReached(int ticksInside) {
        return ticksInside >= HALL_HARD_CAP_TICKS;
    }

    @VisibleForTesting

    public void setWatcherDelayForTesting(int ticks) {
        watcherDelayTicks = Math.max(0, ticks);
    }

    public boolean isWatcherSpawned() {
        return watcherSpawned;
    }

    public boolean isWatcherSeen() {
        return watcherSeen;
    }

    public UUID getWatcherUuid() {
        return watcherUuid;
    }

    @VisibleForTesting

    public void setVoidFogSenderForTesting(VoidFogSender sender) {
        voidFogSender = sender != null ? sender : ModNetwork::sendVoidFog;
    }

    @VisibleForTesting

    public void setBlackoutSenderForTesting(BlackoutSender sender) {
        blackoutSender = sender != null ? sender : ModNetwork::sendHallBlackout;
    }

    @VisibleForTesting

    public void setGlitchSenderForTesting(GlitchSender sender) {
        glitchSender = sender != null ? sender : DEFAULT_GLITCH_SENDER;
    }

    @VisibleForTesting

    public void setDarkBurstPlayerForTesting(DarkBurstPlayer player) {
        darkBurstPlayer = player != null ? player : DEFAULT_DARK_BURST;
    }

    /**
     * Turns refusalReason into a message. When canStart stopped at the EventGuarantees check, the
     * reason is still NONE, so the base class supplies the text.
     */
    @Override

    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level is null";
            case WRONG_DIMENSION -> "must be in overworld";
            case ALREADY_VISITED -> "this world has already been visited";
            case NO_ROOM -> "no room under the bedrock floor at X 2123, Z 2321";
            case SLEEPLESS_NIGHT_ACTIVE -> "sleepless_night is active";
            case INVALID_PLAYER -> "no valid player found";
            case NO_DOOR_SPOT -> "nowhere to place the door";
            case WAITING_FOR_BASE -> "waiting for the player to return to the base";
            case THIRD_PERSON -> "the player is in third person, so the camera may see the spot";
        };
    }

    @Override

    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", doorPos=" + doorPos
                + ", noticed=" + noticed
                + ", visited=" + visited
                + ", ticksInside=" + ticksInside
                + ", watcherSpawned=" + watcherSpawned
                + ", watcherSeen=" + watcherSeen;
    }

    @Override

    public boolean isSpent(EventContext ctx) {
        // A missing persistent state counts as not spent.
        return ctx.persistentState() != null && isDone(ctx.persistentState());
    }

    /**
     * Spent once the hall has been visited or MAX_DOORS_PER_ARC doors have been placed, whichever
     * comes first.
     */
    public static boolean isDone(EventDirectorSavedData data) {
        return data.isBedrockHallVisited()
                || data.getBedrockDoorPlacements() >= MAX_DOORS_PER_ARC;
    }

    /**
     * Checks run in a fixed order: guarantees, context, already visited, room, dimension, then the
     * sleepless night event. Only then are players tried, so refusalReason holds the first check
     * that failed.
     */
    @Override
    public boolean canStart(EventContext ctx) {
        // Cleared first so a refusal from EventGuarantees leaves NONE and the base class message
        // is used.
        refusalReason = BedrockDoorRefusalReason.NONE;
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false;
        }
        if (ctx == null) {
            refusalReason = BedrockDoorRefusalReason.NULL_CONTEXT;
            return false;
        }
        final EventDirectorSavedData data = ctx.persistentState();
        if (data.isBedrockHallVisited()) {
            refusalReason = BedrockDoorRefusalReason.ALREADY_VISITED;
            return false;
        }

        final BedrockDoorRefusalReason room = roomCheck.check(ctx.level());
        if (room != BedrockDoorRefusalReason.NONE) {
            refusalReason = room;
            return false;
        }
        final ServerLevel level = ctx.level();
        if (level.dimension() != Level.OVERWORLD) {
            refusalReason = BedrockDoorRefusalReason.WRONG_DIMENSION;
            return false;
        }
        if (SleeplessNightEvent.isActiveIn(level.dimension())) {
            refusalReason = BedrockDoorRefusalReason.SLEEPLESS_NIGHT_ACTIVE;
            return false;
        }

        // A preset target is the only player tried; if it cannot be resolved, evaluateCandidate
        // reports INVALID_PLAYER.
        if (targetPlayerUuid != null) {
            return evaluateCandidate(
                    EventPlayers.resolve(level, targetPlayerUuid),
                    level,
                    ctx.random(),
                    ctx.gameTime());
        }
        // Used only to detect an empty player list; the candidates below come from a separate
        // shuffled lookup.
        final List<ServerPlayer> players = EventPlayers.of(level, ctx);
        if (players.isEmpty()) {
            refusalReason = BedrockDoorRefusalReason.INVALID_PLAYER;
            return false;
        }

        final List<ServerPlayer> candidates = EventPlayers.shuffled(level, ctx);
        // Keeps the reason from the last candidate that failed, so with several players the
        // message reflects the final one tried.
        BedrockDoorRefusalReason lastReason = BedrockDoorRefusalReason.INVALID_PLAYER;
        for (ServerPlayer player : candidates) {
            if (evaluateCandidate(player, level, ctx.random(), ctx.gameTime())) {
                return true;
            }
            lastReason = refusalReason;
        }
        refusalReason = lastReason;
        return false;
    }

    /**
     * Clears doorPos first so a failed evaluation never leaves a spot from an earlier candidate.
     * On success the player and spot are stored together and the reason goes back to NONE.
     */
    private boolean evaluateCandidate(
            ServerPlayer player, ServerLevel level, RandomSource random, long gameTime) {
        doorPos = null;
        if (!EventPlayers.isValid(player)) {
            refusalReason = BedrockDoorRefusalReason.INVALID_PLAYER;
            return false;
        }
        final BlockPos spot = resolvePlacement(player, level, random, gameTime);
        if (spot == null) {
            return false;
        }
        targetPlayerUuid = player.getUUID();
        doorPos = spot;
        refusalReason = BedrockDoorRefusalReason.NONE;
        return true;
    }

    /**
     * Chooses between a spot around the player's base and one behind the player. Third-person
     * players are refused outright. A confirmed home in this dimension makes the event wait, up to
     * BASE_RETURN_GRACE_TICKS, for the player to come back near it.
     */
    private BlockPos resolvePlacement(
            ServerPlayer player, ServerLevel level, RandomSource random, long gameTime) {

        if (!PlayerFovTracker.isFirstPerson(player.getUUID())) {
            refusalReason = BedrockDoorRefusalReason.THIRD_PERSON;
            return null;
        }
        final Optional<BlockPos> home = BaseTracker.getInstance().getConfirmedHome(player.getUUID());
        final String homeDim =
                BaseTracker.getInstance().getHomeDimension(player.getUUID());
        // The home only counts when its stored dimension string equals this level's dimension id.
        if (home.isPresent()
                && homeDim != null
                && homeDim.equals(level.dimension().location().toString())) {
            final BlockPos base = home.get();
            // Near the base, two base-ring passes run, the first needing open sky. If both fail,
            // behind-player sampling runs with NO_DOOR_SPOT already set, so a null result reports
            // that reason.
            if (nearBase(player, base)) {
                BASE_AWAY_SINCE.remove(player.getUUID());

                BlockPos baseSpot = findBasePlacement(player, level, random, base, true);
                if (baseSpot == null) {
                    baseSpot = findBasePlacement(player, level, random, base, false);
                }
                if (baseSpot != null) {
                    return baseSpot;
                }
                refusalReason = BedrockDoorRefusalReason.NO_DOOR_SPOT;
                return findPlacementUnderSkyFirst(player, level, random);
            }
            // Away from the base: wait for the player to come back, up to a grace period.
            final long since =
                    BASE_AWAY_SINCE.computeIfAbsent(player.getUUID(), key -> gameTime);
            // The away time is stamped only on the first miss. For example, first away at game
            // time 1000 means waiting until 13000, after which the door is placed around the
            // player wherever they are.
            if (gameTime - since >= BASE_RETURN_GRACE_TICKS) {
                refusalReason = BedrockDoorRefusalReason.NO_DOOR_SPOT;
                return findPlacementUnderSkyFirst(player, level, random);
            }
            refusalReason = BedrockDoorRefusalReason.WAITING_FOR_BASE;
            return null;
        }
        // No usable home in this level, so any away timer is dropped and the door is placed near
        // the player.
        BASE_AWAY_SINCE.remove(player.getUUID());
        refusalReason = BedrockDoorRefusalReason.NO_DOOR_SPOT;
        return findPlacementUnderSkyFirst(player, level, random);
    }

    /**
     * Measures from the base block's centre, compared squared to avoid a square root.
     */
    private static boolean nearBase(ServerPlayer player, BlockPos base) {
        return player.position()
                        .distanceToSqr(base.getX() + 0.5D, base.getY() + 0.5D, base.getZ() + 0.5D)
                <= BASE_PLAYER_RADIUS * BASE_PLAYER_RADIUS;
    }

    /**
     * Samples full-circle bearings 12 to 32 blocks from the base centre and takes the highest
     * valid spot within 3 blocks of the base's Y. A spot is rejected if its eye point is under 10
     * blocks from the player's eye, lies outside the ring, or is reported visible by
     * isDestinationVisible. It is returned only when a clear visual line reaches it from the
     * player's eye.
     */
    private static BlockPos findBasePlacement(
            ServerPlayer player,
            ServerLevel level,
            RandomSource random,
            BlockPos base,
            boolean requireSky) {
        final Vec3 playerEye = player.getEyePosition();
        for (int attempt = 0; attempt < PLACEMENT_SAMPLE_ATTEMPTS; attempt++) {
            final double bearing = random.nextDouble() * 360.0D;
            final double distance =
                    BASE_PLACEMENT_MIN_BLOCKS
                            + random.nextDouble() * (BASE_PLACEMENT_MAX_BLOCKS - BASE_PLACEMENT_MIN_BLOCKS);
            // Pitch 0 makes this a horizontal unit vector for the sampled bearing.
            final Vec3 dir = Vec3.directionFromRotation(0.0F, (float) bearing);
            final BlockPos columnPos =
                    BlockPos.containing(
                            base.getX() + 0.5D + dir.x * distance,
                            base.getY(),
                            base.getZ() + 0.5D + dir.z * distance);
            // Columns in unloaded chunks are skipped instead of loading them for a probe.
            if (!level.hasChunkAt(columnPos)) {
                continue;
            }
            final int topY = base.getY() + (int) MAX_VERTICAL_DISTANCE;
            final int bottomY = base.getY() - (int) MAX_VERTICAL_DISTANCE;
            BlockPos candidate = null;
            // Scans top-down so the highest valid spot in the 7-block window wins.
            for (int y = topY; y >= bottomY; y--) {
                final BlockPos scanPos = new BlockPos(columnPos.getX(), y, columnPos.getZ());
                if (isValidDoorSpot(level, scanPos, requireSky)) {
                    candidate = scanPos;
                    break;
                }
            }
            if (candidate == null) {
                continue;
            }

            final Vec3 doorEye = doorEye(candidate);
            if (playerEye.distanceTo(doorEye) < DISTANCE_MIN_BLOCKS) {
                continue;
            }

            // Rechecked because the final spot is block-aligned and raised by DOOR_EYE_Y_OFFSET,
            // so it can drift from the sampled distance; the bounds allow a tiny tolerance at 12
            // and 32.
            final double distFromBase =
                    Math.sqrt(Vec3.atCenterOf(base).distanceToSqr(doorEye));
            if (distFromBase < 11.999999D
                    || distFromBase > 32.000001D) {
                continue;
            }

            if (WatcherSightingEvent.isDestinationVisible(player, doorEye, level)) {
                continue;
            }

            if (hasClearVisualLine(player, playerEye, doorEye, level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A command visit only records its dimension and starts inside the hall, since
     * startCommandVisit has already teleported the player. Otherwise the door spot is checked
     * again without the sky rule, because the world may have changed since canStart; if it fails,
     * the event finishes and cancels.
     */
    @Override
    protected void onStart(EventContext ctx) {
        final ServerLevel level = ctx.level();
        if (commandMode) {

            dimensionKey = level != null ? level.dimension() : null;
            // resetHallVisitState clears visited, so visited must be set after this call.
            resetHallVisitState();
            visited = true;
            return;
        }
        final ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (level == null
                || player == null
                || doorPos == null
                || !isValidDoorSpot(level, doorPos, false)) {
            finished = true;
            cancel(ctx);
            return;
        }
        dimensionKey = level.dimension();

        // The door must be placed and registered before the first tick, because onTick ends the
        // event once isOwnedDoor fails.
        placeDoor(level, player, doorPos);

        if (ctx.persistentState() != null) {
            // Counts toward MAX_DOORS_PER_ARC as soon as the door exists, whether or not it is
            // ever used.
            ctx.persistentState().recordBedrockDoorPlacement();
        }
        ACTIVE_DOORS.register(dimensionKey, doorPos, this);

        BedrockHall.preloadDestination(level);
        destinationPreloaded = true;
        resetHallVisitState();
    }

    /**
     * Returns every per-visit flag and counter to its starting value; the sampled watcher and
     * glitch delays are kept.
     */
    private void resetHallVisitState() {
        seenTicks = 0;
        noticed = false;
        visited = false;
        returned = false;
        unused = false;
        finished = false;
        voidFogActive = false;
        blackoutActive = false;
        watcherSpawned = false;
        watcherSeen = false;
        watcherSeenTicks = 0;
        ticksSinceWatcherSpawn = -1;
        ticksSinceSeen = 0;
        ticksInside = 0;
        watcherUuid = null;
        doorOpened = false;
        unusedTicks = 0;
        lastPlayerPos = null;
    }

    /**
     * Advances one phase per tick. Before the visit, it tracks noticing, the door opening,
     * crossing the doorway and timeouts. After the visit, it counts hall ticks, spawns and watches
     * the watcher, and sends the player home on the hard cap, the unseen timeout or the glitch
     * delay.
     */
    @Override
    protected void onTick(EventContext ctx) {
        final ServerLevel level = ctx.level();
        if (level == null || dimensionKey == null || (doorPos == null && !commandMode)) {
            finished = true;
            return;
        }
        final ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        // An offline target skips the tick without finishing, so none of this event's own counters
        // advance meanwhile.
        if (player == null) {
            return;
        }
        if (!player.isAlive()) {
            finished = true;
            return;
        }
        if (!visited) {
            // A door that was broken, replaced or taken over by another registration ends the
            // event; removeDoorSilently still unregisters the position.
            if (!isOwnedDoor(level)) {
                removeDoorSilently(level);
                finished = true;
                return;
            }
            final Vec3 doorEye = doorEye(doorPos);

            // Noticing happens at most once and adds one progression point; seenTicks only grows
            // while the player is within range and isDestinationVisible reports the door visible.
            if (!noticed && player.distanceToSqr(doorEye) <= NOTICE_DISTANCE * NOTICE_DISTANCE) {
                if (WatcherSightingEvent.isDestinationVisible(player, doorEye, level)) {
                    seenTicks++;
                    if (seenTicks >= NOTICE_TICKS_REQUIRED) {
                        noticed = true;
                        DebugLog.perception(player, "bedrock_door noticed", "seen");

                        ctx.persistentState().addProgression(1L, EVENT_ID);
                    }
                }
            }
            final BlockState state = level.getBlockState(doorPos);
            if (state.hasProperty(DoorBlock.OPEN) && state.getValue(DoorBlock.OPEN)) {
                doorOpened = true;
            }
            final Vec3 playerPos = player.position();
            // On the first tick there is no earlier position, so the segment has zero length and
            // only the containment test can trigger.
            final Vec3 previousPos = lastPlayerPos != null ? lastPlayerPos : playerPos;
            lastPlayerPos = playerPos;
            // startTrip runs only after the door was opened and the doorway crossed. If it fails,
            // the door stays and the phase continues.
            if (doorOpened
                    && passesThroughDoorway(previousPos, playerPos, doorPos)
                    && startTrip(level, player, ctx.persistentState())) {

                // Runs after the teleport: the visit is recorded, fog and blackout switch on, and
                // the door is removed.
                recordVisit(ctx);
                sendVoidFog(level, player, true);
                sendBlackout(player, true);
                removeDoorSilently(level);
                return;
            }

            if (player.distanceToSqr(doorEye) > NOTICE_DISTANCE * NOTICE_DISTANCE) {
                unusedTicks++;
            }
            // Either limit ends the event unused, for example 6000 ticks spent more than 24 blocks
            // away, or 18000 ticks since the event started.
            if (unusedTicks >= UNUSED_TIMEOUT_TICKS
                    || ticksActive() >= DOOR_HARD_CAP_TICKS) {
                removeDoorSilently(level);
                unused = true;
                finished = true;
            }
            return;
        }

        // No return point left means the player already went home some other way.
        if (!ctx.persistentState().hasPlayerReturnPoint(player.getUUID())) {
            returned = true;
            finished = true;
            return;
        }
        // Counts from 0, which recordVisit set on entry, so the hard cap is checked before any
        // watcher logic.
        ticksInside++;
        if (hardCapReached(ticksInside)) {
            returnFromHall(level, player, ctx);
            return;
        }
        // Spawning is retried every tick once the delay has passed, because spawnWatcherWhenHidden
        // gives up while the spot is visible.
        if (!watcherSpawned) {
            if (ticksInside >= watcherDelayTicks) {
                spawnWatcherWhenHidden(level, player);
            }
            return;
        }
        ticksSinceWatcherSpawn++;
        final WatcherEntity watcher = resolveWatcher(level);
        // A watcher that cannot be resolved, for example because it is unloaded, simply adds no
        // sighting ticks; the unseen timeout still runs.
        if (!watcherSeen) {
            if (watcher != null && isWatcherInView(player, watcher, level)) {
                watcherSeenTicks++;
                if (watcherSeenTicks >= WATCHER_SEEN_TICKS_REQUIRED) {
                    watcherSeen = true;
                    ticksSinceSeen = 0;
                    DebugLog.perception(player, "hall watcher seen", "seen");
                }
            }
            if (!watcherSeen && shouldReturnUnseen(ticksSinceWatcherSpawn)) {
                DebugLog.perception(player, "hall watcher", "unseen timeout");
                returnFromHall(level, player, ctx);
            }
            return;
        }
        // After the sighting, the player is returned once the glitch delay passes, 5 to 10 ticks
        // later.
        ticksSinceSeen++;
        if (shouldReturnAfterSeen(ticksSinceSeen, glitchDelayTicks)) {
            returnFromHall(level, player, ctx);
        }
    }

    @Override

    protected boolean isComplete(EventContext ctx) {
        // Set by each path that ends the event: timeouts, a lost door, a dead player and every
        // return.
        return finished;
    }

    /**
     * Acts only for a player who entered the hall and was not yet sent back. They are returned
     * only if their return point still exists, which the death handler clears.
     */
    @Override

    protected void onComplete(EventContext ctx) {
        if (!visited || returned || ctx == null || ctx.level() == null || targetPlayerUuid == null) {
            return;
        }
        final ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        if (player != null && ctx.persistentState().hasPlayerReturnPoint(player.getUUID())) {
            returnFromHall(ctx.level(), player, ctx);
        }
    }

    /**
     * Undoes the event's effects in order: the watcher is discarded, fog and blackout are switched
     * off if they are active, and the door is removed or unregistered. The preload is released
     * only in the overworld. Identifiers and some flags are cleared, while noticed and visited
     * keep their values.
     */
    @Override

    protected void onCleanup(EventContext ctx) {
        final ServerLevel level = ctx != null ? ctx.level() : null;
        if (level != null) {
            discardWatcher(level);
        }
        if (voidFogActive && level != null) {
            sendVoidFog(level, EventPlayers.resolve(level, targetPlayerUuid), false);
        }
        voidFogActive = false;
        if (blackoutActive && level != null) {
            sendBlackout(EventPlayers.resolve(level, targetPlayerUuid), false);
        }
        blackoutActive = false;
        // A door in another dimension than the cleanup level cannot be removed here, so only its
        // registry entry is dropped.
        if (doorPos != null && dimensionKey != null) {
            if (level != null && level.dimension().equals(dimensionKey)) {
                removeDoorSilently(level);
            } else {
                ACTIVE_DOORS.unregister(dimensionKey, doorPos);
            }
        }
        if (destinationPreloaded && level != null && level.dimension() == Level.OVERWORLD) {
            BedrockHall.releaseDestination(level);
        }
        destinationPreloaded = false;
        doorPos = null;
        targetPlayerUuid = null;
        dimensionKey = null;
        seenTicks = 0;
        returned = false;
        unused = false;
    }

    @Override

    public OptionalInt cooldownOverrideTicks() {
        // Tells the base class whether the player confirmed the event by noticing the door or
        // visiting the hall.
        return retryCooldownIfUnconfirmed(noticed || visited);
    }

    @Override

    public boolean isPriorityPick() {
        // Without a context this event always asks to be picked first.
        return true;
    }

    @Override

    public boolean isPriorityPick(EventContext ctx) {
        // With a context it asks for priority until isDone holds; a missing context or persistent
        // state counts as not done.
        return ctx == null
                || ctx.persistentState() == null
                || !isDone(ctx.persistentState());
    }

    /**
     * Marks the hall as visited in the saved data, which makes later canStart calls refuse with
     * ALREADY_VISITED, and adds two progression points. It then samples the watcher and glitch
     * delays for this visit and clears the hall counters.
     */
    private void recordVisit(EventContext ctx) {
        visited = true;
        ctx.persistentState().setBedrockHallVisited(true);

        ctx.persistentState().addProgression(2L, EVENT_ID);
        watcherDelayTicks = sampleWatcherDelay(ctx.random());
        glitchDelayTicks = sampleGlitchDelay(ctx.random());
        ticksInside = 0;
        ticksSinceWatcherSpawn = -1;
        watcherSpawned = false;
        watcherSeen = false;
        watcherSeenTicks = 0;
        ticksSinceSeen = 0;
        watcherUuid = null;
    }

    /**
     * Skips null or disconnected players without touching voidFogActive. Otherwise the fog is
     * cleared above the natural bedrock floor bottom, or above the maximum build height when that
     * is absent. A send failure is logged at debug, and the flag is still set to the requested
     * state.
     */
    @SuppressWarnings("deprecation")
    private void sendVoidFog(ServerLevel level, ServerPlayer player, boolean active) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        final int clearAboveY =
                level != null
                        ? BedrockHall.naturalBedrockFloorBottom(level).orElse(level.getMaxBuildHeight())
                        : 0;
        try {
            voidFogSender.send(player, active, clearAboveY, VOID_FOG_DURATION_TICKS);
        } catch (Throwable t) {
            LOGGER.debug(
                    "UEF: could not send the void fog state to {}; the client keeps its failsafes",
                    player.getGameProfile().getName(),
                    t);
        }
        voidFogActive = active;
    }

    /**
     * Uses a fixed duration of 40 ticks. As with the fog, a failed send is logged and
     * blackoutActive still takes the requested value.
     */
    private void sendBlackout(ServerPlayer player, boolean active) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        try {
            blackoutSender.send(player, active, 40);
        } catch (Throwable t) {
            LOGGER.debug(
                    "UEF: could not send the hall blackout to {}; the client keeps its failsafes",
                    player.getGameProfile().getName(),
                    t);
        }
        blackoutActive = active;
    }

    /**
     * Builds the watcher first because its eye position is needed for the sight test. If the
     * player could see it, the unspawned entity is discarded and onTick tries again next tick.
     * Only a watcher added to the world sets watcherSpawned and starts the unseen timer at 0.
     */
    private void spawnWatcherWhenHidden(ServerLevel level, ServerPlayer player) {
        final BlockPos spot =
                BedrockHall.localToWorld(
                        level, WATCHER_LOCAL_X, WATCHER_LOCAL_Y, WATCHER_LOCAL_Z);
        final WatcherEntity watcher =
                WatcherEntity.createLookingAt(
                        level, Vec3.atBottomCenterOf(spot), player, this);
        if (watcher == null) {
            return;
        }

        // Fixes the facing given at creation, keeps the watcher still and tracking the player, and
        // stops it removing itself, so only this event discards it.
        watcher.snapFacing(watcher.getYRot(), watcher.getXRot());
        watcher.setStaticMode(true);
        watcher.setTrackPlayer(true);
        watcher.setSelfDiscardDisabled(true);

        // Only spawn while the player cannot see the spot; otherwise retry next tick.
        if (WatcherSightingEvent.isDestinationVisible(player, watcher.getEyePosition(), level)) {
            watcher.discard();
            return;
        }
        level.addFreshEntity(watcher);
        watcherUuid = watcher.getUUID();
        watcherSpawned = true;
        ticksSinceWatcherSpawn = 0;
    }

    /**
     * Looks the watcher up by UUID each time instead of holding the entity; an unloaded or
     * replaced entity yields null.
     */
    private WatcherEntity resolveWatcher(ServerLevel level) {
        if (level == null || watcherUuid == null) {
            return null;
        }
        final Entity entity = level.getEntity(watcherUuid);
        return entity instanceof WatcherEntity watcher ? watcher : null;
    }

    private void discardWatcher(ServerLevel level) {
        final WatcherEntity watcher = resolveWatcher(level);
        if (watcher != null) {
            watcher.discard();
        }
        // Cleared even when no entity was found, so later lookups stop.
        watcherUuid = null;
    }

    /**
     * The order is: remove the watcher, switch off fog and blackout, play the glitch, then
     * teleport home. The return and finish flags are set last, which lets onComplete skip a second
     * return.
     */
    private void returnFromHall(ServerLevel level, ServerPlayer player, EventContext ctx) {
        discardWatcher(level);
        sendVoidFog(level, player, false);
        sendBlackout(player, false);
        triggerGlitch(player, ctx.random());
        BedrockHall.returnHome(level, player, ctx.persistentState());
        returned = true;
        finished = true;
    }

    /**
     * The glitch packet, the dark burst and the chime each sit in their own try block, so one
     * failure does not stop the rest. The payload gets a fresh random seed from random.nextLong.
     */
    private void triggerGlitch(ServerPlayer player, RandomSource random) {
        if (player == null) {
            return;
        }

        try {
            glitchSender.send(
                    player,
                    new StrangeScreenshotPayload(
                            player.getGameProfile().getName(), random.nextLong(), true));
        } catch (Throwable t) {
            LOGGER.debug(
                    "UEF: could not send the hall glitch to {}",
                    player.getGameProfile().getName(),
                    t);
        }

        try {
            darkBurstPlayer.play(player, ModSounds.CRASH_BURST_DARK.get());
            DebugLog.sound(
                    player,
                    ModSounds.CRASH_BURST_DARK.get(),
                    SoundSource.MASTER,
                    player.position(),
                    DARK_BURST_VOLUME);
        } catch (Throwable t) {
            LOGGER.debug(
                    "UEF: could not play the hall burst for {}",
                    player.getGameProfile().getName(),
                    t);
        }

        try {
            final SoundEvent returnSound = SoundEvents.AMETHYST_BLOCK_CHIME;
            player.playNotifySound(
                    returnSound,
                    SoundSource.MASTER,
                    RETURN_SOUND_VOLUME,
                    RETURN_SOUND_PITCH);
            DebugLog.sound(
                    player,
                    returnSound,
                    SoundSource.MASTER,
                    player.position(),
                    RETURN_SOUND_VOLUME);
        } catch (Throwable t) {
            LOGGER.debug(
                    "UEF: could not play the hall return sound for {}",
                    player.getGameProfile().getName(),
                    t);
        }
    }

    /**
     * Saves the return point before building the hall. If the hall cannot be placed, the return
     * point is cleared again so the login and death handlers find nothing pending. Fall distance
     * is zeroed before and after the teleport.
     */
    public static boolean startTrip(
            ServerLevel level, ServerPlayer player, EventDirectorSavedData data) {
        if (level == null || player == null || data == null) {
            return false;
        }
        BedrockHall.saveReturnPoint(data, player);
        if (!BedrockHall.placeIfNeeded(level, data)) {
            data.clearPlayerReturnPoint(player.getUUID());
            return false;
        }
        final Vec3 arrival = BedrockHall.arrivalPosition(level);
        player.fallDistance = 0.0F;
        player.teleportTo(level, arrival.x, arrival.y, arrival.z, BedrockHall.ARRIVAL_YAW, BedrockHall.ARRIVAL_PITCH);

        player.fallDistance = 0.0F;
        return true;
    }

    public static boolean returnHome(
            ServerLevel level, ServerPlayer player, EventDirectorSavedData data) {
        return BedrockHall.returnHome(level, player, data);
    }

    /**
     * Starts a hall visit without a door or the director. It preloads the destination and
     * teleports the player, releasing the preload if the trip fails. Any earlier command visit for
     * the player is ended before the new one is configured, initialised and stored. It returns
     * null on any failure.
     */
    public static BedrockDoorEvent startCommandVisit(
            ServerLevel level, ServerPlayer player, EventDirectorSavedData data) {
        if (level == null || player == null || data == null) {
            return null;
        }
        BedrockHall.preloadDestination(level);
        if (!startTrip(level, player, data)) {
            BedrockHall.releaseDestination(level);
            return null;
        }
        // Called after the teleport succeeds, so a failed start leaves an earlier visit running.
        endCommandVisit(player);
        final BedrockDoorEvent visit = new BedrockDoorEvent(createDefaultConfig());
        visit.commandMode = true;
        visit.targetPlayerUuid = player.getUUID();
        visit.watcherDelayTicks = sampleWatcherDelay(level.getRandom());
        visit.glitchDelayTicks = sampleGlitchDelay(level.getRandom());
        visit.destinationPreloaded = true;
        visit.driveInit(new EventContext(level, level.getRandom(), level.getGameTime(), data));
        COMMAND_VISITS.put(player.getUUID(), visit);
        visit.sendVoidFog(level, player, true);
        visit.sendBlackout(player, true);
        return visit;
    }

    /**
     * Removes the player's visit from the map and undoes its effects. The watcher, fog and preload
     * need the visit's level, resolved from dimensionKey, while the blackout is switched off even
     * without that level.
     */
    public static void endCommandVisit(ServerPlayer player) {
        if (player == null) {
            return;
        }
        final BedrockDoorEvent visit = COMMAND_VISITS.remove(player.getUUID());
        if (visit == null || player.getServer() == null) {
            return;
        }
        final ServerLevel level =
                visit.dimensionKey != null ? player.getServer().getLevel(visit.dimensionKey) : null;
        if (level != null) {
            visit.discardWatcher(level);
            if (visit.voidFogActive) {
                visit.sendVoidFog(level, player, false);
            }
            if (visit.destinationPreloaded) {
                BedrockHall.releaseDestination(level);
                visit.destinationPreloaded = false;
            }
        }
        if (visit.blackoutActive) {
            visit.sendBlackout(player, false);
        }
    }

    /**
     * Drives command visits after each server level tick. It iterates a copy of the entries so
     * they can be removed during the loop. A visit whose dimensionKey is still null is driven by
     * whichever level ticks.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (COMMAND_VISITS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final boolean arcs =
                EventDirectorManager.usesPlayerArcs(level.getServer());
        for (Map.Entry<UUID, BedrockDoorEvent> entry : new ArrayList<>(COMMAND_VISITS.entrySet())) {
            final BedrockDoorEvent visit = entry.getValue();
            if (visit.dimensionKey != null && !visit.dimensionKey.equals(level.dimension())) {
                continue;
            }
            // Uses the player's own arc director when the server uses player arcs, and otherwise
            // the level's shared director, to build the tick context.
            final EventDirector director =
                    arcs
                            ? EventDirectorManager.arcFor(level, entry.getKey())
                            : EventDirectorManager.getOrCreateDirector(level);
            // A failing visit is logged and the loop moves on, so one broken visit does not stop
            // the others.
            try {
                visit.driveTick(director.buildContext());
            } catch (Throwable t) {
                LOGGER.error("UEF: command bedrock hall visit failed for {}", entry.getKey(), t);
            }
            if (visit.state() == EventLifecycleState.FINISHED) {
                // The two-argument remove deletes the entry only while it still maps to this
                // visit, leaving a newer visit for the same player in place.
                COMMAND_VISITS.remove(entry.getKey(), visit);
            }
        }
    }

    /**
     * Clears both door halves only when this event still owns the door. Flag 3 notifies neighbours
     * and sends the change to clients. The registry entry is dropped whenever a position and
     * dimension are known, even if the block no longer matched; the return value says whether
     * blocks were cleared.
     */
    private boolean removeDoorSilently(ServerLevel level) {
        final boolean owned = isOwnedDoor(level);
        if (owned) {
            level.setBlock(doorPos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(doorPos.above(), Blocks.AIR.defaultBlockState(), 3);
            if (DebugLog.isEnabled()) {
                DebugLog.worldChange(
                        level,
                        EventPlayers.resolve(level, targetPlayerUuid),
                        "remove bedrock_door",
                        doorPos,
                        "allow_world_changes=" + ServerConfig.allowWorldChanges());
            }
        }
        if (dimensionKey != null && doorPos != null) {
            ACTIVE_DOORS.unregister(dimensionKey, doorPos);
        }
        return owned;
    }

    /**
     * Ownership needs all three: this instance registered in the level's dimension at doorPos, an
     * oak door at that spot, and the lower half there.
     */
    private boolean isOwnedDoor(ServerLevel level) {
        if (doorPos == null || dimensionKey == null) {
            return false;
        }
        if (ACTIVE_DOORS.get(level.dimension(), doorPos) != this) {
            return false;
        }
        final BlockState state = level.getBlockState(doorPos);
        return state.is(DOOR_BLOCK)
                && state.hasProperty(DoorBlock.HALF)
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /**
     * Places a closed door facing the player, or north when there is no player. The lower half is
     * set first, then the upper half is derived from it so both share facing and open state.
     */
    private static void placeDoor(ServerLevel level, ServerPlayer player, BlockPos lower) {
        if (level == null || lower == null) {
            return;
        }
        Direction facing = player != null ? facingTowards(player, lower) : Direction.NORTH;
        BlockState lowerState =
                DOOR_BLOCK
                        .defaultBlockState()
                        .setValue(DoorBlock.FACING, facing)
                        .setValue(DoorBlock.OPEN, false)
                        .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        level.setBlock(lower, lowerState, 3);
        level.setBlock(
                lower.above(),
                lowerState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                3);
        DebugLog.worldChange(
                level,
                player,
                "place bedrock_door",
                lower,
                "allow_world_changes=" + ServerConfig.allowWorldChanges());
    }

    /**
     * getNearest picks the dominant horizontal axis: a player offset by dx 5 and dz -2 gives EAST.
     */
    private static Direction facingTowards(ServerPlayer player, BlockPos lower) {
        final double dx = player.getX() - (lower.getX() + 0.5D);
        final double dz = player.getZ() - (lower.getZ() + 0.5D);
        return Direction.getNearest(dx, 0.0D, dz);
    }

    /**
     * Counts the step as a pass when it ends inside the box or its segment crosses it, so a fast
     * move through the doorway between two ticks is still caught.
     */
    public static boolean passesThroughDoorway(Vec3 from, Vec3 to, BlockPos lower) {
        // The box reaches half a block below the door so stepping down through it still counts.
        final AABB doorway =
                new AABB(
                        lower.getX(),
                        lower.getY() - DOORWAY_STEP_DOWN,
                        lower.getZ(),
                        lower.getX() + 1,
                        lower.getY() + 2,
                        lower.getZ() + 1);
        // For a door at Y 64, the box spans Y 63.5 to 66 over the single block column.
        return doorway.contains(to) || doorway.clip(from, to).isPresent();
    }

    /**
     * Centre of the lower block, raised by DOOR_EYE_Y_OFFSET.
     */
    private static Vec3 doorEye(BlockPos lower) {
        return new Vec3(
                lower.getX() + 0.5D, lower.getY() + DOOR_EYE_Y_OFFSET, lower.getZ() + 0.5D);
    }

    /**
     * Needs air in the door's two blocks and the block above them, natural ground that is not
     * crafted, open sky when required, and a place where an oak door can survive. No crafted block
     * may sit beside either half in the four horizontal directions.
     */
    public static boolean isValidDoorSpot(ServerLevel level, BlockPos lower, boolean requireSky) {
        if (level == null || lower == null) {
            return false;
        }
        final BlockPos upper = lower.above();
        if (!level.getBlockState(lower).isAir() || !level.getBlockState(upper).isAir()) {
            return false;
        }
        if (!level.getBlockState(upper.above()).isAir()) {
            return false;
        }

        final BlockState ground = level.getBlockState(lower.below());
        if (!TracesEvent.isNaturalBlock(ground) || TracesEvent.isCraftedBlock(ground)) {
            return false;
        }
        if (requireSky && !level.canSeeSky(lower)) {
            return false;
        }
        if (!DOOR_BLOCK.defaultBlockState().canSurvive(level, lower)) {
            return false;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (TracesEvent.isCraftedBlock(level.getBlockState(lower.relative(direction)))) {
                return false;
            }
            if (TracesEvent.isCraftedBlock(level.getBlockState(upper.relative(direction)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clips against VISUAL block shapes; targetPos is passed to LineOfSight.reaches along with the
     * player.
     */
    private static boolean hasClearVisualLine(
            ServerPlayer player, Vec3 from, Vec3 to, ServerLevel level, BlockPos targetPos) {
        return LineOfSight.reaches(
                level, from, to, ClipContext.Block.VISUAL, player, targetPos);
    }

    /**
     * Runs a full sky-required pass and falls back to a pass without that rule only if it finds
     * nothing.
     */
    private static BlockPos findPlacementUnderSkyFirst(
            ServerPlayer player, ServerLevel level, RandomSource random) {
        final BlockPos underSky = findPlacement(player, level, random, true);
        return underSky != null ? underSky : findPlacement(player, level, random, false);
    }

    /**
     * Samples 10 to 20 blocks into the half circle behind the player's facing and scans 3 blocks
     * above and below their feet. The same visibility and clear-line rules as the base search
     * decide acceptance.
     */
    private static BlockPos findPlacement(
            ServerPlayer player, ServerLevel level, RandomSource random, boolean requireSky) {
        final float playerYaw = player.getYRot();
        final double playerY = player.getY();
        final Vec3 playerEye = player.getEyePosition();
        for (int attempt = 0; attempt < PLACEMENT_SAMPLE_ATTEMPTS; attempt++) {
            // Sample behind the player, relative to where they are facing.
            final double bearing =
                    BEARING_MIN_DEGREES
                            + random.nextDouble()
                                    * (BEARING_MAX_DEGREES - BEARING_MIN_DEGREES);
            final double distance =
                    DISTANCE_MIN_BLOCKS
                            + random.nextDouble() * (DISTANCE_MAX_BLOCKS - DISTANCE_MIN_BLOCKS);
            // With yaw 0 and a bearing of 180, the sample lies straight behind the player;
            // bearings of 90 and 270 fall to either side.
            final double sampleYaw = playerYaw + bearing;
            final Vec3 dir = Vec3.directionFromRotation(0.0F, (float) sampleYaw);
            final double targetX = player.getX() + dir.x * distance;
            final double targetZ = player.getZ() + dir.z * distance;
            final BlockPos columnPos = BlockPos.containing(targetX, playerY, targetZ);
            if (!level.hasChunkAt(columnPos)) {
                continue;
            }
            final int topY = Mth.floor(playerY) + (int) MAX_VERTICAL_DISTANCE;
            final int bottomY = Mth.floor(playerY) - (int) MAX_VERTICAL_DISTANCE;
            BlockPos candidate = null;
            for (int y = topY; y >= bottomY; y--) {
                final BlockPos scanPos = new BlockPos(columnPos.getX(), y, columnPos.getZ());
                if (isValidDoorSpot(level, scanPos, requireSky)) {
                    candidate = scanPos;
                    break;
                }
            }
            if (candidate == null) {
                continue;
            }

            final Vec3 doorEye = doorEye(candidate);
            if (WatcherSightingEvent.isDestinationVisible(player, doorEye, level)) {
                continue;
            }

            if (hasClearVisualLine(player, playerEye, doorEye, level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Maps a click on either half to the lower position. A door is returned only if it is
     * registered there and an oak door block is still at the lower position.
     */
    private static BedrockDoorEvent resolveRegisteredDoor(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        final BlockState state = level.getBlockState(pos);
        BlockPos lower = pos;
        if (state.is(DOOR_BLOCK)
                && state.hasProperty(DoorBlock.HALF)
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            lower = pos.below();
        }
        final BedrockDoorEvent door = ACTIVE_DOORS.get(level.dimension(), lower);
        if (door == null) {
            return null;
        }
        if (!level.getBlockState(lower).is(DOOR_BLOCK)) {
            return null;
        }
        return door;
    }

    /**
     * Registered doors cannot be broken, and blocks that BedrockHall marks as protected are also
     * kept from being broken.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final BedrockDoorEvent door = resolveRegisteredDoor(level, event.getPos());
        if (door != null) {

            event.setCanceled(true);
            return;
        }
        if (BedrockHall.isProtected(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only placements by players are blocked in the protected hall area; other entities may still
     * place blocks there.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer && BedrockHall.isProtected(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only ender pearl and chorus fruit teleports are cancelled, and only for players inside the
     * hall; other teleport kinds pass through.
     */
    @SubscribeEvent
    public static void onEscapeTeleport(EntityTeleportEvent event) {
        if (!(event instanceof EntityTeleportEvent.EnderPearl)
                && !(event instanceof EntityTeleportEvent.ChorusFruit)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level() instanceof ServerLevel level
                && BedrockHall.isInsideHall(level, player.position())) {
            event.setCanceled(true);
        }
    }

    /**
     * A player who logs in with a pending return point is sent home using the overworld saved data
     * for their UUID.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        final MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        final ServerLevel overworld = server.overworld();
        final EventDirectorSavedData data =
                EventDirectorManager.savedDataFor(overworld, player.getUUID());
        if (!data.hasPlayerReturnPoint(player.getUUID())) {
            return;
        }
        LOGGER.info(
                "UEF: {} logged in while the trip home was pending; returning them before anything else",
                player.getGameProfile().getName());
        BedrockHall.returnHome(overworld, player, data);
    }

    /**
     * Dropping the return point here leaves nothing for onComplete or the login handler to act on,
     * so the player respawns normally.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        final MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        final EventDirectorSavedData data =
                EventDirectorManager.savedDataFor(server.overworld(), player.getUUID());
        if (!data.hasPlayerReturnPoint(player.getUUID())) {
            return;
        }
        data.clearPlayerReturnPoint(player.getUUID());
        LOGGER.info(
                "UEF: {} died with a pending trip home; the return point was cleared for a normal respawn",
                player.getGameProfile().getName());
    }
}
