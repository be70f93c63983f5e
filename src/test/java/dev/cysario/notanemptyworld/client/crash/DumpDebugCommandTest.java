/*
 * Checks that /naewdump refuses while debug_logging is off and writes config lines to the debug
 * output once it is turned on.
 */
package dev.cysario.notanemptyworld.client.crash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;

/** /naewdump writes the client settings into the debug log; while debug_logging is off it refuses. */
class DumpDebugCommandTest extends GameHarness {

    @Test
    void dumpsOnlyWithDebugLogging() {
        // Two ticks first let the client settle after the harness's startup.
        ticks(2);
        String off = run("/naewdump");
        assertFalse(off.contains("CONFIG:"), off);
        assertTrue(off.contains("This command needs debug_logging = true in the common config."), off);
        // editConfig writes the common file and ticks until the watcher reloads it, so the next
        // command sees debug_logging on.
        editConfig("common", "debug_logging", true);
        String dump = run("/naewdump");
        // Each setting is printed as a "CONFIG: key=value" line under the debug prefix.
        assertTrue(dump.contains("[NAEW-DEBUG] t=- CONFIG: audio.suppress_music=true"), dump);
        assertTrue(dump.contains("CONFIG: menu.effects=true"), dump);
    }
}
