package dev.cysario.notanemptyworld.client.hallucination;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;

/** The cave glimpse's client-only watcher appears for a moment and is gone. */
class WatcherHallucinationTest extends GameHarness {

    @Test
    void watcherAppearsBrieflyInTheCave() {
        editConfig("common", "debug_logging", true);
        // Clears a wide air layer at y 40–42, then builds a closed stone room of 5x5 air around
        // the player. The walls are removed only after the event has started.
        run("/fill -20 40 -20 20 42 20 minecraft:air", "/fill -3 40 -3 3 42 3 minecraft:stone",
                "/fill -2 40 -2 2 42 2 minecraft:air", "/tp 0.5 40 0.5", "/tick sprint 5");
        assertTrue(run("/uef start notanemptyworld:cave_glimpse").contains("Successfully force-started"));
        StringBuilder out = new StringBuilder(run("/fill -3 40 -3 3 42 3 minecraft:air"));
        // Turns in 15-degree steps, for at most 24 looks, and stops as soon as the watcher's spawn
        // line shows up.
        for (int yaw = 0; yaw < 360 && !out.toString().contains("[entity] + notanemptyworld:watcher -"); yaw += 15) {
            out.append(run("look " + yaw + " 0", "/tick sprint 3"));
        }
        String shown = out.toString();
        int at = shown.indexOf("[entity] + notanemptyworld:watcher -");
        assertTrue(at >= 0, shown);
        // The fourth space-separated token of the spawn line is the id that the removal line
        // repeats.
        String id = shown.substring(at).split(" ")[3];
        // Its 250 ms are wall-clock (or 50 ms a tick when ticks outrun the clock): wait at least 10 ticks and 3 s.
        String after = shown.substring(at);
        long end = System.nanoTime() + 3_000_000_000L;
        for (int i = 0; !after.contains("[entity] - " + id) && (i < 10 || System.nanoTime() < end); i++) {
            // Each tick's output is appended, so a removal printed in any single tick is caught.
            after += ticks(1);
        }
        assertTrue(after.contains("[entity] - " + id), "gone after its 250 ms");
    }
}
