package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.debug.DebugLog;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Replaces Sodium's render-distance slider with the pack's render-distance tier toggle — but only
 * while {@link RenderDistanceToggles#overrideActive()} holds. Otherwise no replacement is registered
 * and Sodium's stock slider shows unchanged.
 */
public final class SodiumRenderDistanceToggle implements ConfigEntryPoint {

    /** Sodium's own render-distance option id — the one we replace. */
    public static final ResourceLocation SODIUM_RENDER_DISTANCE =
            ResourceLocation.parse("sodium:general.render_distance");

    /** Our id for the replacement toggle. */
    public static final ResourceLocation TOGGLE_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "render_distance_tier");

    /** Sodium's config manager, reached reflectively to refresh the option bindings. */
    public static final String CONFIG_MANAGER_CLASS = "net.caffeinemc.mods.sodium.client.config.ConfigManager";

    @Override
    public void registerConfigLate(final ConfigBuilder builder) {
        // Read when Sodium builds its config. A later change to the config only shows up once
        // Sodium registers options again.
        if (!RenderDistanceToggles.overrideActive()) {
            // Fog off or opted out: leave Sodium's slider in place.
            DebugLog.client("FOG", "sodium-compat: render distance override off, keeping Sodium's slider");
            return;
        }

        builder.registerOwnModOptions().registerOptionReplacement(
                SODIUM_RENDER_DISTANCE,
                builder
                        .<AlphaRenderDistance>createEnumOption(TOGGLE_ID, AlphaRenderDistance.class)
                        // Reuse the vanilla "Render Distance" name and Sodium's tooltip.
                        .setName(Component.translatable("options.renderDistance"))
                        .setTooltip(Component.translatable("sodium.options.view_distance.tooltip"))
                        .setElementNameProvider(RenderDistanceToggles::tierName)
                        .setStorageHandler(() -> {})
                        .setDefaultValue(AlphaRenderDistance.NORMAL)
                        .setImpact(OptionImpact.HIGH)
                        // Read the binding with the chosen tier.
                        .setBinding(AlphaRenderDistanceHandler::onTierSelected, RenderDistanceToggles::shownTier)
        );
        DebugLog.client("FOG", "sodium-compat: render distance slider replaced with the tier toggle");
    }

    /**
     * Asks Sodium's config manager to re-read all options from their bindings, so the toggle shows
     * the current tier. Reached reflectively; any failure is logged and the refresh is skipped.
     */
    public static void refreshOpenToggle() {
        try {
            // CONFIG is read as a static field, and a null value skips the refresh.
            final Object config = Class.forName(CONFIG_MANAGER_CLASS).getField("CONFIG").get(null);
            if (config != null) {
                config.getClass().getMethod("resetAllOptionsFromBindings").invoke(config);
            }
        } catch (final Throwable t) {
            DebugLog.client("FOG", "sodium-compat: could not refresh the render distance toggle: " + t);
        }
    }
}
