package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

/** The watcher events stand somewhere out of the way, leave once the player has seen them and count it. */
class WatcherEventsTest extends EventHarness {

    @Test
    void watchersAppearAndLeaveOnceSeen() {
        // The first glimpse waits for act 2 (or five minutes of play).
        assertTrue(run("/uef start notanemptyworld:watcher_sighting").contains("too early for the first glimpse"));
        run("/uef progression 4");
        String seen = seeWatcher(run("/uef start notanemptyworld:watcher_sighting"), 40);
        assertTrue(seen.contains("(+2) by notanemptyworld:watcher_sighting"), seen);

        // The close encounter stands a few blocks in front of the player: facing south (+z), at a greater z.
        run("look 0 0");
        String out = run("/uef start notanemptyworld:watcher_close_encounter");
        Matcher close = WATCHER.matcher(out);
        assertTrue(close.find() && Double.parseDouble(close.group(4)) > game.player.getZ(), out);
        seen = seeWatcher(out, 20);
        assertTrue(seen.contains("by notanemptyworld:watcher_close_encounter"), seen);

        // Where the player died, seen from 16 to 64 blocks away.
        assertTrue(run("/uef start notanemptyworld:death_site_watcher").contains("has not died"));
        run("/tp 20.5 64 0.5", "/kill @s");
        ticks(2);
        run("/tp 0.5 64 0.5");
        out = run("/uef start notanemptyworld:death_site_watcher");
        assertTrue(out.contains("watcher") && out.contains(" at 20.5 64.0 0.5"), out);
        seen = seeWatcher(out, 20);
        assertTrue(seen.contains("by notanemptyworld:death_site_watcher"), seen);

        // Down a tunnel dug under the player.
        assertTrue(run("/uef start notanemptyworld:tunnel_watcher").contains("no tunnel opening near the player"));
        run("/fill -1 50 -1 1 51 14 minecraft:air", "/tp 0.5 50 0.5 0 0");
        ticks(2);
        seen = seeWatcher(run("/uef start notanemptyworld:tunnel_watcher"), 20);
        assertTrue(seen.contains("by notanemptyworld:tunnel_watcher"), seen);
        assertTrue(run("/uef info").contains("No active UEF events"));
    }
}
