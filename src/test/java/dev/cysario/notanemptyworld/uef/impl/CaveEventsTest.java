package dev.cysario.notanemptyworld.uef.impl;

import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.start;
import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.stop;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S12, events 26-49 around caves, the lowered floor and far-off spots. */
class CaveEventsTest extends GameHarness {

    @BeforeAll
    static void act3() {
        editConfig("common", "debug_logging", true);
        run("/uef progression 20");
    }

    @Test
    void caveTorchIsTakenOutOfSight() {
        run("/fill -30 40 -30 30 43 30 air", "/tp 0 40 0", "look 180 0", "place 0 40 20 minecraft:torch");
        assertTrue(run("/uef start notanemptyworld:torch_taken").contains("torches recorded"), "too new to take");
        ticks(2420);
        String taken = start("torch_taken", 5);
        assertTrue(taken.contains("action=remove cave torch pos=(0, 40, 20)"), taken);
        assertTrue(game.server.overworld().getBlockState(new BlockPos(0, 40, 20)).isAir());
        stop("torch_taken");
    }

    @Test
    void doorUnderTheFloorAndDistantNametag() {
        run("/tp 0 64 30");
        String door = start("bedrock_door", 5);
        assertTrue(door.contains("WORLD: action=place bedrock_door pos="), door);
        assertTrue(stop("bedrock_door").contains("WORLD: action=remove bedrock_door pos="));

        run("/tp 0 64 0", "/fill -5 64 -5 5 68 5 oak_planks", "/fill -4 65 -4 4 67 4 air", "/tp 0 65 0");
        String tag = start("distant_nametag", 3);
        assertTrue(tag.contains("CLIENT FAKE: distant_nametag shown at="), tag);
        assertTrue(stop("distant_nametag").contains("CLIENT PACKET: distant_nametag at=(0.0, 0.0, 0.0) key= duration=0ms"));

    }
}
