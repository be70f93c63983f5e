package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;

import org.junit.jupiter.api.Test;

/** The events played at doors and chests: a glimpse through a door, doors and chests moving by themselves. */
class DoorEventsTest extends EventHarness {

    private static boolean open(int x, int y, int z) {
        // Reads OPEN from the door block at that position; the block there must be a door.
        return game.server.overworld().getBlockState(new BlockPos(x, y, z)).getValue(DoorBlock.OPEN);
    }

    @Test
    void doorsAndChestsMoveOnTheirOwn() {
        run("/setblock 0 64 2 minecraft:oak_door[facing=north,half=lower]",
                "/setblock 0 65 2 minecraft:oak_door[facing=north,half=upper]",
                "/setblock 3 64 -3 minecraft:chest");

        // door_glimpse: opening a door at night shows a watcher beyond it, seen through the doorway.
        run("/time set 14000", "/uef progression 5", "/uef arm door_opened");
        String out = run("use 0 64 2");
        assertTrue(out.contains("door_glimpse: STARTED") && out.contains("watcher 3 at 0.5 64.0 3.5"), out);
        out = ticks(10);
        assertTrue(out.contains("[entity] - 3")
                && out.contains("result notanemptyworld:door_glimpse natural=true confirmed=true"), out);

        // door_reclosed: a door the player closed behind them closes again.
        run("look 180 0", "/uef arm door_closed");
        out = run("use 0 64 2") + ticks(60);
        assertTrue(out.contains("door_reclosed: STARTED") && out.contains("by notanemptyworld:door_reclosed"), out);

        // door_sound: the door behind the player opens, and closes again once they have looked at it.
        run("/uef progression 0");
        ticks(100);
        out = run("/uef start notanemptyworld:door_sound") + ticks(60);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.open") && open(0, 64, 2), out);
        lookAt(0.5, 64.5, 2.5);
        out = ticks(120);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.close") && !open(0, 64, 2), out);
        // Progression was set to 0, so a score of 1 shows that door_sound added one point.
        assertTrue(run("/uef info").contains("Progression score: 1"), "a checked real door counts");

        // chest_open: the chest behind the player opens, and shuts once looked into.
        out = run("/uef start notanemptyworld:chest_open") + ticks(5);
        assertTrue(out.contains("[sound] minecraft:block.chest.open block at 3.5 64.5 -2.5"), out);
        lookAt(3.5, 64.5, -2.5);
        out = ticks(120);
        assertTrue(out.contains("[sound] minecraft:block.chest.close") && out.contains("by notanemptyworld:chest_open"), out);

        // close_menu: the chest the player has open closes by itself.
        run("/uef start notanemptyworld:close_menu");
        out = run("use 3 64 -3") + ticks(90);
        assertTrue(out.contains("[sound] minecraft:block.chest.close") && out.contains("by notanemptyworld:close_menu"), out);
        // No door, chest or menu event may still be listed with a state.
        assertFalse(run("/uef info").matches("(?s).*(door|chest|menu)[a-z_]* \\(state.*"));
    }

    @Test
    void homeIsDisturbedWhileAway() {
        run("/setblock 100 64 97 minecraft:oak_door[facing=north,half=lower]",
                "/setblock 100 65 97 minecraft:oak_door[facing=north,half=upper]",
                "/tp 100.5 64 100.5 0 0", "/uef progression 6", "/uef sethome", "/uef absence 700", "/uef arm home_returned");
        String out = run("/uef trigger home_returned");
        assertTrue(out.contains("home_disturbed: STARTED") && open(100, 64, 97), out);
        lookAt(100.5, 65, 97.5);
        out = ticks(20);
        assertTrue(out.contains("by notanemptyworld:home_disturbed"), out);
        assertFalse(run("/uef info").contains("home_disturbed (state"));
    }

    @Test
    void aClosedChestStillCountsAsAMenuMomentForItsGrace() {
        run("/tp 8 64 0", "/setblock 9 64 0 minecraft:chest", "use 9 64 0");
        ticks(2);
        run("screen close");
        // One tick after closing, the grace is still on; 41 ticks later it has passed.
        String out = ticks(1) + run("/uef start notanemptyworld:hotbar_slip");
        assertTrue(out.contains("a screen is open"), "within the grace after closing: " + out);
        ticks(41);
        assertTrue(run("/uef start notanemptyworld:hotbar_slip").contains("Successfully force-started"));
    }
}
