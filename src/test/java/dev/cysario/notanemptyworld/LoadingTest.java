package dev.cysario.notanemptyworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** S1: the mod loads in the launcher and the catalog registers every event. */
class LoadingTest extends GameHarness {

    @Test
    void loadsAllEventsAndAnswersCommands() {
        assertTrue(output().contains("Universal Event Framework initialized with 49 registered event(s)."));
        String info = run("/uef info");
        assertTrue(info.contains("[chat] Progression score: 0"), info);
    }
}
