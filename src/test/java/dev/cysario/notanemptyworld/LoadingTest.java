/*
 * Checks, from the output printed while the harness loaded the game and started the server, that
 * the mod registered all its events and the player joined, then that a console command answers.
 */
package dev.cysario.notanemptyworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod loads in the launcher and the catalog registers every event. */
class LoadingTest extends GameHarness {

    @Test
    void loadsAllEventsAndAnswersCommands() {
        // The first call to output() returns everything printed since launch, so it still holds
        // the load and server-start lines.
        String start = output();
        assertTrue(start.contains("Universal Event Framework initialized with 49 registered event(s)."), start);
        assertTrue(start.contains("[chat] Dev joined the game"), start);
        // Asserts that the same join line is printed once more within 101 ticks.
        assertTrue(ticks(101).contains("[chat] Dev joined the game"), "the join line comes twice");
        String info = run("/uef info");
        assertTrue(info.contains("[chat] Progression score: 0"), info);
    }
}
