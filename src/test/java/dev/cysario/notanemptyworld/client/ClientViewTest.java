/*
 * Drives the client through harness console lines (ticks, screen and click commands, /uef
 * commands) and checks the printed [fog], [fogcolor] and [gui] lines, along with the server-side
 * values held by PlayerFovTracker and MenuMomentTracker. The tests share one running game and run
 * in method-name order. Several of them end by putting the tier back to NORMAL or a config key
 * back to its value, because the next test starts from whatever state the last one left. In every
 * tier fog printed here, the start is a quarter of the end: 32/128, 16/64, 8/32.
 */
package dev.cysario.notanemptyworld.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.impl.MenuMomentTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Fog, render-distance tiers, player_fov reporting, menu_moment reporting. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ClientViewTest extends GameHarness {

    /** Clicks the tier button of the open video settings screen until it shows the tier. */
    private static void clickTierUntil(String tier) {
        // One tick first prints the open screen's widgets, so a button that already shows the tier
        // ends the loop with no click.
        String out = ticks(1);
        // At most four clicks. Each click's output is checked on its own, because out is replaced
        // rather than appended, so only the newest label counts.
        for (int i = 0; i < 4 && !out.contains("[gui] Render Distance: " + tier + " at"); i++) {
            out = run("click Render Distance") + ticks(1);
        }
    }

    /**
     * Opens video settings, clicks until the button shows the tier, closes the screen, then lets
     * two ticks pass before the caller reads any value.
     */
    private static void setTier(AlphaRenderDistance tier) {
        run("screen video");
        clickTierUntil(tier.name());
        run("screen close");
        ticks(2);
    }

    @Test
    void fogFollowsTierAndThickensOnOverride() {
        // The override with arguments 1 1 prints fog from 3.5 to 14.1; within 100 ticks the NORMAL
        // tier's 32 to 128 is printed again.
        String out = ticks(2) + run("/uef fog 1 1") + ticks(3);
        assertTrue(out.contains("[fog] 3.5 14.1 CYLINDER"), out);
        out = ticks(100);
        assertTrue(out.contains("[fog] 32.0 128.0 CYLINDER"), "override expires and fades out: " + out);
        // Arguments 0.5 5 give a fog of 17.8 to 71.0, between the override above and the tier's
        // own fog.
        run("/uef fog 0.5 5");
        out = ticks(3);
        assertTrue(out.contains("[fog] 17.8 71.0 CYLINDER"), out);
        // A strength of 0 clears the override for the player, and the tier fog returns at once.
        out = run("/uef fog 0") + ticks(3);
        assertTrue(out.contains("Cleared fog override for Dev.") && out.contains("[fog] 32.0 128.0 CYLINDER"), out);
    }

    @Test
    void fogColourDarkensAtNightAndVanillaFogWhenDisabled() {
        // Time 18000 is night. After 40 ticks the printed fog colour's first field is expected to
        // start with 0.0.
        run("/time set 18000");
        String out = ticks(40);
        assertTrue(out.contains("[fogcolor] 0.0"), "night fog colour is dark: " + out);
        run("/time set 6000");
        ticks(40);
        out = editConfig("client", "fog.enabled", false);
        // The vanilla fog end is 12 chunks × 16 = 192 blocks, with its start at 0.9 of that,
        // 172.8.
        assertTrue(out.contains("[fog] 172.8 192.0 CYLINDER"), "vanilla fog at the restored 12 chunks: " + out);
        out = editConfig("client", "fog.enabled", true);
        assertTrue(out.contains("[fog] 32.0 128.0 CYLINDER"), out);
    }

    @Test
    void fovChangedInGameReachesTheServer() {
        // Each change is followed by 41 ticks before the server-side value is read, so the
        // client's report has time to arrive.
        ticks(41);
        double before = PlayerFovTracker.getAwayAngle(game.player.getUUID());
        game.mc.options.fov().set(110);
        ticks(41);
        assertNotEquals(before, PlayerFovTracker.getAwayAngle(game.player.getUUID()));
        // Puts the field of view back to 70 for the tests that follow.
        game.mc.options.fov().set(70);
        ticks(41);
    }

    @Test
    void tierButtonAppliesDistanceAndReportsFov() {
        // Starting from NORMAL, one click lands on SHORT: 4 chunks and fog from 16 to 64.
        setTier(AlphaRenderDistance.NORMAL);
        String out = run("screen video") + ticks(1);
        assertTrue(out.contains("Render Distance: NORMAL"), out);
        out = run("click Render Distance", "screen close") + ticks(2);
        assertEquals(4, game.mc.options.renderDistance().get());
        assertTrue(out.contains("[fog] 16.0 64.0 CYLINDER"), out);
        // The new fog end reaches the server.
        ticks(2);
        // Two more ticks carry the new fog end of 64 to PlayerFovTracker on the server.
        assertEquals(64.0, PlayerFovTracker.getFogEnd(game.player.getUUID()));
        setTier(AlphaRenderDistance.NORMAL);
        assertEquals(128.0, PlayerFovTracker.getFogEnd(game.player.getUUID()));
    }

    @Test
    void foreignDistanceSnapsToNearestTier() {
        setTier(AlphaRenderDistance.NORMAL);
        // 20 chunks matches no tier, so within 12 ticks it is snapped to 16, the FAR tier, and FAR
        // becomes the chosen tier in the client config.
        game.mc.options.renderDistance().set(20);
        ticks(12);
        assertEquals(16, game.mc.options.renderDistance().get());
        assertEquals(AlphaRenderDistance.FAR, dev.cysario.notanemptyworld.config.ClientConfig.chosenAlphaRenderDistance());
        // 3 chunks lies exactly 1 away from both 4 and 2.
        game.mc.options.renderDistance().set(3);
        ticks(12);
        assertEquals(4, game.mc.options.renderDistance().get(), "3 chunks: the tie between 4 and 2 keeps the lower tier id");
        setTier(AlphaRenderDistance.NORMAL);
    }

    @Test
    void latchHoldsShortAndRevertsAPick() {
        setTier(AlphaRenderDistance.NORMAL);
        // Four sightings, followed by 25 ticks, latch the distance at SHORT, 4 chunks, whatever
        // tier was chosen before.
        run("/uef sightings 4");
        String out = ticks(25);
        assertEquals(4, game.mc.options.renderDistance().get(), "latched at SHORT");
        assertTrue(out.contains("[fog] 16.0 64.0 CYLINDER"), out);
        run("screen video");
        // Picking FAR while the latch holds is undone: within 12 ticks the open screen shows SHORT
        // again.
        clickTierUntil("FAR");
        out = ticks(12);
        assertTrue(out.contains("[gui] Render Distance: SHORT at"), "the pick is reverted after 12 ticks: " + out);
        // Clears the sightings and resets the latch, then checks that the reverted pick, not FAR,
        // is what stays.
        run("screen close", "/uef sightings 0", "/uef latchreset");
        ticks(25);
        assertEquals(4, game.mc.options.renderDistance().get(), "the reverted choice stays SHORT");
        setTier(AlphaRenderDistance.NORMAL);
    }

    @Test
    void inventoryOpenAndCloseReachTheServer() {
        // Opening the inventory is reported to the server within two ticks.
        run("screen inventory");
        ticks(2);
        assertTrue(MenuMomentTracker.isScreenOpen(game.player));
        run("screen close");
        ticks(2);
        long now = game.player.level().getGameTime();
        assertFalse(MenuMomentTracker.isScreenOpen(game.player));
        // Right after closing, MenuMomentTracker still counts a menu moment at that game time; 45
        // ticks later it does not.
        assertTrue(MenuMomentTracker.isMenuMoment(game.player, now), "close grace");
        ticks(45);
        assertFalse(MenuMomentTracker.isMenuMoment(game.player, game.player.level().getGameTime()));
    }

    /** The blue part of the first (or last) fog colour line printed, NaN if none. */
    private static float fogBlue(String out, boolean last) {
        // Group 1 is the third field of a "[fogcolor] r g b" line.
        Matcher m = Pattern.compile("\\[fogcolor\\] \\S+ \\S+ (\\S+)").matcher(out);
        float blue = Float.NaN;
        // With last false the loop stops after the first match, since blue is no longer NaN; with
        // last true it runs on to the final match.
        while (m.find() && (last || Float.isNaN(blue))) {
            blue = Float.parseFloat(m.group(1));
        }
        return blue;
    }

    @Test
    void relogStartsFogBrightnessFovAndInventoryReportAfresh() {
        // Stone at y 70 roofs over the player standing at y 64; 60 ticks give the fog colour time
        // to dim.
        String out = run("/tp 0.5 64 0.5", "/time set 6000", "/setblock 0 70 0 minecraft:stone") + ticks(60);
        float dim = fogBlue(out, true);
        // The last printed blue must be below 0.8 of the first.
        assertTrue(dim < 0.8f * fogBlue(out, false), "the fog colour dims under a roof: " + out);
        // Without the render-distance override only the FOV handler's own login send reaches the server at once.
        editConfig("client", "fog.overrideRenderDistance", false);
        // The inventory is open when the server stops, so the test can check that a fresh open
        // after rejoining is reported again.
        run("screen inventory");
        ticks(2);
        out = restart() + run("screen inventory") + ticks(2);
        // After the restart, the first blue is above 1.2 times the dimmed value, so the dimming
        // began again from bright.
        assertTrue(fogBlue(out, false) > 1.2f * dim, "the dimming starts over: " + out);
        assertEquals(128.0, PlayerFovTracker.getFogEnd(game.player.getUUID()), "sent on logging in");
        assertTrue(MenuMomentTracker.isScreenOpen(game.player), "the inventory opened again at once is reported");
        run("screen close");
        // Puts the override back on for the tests that follow.
        editConfig("client", "fog.overrideRenderDistance", true);
    }
}
