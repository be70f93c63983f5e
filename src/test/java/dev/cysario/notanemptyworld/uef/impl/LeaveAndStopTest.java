/*
 * Checks that fake blocks shown to a player are cleared when the player leaves and when the server
 * stops, that a right-click on a faked furnace shows the real cold block, and that what the client
 * reported (subtitles, an open screen) is forgotten after a reconnect. Each scenario rebuilds the
 * room with fakeTorchAndFurnace, because a restart loses the blocks. The checks search the log
 * text returned by run and restart.
 */
package dev.cysario.notanemptyworld.uef.impl;

import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.start;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fakes shown to a player end when they leave or the server stops; what the server knew of their client is dropped. */
class LeaveAndStopTest extends GameHarness {

    @BeforeAll
    static void act3() {
        editConfig("common", "debug_logging", true);
        // Sets the progression score to 20 once, before any test in the class starts an event.
        run("/uef progression 20");
    }

    /** A closed room with a torch in view and a furnace outside (blocks do not outlive a restart here); both faked. */
    private static void fakeTorchAndFurnace() {
        // Planks filled and then hollowed with air leave one-block walls around -4..4, so the
        // torch at 3 65 3 is inside and the furnace at x=10 is past the wall at x=5.
        run("/fill -5 64 -5 5 68 5 oak_planks", "/fill -4 65 -4 4 67 4 air", "/setblock 3 65 3 torch",
                "/setblock 10 64 0 furnace[facing=north]", "/tp 0 65 0", "look 0 0", "/uef sethome");
        start("torch_flicker", 5);
        start("lit_furnace", 5);
    }

    @Test
    void fakesEndOnLeavingOnStopAndOnARightClick() {
        fakeTorchAndFurnace();
        // The restart output also holds the logout-time log lines, so the clear with reason=logout
        // can be checked in it.
        String out = restart();
        assertTrue(out.contains("[block] 3 65 3 minecraft:torch"), "the real torch is sent before leaving: " + out);
        assertTrue(out.contains("lit_furnace clear fake pos=(BlockPos{x=10, y=64, z=0}) reason=logout"), out);

        fakeTorchAndFurnace();
        // The /stop output is joined with the restart output, so the stop-time lines and
        // everything after them are searched together.
        out = run("/stop") + restart();
        assertTrue(out.contains("lit_furnace clear fake pos=(BlockPos{x=10, y=64, z=0}) reason=server_stopping"), out);
        assertFalse(out.contains("torch_flicker restore"), "nothing is sent while stopping: " + out);

        fakeTorchAndFurnace();
        // Right-clicking the furnace makes the server send its real state, lit=false.
        assertTrue(run("use 10 64 0").contains("[block] 10 64 0 minecraft:furnace[facing=north,lit=false]"), "a right-click shows it cold");
    }

    @Test
    void subtitlesAndAnOpenInventoryAreForgottenOnLeaving() {
        game.mc.options.showSubtitles().set(true);
        run("screen inventory");
        // Two ticks pass before the restart, so the client has a chance to report its subtitles
        // setting and open screen.
        ticks(2);
        restart();
        // The subtitles option is still on, yet ghost_subtitle is refused and hotbar_slip starts,
        // so the server no longer holds the state the client reported before leaving.
        String out = run("/uef start notanemptyworld:ghost_subtitle", "/uef start notanemptyworld:hotbar_slip");
        assertTrue(out.contains("'notanemptyworld:ghost_subtitle': the player has subtitles off"), "unknown until the client reports: " + out);
        assertTrue(out.contains("force-started event 'notanemptyworld:hotbar_slip'"), out);
        // Turns subtitles off again, because the client options are shared with later tests.
        game.mc.options.showSubtitles().set(false);
    }
}
