/*
 * Checks the event director's pacing in a running game, with all waits shrunk by the pacing scale.
 * Each test issues commands and ticks through the harness, then matches the printed text with
 * regexes; number pulls single values out of it. The tests share one game and run in the declared
 * order, and each builds on the progression left by the one before. Act 1 runs from a fresh world,
 * then progression is set to 0 and 4, then 8, then 9, and the wind-down test comes after the
 * finale.
 */
package dev.cysario.notanemptyworld.uef.director;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The player's arc waits out its opening, picks and starts events, books cooldowns and moves the arc on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventDirectorTest extends GameHarness {
    /**
     * Group 1 is the picked event's name without its namespace, and group 2 is the bracketed list
     * of eligible events, which is matched against ACT_THREE.
     */
    private static final Pattern EXCLUSIVE_PICK =
            Pattern.compile("\\[pick\\] slot=exclusive event=notanemptyworld:(\\w+) eligible=\\d+ \\[([^\\]]*)\\]");
    /** Events that open only at progression 9 (act 3). */
    private static final String ACT_THREE = ".*(red_figure|death_site_watcher|watcher_close_encounter|tunnel_watcher|strange_screenshot).*";

    /**
     * Runs before any test, so every tick bound asserted below already assumes waits divided by
     * 100.
     */
    @BeforeAll
    static void compressWaits() {
        // pacing_scale 100: the 2-minute grace is 24 ticks, the fresh-world opening 60 to 84 ticks.
        editConfig("server", "director.pacing_scale", 100.0);
        // For /uef stopall and the director's own trace.
        editConfig("common", "debug_logging", true);
    }

    /**
     * Returns capture group 1 of the first match as an int. When nothing matches, it fails the
     * test and shows both the pattern and the text, so callers never handle a missing value. For
     * example, "exclusive=(\\d+)" against "exclusive=123" gives 123.
     */
    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return Integer.parseInt(m.group(1));
    }

    @Test
    @Order(1)
    void startsAnActOneEventAfterTheOpeningAndBooksItsCooldown() {
        // Everything printed since world start, plus 30 ticks, still falls inside the shortest
        // scaled opening, so no exclusive event may have started yet.
        String opening = output() + ticks(30);
        assertFalse(opening.contains("Starting EXCLUSIVE"), opening);

        String started = "";
        // Polls in 20-tick chunks for at most 200 ticks and keeps only the last chunk, so the pick
        // line has to print in the same chunk as its start line.
        for (int i = 0; i < 10 && !started.contains("Starting EXCLUSIVE"); i++) {
            started = ticks(20);
        }
        Matcher pick = EXCLUSIVE_PICK.matcher(started);
        assertTrue(pick.find(), started);
        // Act 1 at progression 0: the act-3 Watchers are not in the pool.
        assertFalse(pick.group(2).matches(ACT_THREE), pick.group(2));
        String id = "notanemptyworld:" + pick.group(1);
        String info = run("/uef info");
        assertTrue(info.contains("[EXCLUSIVE] " + id), info);
        // The act-1 exclusive gap is 12000..16000 ticks, divided by 100.
        int quiet = number(info, "exclusive=(\\d+)");
        // The gap is scaled from 12000..16000 to 120..160 ticks. The lower bound of 90 leaves room
        // for ticks that have already counted down since the start.
        assertTrue(quiet > 90 && quiet <= 160, info);

        // By now the event's cooldown should be listed. A value under 2000 shows the cooldown is
        // scaled too.
        ticks(600);
        int cooldown = number(run("/uef info"), "Cooldowns: .*" + id + " \\((\\d+) ticks\\)");
        assertTrue(cooldown > 0 && cooldown < 2000, "paced cooldown " + cooldown);
    }

    @Test
    @Order(2)
    void actOneSafetyNetNudgesProgressionOnlyInActOne() {
        run("/uef progression 0");
        // At progression 0 the arc reports a 180-tick safety-net window, so 200 ticks is enough to
        // see it nudge progression. At progression 4 it must stay silent for 400 ticks.
        assertTrue(run("/uef arc").contains(" / 180 ticks"));
        assertTrue(ticks(200).contains("by notanemptyworld:act1_safety_net"));

        run("/uef progression 4");
        assertFalse(ticks(400).contains("act1_safety_net"));
    }

    @Test
    @Order(3)
    void actThreeGateOpensByItsValve() {
        run("/uef progression 8");
        // At progression 8 the gate must still be shut after 200 ticks, and the valve must open it
        // in the next 60, reporting 240 ticks in total.
        assertFalse(ticks(200).contains("act 3 gate released"));
        String valve = ticks(60);
        assertTrue(valve.contains("PROGRESSION: act 3 gate released by valve after 240t"), valve);
    }

    @Test
    @Order(4)
    void actThreeWidensThePoolAndTheFinaleValveReleases() {
        // Stops running events and clears cooldowns so an act-3 exclusive can be picked within 400
        // ticks. The finale valve must stay shut for those ticks and then release within 100 more,
        // at 480 ticks.
        run("/uef progression 9", "/uef stopall", "/uef clearcooldowns");
        String act3 = ticks(400);
        assertFalse(act3.contains("finale released"), act3);
        Matcher pick = EXCLUSIVE_PICK.matcher(act3);
        assertTrue(pick.find(), act3);
        assertTrue(pick.group(2).matches(ACT_THREE), pick.group(2));
        assertTrue(ticks(100).contains("UEF finale released by valve after 480 ticks in act 3"));
    }

    @Test
    @Order(5)
    void concurrentStartsWaitOutTheirQuietGap() {
        run("/uef stopall", "/uef clearcooldowns");
        // Holds the concurrent gap read after the previous tick, so each start is checked against
        // the gap that was left just before it.
        int remaining = 0;
        int starts = 0;
        for (int i = 0; i < 800; i++) {
            String tick = ticks(1);
            if (tick.contains("Starting CONCURRENT")) {
                // A value of 1 is allowed because the gap is read before the tick in which it runs
                // out.
                assertTrue(remaining <= 1, "started with " + remaining + " quiet ticks left");
                starts++;
            }
            remaining = number(run("/uef info"), "concurrent=(\\d+)");
            // Read right after a start, the gap has been reset to the scaled 96..144 ticks. The
            // lower bound of 90 allows a few ticks of countdown.
            if (tick.contains("Starting CONCURRENT")) {
                // Wind-down concurrent gap after the finale: 9600..14400 ticks, divided by 100.
                assertTrue(remaining > 90 && remaining <= 144, "gap " + remaining);
            }
        }
        // At least two starts in 800 ticks shows that gaps end and concurrent events keep
        // starting.
        assertTrue(starts >= 2, "starts " + starts);
    }

    @Test
    @Order(6)
    void aStartWarnsOfTheTestingPace() {
        // The startup output from restart() must carry the warning that names the scale.
        assertTrue(restart().contains("UEF pacing_scale=100.0"));
    }
}
