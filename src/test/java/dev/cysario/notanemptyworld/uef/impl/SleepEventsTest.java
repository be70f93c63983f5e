package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;

import org.junit.jupiter.api.Test;

/** The sleep events: steps past the bed, a watcher at the bedroom door, waking at midnight. */
class SleepEventsTest extends EventHarness {

    @Test
    void sleepIsDisturbed() {
        // sleepless_night would keep the player awake at act 3.
        editConfig("server", "events.sleepless_night", false);
        // A bed at 0 64 4 to 5 and a closed door 3 blocks east of its foot; 14000 is night.
        run("/setblock 0 64 4 minecraft:red_bed[facing=south,part=foot]",
                "/setblock 0 64 5 minecraft:red_bed[facing=south,part=head]",
                "/setblock 3 64 4 minecraft:oak_door[facing=west,half=lower]",
                "/setblock 3 65 4 minecraft:oak_door[facing=west,half=upper]",
                "/time set 14000");
        // Refused while the player is not yet in bed.
        assertTrue(run("/uef start notanemptyworld:sleep_footsteps").contains("start was refused"));
        run("use 0 64 4");
        String out = run("/uef start notanemptyworld:sleep_footsteps") + ticks(70);
        // With limit -1 the split keeps the trailing pieces, so more than 3 pieces means at least
        // 3 steps.
        assertTrue(out.split("\\[sound] minecraft:block.grass.step", -1).length > 3
                && out.contains("by notanemptyworld:sleep_footsteps"), out);
        run("wake");
        ticks(5);

        // bed_watcher: sleeping at act 3 opens the bedroom door on a watcher; it goes once seen, the door stays open.
        run("/time set 14000", "/uef progression 9", "/uef arm sleep_entered", "use 0 64 4");
        out = ticks(40);
        BlockPos door = new BlockPos(3, 64, 4);
        assertTrue(out.contains("bed_watcher: STARTED") && out.contains("[sound] minecraft:block.wooden_door.open")
                && game.server.overworld().getBlockState(door).getValue(DoorBlock.OPEN), out);
        run("wake");
        out = seeWatcher(out, 40);
        assertTrue(out.contains("by notanemptyworld:bed_watcher"), out);
        assertTrue(game.server.overworld().getBlockState(door).getValue(DoorBlock.OPEN));

        // wrong_wake: the clock jumps to midnight.
        run("/time set 1000", "/uef progression 5");
        // The clock goes from 1000 straight to 18000.
        assertTrue(run("/uef start notanemptyworld:wrong_wake").contains("[time] 18000"));
    }

    /** A natural wake rolls wrong_wake (8% a wake), unless the server config switches it off. */
    @Test
    void switchedOffWrongWakeIsNotStartedByWaking() {
        editConfig("server", "events.wrong_wake", false);
        run("/setblock 0 64 -4 minecraft:red_bed[facing=south,part=foot]",
                "/setblock 0 64 -3 minecraft:red_bed[facing=south,part=head]");
        StringBuilder out = new StringBuilder();
        // Were the 8% roll taken, it would fail to fire on all 60 nights only about 0.92^60,
        // roughly 0.7%, of the time.
        for (int night = 0; night < 60; night++) {
            // Each night starts at 14000; 101 ticks are enough to sleep through to morning.
            out.append(run("/time set 14000", "use 0 64 -4")).append(ticks(101));
        }
        // More than 50 pieces means at least 50 of the 60 nights reached 24000.
        assertTrue(out.toString().split("\\[time] 24000", -1).length > 50, "slept through the nights");
        assertFalse(out.toString().contains("force-started event 'notanemptyworld:wrong_wake'"), "woke at midnight");
        // Switched back on for the tests that follow.
        editConfig("server", "events.wrong_wake", true);
    }
}
