/*
 * Checks the mod's tier toggle and fog settings inside Sodium's video options, with Sodium listed
 * as loaded. The tests run in method-name order on one shared game.
 */
package dev.cysario.notanemptyworld.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.RegisterExtension;

/** With Sodium listed as loaded: its video settings screen calls the mod's config entry point. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SodiumTogglesTest extends GameHarness {
    /** JUnit reads this field before any @BeforeAll, so Sodium is listed before the launcher loads. */
    @RegisterExtension
    static final Extension SODIUM_LOADED = sodiumLoaded();

    /**
     * The system property is set while the static field is being initialised; the returned
     * extension does nothing itself.
     */
    private static Extension sodiumLoaded() {
        // The launcher reads this property when it loads, so it must be set before the harness's
        // startup runs.
        System.setProperty("standin.mods", "sodium");
        return new Extension() {
        };
    }

    @Test
    void sodiumEntryPointReplacesItsSliderWithTheTierToggle() {
        String out = run("screen video") + ticks(1);
        assertTrue(out.contains("[gui] Render Distance: NORMAL at"), out);
        // From NORMAL, two clicks pass SHORT and land on TINY: 2 chunks and fog from 8 to 32.
        out = run("click Render Distance", "click Render Distance", "screen close") + ticks(2);
        assertEquals(2, game.mc.options.renderDistance().get());
        assertTrue(out.contains("[fog] 8.0 32.0 CYLINDER"), out);
        // Two more clicks move the tier on past TINY before the screen closes.
        run("screen video", "click Render Distance", "click Render Distance", "screen close");
    }

    @Test
    void sodiumFogOcclusionIsOffWhileTheFogShowsAndRestoredAfter() {
        // One tick lets the mod's fog apply, which turns Sodium's fog occlusion off.
        ticks(1);
        assertFalse(SodiumClientMod.options().performance.useFogOcclusion);
        editConfig("client", "fog.enabled", false);
        // Turning the mod's fog off gives the player's saved occlusion value back within the
        // editConfig ticks.
        assertTrue(SodiumClientMod.options().performance.useFogOcclusion, "the player's value comes back");
        editConfig("client", "fog.enabled", true);
    }
}
