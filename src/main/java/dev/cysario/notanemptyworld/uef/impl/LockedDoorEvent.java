package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.network.LockedDoorPayload;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * <p><b>The Locked Door</b>. While the player is inside their home, the next
 * closed, hand-openable door near that home they reach for refuses to open.
 * The door rattles and stays shut, and a breath is heard from the other side
 * of it; after a short hold the moment ends.
 *
 * <p>The "other side" of the door is just the spot behind it, derived from
 * where the player stands. The server-wide {@link #ARMED} map lets
 * {@code onRightClickBlock} find the player's armed event without scanning
 * every live instance.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class LockedDoorEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "locked_door");

    /** Horizontal radius around the player searched for a door. */
    public static final int DOOR_SEARCH_RADIUS_XZ = 16;

    /** Vertical radius for the same search. */
    public static final int DOOR_SEARCH_RADIUS_Y = 6;

    /** Arm window sent to the client when the door is armed. */
    public static final int ARM_WINDOW_TICKS = 300 * 20;

    /** Length of the rattling hold. */
    public static final int HOLD_TICKS = 40;

    /** Hold tick at which the breath is heard from behind the door. */
    public static final int BREATH_DELAY_TICKS = 12;

    /** How far past the door, horizontally, the other side lies; the breath is
     *  heard from there. */
    public static final double OTHER_SIDE_DISTANCE = 1.6;

    /** Only doors within this distance of the player's confirmed home count. */
    public static final double HOME_DOOR_RADIUS = 32.0;

    /** Where we are in the beat. */
    public enum Stage {
        /** Waiting for the player to reach for the door. */
        ARMED,
        /** The door is rattling and shut; the unseen breath waits behind it. */
        HOLDING,
        /** The moment is over. */
        FINISHED
    }

    /** Server-wide index so the interact hook resolves the player in O(1)
     *  instead of scanning every live instance. Entries live from
     *  {@code onStart} until cleanup. */
    private static final Map<UUID, LockedDoorEvent> ARMED = new ConcurrentHashMap<>();

    private UUID targetPlayerUuid;

    private Stage stage = Stage.ARMED;

    /** The lower half of the door being held; {@code null} while armed. */
    private BlockPos heldDoor;

    /** The unseen spot behind the door - the breath plays here. */
    private Vec3 otherSide;

    private int holdTicks;

    /** Set once the player has reached for a door and the hold began. */
    private boolean tried;

    public LockedDoorEvent(EventConfig config) {
        super(config);
    }

    // ── identity ─────────────────────────────────────────────────────────

    public static boolean isHandOpenableClosedDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock door
                && door.type().canOpenByHand()
                && !state.getValue(DoorBlock.OPEN);
    }

    public static BlockPos lowerHalf(BlockPos clicked, BlockState state) {
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? clicked.below()
                : clicked;
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                8,
                EventCategory.CONCURRENT,
                36_000,
                6_080,
                6_080,
                Optional.of(Level.OVERWORLD),
                1,
                4L,
                List.of(EventCondition.progressionAtLeast(4L)));
    }

    /** The "other side" of a door: straight back from the player, through the
     *  doorway, a horizontal-only {@code distance} past its center, one block
     *  up. */
    public static Vec3 otherSideOf(BlockPos lowerHalf, Vec3 playerPos, double distance) {
        Vec3 center = Vec3.atBottomCenterOf(lowerHalf);
        Vec3 direction = new Vec3(center.x - playerPos.x, 0, center.z - playerPos.z);
        // A player standing right at the door's center gives a near-zero direction; any fixed axis
        // avoids normalizing a zero vector.
        if (direction.lengthSqr() < 1.0e-4) {
            direction = new Vec3(1, 0, 0);
        }
        // Example: door center (10.5, 64, 5.5), player at (8.5, 64, 5.5): direction (1, 0, 0), so
        // the breath plays at (12.1, 65, 5.5).
        return center.add(direction.normalize().scale(distance)).add(0, 1, 0);
    }

    // ── start gates ──────────────────────────────────────────────────────

    @Override
    public int weightPercentAt(EventContext ctx) {
        // More likely once the finale is complete.
        return ctx.persistentState().isFinaleComplete() ? 200 : 60;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false;
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }
        // Seeds the refusal reason so a world with no players still reports why nothing started.
        noteRefusal("no player");
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (!player.isAlive() || player.isSpectator()) {
                noteRefusal("player is not alive");
                continue;
            }
            // One armed event per player: a second instance for the same player would leave two
            // holders racing for one ARMED entry.
            if (ARMED.containsKey(player.getUUID())) {
                noteRefusal("a locked door is already waiting for this player");
                continue;
            }
            if (!BaseTracker.getInstance().isInsideHome(player.getUUID())) {
                noteRefusal("player is not inside home");
                continue;
            }
            if (DoorSoundEvent.findDoor(
                            level,
                            player.blockPosition(),
                            DOOR_SEARCH_RADIUS_XZ,
                            DOOR_SEARCH_RADIUS_Y)
                    == null) {
                noteRefusal("no door near the player");
                continue;
            }
            // The chosen player is kept so onStart can arm the event for exactly the one who
            // passed every gate.
            targetPlayerUuid = player.getUUID();
            return true;
        }
        return false;
    }

    // ── lifecycle ────────────────────────────────────────────────────────

    @Override
    protected void onStart(EventContext ctx) {
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // The player may have left between canStart and onStart; finishing at once skips arming
        // and never enters ARMED.
        if (player == null) {
            stage = Stage.FINISHED;
            return;
        }
        stage = Stage.ARMED;
        ARMED.put(targetPlayerUuid, this);
        // The arm payload carries no door yet, so the position is a placeholder.
        ModNetwork.send(player, new LockedDoorPayload(true, BlockPos.ZERO, ARM_WINDOW_TICKS));
    }

    /**
     * Starts the hold when the armed player reaches for a closed door near
     * home, and keeps the held door shut for the rest of the hold.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LockedDoorEvent armed = ARMED.get(player.getUUID());
        if (armed == null) {
            return;
        }
        BlockState state = event.getLevel().getBlockState(event.getPos());
        // Iron-type doors that need redstone are ignored here, so the event stays armed and waits
        // for a door the player could open by hand.
        if (!(state.getBlock() instanceof DoorBlock door) || !door.type().canOpenByHand()) {
            return;
        }
        // Both halves map to the lower block, so clicking the top or bottom of the held door
        // matches heldDoor the same way.
        BlockPos lower = lowerHalf(event.getPos(), state);
        // The hold begins only once per event, on a closed door near home; after that the stage is
        // HOLDING and this branch is skipped, so a second door cannot take over.
        if (armed.stage == Stage.ARMED
                && !state.getValue(DoorBlock.OPEN)
                && isNearHome(player, lower)) {
            armed.hold(player, lower);
        }
        // Any reach at the held door is cancelled on the server and rattles.
        if (armed.stage == Stage.HOLDING && lower.equals(armed.heldDoor)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            FootstepsEvent.playSound(
                    player,
                    SoundEvents.CHEST_LOCKED,
                    SoundSource.BLOCKS,
                    Vec3.atCenterOf(lower.above()),
                    0.9F,
                    0.8F + player.getRandom().nextFloat() * 0.2F,
                    player.getRandom(),
                    EVENT_ID);
        }
    }

    /** Only doors within the confirmed home radius count; no confirmed home
     *  yet means no door. */
    public static boolean isNearHome(ServerPlayer player, BlockPos door) {
        // Compares squared distances, so 32 blocks means distSqr up to 1024.
        return BaseTracker.getInstance()
                .getConfirmedHome(player.getUUID())
                .map(home -> home.distSqr(door) <= HOME_DOOR_RADIUS * HOME_DOOR_RADIUS)
                .orElse(false);
    }

    private void hold(ServerPlayer player, BlockPos door) {
        stage = Stage.HOLDING;
        heldDoor = door;
        holdTicks = 0;
        tried = true;
        otherSide = otherSideOf(door, player.position(), OTHER_SIDE_DISTANCE);
        ModNetwork.send(player, new LockedDoorPayload(false, door, HOLD_TICKS));
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // A dead or departed player ends the beat in any stage.
        if (player == null || !player.isAlive()) {
            stage = Stage.FINISHED;
            return;
        }
        if (stage != Stage.HOLDING) {
            return;
        }
        holdTicks++;
        // Equality fires the breath exactly once, on the 12th hold tick of 40.
        if (holdTicks == BREATH_DELAY_TICKS) {
            FootstepsEvent.playSound(
                    player,
                    ModSounds.BREATHING.get(),
                    SoundSource.HOSTILE,
                    otherSide,
                    0.5F,
                    0.9F,
                    ctx.random(),
                    EVENT_ID);
        }
        // The hold ends on its 40th tick, about two seconds; the zero-length payload releases the
        // client.
        if (holdTicks >= HOLD_TICKS) {
            ModNetwork.send(player, new LockedDoorPayload(false, BlockPos.ZERO, 0));
            stage = Stage.FINISHED;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return stage == Stage.FINISHED;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (tried) {
            // The player laid hands on the door: the beat landed.
            ctx.persistentState().addProgression(1, EVENT_ID);
        }
    }

    // ── cooldown ─────────────────────────────────────────────────────────

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // An event that never reached the hold gets the retry cooldown, not the full one, so a
        // player who never touched a door is offered it again sooner.
        return retryCooldownIfUnconfirmed(tried);
    }

    /**
     * Releases this instance's armed entry and, if the beat did not finish,
     * tells the client to stand down.
     */
    @Override
    protected void onCleanup(EventContext ctx) {
        if (targetPlayerUuid == null) {
            return;
        }
        // The two-argument remove drops the entry only if it still maps to this instance, so a
        // newer event armed for the same player keeps its own entry.
        ARMED.remove(targetPlayerUuid, this);
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // Only a beat cut short mid-way needs the stand-down; the FINISHED path has already sent
        // the same clear in onTick.
        if (player != null && (stage == Stage.ARMED || stage == Stage.HOLDING)) {
            ModNetwork.send(player, new LockedDoorPayload(false, BlockPos.ZERO, 0));
        }
    }

    // ── accessors ────────────────────────────────────────────────────────

    public void setTargetPlayer(ServerPlayer player) {
        this.targetPlayerUuid = player.getUUID();
    }

    public Stage getStage() {
        return stage;
    }

    public BlockPos getHeldDoor() {
        return heldDoor;
    }

    public boolean wasTried() {
        return tried;
    }
}
