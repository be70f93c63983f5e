package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** behind_you: coming home through the door, a sign inside, a watcher behind, then the fake crash. */
class BehindYouTest extends EventHarness {

    @Test
    void signThenWatcherThenCrash() {
        // The event's crash asks to really end the game; the crash tests cover that path.
        editConfig("client", "crashEffect.terminate", false);
        // A north-facing door at 0 64 2 with plank walls on both sides, three blocks high: the
        // doorway that the gate check looks for.
        run("/setblock 0 64 2 minecraft:oak_door[facing=north,half=lower]",
                "/setblock 0 65 2 minecraft:oak_door[facing=north,half=upper]",
                "/fill -2 64 2 -1 66 2 minecraft:oak_planks", "/fill 1 64 2 2 66 2 minecraft:oak_planks");
        assertTrue(run("/uef behindyousetup").contains("Gate check: ALL SATISFIED"));
        // Stands south of the door, facing north through it (yaw 180).
        run("/tp 0.5 64 4.5 180 0");
        String out = run("use 0 64 2");
        assertTrue(out.contains("behind_you: STARTED"), out);
        // The sign is placed beyond the door, at z = -1.
        assertTrue(game.server.overworld().getBlockState(new BlockPos(0, 64, -1)).is(Blocks.OAK_SIGN));
        run("/tp 0.5 64 0.5 180 20");
        ticks(60);
        // Turning to yaw 0 faces south, back the way the player came.
        run("look 0 0");
        out = ticks(200);
        assertTrue(out.contains("fake crash start") && out.contains("by notanemptyworld:behind_you")
                && out.contains("[entity] - "), out);
    }
}
