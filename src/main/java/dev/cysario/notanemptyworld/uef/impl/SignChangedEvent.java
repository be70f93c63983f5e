package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.BlockSearch;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/**
 * Changed sign — client-side only.
 * Picks an existing sign near one player, out of their view, and tells that player's client to
 * show a different line on it. No actual world state changes.
 * <p>
 * Confirmed once the client acknowledges that sign, which it does when the player reads it.
 */
public class SignChangedEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "sign_changed");

    /**
     * Number of lines in the pool ({@code event.sign_changed.line1..4}).
     */
    public static final int LINE_COUNT = 4;

    /**
     * Prefix of the line translation keys.
     */
    public static final String LINE_KEY_PREFIX = "notanemptyworld.event.sign_changed.line";

    /** Half-size of the box searched for a sign around the player. */
    public static final int SEARCH_RADIUS_XZ = 12;
    public static final int SEARCH_RADIUS_Y = 6;

    /**
     * Running instances, so a client acknowledgement can find the event it answers.
     */
    private static final Set<SignChangedEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    /**
     * Set in canStart, read by onStart and onTick, and nulled in onCleanup. onStart resets the
     * flags so a previous run's result does not carry over.
     */
    private UUID targetPlayerUuid;
    private BlockPos signPos;
    private int lineIndex = 0;
    private boolean confirmed = false;
    private boolean finished = false;

    public SignChangedEvent(EventConfig config) {
        super(config);
    }

    /**
     * Default event config for this event type: concurrent, Overworld-only.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                5,
                EventCategory.CONCURRENT,
                24000,
                6000,
                6000,
                Optional.of(Level.OVERWORLD),
                1,
                6L,
                List.of()
        );
    }

    /**
     * The translation key of the line at {@code index}; wraps like the other line pools.
     */
    public static String lineKey(int index) {
        // floorMod keeps any int in range: index 5 gives line2 and -1 gives line4.
        return LINE_KEY_PREFIX + (Math.floorMod(index, LINE_COUNT) + 1);
    }

    /**
     * Called on the server thread when {@code player}'s client acknowledges the sign at {@code pos}.
     */
    public static void onClientAck(ServerPlayer player, BlockPos pos) {
        // Every matching running event is confirmed. An ack for a sign that no event holds changes
        // nothing.
        for (SignChangedEvent event : ACTIVE_EVENTS) {
            if (player.getUUID().equals(event.targetPlayerUuid) && pos.equals(event.signPos)) {
                event.confirmed = true;
            }
        }
    }

    /** The nearest sign around the player that is out of their view, or null. */
    private static BlockPos findSign(ServerLevel level, ServerPlayer player) {
        // The box reaches 12 blocks sideways and 6 up and down from the player's block. Signs in
        // view are skipped, so the change is not seen happening.
        return BlockSearch.nearest(player.blockPosition(), SEARCH_RADIUS_XZ, SEARCH_RADIUS_Y,
                p -> level.getBlockEntity(p) instanceof SignBlockEntity && !LineOfSight.inView(level, player, p));
    }

    @Override
    public boolean canStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }
        // Players are tried in shuffled order, and the first valid one with a hidden sign nearby
        // becomes the target.
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (!EventPlayers.isValid(player)) {
                continue;
            }
            BlockPos sign = findSign(level, player);
            if (sign != null) {
                targetPlayerUuid = player.getUUID();
                signPos = sign;
                // 0 to 3, one per line key.
                lineIndex = ctx.random().nextInt(LINE_COUNT);
                return true;
            }
        }
        return refuse("no sign out of the player's view nearby");
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // Checked again because the player or the sign can be gone between canStart and onStart.
        if (player == null || signPos == null
                || !(ctx.level().getBlockEntity(signPos) instanceof SignBlockEntity sign)) {
            cancel(ctx);
            return;
        }
        confirmed = false;
        finished = false;
        // The side the player wrote on: the front, unless only the back carries text.
        boolean front = !VanishingSignEvent.isBlankSignText(sign.getFrontText())
                || VanishingSignEvent.isBlankSignText(sign.getBackText());
        String line = lineKey(lineIndex);
        // Added before the packet goes out, so the client's ack can find this event.
        ACTIVE_EVENTS.add(this);
        ModNetwork.sendSignFake(player, signPos, line, front);
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "sign_changed start pos=" + signPos + " line=" + line);
            DebugLog.log(ctx, "FAKE", "sign_changed sign at=" + signPos + " side=" + (front ? "front" : "back")
                    + " key=" + line);
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // Death, logout or a dimension change ends the event.
        if (player == null || !player.isAlive() || player.level() != ctx.level()) {
            finished = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return confirmed || finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is granted only for a read sign; an event ended by death, logout or a
        // dimension change gives nothing.
        if (confirmed && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Whether the sign was read decides the cooldown through the shared retry helper.
        return retryCooldownIfUnconfirmed(confirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "sign_changed result confirmed=" + confirmed);
        }
        // confirmed stays set so the cooldown override still reads the last result.
        ACTIVE_EVENTS.remove(this);
        targetPlayerUuid = null;
        signPos = null;
    }
}
