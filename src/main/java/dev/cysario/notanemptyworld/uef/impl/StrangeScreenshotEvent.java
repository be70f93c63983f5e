/*
 * Runs a one-time overworld event that sends a single player a screenshot payload once saved
 * progression reaches MIN_PROGRESSION and the saved fired flag is still unset. canStart checks
 * each condition in turn, stores why it refused, and caches a valid target player that onStart
 * reuses. onStart builds the payload from that player's username and, when persistent state
 * exists, a tunnel position from SecretTunnelSite. Only if the send call returns without throwing
 * does it mark the event fired, add progression and record the Act 3 encounter. The event
 * completes as soon as onStart returns, and cleanup clears the cached target.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.network.StrangeScreenshotPayload;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class StrangeScreenshotEvent extends WorldEvent {

    /**
     * Records which check in canStart refused; getCanStartFailureReason turns it into a message,
     * and NONE means the last check passed.
     */
    public enum StrangeScreenshotRefusalReason {
        NONE, NULL_CONTEXT, WRONG_DIMENSION, ALREADY_FIRED, INSUFFICIENT_PROGRESSION, NO_VALID_PLAYER
    }

    /// Seam for the payload broadcast so tests can observe/veto delivery. Production code uses the
    /// default PacketDistributor sender; passing null to the setter restores that default.
    @FunctionalInterface
    public interface PayloadSender {
        /**
         * Called once per run from onStart; any Throwable it throws is caught there and means
         * nothing is recorded.
         */
        void send(ServerPlayer player, StrangeScreenshotPayload payload);
    }

    /// Strange screenshot: sends a screenshot payload to the target player. Fires once per world,
    /// requires progression >= 9 and records progression +1 plus an Act 3 encounter on successful delivery.
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "strange_screenshot");

    /// Minimum progression score required before this event may start.
    public static final long MIN_PROGRESSION = 9;

    /**
     * Passes MIN_PROGRESSION and Optional.of(Level.OVERWORLD), matching the checks canStart
     * repeats itself.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                40,
                EventCategory.CONCURRENT,
                72000,
                1,
                5,
                Optional.of(Level.OVERWORLD),
                1,
                MIN_PROGRESSION,
                List.of()
        );
    }

    /**
     * Static, so every instance shares it, and a sender set through the test setter stays in place
     * until the setter is called with null.
     */
    private static PayloadSender payloadSender = (player, payload) ->
            PacketDistributor.sendToPlayer(player, payload);

    @VisibleForTesting
    public static void setPayloadSenderForTesting(PayloadSender sender) {
        StrangeScreenshotEvent.payloadSender = sender != null
                ? sender
                : (player, payload) -> PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Chosen in canStart and reused by onStart unless it was never set; onCleanup resets it to
     * null.
     */
    private ServerPlayer targetPlayer;
    private StrangeScreenshotRefusalReason refusalReason = StrangeScreenshotRefusalReason.NONE;
    /**
     * Set to true at the end of every onStart whether or not delivery succeeded, and never reset.
     */
    private boolean completed = false;

    public StrangeScreenshotEvent(EventConfig config) {
        super(config);
    }

    public StrangeScreenshotRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(StrangeScreenshotRefusalReason reason) {
        this.refusalReason = reason;
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(ServerPlayer player) {
        this.targetPlayer = player;
    }

    @Override
    public String getCanStartFailureReason() {
        // The switch covers every enum constant, so each refusal reason yields a message, and NONE
        // falls back to the base class text.
        return switch (refusalReason) {
            case NULL_CONTEXT -> "level is null";
            case WRONG_DIMENSION -> "must be in overworld";
            case ALREADY_FIRED -> "already fired in this world";
            case INSUFFICIENT_PROGRESSION -> "progression score is below 9";
            case NO_VALID_PLAYER -> "no valid player found";
            case NONE -> super.getCanStartFailureReason();
        };
    }

    @Override
    public boolean isSpent(EventContext ctx) {
        // Missing persistent state counts as not spent, whereas canStart refuses in that same
        // case.
        return ctx.persistentState() != null && ctx.persistentState().isStrangeScreenshotFired();
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            refusalReason = StrangeScreenshotRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = ctx.level();
        if (level.dimension() != Level.OVERWORLD) {
            refusalReason = StrangeScreenshotRefusalReason.WRONG_DIMENSION;
            return false;
        }
        EventDirectorSavedData savedData = ctx.persistentState();
        // A null savedData is reported as ALREADY_FIRED, because the fired flag can't be read
        // without it.
        if (savedData == null || savedData.isStrangeScreenshotFired()) {
            refusalReason = StrangeScreenshotRefusalReason.ALREADY_FIRED;
            return false;
        }
        // Progression 8 is refused with INSUFFICIENT_PROGRESSION; progression 9 passes on to
        // player selection.
        if (savedData.getProgression() < MIN_PROGRESSION) {
            refusalReason = StrangeScreenshotRefusalReason.INSUFFICIENT_PROGRESSION;
            return false;
        }
        // Keeps a previously chosen target while it is still valid; otherwise it takes the first
        // valid player in EventPlayers.of order, or leaves null.
        if (targetPlayer == null || !EventPlayers.isValid(targetPlayer)) {
            targetPlayer = null;
            for (ServerPlayer p : EventPlayers.of(level, ctx)) {
                if (EventPlayers.isValid(p)) {
                    targetPlayer = p;
                    break;
                }
            }
        }
        if (targetPlayer == null) {
            refusalReason = StrangeScreenshotRefusalReason.NO_VALID_PLAYER;
            return false;
        }
        refusalReason = StrangeScreenshotRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        // Covers a start without a prior successful canStart, using the same first-valid-player
        // scan.
        if (targetPlayer == null && ctx != null && ctx.level() != null) {
            for (ServerPlayer p : EventPlayers.of(ctx.level(), ctx)) {
                if (EventPlayers.isValid(p)) {
                    targetPlayer = p;
                    break;
                }
            }
        }
        boolean payloadSent = false;
        if (targetPlayer != null) {
            String username = targetPlayer.getGameProfile().getName();
            // The seed comes from ThreadLocalRandom rather than ctx.random(), so it varies per
            // delivery and is not tied to the context's random source.
            long seed = ThreadLocalRandom.current().nextLong();
            // Without level or persistent state, the dump is just the bare username and no tunnel
            // position is looked up.
            String dump = username;
            if (ctx != null && ctx.level() != null && ctx.persistentState() != null) {
                // Embed the secret-tunnel coordinates into the strange screenshot dump.
                BlockPos tunnel = SecretTunnelSite.ensureTunnelPos(
                        ctx.level(), targetPlayer, ctx.persistentState(), ctx.random());
                dump = StrangeScreenshotCipher.payloadFor(username, tunnel);
            }
            StrangeScreenshotPayload payload = new StrangeScreenshotPayload(dump, seed, false);
            // Catches Throwable, so even Errors from the sender are swallowed; with payloadSent
            // false, the fired flag stays unset and isSpent keeps returning false.
            try {
                payloadSender.send(targetPlayer, payload);
                payloadSent = true;
            } catch (Throwable t) {
                // Delivery failed; leave payloadSent = false so nothing is recorded.
            }
        }
        if (payloadSent && ctx != null) {
            EventDirectorSavedData savedData = ctx.persistentState();
            if (savedData != null) {
                // Screenshot delivered: mark as fired and record progression and the Act 3 encounter.
                savedData.setStrangeScreenshotFired(true);
                savedData.addProgression(1L, EVENT_ID);
                savedData.recordAct3Encounter();
            }
        }
        // Completion doesn't depend on delivery, so a failed send still ends the run after
        // onStart.
        completed = true;
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Single-phase event: no per-tick server work.
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return completed;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression + Act 3 recorded in onStart; there is nothing further to observe here.
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Always passes true, whatever the delivery outcome; delivery is recorded only through the
        // saved fired flag.
        return retryCooldownIfUnconfirmed(true);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Clearing the target makes the next canStart pick a player afresh.
        targetPlayer = null;
    }
}
