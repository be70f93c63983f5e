package dev.cysario.notanemptyworld.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Natural spawns are thinned per the server config, and spawn as usual with the rules off. */
class SparsePopulationTest extends GameHarness {
    /**
     * The trailing space stops a shorter id from matching a longer one, so "pig" does not match
     * "minecraft:piglin".
     */
    private static final Pattern CREATURE = Pattern.compile("\\[entity] \\+ minecraft:(cow|pig|sheep|chicken) ");
    private static final Pattern MONSTER = Pattern.compile("\\[entity] \\+ minecraft:(zombie|skeleton|creeper|spider) ");

    @Test
    void naturalSpawnsFollowTheConfig() {
        // Long director waits keep events from spawning their own entities meanwhile.
        editConfig("server", "director.pacing_scale", 0.1);
        // The rate is 0, so any creature seen at noon fails the test. Monsters are checked at
        // midnight, when darkness lets them spawn.
        editConfig("server", "population.creature_spawn_rate", 0.0);
        run("/time set noon");
        assertFalse(CREATURE.matcher(ticks(2000)).find(), "a creature spawned at rate 0");
        run("/time set midnight");
        assertFalse(MONSTER.matcher(ticks(2000)).find(), "a monster spawned with remove_hostiles on");

        // Once the rules are off, both kinds must show up again within the same 2000 ticks.
        editConfig("server", "population.enabled", false);
        assertTrue(MONSTER.matcher(ticks(2000)).find(), "no monster spawned with the rules off");
        run("/time set noon");
        assertTrue(CREATURE.matcher(ticks(2000)).find(), "no creature spawned with the rules off");
    }
}
