package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * A container screen the player has open closes by itself.
 *
 * <p>It watches for a screen to be open rather than opening one, and closes
 * it after the player has had it open for a short while.</p>
 *
 * <p><b>Server side only.</b> {@code closeContainer} closes the player's
 * menu from the server. Progression is only granted when something was
 * actually closed.</p>
 */
public class CloseMenuEvent extends WorldEvent {
    /**
     * Unlike the chest event, this one never starts or ends a screen itself; it only watches one.
     */
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "close_menu");

    /** Five minutes. */
    public static final int DURATION_TICKS = 20 * 60 * 5;

    /** Two to four seconds of an open screen before it closes. */
    public static final int MIN_OPEN_TICKS = 20 * 2;
    public static final int MAX_OPEN_TICKS = 20 * 4;

    private UUID targetPlayerUuid;

    /** Ticks of watching before we interrupt, re-rolled at start. */
    private int closeAfterTicks;
    private int openTicks;
    /** Whether we actually closed a screen. */
    private boolean closed;

    public CloseMenuEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                6,                     // weight
                EventCategory.CONCURRENT,
                20 * 60 * 15,          // cooldown: fifteen minutes
                DURATION_TICKS,
                DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                0L,                    // no progression gate — available from the start
                List.of(EventCondition.progressionAtLeast(0L))
        );
    }

    /**
     * Whether a screen other than the player's own inventory menu is open.
     *
     * <p>{@code containerMenu} is the inventory's own menu when no container
     * is open, so this is {@code false} again the moment a player closes the
     * screen themselves.</p>
     */
    public static boolean hasContainerOpen(ServerPlayer player) {
        // Reference comparison: true only while some other menu object is the active one.
        return player.containerMenu != player.inventoryMenu;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Checked before level and players, so a guarantee-based refusal does not record its own
        // reason here.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            return false;
        }
        var level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }

        // Any live non-spectator qualifies; whether a screen is open is only watched once running.
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (player.isAlive() && !player.isSpectator()) {
                targetPlayerUuid = player.getUUID();
                return true;
            }
        }
        return refuse("no player");
    }

    @Override
    protected void onStart(EventContext ctx) {
        closed = false;
        openTicks = 0;
        // Rolls 40 to 80 ticks inclusive.
        closeAfterTicks = MIN_OPEN_TICKS
                + ctx.random().nextInt(MAX_OPEN_TICKS - MIN_OPEN_TICKS + 1);
    }

    @Override
    protected void onTick(EventContext ctx) {
        var player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        if (player == null || !hasContainerOpen(player)) {
            // No player or no screen open: nothing to interrupt.
            openTicks = 0;
            return;
        }
        if (++openTicks < closeAfterTicks) {
            return;
        }
        // Completion follows at once because isComplete reads closed.
        player.closeContainer();
        closed = true;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Without a close the event runs until its duration ends, and no progression is granted.
        return closed;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (closed) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Confirmed only if a screen was actually closed.
        return retryCooldownIfUnconfirmed(closed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // closed is kept so the cooldown override and wasClosed still report after cleanup.
        targetPlayerUuid = null;
    }

    public boolean wasClosed() {
        return closed;
    }
}
