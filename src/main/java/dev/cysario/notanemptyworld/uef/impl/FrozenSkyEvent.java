package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.FrozenSkyPayload;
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
 * Frozen sky — client-side only.
 * Tells the target player's client to pin its sky for the event's planned duration.
 * No actual world state changes.
 * <p>
 * Confirmed once the player has spent {@value #CONFIRM_SKY_TICKS} ticks (not
 * necessarily in a row) under open sky while alive and in the same dimension.
 * <p>
 * Only applies in the Overworld.
 */
public class FrozenSkyEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "frozen_sky");

    /**
     * 60 seconds * 20 ticks = 1200 ticks of open-sky observation.
     */
    public static final int CONFIRM_SKY_TICKS = 1200;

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
    public enum FrozenSkyRefusalReason { NONE, NULL_CONTEXT, INVALID_PLAYER }

    @FunctionalInterface
    public interface PayloadSender {
        void send(ServerPlayer player, FrozenSkyPayload payload);
    }

    /**
     * Accumulated ticks the player has been under open sky.
     */
    private int skyTicks = 0;

    /**
     * Whether the confirmation threshold has been reached.
     */
    private boolean confirmed = false;

    /**
     * Whether the event has been marked as finished (by tick logic).
     */
    private boolean finished = false;

    /**
     * Reason for the most recent {@link #canStart} failure.
     */
    private FrozenSkyRefusalReason refusalReason = FrozenSkyRefusalReason.NONE;

    private static PayloadSender payloadSender =
            (player, payload) -> PacketDistributor.sendToPlayer(player, payload);

    @VisibleForTesting
    public static void setPayloadSenderForTesting(PayloadSender sender) {
        // Passing null restores the real network sender, so tests can undo their override.
        payloadSender = sender != null
                ? sender
                : (player, payload) -> PacketDistributor.sendToPlayer(player, payload);
    }

    public FrozenSkyEvent(EventConfig config) {
        super(config);
    }

    /**
     * Default event config for this event type: concurrent, Overworld-only.
     *
     * @return a default {@link EventConfig} for the frozen sky event
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                5,
                EventCategory.CONCURRENT,
                24000,
                3600,
                4800,
                Optional.of(Level.OVERWORLD),
                1,
                8L,
                List.of()
        );
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = FrozenSkyRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();

        // A target already fixed, by an earlier successful call or by the test setter, is
        // re-checked on its own instead of rolling a new one.
        if (targetPlayerUuid != null) {
            return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid));
        }

        // An empty player list is refused before shuffling, so the reason is INVALID_PLAYER rather
        // than a loop that never runs.
        if (EventPlayers.of(level, ctx).isEmpty()) {
            refusalReason = FrozenSkyRefusalReason.INVALID_PLAYER;
            return false;
        }

        // The first valid candidate in shuffled order wins, so repeated calls spread the event
        // across players; each failing candidate overwrites refusalReason until one passes.
        for (ServerPlayer candidate : EventPlayers.shuffled(level, ctx)) {
            if (evaluateCandidate(candidate)) {
                return true;
            }
        }
        refusalReason = FrozenSkyRefusalReason.INVALID_PLAYER;
        return false;
    }

    /**
     * On success, binds the target and clears refusalReason, so a later getCanStartFailureReason
     * falls back to the base class.
     */
    private boolean evaluateCandidate(ServerPlayer player) {
        if (!EventPlayers.isValid(player)) {
            refusalReason = FrozenSkyRefusalReason.INVALID_PLAYER;
            return false;
        }
        this.targetPlayerUuid = player.getUUID();
        this.refusalReason = FrozenSkyRefusalReason.NONE;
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

        // Counters are reset here rather than relying on cleanup, because cleanup leaves confirmed
        // and finished as they were.
        this.dimensionKey = level.dimension();
        this.skyTicks = 0;
        this.confirmed = false;
        this.finished = false;

        // Tell the target's client to pin the sky
        payloadSender.send(target, new FrozenSkyPayload(true, plannedDurationTicks()));
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "frozen_sky start duration=" + plannedDurationTicks() + "t");
            DebugLog.log(ctx, "FAKE", "frozen_sky client sky pinned duration=" + plannedDurationTicks()
                    + "t");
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
        // Death, logout or a dimension change ends the event, but whatever skyTicks was reached
        // still counts toward confirmation.
        if (target == null || !target.isAlive() || !level.dimension().equals(dimensionKey)) {
            finished = true;
            return;
        }

        // Count ticks where the player has a clear view of the sky
        boolean openSky = level.canSeeSky(target.blockPosition());
        // Ticks under cover neither reset nor reduce the count, so 600 open ticks, a break
        // indoors, then 600 more still reach 1200.
        if (openSky) {
            skyTicks++;
            // Confirmation alone never finishes the event; it keeps running until the target is
            // lost or the framework's duration ends it.
            if (skyTicks >= CONFIRM_SKY_TICKS) {
                confirmed = true;
                // Don't set finished here
            }
        }
        // If not under open sky this tick, do not reset skyTicks.
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is credited only once the sky was confirmed, and at most once per run of the
        // event.
        if (confirmed && ctx != null && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // An unconfirmed run asks for the retry cooldown instead of the normal one.
        return retryCooldownIfUnconfirmed(confirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        ServerLevel level = ctx != null ? ctx.level() : null;
        // The release packet is sent only while the target is still in the start dimension; a
        // player who has left it is not sent one.
        if (level != null && targetPlayerUuid != null
                && level.dimension().equals(dimensionKey)) {
            ServerPlayer target = EventPlayers.resolve(level, targetPlayerUuid);
            if (target != null) {
                payloadSender.send(target, new FrozenSkyPayload(false, 0));
                if (DebugLog.isEnabled()) {
                    DebugLog.log(ctx, "FAKE", "frozen_sky client sky released");
                }
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "frozen_sky result confirmed=" + confirmed + " skyTicks=" + skyTicks);
        }
        // Clearing the target lets the next canStart pick a fresh player; confirmed stays set so
        // the cooldown override can still read it.
        this.targetPlayerUuid = null;
        this.dimensionKey = null;
        this.skyTicks = 0;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", skyTicks=" + skyTicks
                + ", confirmed=" + confirmed;
    }

    /** Returns the reason the most recent canStart call failed. */
    public FrozenSkyRefusalReason getRefusalReason() {
        return refusalReason;
    }

    /** Sets the target player UUID for unit testing. Not intended for production use. */
    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    /** Sets the accumulated sky ticks for unit testing. Not intended for production use. */
    @VisibleForTesting
    public void setSkyTicksForTesting(int ticks) {
        this.skyTicks = ticks;
        // Keeps confirmed consistent with the threshold, as onTick would have set it.
        this.confirmed = ticks >= CONFIRM_SKY_TICKS;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
