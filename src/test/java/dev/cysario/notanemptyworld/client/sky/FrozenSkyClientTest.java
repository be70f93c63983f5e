/*
 * Compares the client level's day time with the server overworld's while frozen_sky runs, and
 * again after it is stopped.
 */
package dev.cysario.notanemptyworld.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;

/** The client's sky stands still while the server's time runs on, and follows it again after. */
class FrozenSkyClientTest extends GameHarness {

    @Test
    void skyHeldThenReleased() {
        editConfig("common", "debug_logging", true);
        String start = run("/uef start notanemptyworld:frozen_sky", "/tick sprint 2");
        long held = game.mc.level.getDayTime();
        // The logged [time] value must equal the held client time.
        assertTrue(start.contains("[time] " + held), start);
        ticks(100);
        // After 100 ticks the client's time is unchanged.
        assertEquals(held, game.mc.level.getDayTime());
        // The server's time keeps running: at least 100 ticks past the held value.
        assertTrue(game.server.overworld().getDayTime() >= held + 100);
        run("/uef stop notanemptyworld:frozen_sky");
        // Twenty-one ticks after the stop, the client's time must match the server's exactly.
        ticks(21);
        assertEquals(game.server.overworld().getDayTime(), game.mc.level.getDayTime());
    }
}
