package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A chest opens and closes out of the player's line of sight.
 *
 * <p>The lid opens with a sound and stays open until the player looks into
 * the chest (or until a timeout, which is the "ignored" case). Once checked,
 * the lid closes after a short delay with a closing sound. Progression only
 * grows once the chest was actually checked.</p>
 *
 * <p>The lid is animated with a {@code blockEvent}, which the client renders
 * like any other lid.</p>
 */
public class ChestOpenEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "chest_open");

    /** How close to the player a qualifying chest must be. */
    public static final int CHEST_SEARCH_RADIUS_XZ = 12;
    public static final int CHEST_SEARCH_RADIUS_Y = 4;

    /** Close enough to clearly be heard ("within earshot"). */
    public static final double CHEST_AUDIBLE_DISTANCE = 9.0;

    /** Three minutes to look. */
    public static final int WAIT_FOR_LOOK_TICKS = 20 * 60 * 3;
    /** Hard stop a little later, for a player who looked away and never looks back. */
    public static final int DURATION_TICKS = 4000;

    /** The lid is re-sent this often — a client loading the chunk mid-wait must not see a closed chest. */
    public static final int LID_REFRESH_TICKS = 40;

    /** After confirmation, the lid closes after a short delay — never instantly. */
    public static final int MIN_CLOSE_DELAY_TICKS = 20 * 2;
    /**
     * Close delay is 40 to 100 ticks inclusive (two to five seconds).
     */
    public static final int MAX_CLOSE_DELAY_TICKS = 20 * 5;

    public static final float CHEST_VOLUME = 1.0f;

    /** Vanilla's lid event: data {@code 1} opens, {@code 0} closes. */
    public static final int LID_EVENT = 1;

    public enum State {
        /** Lid open, waiting for someone to look into it. */
        OPEN_UNTIL_CHECKED,
        /** Confirmed; waiting to close the lid. */
        CLOSING,
        FINISHED
    }

    /**
     * Starts FINISHED so an event that never started reports complete.
     */
    private State state = State.FINISHED;
    private UUID targetPlayerUuid;
    private BlockPos chestPos;
    /** True from the opening {@code blockEvent} until the closing one. */
    private boolean lidOpen;
    private boolean checked;
    /** Whether the player heard the opening or closing sound. */
    private boolean heard;
    private int checkTicks;
    private int delayRemaining;
    private int refreshTicks;

    public ChestOpenEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                8,                     // weight
                EventCategory.CONCURRENT,
                20 * 60 * 15,          // cooldown: fifteen minutes
                DURATION_TICKS,       // min duration
                DURATION_TICKS,       // max duration
                Optional.of(Level.OVERWORLD),
                1,                     // max concurrent: one chest at a time
                0L,                    // no progression gate — available from the start
                List.of(EventCondition.progressionAtLeast(0L))
        );
    }

    public static boolean isClosedChest(ServerLevel level, BlockPos pos) {
        // An open count of 0 means no player currently has it open, so the event never animates a
        // chest someone is using.
        return level.getBlockState(pos).getBlock() instanceof ChestBlock
                && ChestBlockEntity.getOpenCount(level, pos) == 0;
    }

    /**
     * The nearest closed chest the player can't see, within the search box
     * and earshot — or null if there isn't one.
     */
    public static BlockPos findHiddenChest(ServerLevel level, Player player) {
        BlockPos center = player.blockPosition();
        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        // Box is 25 × 9 × 25 blocks around the player's feet, scanning 5625 positions per call.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-CHEST_SEARCH_RADIUS_XZ, -CHEST_SEARCH_RADIUS_Y, -CHEST_SEARCH_RADIUS_XZ),
                center.offset(CHEST_SEARCH_RADIUS_XZ, CHEST_SEARCH_RADIUS_Y, CHEST_SEARCH_RADIUS_XZ))) {
            if (!isClosedChest(level, pos)) {
                continue;
            }
            // Measured from the eye, so height affects earshot; 9 blocks means a squared limit of
            // 81.
            double distSq = Vec3.atCenterOf(pos).distanceToSqr(player.getEyePosition());
            // The cheap distance tests come before the line-of-sight test to skip ray checks on
            // far or non-nearer chests.
            if (distSq > CHEST_AUDIBLE_DISTANCE * CHEST_AUDIBLE_DISTANCE
                    || distSq >= nearestDistSq
                    // Never a chest the player can currently see.
                    || LineOfSight.inView(level, player, pos)) {
                continue;
            }
            nearestDistSq = distSq;
            // Copied because betweenClosed reuses one mutable position across iterations.
            nearest = pos.immutable();
        }
        return nearest;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        var level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }

        // Default refusal reason, replaced by a more specific one if any player is examined.
        noteRefusal("no player");
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (!player.isAlive() || player.isSpectator()) {
                noteRefusal("player is not alive");
                continue;
            }
            FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
            if (quiet != FootstepsEvent.QuietRefusal.NONE) {
                noteRefusal("not quiet: " + quiet.describe());
                continue;
            }

            BlockPos chest = findHiddenChest(level, player);
            if (chest == null) {
                noteRefusal("no closed chest out of view within earshot");
                continue;
            }
            // Chosen target and chest carry over to onStart, which rechecks them because the world
            // may change in between.
            targetPlayerUuid = player.getUUID();
            chestPos = chest;
            return true;
        }
        return false;
    }

    /** Opens or closes the lid with vanilla's lid block event and tracks the state. */
    private void setLid(ServerLevel level, boolean open) {
        // Sent with the chest's current block, so trapped chests animate too; data 1 opens, 0
        // closes.
        level.blockEvent(chestPos, level.getBlockState(chestPos).getBlock(), LID_EVENT, open ? 1 : 0);
        lidOpen = open;
    }

    @Override
    protected void onStart(EventContext ctx) {
        var level = ctx.level();
        var player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || chestPos == null || !isClosedChest(level, chestPos)) {
            cancel(ctx);
            return;
        }

        setLid(level, true);
        heard = false;
        // heard accumulates across the open and close sounds; either one being heard is enough.
        heard |= FootstepsEvent.playSound(player, SoundEvents.CHEST_OPEN,
                SoundSource.BLOCKS, Vec3.atCenterOf(chestPos),
                CHEST_VOLUME, 0.9f + ctx.random().nextFloat() * 0.1f,
                ctx.random(), EVENT_ID);

        state = State.OPEN_UNTIL_CHECKED;
        // delayRemaining doubles as the look timeout here and later as the close delay.
        delayRemaining = WAIT_FOR_LOOK_TICKS;
        refreshTicks = 0;
        checkTicks = 0;
        checked = false;
    }

    @Override
    protected void onTick(EventContext ctx) {
        var level = ctx.level();
        var player = EventPlayers.resolve(level, targetPlayerUuid);
        // Player gone or the chest no longer there: stop.
        if (player == null || !player.isAlive()
                || !(level.getBlockState(chestPos).getBlock() instanceof ChestBlock)) {
            state = State.FINISHED;
            return;
        }
        // Checked before the refresh, so the event never re-sends an open lid onto a chest a
        // player is using.
        if (ChestBlockEntity.getOpenCount(level, chestPos) > 0) {
            // A player opened it: counts as checked, and the close is theirs.
            checked = true;
            // Not closed by the event: the opener's own close will animate the lid.
            lidOpen = false;
            state = State.FINISHED;
            return;
        }
        // Keep-alive: re-send the open lid periodically.
        if (lidOpen && ++refreshTicks >= LID_REFRESH_TICKS) {
            refreshTicks = 0;
            setLid(level, true);
        }

        switch (state) {
            case OPEN_UNTIL_CHECKED -> {
                // The player has to keep looking at the chest for a moment to count as checking it.
                if (LineOfSight.looksAtBlock(level, player, chestPos, null, 25.0, 24.0)) {
                    // Ten consecutive ticks, half a second, of looking confirm the check.
                    if (++checkTicks >= 10) {
                        checked = true;
                        state = State.CLOSING;
                        delayRemaining = MIN_CLOSE_DELAY_TICKS
                                + ctx.random().nextInt(MAX_CLOSE_DELAY_TICKS - MIN_CLOSE_DELAY_TICKS + 1);
                    }
                } else {
                    checkTicks = 0; // glances away don't bank up
                }
                // Only counts down while still waiting, so the close delay just set is not
                // consumed this tick.
                if (state == State.OPEN_UNTIL_CHECKED && --delayRemaining <= 0) {
                    state = State.FINISHED; // ignored: never looked
                }
            }

            case CLOSING -> {
                // Closes on the tick the counter reaches 0, e.g. a delay of 40 closes 40 ticks
                // after confirmation.
                if (--delayRemaining > 0) {
                    return;
                }
                setLid(level, false);
                heard |= FootstepsEvent.playSound(player, SoundEvents.CHEST_CLOSE,
                        SoundSource.BLOCKS, Vec3.atCenterOf(chestPos),
                        CHEST_VOLUME, 0.9f + ctx.random().nextFloat() * 0.1f,
                        ctx.random(), EVENT_ID);
                state = State.FINISHED;
            }

            default -> {
            }
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return state == State.FINISHED;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // An ignored or vanished chest grants nothing, even if the sound was heard.
        if (checked) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Confirmed if the player heard it or checked the chest.
        return retryCooldownIfUnconfirmed(heard || checked);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // Close the lid only if we left it open and the chest is still there.
        if (lidOpen && level != null && chestPos != null
                && level.getBlockState(chestPos).getBlock() instanceof ChestBlock) {
            setLid(level, false);
        }
        lidOpen = false;
        targetPlayerUuid = null;
        chestPos = null;
        checkTicks = 0;
    }

    // -- accessors ---------------------------------

    public BlockPos getChestPos() {
        return chestPos;
    }

    public State getState() {
        return state;
    }

    public boolean wasChecked() {
        return checked;
    }

    public boolean isLidOpen() {
        return lidOpen;
    }
}
