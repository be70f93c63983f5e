/*
 * Builds one home for the class: a plank house with a door in its north wall, a bed, a sign and a
 * torch inside, a furnace outside, and both the spawn point and the home set inside. The tests
 * share that house, start events through the helpers imported from ClientFacingEventsTest, and
 * check logged blocks, sounds, and player state. block reads the live server block at a position.
 */
package dev.cysario.notanemptyworld.uef.impl;

import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.start;
import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.stop;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The events that need a home: a closed plank house with door, bed, sign, torch; a furnace outside. */
class HomeEventsTest extends GameHarness {
    /**
     * Fourteen items, two of each, give the inventory enough filled slots for reordered to work
     * on.
     */
    private static final String[] ITEMS = {"cobblestone", "torch", "bread", "dirt", "stone", "oak_planks", "oak_log",
        "coal", "apple", "iron_ingot", "diamond", "oak_door", "chest", "furnace"};

    @BeforeAll
    static void house() {
        editConfig("common", "debug_logging", true);
        // Fills an 11 by 5 by 11 box and hollows out 9 by 3 by 9, leaving walls at ±5. The door
        // sits in the north wall at z -5, and the bed's head at -3 65 0 matches the spawn point.
        run("/uef progression 20", "/fill -5 64 -5 5 68 5 oak_planks", "/fill -4 65 -4 4 67 4 air",
                "/setblock 0 65 -5 oak_door[half=lower,facing=north]", "/setblock 0 66 -5 oak_door[half=upper,facing=north]",
                "/setblock 10 64 0 furnace[facing=north]", "/setblock -3 65 -1 white_bed[part=foot,facing=south]",
                "/setblock -3 65 0 white_bed[part=head,facing=south]", "/setblock 3 65 -3 oak_sign",
                "/setblock 3 67 3 torch", "/spawnpoint -3 65 0", "/tp 0 65 0", "look 0 0", "/uef sethome");
    }

    private static BlockState block(int x, int y, int z) {
        return game.server.overworld().getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void doorsFurnaceAndTorch() {
        // The lit furnace shows in the log, and stop shows it unlit again.
        String furnace = start("lit_furnace", 5);
        assertTrue(furnace.contains("[block] 10 64 0 minecraft:furnace[facing=north,lit=true]"), furnace);
        assertTrue(stop("lit_furnace").contains("[block] 10 64 0 minecraft:furnace[facing=north,lit=false]"));
        start("lit_furnace", 5);
        // A punch on the lit furnace has to show it cold. Afterwards a fresh furnace is placed for
        // what follows.
        String punched = run("attack 10 64 0");
        assertTrue(punched.contains("[block] 10 64 0 minecraft:furnace[facing=north,lit=false]"), "a punch shows it cold: " + punched);
        run("/setblock 10 64 0 furnace[facing=north]");

        start("locked_door", 1);
        // With locked_door running, using the door plays the locked sound and breathing, and the
        // door stays shut.
        String locked = run("use 0 65 -5") + ticks(20);
        assertTrue(locked.contains("[sound] minecraft:block.chest.locked"), locked);
        assertTrue(locked.contains("[sound] notanemptyworld:breathing"), locked);
        assertFalse(block(0, 65, -5).toString().contains("open=true"), "the locked door stayed shut");
        // The event then cleans itself up within 40 more ticks.
        assertTrue((ticks(40)).contains("EVENT: cleanup notanemptyworld:locked_door"));

        ticks(200);
        String knocks = start("knocking", 150);
        // The knocks come from just outside the door, at z -5.2.
        assertTrue(knocks.contains("[sound] minecraft:block.wood.hit block at 0.5 66.0 -5.2"), knocks);
        stop("knocking");

        String flicker = start("torch_flicker", 5);
        assertTrue(flicker.contains("[block] 3 67 3 minecraft:redstone_torch"), flicker);
        assertTrue(stop("torch_flicker").contains("[block] 3 67 3 minecraft:torch"));
        // The exact state string shows the plain torch is back after the flicker.
        assertEquals("minecraft:torch", block(3, 67, 3).toString());
    }

    @Test
    void signAndInventory() {
        // Faces forward so the sign at 3 65 -3 is out of view when the change is shown.
        run("look 0 0");
        String sign = start("sign_changed", 1);
        assertTrue(sign.contains("CLIENT FAKE: sign_changed shown pos=BlockPos{x=3, y=65, z=-3}"), sign);
        // From 0 65 0, yaw -135 faces toward positive x and negative z, with pitch 15 tipping the
        // view slightly down, which brings the sign into view.
        String read = run("look -135 15") + ticks(3);
        assertTrue(read.contains("sign_changed result confirmed=true"), read);

        for (String item : ITEMS) {
            run("/give @s minecraft:" + item + " 2");
        }
        String reordered = start("reordered", 5);
        assertTrue(reordered.contains("reordered"), reordered);
        // Opening the inventory lets the player see the new order, and closing it lets the event
        // clean up.
        run("screen inventory");
        String seen = ticks(20) + run("screen close") + ticks(5);
        assertTrue(seen.contains("EVENT: cleanup notanemptyworld:reordered"), seen);
    }

    @Test
    void nightAndBed() {
        // Night time, so the bed refusal can use the message about monsters.
        run("/time set 13000");
        start("sleepless_night", 5);
        String denied = run("use -3 65 0");
        assertTrue(denied.contains("[chat] You may not rest now; there are monsters nearby"), denied);
        assertFalse(game.player.isSleeping());
        stop("sleepless_night");

        // Moving 30 blocks away lets bed_gone remove both bed halves and clear the respawn point.
        // On return, either a progression step caused by bed_gone or its confirmation line is
        // accepted.
        run("/tp 30 64 30");
        start("bed_gone", 25);
        assertTrue(block(-3, 65, 0).isAir() && block(-3, 65, -1).isAir(), "both bed halves gone");
        assertNull(game.player.getRespawnPosition());
        String back = run("/tp -1 65 0") + ticks(30);
        assertTrue(back.contains("PROGRESSION: 20 -> 21 (+1) act 3 -> 3 cause=notanemptyworld:bed_gone")
                || back.contains("bed_gone confirmed: player came back"), back);
    }
}
