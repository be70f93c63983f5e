package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.config.ClientConfig;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * Shared helpers for the render-distance tier toggles that replace the Sodium/Embeddium
 * render-distance slider.
 *
 * <p>All Sodium/Embeddium API references live in the compat toggle classes, each reached only
 * behind a {@link ModList#isLoaded} guard, so without those mods this class touches no absent API.
 */
public final class RenderDistanceToggles {

    public static final String SODIUM_MOD_ID = "sodium";
    public static final String EMBEDDIUM_MOD_ID = "embeddium";

    private RenderDistanceToggles() {}

    /** The active fog-mode override: fog is on and the user has not opted out. */
    public static boolean overrideActive() {
        // Both the fog flag and the override flag must be on. Turning either one off brings back
        // the stock slider.
        return ClientConfig.fogEnabled() && ClientConfig.overrideRenderDistance();
    }

    /** The settings-panel label for a tier: just its name. */
    public static Component tierName(final AlphaRenderDistance tier) {
        return Component.literal(tier.name());
    }

    /** Binding getter for the toggles: the player's chosen tier. */
    public static AlphaRenderDistance shownTier() {
        return ClientConfig.chosenAlphaRenderDistance();
    }

    /** Registers the Embeddium toggle when Embeddium is loaded. */
    public static void registerEmbeddiumToggle() {
        // The guard keeps EmbeddiumRenderDistanceToggle, and the Embeddium API it links, from
        // loading when that mod is absent.
        if (ModList.get().isLoaded(EMBEDDIUM_MOD_ID)) {
            EmbeddiumRenderDistanceToggle.register();
        }
    }

    /** Re-reads the binding getters for whichever toggle stack is loaded. */
    public static void refreshOpenToggle() {
        final ModList mods = ModList.get();
        // ModList can be null very early in startup; the refresh then does nothing.
        if (mods == null) {
            return;
        }
        // The two checks are independent, so if both mods report loaded, both toggles are
        // refreshed.
        if (mods.isLoaded(SODIUM_MOD_ID)) {
            SodiumRenderDistanceToggle.refreshOpenToggle();
        }
        if (mods.isLoaded(EMBEDDIUM_MOD_ID)) {
            EmbeddiumRenderDistanceToggle.refreshOpenToggle();
        }
    }
}
