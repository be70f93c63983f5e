package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.api.OptionGroupConstructionEvent;
import org.embeddedt.embeddium.api.options.control.CyclingControl;
import org.embeddedt.embeddium.api.options.structure.Option;
import org.embeddedt.embeddium.api.options.structure.OptionImpact;
import org.embeddedt.embeddium.api.options.structure.OptionImpl;
import org.embeddedt.embeddium.api.options.structure.OptionStorage;
import org.embeddedt.embeddium.api.options.structure.StandardOptions;

/**
 * Replaces Embeddium's render distance option with a stepped tier toggle.
 * Subscribing to {@link OptionGroupConstructionEvent} lets us swap the
 * render distance slider for a {@link CyclingControl} over the tiers.
 */
public final class EmbeddiumRenderDistanceToggle {

    public static final ResourceLocation TOGGLE_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "render_distance_tier");

    /** Runtime-only option: the toggle is never persisted. */
    private static final OptionStorage<Object> NO_STORAGE = new OptionStorage<Object>() {
        @Override
        public Object getData() {
            return this;
        }

        // Empty on purpose: nothing is saved, and the tier is applied by the binding.
        @Override
        public void save() {
        }
    };

    /** The toggle last built for the menu, kept so its shown value can be
     *  refreshed (see {@link #refreshOpenToggle}). */
    private static Option<AlphaRenderDistance> shownToggle = null;

    private EmbeddiumRenderDistanceToggle() {
    }

    public static void register() {
        OptionGroupConstructionEvent.BUS.addListener(EmbeddiumRenderDistanceToggle::onGroupConstruction);
    }

    /**
     * Swaps in place at the same index, keeping the option order within its group.
     */
    private static void onGroupConstruction(OptionGroupConstructionEvent event) {
        /* Only when our override is active; otherwise the normal slider stays. */
        if (!RenderDistanceToggles.overrideActive()) {
            return;
        }
        List<Option<?>> options = event.getOptions();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getId().matches(StandardOptions.Option.RENDER_DISTANCE)) {
                // Kept so refreshOpenToggle can update the option the menu is showing.
                shownToggle = createToggle();
                options.set(i, shownToggle);
                DebugLog.client("FOG", "embeddium-compat: render distance slider replaced with the tier toggle");
                // Only the first render-distance option is replaced.
                return;
            }
        }
    }

    private static Option<AlphaRenderDistance> createToggle() {
        AlphaRenderDistance[] tiers = AlphaRenderDistance.values();
        // Names are built in enum order, matching the order CyclingControl indexes the tiers by.
        Component[] names = new Component[tiers.length];
        for (int i = 0; i < tiers.length; i++) {
            names[i] = RenderDistanceToggles.tierName(tiers[i]);
        }

        return OptionImpl.createBuilder(AlphaRenderDistance.class, NO_STORAGE)
                .setId(TOGGLE_ID)
                .setName(Component.translatable("options.renderDistance"))
                .setTooltip(Component.translatable("sodium.options.view_distance.tooltip"))
                .setControl(option -> new CyclingControl<>(option, AlphaRenderDistance.class, names))
                .setBinding(
                        (storage, tier) -> AlphaRenderDistanceHandler.onTierSelected(tier),
                        storage -> RenderDistanceToggles.shownTier())
                .setImpact(OptionImpact.HIGH)
                .build();
    }

    /**
     * Re-read the shown toggle's value from its binding, e.g. after the tier
     * changed while the menu is open.
     */
    public static void refreshOpenToggle() {
        // Null until a menu has been built with the override active.
        if (shownToggle != null) {
            shownToggle.reset();
        }
    }
}
