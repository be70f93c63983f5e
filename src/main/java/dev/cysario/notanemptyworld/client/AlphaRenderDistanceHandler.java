package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Client-only render-distance control for the Alpha fog tiers.
 *
 * <ul>
 *   <li>{@link AlphaFogMath#tierToDistance(int)} / {@link AlphaFogMath#tierToChunks(int)} provide the per-tier
 *       distance table as pure functions.</li>
 *   <li>{@link AlphaRenderDistance} is the per-tier enum.</li>
 *   <li>This class owns the per-tier snap latch, the Video Settings widget replacement,
 *       and the render-distance tick correction.</li>
 * </ul>
 *
 * <p>Behaviour:</p>
 * <ul>
 *   <li>{@link #onScreenInit(ScreenEvent.Init.Post)} — replaces vanilla's render distance
 *       entry with a fog-tier cycle button in {@link VideoSettingsScreen}.</li>
 *   <li>{@link #onTierSelected(AlphaRenderDistance)} — handles cycle button value changes.</li>
 *   <li>{@link #onClientTick(ClientTickEvent.Post)} — corrects vanilla drift every
 *       10 ticks.</li>
 *   <li>{@link #tickRevert()} — auto-reverts after 12 ticks (0.6 s) if latch is active and
 *       render-distance tampering is enabled.</li>
 * </ul>
 */
public final class AlphaRenderDistanceHandler {

    /** Revert delay in ticks (0.6 s at 20 ticks per second). */
    public static final int REVERT_DELAY_TICKS = 12;

    // --- State fields ---
    private static int tickCounter = 0;
    private static int revertTicksRemaining = 0;
    /**
     * Holds only the button from the most recently opened Video Settings screen. It is cleared on
     * reset, so it may be stale until then.
     */
    private static CycleButton<AlphaRenderDistance> activeCycleButton = null;

    private AlphaRenderDistanceHandler() {
        // Utility class -- no instantiation
    }

    // -------------------------------------------------------------------
    // Section: init — widget replacement in VideoSettingsScreen
    // -------------------------------------------------------------------

    /**
     * Replaces vanilla's render distance entry with a cycle button in {@link VideoSettingsScreen}.
     * Uses {@code OptionsList#findOption} to locate the {@code AbstractWidget} paired with the
     * render-distance option, then scans {@link OptionsList#children()} to find the containing
     * {@link ContainerEventHandler} row.
     *
     * <p>The row layout (left vs right) is preserved so the cycle button occupies the same slot
     * that vanilla's render-distance widget occupied.</p>
     */
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Any failure while rearranging the screen is swallowed, which leaves vanilla's widget in
        // place.
        try {
            if (!ClientConfig.fogEnabled()) return;
            if (!ClientConfig.overrideRenderDistance()) return;

            if (!(event.getScreen() instanceof VideoSettingsScreen)) return;

            Minecraft mc = Minecraft.getInstance();
            if (mc.options == null) return;

            // Step 1: locate the OptionsList child of the VideoSettingsScreen.
            OptionsList optionsList = null;
            for (GuiEventListener child : event.getScreen().children()) {
                if (child instanceof OptionsList list) {
                    optionsList = list;
                    break;
                }
            }
            if (optionsList == null) return;

            // Step 2: find the widget paired with the render-distance option.
            AbstractWidget targetWidget = optionsList.findOption(mc.options.renderDistance());
            if (targetWidget == null) return;

            // Step 3: find the entry that contains this widget (the row).
            List<Object> children = (List<Object>) (List<?>) optionsList.children();
            int index = -1;
            ContainerEventHandler targetEntry = null;
            for (int i = 0; i < children.size(); i++) {
                Object obj = children.get(i);
                if (obj instanceof ContainerEventHandler container
                        && container.children().contains(targetWidget)) {
                    index = i;
                    targetEntry = container;
                    break;
                }
            }
            if (index < 0 || targetEntry == null) return;

            // Step 4: preserve the row layout (left/right) so the cycle button
            // takes the same slot the original render-distance widget occupied.
            List<? extends GuiEventListener> entryChildren = targetEntry.children();
            AbstractWidget otherWidget = null;
            boolean renderDistanceIsLeft = true;
            // A row with one widget leaves otherWidget null, so the new row is created with a null
            // partner.
            if (entryChildren.size() == 2) {
                if (entryChildren.get(0) == targetWidget) {
                    otherWidget = (AbstractWidget) entryChildren.get(1);
                    renderDistanceIsLeft = true;
                } else {
                    otherWidget = (AbstractWidget) entryChildren.get(0);
                    renderDistanceIsLeft = false;
                }
            }

            // Step 5: create the new cycle button.
            CycleButton<AlphaRenderDistance> cycleButton =
                CycleButton.builder((AlphaRenderDistance dist) ->
                        Component.literal(dist.name()))
                    .withValues(AlphaRenderDistance.values())
                    .withInitialValue(ClientConfig.chosenAlphaRenderDistance())
                    .create(Component.translatable("options.renderDistance"),
                    (button, value) -> AlphaRenderDistanceHandler.onTierSelected(value));
            activeCycleButton = cycleButton;

            // Step 6: add a new row with the cycle button in the original slot.
            if (renderDistanceIsLeft) {
                optionsList.addSmall(cycleButton, otherWidget);
            } else {
                optionsList.addSmall(otherWidget, cycleButton);
            }

            // Step 7: move the new row into the original row's position.
            Object newRow = children.remove(children.size() - 1);
            children.set(index, newRow);

        } catch (Throwable t) {
            // Defensive: ignore failures; the vanilla widget stays in place.
        }
    }

    // -------------------------------------------------------------------
    // Section: onTierSelected - cycle button callback
    // -------------------------------------------------------------------

    /**
     * Callback invoked when the player cycles the fog-tier render-distance button.
     * Persists the choice and applies the effective render distance.
     */
    public static void onTierSelected(AlphaRenderDistance distance) {
        ClientConfig.setChosenAlphaRenderDistance(distance);
        applyEffectiveRenderDistance();
        // When the latch is on and tampering is enabled, any pick starts the 12-tick countdown
        // back to SHORT.
        if (ClientConfig.isLatched() && ClientConfig.isTamperRenderDistanceEnabled()) {
            scheduleRevert();
        }
    }

    // -------------------------------------------------------------------
    // Section: applyEffectiveRenderDistance
    // -------------------------------------------------------------------

    /**
     * Applies the effective Alpha render distance to vanilla,
     * capturing vanilla's original setting on first application, so
     * {@link #restoreOriginalRenderDistanceIfPresent} can restore it later.
     */
    public static void applyEffectiveRenderDistance() {
        try {
            if (!ClientConfig.fogEnabled()) return;
            if (!ClientConfig.overrideRenderDistance()) return;

            Minecraft mc = Minecraft.getInstance();
            if (mc.options == null) return;

            // Stash on first call only. Subsequent applies don't overwrite the
            // captured original.
            if (ClientConfig.originalRenderDistance() < 0) {
                ClientConfig.setOriginalRenderDistance(mc.options.renderDistance().get());
            }

            int chunks = ClientConfig.effectiveChunks();
            if (mc.options.renderDistance().get() != chunks) {
                int prev = mc.options.renderDistance().get();
                // Only writes when the value differs, which avoids redundant option updates and
                // log lines.
                mc.options.renderDistance().set(chunks);
                DebugLog.client("FOG", "render distance " + prev + " -> " + chunks
                    + " chunks tier=" + ClientConfig.effectiveAlphaTier()
                        + " latched=" + ClientConfig.isLatched());
            }

            // Send the FOV to the server if it changed.
            ClientFovHandler.sendFovIfChanged();
        } catch (Throwable t) {
            // Defensive.
        }
    }

    /**
     * Restores vanilla's render-distance setting from the stashed value and clears the
     * stash so the next apply captures a fresh baseline.
     */
    public static void restoreOriginalRenderDistanceIfPresent() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.options == null) return;

            int original = ClientConfig.originalRenderDistance();
            // Values of 0 or below are treated as no stash. Clearing it afterward lets the next
            // apply capture a fresh baseline.
            if (original > 0) {
                mc.options.renderDistance().set(original);
                ClientConfig.setOriginalRenderDistance(-1);
            }
        } catch (Throwable t) {
            // Defensive.
        }
    }

    /**
     * Re-evaluates the render-distance override after config values change: applies the
     * effective render distance when the override is active, otherwise restores the original.
     */
    public static void onConfigRefreshed() {
        try {
            if (!ClientConfig.fogEnabled() || !ClientConfig.overrideRenderDistance()) {
                restoreOriginalRenderDistanceIfPresent();
            } else {
                applyEffectiveRenderDistance();
            }
        } catch (Throwable t) {
            // Defensive.
        }
    }

    /**
     * Re-evaluates the render-distance override on every client login.
     */
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        onConfigRefreshed();
    }

    // -------------------------------------------------------------------
    // Section: revert mechanics - auto-revert timer
    // -------------------------------------------------------------------

    /** Schedule an auto-revert after REVERT_DELAY_TICKS (0.6s). */
    public static void scheduleRevert() {
        scheduleRevert(REVERT_DELAY_TICKS);
    }

    public static void scheduleRevert(int ticks) {
        revertTicksRemaining = ticks;
    }

    public static int getRevertTicksRemaining() { return revertTicksRemaining; }

    public static void tickRevert() {
        // A counter of 0 means nothing is pending. The revert fires exactly once, on the tick the
        // counter reaches 0.
        if (revertTicksRemaining > 0) {
            revertTicksRemaining--;
            if (revertTicksRemaining == 0) {
                performRevert();
            }
        }
    }

    /**
     * Reverts the chosen render distance to the SHORT tier and updates the cycle button
     * and any open render distance toggles.
     */
    public static void performRevert() {
        DebugLog.client("FOG", "render distance latch reverted to SHORT");
        if (activeCycleButton != null) {
            activeCycleButton.setValue(AlphaRenderDistance.SHORT);
        }
        // The button is updated before the config so the open widget matches the value applied
        // next.
        ClientConfig.setChosenAlphaRenderDistance(AlphaRenderDistance.SHORT);
        applyEffectiveRenderDistance();
        // Refresh the open RenderDistanceToggles panel so widget states reflect the reverted value.
        RenderDistanceToggles.refreshOpenToggle();
    }

    // -------------------------------------------------------------------
    // Section: drift correction
    // -------------------------------------------------------------------

    /**
     * Every 10 ticks while no screen is open: read {@code mc.options.renderDistance}. If it differs
     * from the effective target, snap the chosen tier to the nearest {@link AlphaRenderDistance}
     * via {@link AlphaFogMath#nearestTierForChunks(int)} and set the matching render distance.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        // The revert countdown runs every tick, before the enable checks, so a pending revert
        // still fires after fog or the override is turned off.
        tickRevert();
        if (!ClientConfig.fogEnabled()) return;
        if (!ClientConfig.overrideRenderDistance()) return;

        // Drift is checked every 10th tick, twice a second at 20 ticks per second.
        if (++tickCounter % 10 != 0) return;

        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.options == null) return;

            // Skip while a screen is open.
            if (mc.screen != null) return;

            // Stash the original render distance if not captured yet.
            if (ClientConfig.originalRenderDistance() < 0) {
                ClientConfig.setOriginalRenderDistance(mc.options.renderDistance().get());
            }

            int currentChunks = mc.options.renderDistance().get();
            int expectedChunks = ClientConfig.effectiveChunks();
            if (currentChunks != expectedChunks) {
                // A foreign change is accepted by snapping to the nearest tier rather than
                // discarded. For example, 6 chunks selects tier 1 (8 chunks).
                int nearestTier = AlphaFogMath.nearestTierForChunks(currentChunks);
                AlphaRenderDistance nearest = AlphaRenderDistance.fromTier(nearestTier);
                ClientConfig.setChosenAlphaRenderDistance(nearest);
                // The effective chunk count is read again after the change, because
                // effectiveChunks may differ from the chosen tier, for example while latched.
                int correctChunks = ClientConfig.effectiveChunks();
                if (currentChunks != correctChunks) {
                    mc.options.renderDistance().set(correctChunks);
                }
            }
        } catch (Throwable t) {
            // Defensive.
        }
    }

    // -------------------------------------------------------------------
    // Section: state reset
    // -------------------------------------------------------------------

    /**
     * Resets all client-side render distance state. Does not restore the original
     * render distance; see {@link #restoreOriginalRenderDistanceIfPresent()}.
     */
    public static void resetState() {
        tickCounter = 0;
        revertTicksRemaining = 0;
        activeCycleButton = null;
    }
}
