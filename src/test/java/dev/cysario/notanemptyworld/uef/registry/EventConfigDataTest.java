package dev.cysario.notanemptyworld.uef.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JSON files under data/<ns>/uef_events/ override an event's config on load and on /reload; broken ones are skipped. */
class EventConfigDataTest extends GameHarness {

    @BeforeAll
    static void enableCommands() {
        editConfig("common", "debug_logging", true);
    }

    private static void write(String path, String json) {
        try {
            // Files sit in a "test" datapack of the world; the file's path names the event.
            Path file = runDir.resolve("world/datapacks/test/data/notanemptyworld/uef_events/" + path + ".json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            // Rethrown unchecked so the tests can call these helpers without declaring
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    private static void delete(String path) {
        try {
            // A file that is already gone is not an error.
            Files.deleteIfExists(runDir.resolve("world/datapacks/test/data/notanemptyworld/uef_events/" + path + ".json"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts version_coords; the player opens the pause screen, reads the version line and closes it again. */
    private static void readVersionLine() {
        run("/uef start notanemptyworld:version_coords");
        ticks(2);
        run("screen pause");
        ticks(5);
        run("screen close");
    }

    @Test
    void fileOverridesCooldownOnReloadAndOnLoad() {
        // version_coords books 18000 ticks by default; the file makes it 1234.
        write("version_coords", "{\"weight\": 3, \"cooldown_ticks\": 1234,"
                + " \"min_duration_ticks\": 6000, \"max_duration_ticks\": 6000}");
        assertTrue(run("/reload").contains("reloaded 1 event configuration(s)"));
        // The player reads the version line on the pause screen, which completes the event.
        readVersionLine();
        String shown = run("/uef info", "/uef arc");
        // 12\d\d matches 1200 to 1299 ticks left of the 1234.
        assertTrue(shown.matches("(?s).*notanemptyworld:version_coords \\(12\\d\\d ticks\\).*"), shown);
        // 1234 ticks / 20 = 61.7 s, shown as a cooldown in the 60s.
        assertTrue(shown.matches("(?s).*\\[chat\\] version_coords: cooldown 6\\ds.*"), shown);

        // Read again at the next start; without the file its default comes back on /reload.
        assertTrue(restart().contains("reloaded 1 event configuration(s)"));
        delete("version_coords");
        assertTrue(run("/reload").contains("reloaded 0 event configuration(s)"));
        // Cooldowns are cleared so version_coords can start again straight away.
        run("/uef clearcooldowns");
        readVersionLine();
        String back = run("/uef info");
        // 17\d\d\d matches 17000 to 17999 ticks left of the 18000 default.
        assertTrue(back.matches("(?s).*notanemptyworld:version_coords \\(17\\d\\d\\d ticks\\).*"), back);
    }

    @Test
    void badFilesAreLoggedAndSkippedWhileGoodOnesApply() {
        // Each file would hold footsteps, chest_open or the unknown event back to progression 5 if it were taken.
        write("footsteps", "{\"weight\": \"heavy\", \"min_progression\": 5,"
                + " \"min_duration_ticks\": 20, \"max_duration_ticks\": 20}");
        // Skipped even though the one field it sets is well typed.
        write("chest_open", "{\"min_progression\": 5}");
        // Skipped for having no event registered behind it.
        write("no_such_event", "{\"min_progression\": 5, \"min_duration_ticks\": 20, \"max_duration_ticks\": 20}");
        // The file's path names the event, not the id written inside it.
        write("mining_sound", "{\"id\": \"notanemptyworld:footsteps\", \"min_progression\": 5,"
                + " \"min_duration_ticks\": 20, \"max_duration_ticks\": 20}");
        String out = run("/reload", "/uef arc");
        // Deleted before the asserts, so a failing assert leaves no files for other tests.
        delete("footsteps");
        delete("chest_open");
        delete("no_such_event");
        delete("mining_sound");

        assertTrue(out.contains("Skipping UEF event config 'notanemptyworld:footsteps'"), out);
        assertTrue(out.contains("Skipping UEF event config 'notanemptyworld:chest_open'"), out);
        assertTrue(out.contains("'notanemptyworld:no_such_event' without a registered Java factory"), out);
        // Only the mining_sound file is counted.
        assertTrue(out.contains("reloaded 1 event configuration(s)"), out);
        assertTrue(out.contains("[chat] mining_sound: needs progression 5"), out);
        assertTrue(out.contains("[chat] footsteps: ready"), out);
        assertTrue(out.contains("[chat] chest_open: ready"), out);
        // An event with no factory is not listed in the arc.
        assertFalse(out.contains("no_such_event:"), out);
    }
}
