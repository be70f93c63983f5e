/*
 * A concurrent world event that picks a random living player, sends that player a window-title
 * packet, and waits for the client to acknowledge that it was shown. canStart stores the chosen
 * player's UUID, onStart clears old acknowledgements and then sends, and onTick polls for the
 * acknowledgement. The event completes as soon as the acknowledgement arrives, and only then
 * grants one progression point. Whether it was seen also decides the cooldown override.
 */
package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.network.WindowTitlePayload;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.ClientSeenAcks;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class WindowTitleEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "window_title");

    public static final int DURATION_TICKS = 6000;

    private UUID targetPlayerUuid;
    private boolean seen;

    public WindowTitleEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                4,
                EventCategory.CONCURRENT,
                18000,
                DURATION_TICKS,
                DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionAtLeast(0L)));
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Players are shuffled so the target varies between runs, and the first living one is
        // chosen. Storing its UUID here is the state onStart relies on, so canStart must run
        // first.
        if (ctx.level() == null) {
            return refuse("level is null");
        }
        for (ServerPlayer player : EventPlayers.shuffled(ctx.level(), ctx)) {
            if (!player.isAlive()) {
                continue;
            }
            targetPlayerUuid = player.getUUID();
            return true;
        }
        return refuse("no player");
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // The target may have left between canStart and onStart; in that case the event is
        // cancelled instead of sending anything.
        if (player == null) {
            cancel(ctx);
            return;
        }
        seen = false;
        // Clearing first means an acknowledgement left over from an earlier run cannot complete
        // this run straight away.
        ClientSeenAcks.clear(player.getUUID(), EVENT_ID);
        ModNetwork.send(player, new WindowTitlePayload());
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Once an acknowledgement is reported, seen stays true for the rest of the run.
        if (targetPlayerUuid != null && ClientSeenAcks.consume(targetPlayerUuid, EVENT_ID)) {
            seen = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return seen;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is granted only when the client confirmed the title.
        if (seen) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public java.util.OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(seen);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Only the target is cleared, so wasSeen still reports the result after cleanup.
        targetPlayerUuid = null;
    }

    public boolean wasSeen() {
        return seen;
    }
}
