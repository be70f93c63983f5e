package dev.cysario.notanemptyworld.uef.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Doors opened or closed by right-click, sleep start their trigger events. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TriggerTest extends GameHarness {
    /**
     * The oak door is 3 blocks behind the player, who faces south.
     */
    private static final String DOOR = "use 0 64 -3";
    /**
     * The start line counted by starts.
     */
    private static final String RECLOSED = "Started triggered event 'notanemptyworld:door_reclosed'";

    /** The player stands at 0 64 0 looking south; a closed oak door is behind them, an iron door in between.
     * The startup grace holds the director back until the last test clears it. */
    @BeforeEach
    void door() {
        // Both doors are put back closed before every test.
        run("/tp 0 64 0", "look 0 0",
                "/setblock 0 64 -3 minecraft:oak_door[half=lower,facing=south,open=false]",
                "/setblock 0 64 -2 minecraft:iron_door[half=lower,facing=south,open=false]");
    }

    @Test
    @Order(1)
    void armedDoorAndSleepTriggersStartTheirEvents() {
        // The first click opens the door so the armed click closes it.
        run(DOOR);
        String closed = run("/uef arm door_closed", DOOR);
        assertTrue(closed.contains("Trigger 'door_closed': door_reclosed: STARTED"), closed);
        assertTrue(closed.contains("Arm consumed."), closed);
        assertTrue(closed.contains("[sound] minecraft:block.wooden_door.close"), closed);

        ticks(200);
        run("/time set 18000", "/setblock 3 64 5 minecraft:red_bed[facing=south,part=foot]",
                "/setblock 3 64 6 minecraft:red_bed[facing=south,part=head]", "/uef arm sleep");
        String slept = run("use 3 64 6") + ticks(30);
        // bed_watcher's own conditions refuse it; sleep_footsteps starts.
        assertTrue(slept.contains("Trigger 'sleep_entered': bed_watcher: CONFIG_CONDITIONS_UNMET, "
                + "sleep_footsteps: STARTED"), slept);
        run("wake");

        // A trigger by command lists each event's outcome even when it is rejected.
        String command = run("/tp 0 64 0", "/uef trigger door");
        assertTrue(command.contains("Trigger 'door' rejected: "), command);
        assertTrue(command.contains("door_glimpse: "), command);
    }

    @Test
    @Order(2)
    void armsStayUntilAnEventStartsAndExpire() {
        String iron = run("/uef arm door_opened", "use 0 64 -2");
        // An iron door does not open on a right-click, so no trigger fires.
        assertFalse(iron.contains("Trigger '"), "iron doors are not opened by hand: " + iron);

        String open = run(DOOR);
        // No event starts, so the arm stays.
        assertTrue(open.contains("Trigger 'door_opened': ") && open.contains("Trigger remains armed."), open);
        run(DOOR);
        // After an open and a close, the arm is still there.
        assertTrue(run(DOOR).contains("Trigger remains armed."));

        // 6001 ticks pass at once; after that the armed close no longer fires.
        run("/uef arm door_closed", "/tick sprint 6001");
        String late = run(DOOR);
        assertFalse(late.contains("Trigger 'door_closed'"), late);
    }

    /**
     * Order 4 runs after order 3 although written before it, so this test is last.
     */
    @Test
    @Order(4)
    void unarmedClosesRollTheirChanceAndWaitOutTheDebounce() {
        // The grace may have run out: an event the director started would hold the floor, so each count starts
        // with none active (/uef stopall needs debug logging).
        editConfig("common", "debug_logging", true);
        // 400 ticks, the debounce length, so no earlier close holds this count back.
        ticks(400);
        run("/uef stopall", "/uef clearcooldowns");
        // 400 clicks give 200 closes.
        assertEquals(1, starts(400), "the first lucky close starts the event, the later ones are debounced");
        ticks(100);
        run("/uef stopall", "/uef clearcooldowns");
        assertEquals(0, starts(400), "400 ticks of debounce after a start");
        // The 100 and 320 tick waits add to 420, more than the 400 of debounce.
        ticks(320);
        run("/uef stopall", "/uef clearcooldowns");
        assertEquals(1, starts(400), "the debounce is over");
    }

    @Test
    @Order(3)
    void unknownTypesAndMissingDoorsAreRefused() {
        String unknown = run("/uef trigger home", "/uef arm bar");
        // The error lists every valid trigger type.
        assertTrue(unknown.contains("[chat] Unknown trigger type: 'home'. Valid types: "
                + "door_opened, door_closed, sleep_entered, home_returned"), unknown);
        assertTrue(unknown.contains("[chat] Unknown trigger type: 'bar'."), unknown);
        // No door lies near 100 64 100.
        String noDoor = run("/tp 100 64 100", "/uef trigger closed");
        assertTrue(noDoor.contains("[chat] No door found within reach or nearby."), noDoor);
    }

    /** Clicks the door this many times (half of them close it) and counts the door_reclosed starts. */
    private static int starts(int clicks) {
        for (int i = 0; i < clicks; i++) {
            game.line(DOOR);
        }
        // With limit -1 the split keeps trailing pieces, so pieces minus one counts every start
        // line.
        return output().split(RECLOSED, -1).length - 1;
    }
}
