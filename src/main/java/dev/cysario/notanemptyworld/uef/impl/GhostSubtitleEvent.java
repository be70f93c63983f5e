package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.GhostSubtitlePayload;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ghost subtitle — client-side only.
 * Sends the target player's client one subtitle line, picked at random from a
 * pool of {@value #LINE_COUNT} translation keys, together with the player's name.
 * <p>
 * Only players with subtitles enabled are targeted.
 * <p>
 * Confirmed once the player's menu moment has ended while the player is still
 * present and alive.
 */
public class GhostSubtitleEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "ghost_subtitle");

    /**
     * Number of lines in the pool ({@code event.ghost_subtitle.line1..9}).
     */
    public static final int LINE_COUNT = 9;

    /**
     * Prefix of the line translation keys.
     */
    public static final String LINE_KEY_PREFIX = "notanemptyworld.event.ghost_subtitle.line";

    /**
     * UUID of the target, resolved at canStart time.
     */
    private UUID targetPlayerUuid;

    /**
     * Dimension the event was started in.
     */
    private ResourceKey<Level> dimensionKey;

    /**
     * Reason the most recent {@link #canStart} call failed.
     */
    public enum GhostSubtitleRefusalReason { NONE, NULL_CONTEXT, INVALID_PLAYER, SUBTITLES_OFF }

    @FunctionalInterface
    public interface PayloadSender {
        void send(ServerPlayer player, GhostSubtitlePayload payload);
    }

    /**
     * Index of the line to show, rolled at {@link #canStart}.
     */
    private int lineIndex = 0;

    /**
     * Whether the player's menu moment ended during the event.
     */
    private boolean confirmed = false;

    /**
     * Whether the event has been marked as finished (by tick logic).
     */
    private boolean finished = false;

    /**
     * Reason for the most recent {@link #canStart} failure.
     */
    private GhostSubtitleRefusalReason refusalReason = GhostSubtitleRefusalReason.NONE;

    private static PayloadSender payloadSender =
            (player, payload) -> PacketDistributor.sendToPlayer(player, payload);

    @VisibleForTesting
    public static void setPayloadSenderForTesting(PayloadSender sender) {
        payloadSender = sender != null
                ? sender
                : (player, payload) -> PacketDistributor.sendToPlayer(player, payload);
    }

    public GhostSubtitleEvent(EventConfig config) {
        super(config);
    }

    /**
     * Default event config for this event type: concurrent, Overworld-only.
     *
     * @return a default {@link EventConfig} for the ghost subtitle event
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                6,
                EventCategory.CONCURRENT,
                18000,
                60,
                60,
                Optional.of(Level.OVERWORLD),
                1,
                5L,
                List.of()
        );
    }

    /**
     * The translation key of the line at {@code index}. Wraps, so any index,
     * negative included, maps into the pool.
     */
    public static String lineKey(int index) {
        // floorMod keeps the result in 0..8 even for negative input; for example, index -1 gives
        // key suffix 9, and index 9 gives suffix 1.
        return LINE_KEY_PREFIX + (Math.floorMod(index, LINE_COUNT) + 1);
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = GhostSubtitleRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();

        if (targetPlayerUuid != null) {
            // A fixed target is re-checked alone, including its subtitle preference, and never
            // swapped for another player.
            return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid), ctx);
        }

        if (EventPlayers.of(level, ctx).isEmpty()) {
            refusalReason = GhostSubtitleRefusalReason.INVALID_PLAYER;
            return false;
        }

        GhostSubtitleRefusalReason lastReason = GhostSubtitleRefusalReason.INVALID_PLAYER;
        for (ServerPlayer candidate : EventPlayers.shuffled(level, ctx)) {
            if (evaluateCandidate(candidate, ctx)) {
                return true;
            }
            lastReason = refusalReason;
        }
        refusalReason = lastReason;
        return false;
    }

    private boolean evaluateCandidate(ServerPlayer player, EventContext ctx) {
        if (!EventPlayers.isValid(player)) {
            refusalReason = GhostSubtitleRefusalReason.INVALID_PLAYER;
            return false;
        }
        // Players with subtitles off are skipped, since the line would never be seen; if every
        // candidate is skipped, canStart reports the last candidate's reason.
        if (!SubtitlePreferenceTracker.isEnabled(player.getUUID())) {
            refusalReason = GhostSubtitleRefusalReason.SUBTITLES_OFF;
            return false;
        }
        this.targetPlayerUuid = player.getUUID();
        // The line is rolled at selection time, so a re-check of a fixed target in a later
        // canStart call rolls a new line.
        this.lineIndex = ctx.random().nextInt(LINE_COUNT);
        this.refusalReason = GhostSubtitleRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        if (level == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }

        ServerPlayer target = EventPlayers.resolve(level, targetPlayerUuid);
        if (target == null) {
            cancel(ctx);
            return;
        }

        this.dimensionKey = level.dimension();
        this.confirmed = false;
        this.finished = false;

        // Hand the target's client the line key and the player's name.
        String line = lineKey(lineIndex);
        // The client gets a translation key, not text, so it resolves the line in its own
        // language; the name is passed in for the line to use.
        payloadSender.send(target, new GhostSubtitlePayload(line, target.getName().getString()));
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "ghost_subtitle start line=" + line);
            DebugLog.log(ctx, "FAKE", "ghost_subtitle subtitle key=" + line);
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        if (level == null || targetPlayerUuid == null) {
            finished = true;
            return;
        }

        ServerPlayer target = EventPlayers.resolve(level, targetPlayerUuid);
        // Unlike the frozen sky event, a dimension change does not end this event; only loss or
        // death of the target does.
        if (target == null || !target.isAlive()) {
            finished = true;
            return;
        }

        // The event waits for the menu moment to end; if the target dies or leaves first, it
        // finishes unconfirmed.
        if (MenuMomentTracker.isMenuMoment(target, ctx.gameTime())) {
            // Still inside the menu moment; keep waiting.
            return;
        }
        // The menu moment is over: confirm and finish.
        confirmed = true;
        finished = true;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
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
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "ghost_subtitle result confirmed=" + confirmed);
        }
        // Only the target is cleared for the next run; confirmed stays set so the cooldown
        // override still reads the last result.
        this.targetPlayerUuid = null;
        this.dimensionKey = null;
        this.lineIndex = 0;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
            case SUBTITLES_OFF -> "the player has subtitles off";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", lineIndex=" + lineIndex
                + ", confirmed=" + confirmed;
    }

    /** Returns the reason the most recent canStart call failed. */
    public GhostSubtitleRefusalReason getRefusalReason() {
        return refusalReason;
    }

    /** Sets the target player UUID for unit testing. Not intended for production use. */
    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    /** Sets the line index for unit testing. Not intended for production use. */
    @VisibleForTesting
    public void setLineIndexForTesting(int index) {
        this.lineIndex = index;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /** The translation key of the line this event shows. */
    public String getCurrentLineKey() {
        return lineKey(lineIndex);
    }
}
