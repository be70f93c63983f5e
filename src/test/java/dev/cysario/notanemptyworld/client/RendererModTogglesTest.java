package dev.cysario.notanemptyworld.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.api.OptionGroupConstructionEvent;
import org.embeddedt.embeddium.api.options.control.CyclingControl;
import org.embeddedt.embeddium.api.options.structure.Option;
import org.embeddedt.embeddium.api.options.structure.OptionImpl;
import org.embeddedt.embeddium.api.options.structure.OptionStorage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * C4 with Embeddium and Sodium listed as loaded. The tests play the renderer mods' own part through their APIs:
 * Embeddium's video screen posting its option group, Sodium calling the mod's config entry point.
 */
@ExtendWith(RendererModTogglesTest.ModsLoaded.class)
@TestMethodOrder(MethodOrderer.MethodName.class)
class RendererModTogglesTest extends GameHarness {

    /** Runs before the harness's @BeforeAll, so the launcher's ModList sees the mods. */
    static class ModsLoaded implements BeforeAllCallback {
        @Override
        public void beforeAll(ExtensionContext context) {
            System.setProperty("standin.mods", "embeddium,sodium");
        }
    }

    /** Embeddium's general group as its video screen builds it: the vanilla render-distance slider. */
    private static Option<?> embeddiumGroup() {
        OptionStorage<Object> storage = new OptionStorage<>() {
            @Override
            public Object getData() {
                return this;
            }

            @Override
            public void save() {
            }
        };
        List<Option<?>> options = new ArrayList<>();
        options.add(OptionImpl.createBuilder(Integer.class, storage)
                .setId(ResourceLocation.fromNamespaceAndPath("minecraft", "render_distance"))
                .setBinding((s, v) -> game.mc.options.renderDistance().set(v), s -> game.mc.options.renderDistance().get())
                .build());
        OptionGroupConstructionEvent.BUS.post(new OptionGroupConstructionEvent(
                ResourceLocation.fromNamespaceAndPath("embeddium", "rendering"), options));
        Option<?> shown = options.get(0);
        shown.reset();
        return shown;
    }

    @Test
    @SuppressWarnings("unchecked")
    void embeddiumTierToggleReplacesTheSliderAndFollowsTheLatch() {
        Option<AlphaRenderDistance> toggle = (Option<AlphaRenderDistance>) embeddiumGroup();
        assertEquals(EmbeddiumRenderDistanceToggle.TOGGLE_ID, toggle.getId().getId());
        assertEquals(AlphaRenderDistance.NORMAL, toggle.getValue());
        ((CyclingControl<AlphaRenderDistance>) toggle.getControl()).cycle();
        toggle.applyChanges();
        String out = ticks(2);
        assertEquals(4, game.mc.options.renderDistance().get());
        assertTrue(out.contains("[fog] 16.0 64.0 CYLINDER"), out);

        run("/uef sightings 4");
        ticks(25);
        toggle.setValue(AlphaRenderDistance.FAR);
        toggle.applyChanges();
        ticks(13);
        assertEquals(AlphaRenderDistance.SHORT, toggle.getValue(), "the open toggle shows the reverted tier");
        run("/uef sightings 0", "/uef latchreset");
        ticks(2);
    }

    @Test
    @SuppressWarnings("unchecked")
    void embeddiumKeepsItsSliderWhenTheOverrideIsOff() {
        editConfig("client", "fog.overrideRenderDistance", false);
        assertEquals(ResourceLocation.parse("minecraft:render_distance"), embeddiumGroup().getId().getId());
        editConfig("client", "fog.overrideRenderDistance", true);
    }

    @Test
    @SuppressWarnings("unchecked")
    void sodiumEntryPointReplacesItsSliderWithTheTierToggle() {
        ConfigBuilder builder = new ConfigBuilder();
        new SodiumRenderDistanceToggle().registerConfigLate(builder);
        EnumOptionBuilder<AlphaRenderDistance> toggle = (EnumOptionBuilder<AlphaRenderDistance>) builder
                .registerOwnModOptions().replacements.get(SodiumRenderDistanceToggle.SODIUM_RENDER_DISTANCE);
        assertEquals(SodiumRenderDistanceToggle.TOGGLE_ID, toggle.getId());
        toggle.bindingSetter.accept(AlphaRenderDistance.TINY);
        String out = ticks(2);
        assertEquals(2, game.mc.options.renderDistance().get());
        assertEquals(AlphaRenderDistance.TINY, toggle.bindingGetter.get());
        assertTrue(out.contains("[fog] 8.0 32.0 CYLINDER"), out);
        toggle.bindingSetter.accept(AlphaRenderDistance.NORMAL);
    }

    @Test
    void sodiumFogOcclusionIsOffWhileTheFogShowsAndRestoredAfter() {
        ticks(1);
        assertFalse(SodiumClientMod.options().performance.useFogOcclusion);
        editConfig("client", "fog.enabled", false);
        assertTrue(SodiumClientMod.options().performance.useFogOcclusion, "the player's value comes back");
        editConfig("client", "fog.enabled", true);
    }
}
