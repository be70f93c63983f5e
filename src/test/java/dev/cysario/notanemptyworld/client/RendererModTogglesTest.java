package dev.cysario.notanemptyworld.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * With Embeddium listed as loaded: its video settings screen builds its option group, which the mod edits
 * (Sodium, which cannot be loaded alongside it, is in SodiumTogglesTest).
 */
@ExtendWith(RendererModTogglesTest.ModsLoaded.class)
@TestMethodOrder(MethodOrderer.MethodName.class)
class RendererModTogglesTest extends GameHarness {

    /** Runs before the harness's @BeforeAll, so the launcher's ModList sees the mod. */
    static class ModsLoaded implements BeforeAllCallback {
        @Override
        public void beforeAll(ExtensionContext context) {
            // The launcher reads this property when it loads, and in a forked JVM it stays set for
            // the whole class.
            System.setProperty("standin.mods", "embeddium");
        }
    }

    /**
     * Runs after embeddiumKeepsItsSlider in name order, which puts the override back on first.
     */
    @Test
    void embeddiumTierToggleReplacesTheSliderAndFollowsTheLatch() {
        // Embeddium's screen shows the tier toggle in place of its number slider.
        String out = run("screen video") + ticks(1);
        assertTrue(out.contains("[gui] Render Distance: NORMAL at"), out);
        out = run("click Render Distance", "screen close") + ticks(2);
        assertEquals(4, game.mc.options.renderDistance().get());
        assertTrue(out.contains("[fog] 16.0 64.0 CYLINDER"), out);

        run("/uef sightings 4");
        ticks(25);
        // SHORT, then TINY and FAR: the pick is reverted while the screen is open.
        run("screen video", "click Render Distance", "click Render Distance");
        // 13 ticks: one more than the 12 ticks after which a pick made while latched is reverted.
        out = ticks(13);
        assertTrue(out.contains("[gui] Render Distance: FAR at") && out.contains("[gui] Render Distance: SHORT at"),
                "the open toggle shows the reverted tier: " + out);
        // Clears the latch and closes the screen, so the latch does not reach the next test.
        run("screen close", "/uef sightings 0", "/uef latchreset");
        ticks(2);
    }

    @Test
    void embeddiumKeepsItsSliderWhenTheOverrideIsOff() {
        editConfig("client", "fog.overrideRenderDistance", false);
        String out = run("screen video") + ticks(1);
        // With the override off, the label is a chunk count, not a tier name.
        assertTrue(out.matches("(?s).*\\[gui\\] Render Distance: \\d+ at.*"), out);
        run("screen close");
        editConfig("client", "fog.overrideRenderDistance", true);
    }
}
