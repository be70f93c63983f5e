/*
 * Runs a fixed batch of /uef commands and 200 ticks with debug_logging off, then on, then off
 * again. Each phase searches the captured output for DebugLog.PREFIX or for exact debug lines.
 */
package dev.cysario.notanemptyworld.debug;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;

/** The [NAEW-DEBUG] lines appear while debug_logging is on and never while it is off. */
class DebugLogTest extends GameHarness {

    private static String activity() {
        // Sets progression, clears cooldowns, sets home and applies a one-second fog, then waits
        // 200 ticks and clears the fog: activity that logs debug lines whenever logging is on.
        return run("/uef progression 2", "/uef clearcooldowns", "/uef sethome", "/uef fog 0.5 1") + ticks(200)
                + run("/uef fog 0");
    }

    @Test
    void linesFollowTheDebugLoggingSwitch() {
        // output() is prepended so that anything captured before the activity is checked too.
        String off = output() + activity();
        assertFalse(off.contains(DebugLog.PREFIX), off);

        // editConfig returns the output of the change, which includes the CONFIG line logged on
        // reload.
        String on = editConfig("common", "debug_logging", true);
        assertTrue(on.contains("[NAEW-DEBUG] t=- CONFIG: debug_logging=true"), on);
        on = run("/uef progression 3");
        // activity() left progression at 2, so setting 3 gives +1, and the act stays 1.
        assertTrue(on.contains("[NAEW-DEBUG] t=- PROGRESSION: 2 -> 3 (+1) act 1 -> 1 cause=command"), on);
        on = run("/uef start notanemptyworld:footsteps", "/uef stop notanemptyworld:footsteps");
        // (?s) lets .* span lines, and \d+ covers tick counts and durations that vary between
        // runs.
        assertTrue(on.matches("(?s).*\\[NAEW-DEBUG] t=\\d+ player=Dev EVENT: start notanemptyworld:footsteps category=CONCURRENT "
                + "planned=\\d+t pos=\\(0\\.50, 64\\.00, 0\\.50\\) surface=true dayTime=\\d+ moving=false mobs16=\\d+ rain=false .*"), on);
        assertTrue(on.matches("(?s).*\\[NAEW-DEBUG] t=\\d+ player=Dev EVENT: result notanemptyworld:footsteps natural=false "
                + "confirmed=false category=CONCURRENT missStreak=0 cooldown=\\d+t reason=short-retry.*"), on);
        on = ticks(40);
        // The 40 ticks must include at least one director evaluation line.
        assertTrue(on.matches("(?s).*\\[NAEW-DEBUG] t=\\d+ player=Dev DIRECTOR: eval exclusiveFree=.*"), on);

        editConfig("common", "debug_logging", false);
        // With logging off again, the same activity must produce no prefixed line.
        off = activity();
        assertFalse(off.contains(DebugLog.PREFIX), off);
    }
}
