/*
 * Exercises the /uef command tree through the harness. run sends commands as the operator player,
 * while as sends a raw command through the server dispatcher with any CommandSourceStack; both
 * return the captured output. The tests check success messages, the debug_logging gate, Brigadier
 * argument bounds, and refusals for a low permission level, the console and unknown triggers.
 * count tallies exact occurrences, so a message expected once per command can be checked against
 * the number of commands.
 */
package dev.cysario.notanemptyworld.uef.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

/** The /uef command tree as an operator types it, its gates and its failure messages. */
class UEFCommandsTest extends GameHarness {
    /**
     * The exact chat text of the gate refusal, counted once per gated command.
     */
    private static final String NEEDS_DEBUG = "[chat] This command needs debug_logging = true in the common config.";

    /**
     * performPrefixedCommand accepts the command with or without a leading slash; output() then
     * returns everything captured, including the command's chat.
     */
    private static String as(CommandSourceStack source, String command) {
        game.server.getCommands().performPrefixedCommand(source, command);
        return output();
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so k occurrences always give k+1
     * pieces, and Pattern.quote makes the brackets and dots literal; for example "a[x]b[x]" split
     * on "[x]" gives a, b and an empty piece, so 3 - 1 = 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void operatorRunsTheTree() {
        // All the commands run in one batch, and each expected line is searched for anywhere in
        // the combined output.
        String out = run("/uef progression 5", "/uef progression", "/uef arc", "/uef sightings 3", "/uef sightings",
                "/uef sethome", "/uef home", "/uef absence 60", "/uef unpinhome", "/uef lanreset", "/uef latchreset",
                "/uef behindyoureset", "/uef strangescreenshotreset", "/uef clearcooldowns", "/uef info");
        assertTrue(out.contains("[chat] Progression score set to 5 in minecraft:overworld."), out);
        assertTrue(out.contains("[chat] Current progression score: 5"), out);
        assertTrue(out.contains("[chat] Act 2 (progression 5)"), out);
        assertTrue(out.contains("[chat] Watcher sightings: effective=3"), out);
        // sethome at the player's spot, 0,64,0, reports conf 1.00 and both flags true.
        assertTrue(out.contains("[chat] [UEF] Home: pos=[0, 64, 0] dim=minecraft:overworld conf=1.00 validated=true confirmed=true"), out);
        // 60 seconds is stored as 1200 ticks, at 20 a second.
        assertTrue(out.contains("[chat] Set absence for Dev to 1200 ticks (60 seconds)."), out);
        assertTrue(out.contains("[chat] Unpinned home for Dev; normal inference restored."), out);
        assertTrue(out.contains("[chat] Reset render distance latch for Dev."), out);
        assertTrue(out.contains("[chat] Cleared strange screenshot event fired flag."), out);
        assertTrue(out.contains("[chat] Startup grace: inactive (elapsed)"), out);

        // staticwatcher and spawnwatcher each add one watcher, so clearwatchers removes 2.
        out = run("/uef staticwatcher 3", "/uef spawnwatcher 40", "/uef clearwatchers");
        assertEquals(2, count(out, "[entity] + notanemptyworld:watcher"), out);
        assertTrue(out.contains("[chat] Successfully started Watcher sighting event at 40.0 blocks"), out);
        assertTrue(out.contains("[chat] Removed 2 Watcher(s) from minecraft:overworld"), out);

        // A one-second fog is applied and then cleared explicitly after 40 ticks; the fake crash's
        // completion message must appear within the next 100 ticks.
        out = run("/uef fog 0.5 1") + ticks(40) + run("/uef fog 0", "/uef crash 200");
        assertTrue(out.contains("[chat] Applied fog override for Dev: intensity=0.50 for 1 second(s)"), out);
        assertTrue(out.contains("[chat] Cleared fog override for Dev."), out);
        assertTrue(ticks(100).contains("[chat] [UEF] Fake crash complete."));

        out = run("/uef arm sleep", "/uef behindyousetup");
        assertTrue(out.contains("[chat] Armed trigger 'sleep_entered' for next occurrence (expires in 300s)."), out);
        // behindyousetup reports the state it applied, and its gate check then fails because no
        // door is near the player.
        assertTrue(out.contains("progression=9, absence=24000t, cooldowns cleared, trigger 'door_opened' armed."), out);
        assertTrue(out.contains("[chat] [UEF] Gate check: NOT SATISFIED. Issues: no door within 5 blocks of player"), out);
    }

    @Test
    void debugCommandsNeedDebugLogging() {
        // Every command here must print NEEDS_DEBUG exactly once while logging is off.
        String[] gated = {"/uef start notanemptyworld:footsteps", "/uef stop notanemptyworld:footsteps", "/uef stop",
                "/uef stopall", "/uef arc reset", "/uef arc reset noquiet", "/uef watchertest 2 spawn",
                "/uef bedrockhall go", "/uef bedrockhall back"};
        String out = run(gated);
        assertEquals(gated.length, count(out, NEEDS_DEBUG), out);
        // No spawned entity shows that watchertest did not run behind the gate.
        assertFalse(out.contains("[entity] +"), out);

        editConfig("common", "debug_logging", true);
        // Order matters here. Footsteps is stopped twice to get the not-active message, an unknown
        // id is started, and stopall then finds nothing active. Progression is set to 6 before arc
        // reset, so the later read of 0 shows the reset.
        out = run("/uef stopall", "/uef start notanemptyworld:footsteps", "/uef info", "/uef stop notanemptyworld:footsteps",
                "/uef stop notanemptyworld:footsteps", "/uef start notanemptyworld:nope", "/uef stopall",
                "/uef watchertest 2 spawn", "/uef clearwatchers", "/uef progression 6", "/uef arc reset", "/uef progression",
                "/uef bedrockhall go", "/uef bedrockhall back");
        // Logging is switched back off before the assertions run.
        editConfig("common", "debug_logging", false);
        assertTrue(out.contains("[chat] Successfully force-started event 'notanemptyworld:footsteps' (CONCURRENT) in minecraft:overworld."), out);
        assertTrue(out.contains("[chat]  - [CONCURRENT] notanemptyworld:footsteps (state=ACTIVE"), out);
        assertTrue(out.contains("[chat] Successfully stopped event 'notanemptyworld:footsteps' in minecraft:overworld."), out);
        assertTrue(out.contains("[chat] Event 'notanemptyworld:footsteps' is not currently active in minecraft:overworld."), out);
        assertTrue(out.contains("[chat] Unknown UEF event: notanemptyworld:nope"), out);
        assertTrue(out.contains("[chat] Stopped 0 active event(s) in minecraft:overworld."), out);
        assertFalse(out.contains("stopped first"), out);
        assertTrue(out.contains("[chat] [watchertest] sampled=2 succeeded="), out);
        assertTrue(out.contains("[chat] Arc reset to act 1 (0 event(s) stopped)."), out);
        assertTrue(out.contains("[chat] Current progression score: 0"), out);
        // The hall's template is not shipped (README), so the visit is refused and "back" falls to the spawn point.
        assertTrue(out.contains("[chat] The bedrock hall could not be placed; check the server log."), out);
        assertTrue(out.contains("[chat] No saved return point; sent Dev to spawn (see the server log)."), out);
    }

    @Test
    void argumentsOutOfBoundsAreRefused() {
        // Sightings is set to 4 first; the rejected 101 and -1 must leave it at 4, which is
        // checked at the end.
        run("/uef sightings 4");
        // Each value lies just outside an argument's bounds, so the parser rejects it before the
        // command runs; the expected messages name each bound, for example a fog intensity of at
        // most 1.0.
        String out = run("/uef fog 1.5", "/uef fog 0.5 3601", "/uef spawnwatcher 0.5", "/uef spawnwatcher 513",
                "/uef watchertest 0", "/uef watchertest 33", "/uef staticwatcher 10", "/uef absence -1",
                "/uef absence 86401", "/uef sightings 101", "/uef sightings -1", "/uef crash 99", "/uef crash 5001",
                "/uef progression abc", "/uef absence", "/uef bedrockhall");
        assertTrue(out.contains("[chat] Float must not be more than 1.0, found 1.5"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 3600, found 3601"), out);
        assertTrue(out.contains("[chat] Double must not be less than 1.0, found 0.5"), out);
        assertTrue(out.contains("[chat] Double must not be more than 512.0, found 513.0"), out);
        assertTrue(out.contains("[chat] Integer must not be less than 1, found 0"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 32, found 33"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 9, found 10"), out);
        assertTrue(out.contains("[chat] Integer must not be less than 0, found -1"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 86400, found 86401"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 100, found 101"), out);
        assertTrue(out.contains("[chat] Integer must not be less than 100, found 99"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 5000, found 5001"), out);
        // "abc" fails to parse as a long for progression.
        assertTrue(out.contains("[chat] Expected long"), out);
        // absence and bedrockhall without their required argument each give the incomplete-command
        // message.
        assertEquals(2, count(out, "[chat] Unknown or incomplete command"), out);
        // None of the success words may appear, so no rejected command ran.
        assertFalse(out.matches("(?s).*(Applied|Spawned|Set absence|set to|Triggered).*"), out);
        assertTrue(run("/uef sightings").contains("[chat] Watcher sightings: effective=4"));
    }

    @Test
    void refusesNonOperatorsConsoleAndBadTargets() {
        // At permission level 1 the uef tree is not available, so the dispatcher reports it as
        // unknown.
        String out = as(CommandSourceStack.forPlayer(game.player, 1), "uef info");
        assertTrue(out.contains("[chat] Unknown command 'uef'"), out);
        assertFalse(out.contains("Progression score"), out);

        CommandSourceStack console = CommandSourceStack.forServer(game.server);
        // Player-only subcommands: the console source must be refused for each one.
        for (String command : new String[] {"uef home", "uef sethome", "uef unpinhome", "uef absence 5",
                "uef trigger door", "uef arm door", "uef staticwatcher", "uef spawnwatcher", "uef fog 0.5", "uef crash"}) {
            out = as(console, command);
            assertTrue(out.contains("[chat] This command must be executed by a player: "), command + ": " + out);
        }
        // latchreset runs from the console and applies to all players.
        assertTrue(as(console, "uef latchreset").contains("[chat] Reset render distance latch for all players."));

        // bogus is refused by both trigger and arm; the door and closed triggers are accepted but
        // find no door nearby.
        out = run("/uef trigger bogus", "/uef arm bogus", "/uef trigger door", "/uef trigger closed");
        assertEquals(2, count(out, "[chat] Unknown trigger type: 'bogus'. Valid types: door_opened, door_closed, sleep_entered, home_returned"), out);
        assertEquals(2, count(out, "[chat] No door found within reach or nearby."), out);

        // Act 1, before five minutes of game time: the first glimpse may not come yet.
        out = run("/uef progression 0", "/uef spawnwatcher 40");
        // The failed start must not spawn a watcher.
        assertTrue(out.contains("[chat] Failed to start Watcher sighting event at 40.0 blocks"), out);
        assertFalse(out.contains("[entity] +"), out);
    }
}
