/*
 * Tests events tied to caves, the space under the floor, and far-off spots, at progression 20 with
 * debug logging on. Each test carves space with /fill and starts events through the helpers
 * imported from ClientFacingEventsTest. It then checks the log lines, block states, and what
 * appears once the player looks at a spot. torchNear finds the torch that distant_light placed by
 * scanning the blocks around 3000 64 3000.
 */
package dev.cysario.notanemptyworld.uef.impl;

import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.placed;
import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.start;
import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.stop;
import static dev.cysario.notanemptyworld.uef.impl.EventHarness.lookAt;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The events around caves, the lowered floor and far-off spots. */
class CaveEventsTest extends GameHarness {

    /**
     * Runs once for the class. Every test below starts at progression 20.
     */
    @BeforeAll
    static void act3() {
        editConfig("common", "debug_logging", true);
        run("/uef progression 20");
    }

    @Test
    void caveTorchIsTakenOutOfSight() {
        // Clears a 61 by 61 cave from y 40 to 43. Facing yaw 180 looks toward negative z, so the
        // torch 20 blocks toward positive z sits behind the player.
        run("/fill -30 40 -30 30 43 30 air", "/tp 0 40 0", "look 180 0", "place 0 40 20 minecraft:torch");
        assertTrue(run("/uef start notanemptyworld:torch_taken").contains("torches recorded"), "too new to take");
        // A newly placed torch is refused, and after 2420 ticks it is old enough to be taken.
        ticks(2420);
        String taken = start("torch_taken", 5);
        assertTrue(taken.contains("action=remove cave torch pos=(0, 40, 20)"), taken);
        assertTrue(game.server.overworld().getBlockState(new BlockPos(0, 40, 20)).isAir());
        stop("torch_taken");
    }

    @Test
    void doorUnderTheFloorAndDistantNametag() {
        run("/tp 0 64 30");
        // The door is placed near the player standing at 0 64 30, and its position is read back
        // from the log.
        String door = start("bedrock_door", 5);
        assertTrue(door.contains("WORLD: action=place bedrock_door pos="), door);
        String hit = run("attack " + placed(door, "bedrock_door")) + ticks(2);
        // Two ticks after the attack there must be neither a wood break sound nor a cleanup.
        assertTrue(!hit.contains("block.wood.break") && !hit.contains("cleanup"), "the door cannot be broken: " + hit);
        assertTrue(stop("bedrock_door").contains("WORLD: action=remove bedrock_door pos="));

        // Builds an 11 by 5 by 11 plank box, hollows out a 9 by 3 by 9 room, and stands the player
        // inside it.
        run("/tp 0 64 0", "/fill -5 64 -5 5 68 5 oak_planks", "/fill -4 65 -4 4 67 4 air", "/tp 0 65 0");
        String tag = start("distant_nametag", 3);
        assertTrue(tag.contains("CLIENT FAKE: distant_nametag shown at="), tag);
        // After stopall the client is sent the cleared state, with a zero position, an empty key,
        // and no duration.
        assertTrue(stop("distant_nametag").contains("CLIENT PACKET: distant_nametag at=(0.0, 0.0, 0.0) key= duration=0ms"));

    }

    @Test
    void glimpseDistantLightAndDugTunnel() {
        // cave_glimpse: spots are picked out of sight (looking down), and the figure shows once the
        // head turns so a spot comes into view 15-35 degrees off-centre.
        run("/fill 70 40 -30 130 43 30 air", "/tp 100 40 0", "look 0 90");
        String glimpse = start("cave_glimpse", 2);
        // Sweeps the view in 30-degree steps at level pitch, at most 12 steps, and stops as soon
        // as the glimpse has cleaned up.
        for (int yaw = 0; yaw < 360 && !glimpse.contains("EVENT: cleanup notanemptyworld:cave_glimpse"); yaw += 30) {
            glimpse += run("look " + yaw + " 0") + ticks(2);
        }
        glimpse += ticks(10);
        assertTrue(glimpse.contains("CLIENT GLITCH: watcher hallucination shown at=")
                && glimpse.contains("[entity] + notanemptyworld:watcher")
                && glimpse.contains("[entity] - ")
                && glimpse.contains("EVENT: cleanup notanemptyworld:cave_glimpse"), glimpse);

        // distant_light: at night a torch stands 70-100 blocks off toward the secret tunnel (chosen
        // 200-500 blocks away), seen once looked at, out at daybreak.
        ServerLevel level = game.server.overworld();
        // Night, far from everything else, looking straight up so the torch is placed out of
        // sight.
        run("/time set 14000", "/tp 3000 64 3000", "look 0 -90");
        String light = start("distant_light", 40);
        BlockPos torch = torchNear(level);
        // The torch must exist and must not have been seen yet.
        assertTrue(torch != null && !light.contains("EVENT: cleanup notanemptyworld:distant_light"), light);
        lookAt(torch.getX() + 0.5, torch.getY() + 0.5, torch.getZ() + 0.5);
        assertTrue(ticks(5).contains("EVENT: cleanup notanemptyworld:distant_light"), "the torch was seen");
        // Daytime, then 41 ticks for the torch to be put out.
        run("/time set 1000");
        ticks(41);
        assertTrue(level.getBlockState(torch).isAir(), "out at daybreak");
        // A torch put out before it was seen leaves nothing to see at its spot.
        run("/time set 14000", "look 0 -90");
        start("distant_light", 5);
        torch = torchNear(level);
        run("/time set 1000");
        ticks(41);
        lookAt(torch.getX() + 0.5, torch.getY() + 0.5, torch.getZ() + 0.5);
        light = ticks(5);
        assertTrue(level.getBlockState(torch).isAir() && !light.contains("EVENT: cleanup notanemptyworld:distant_light"), light);
        stop("distant_light");

        // found_tunnel: a 1x2 tunnel is dug off a grid of 2-wide corridors in the stone under the
        // player, out of sight, and found once the player stands by its mouth looking in.
        for (int c = -45; c <= 45; c += 15) {
            // Carves seven corridors, each 2 wide and 2 high, in each direction at y 57 to 58. The
            // x corridors run from z -250 to -150, and the z corridors run from x -50 to 50. For
            // example, c = -45 gives x -45..-44 and z -245..-244.
            run("/fill " + c + " 57 -250 " + (c + 1) + " 58 -150 air", "/fill -50 57 " + (c - 200) + " 50 58 " + (c - 199) + " air");
        }
        run("/tp 0 64 -200");
        String dug = start("found_tunnel", 5);
        // The logged carve position is the tunnel's mouth.
        Matcher m = Pattern.compile("carve found_tunnel length \\d+ pos=\\((-?\\d+), (-?\\d+), (-?\\d+)\\)").matcher(dug);
        assertTrue(m.find(), dug);
        BlockPos mouth = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        assertTrue(level.getBlockState(mouth).isAir() && level.getBlockState(mouth.above()).isAir());
        // A side counts as a corridor when the block next to the mouth and the one clockwise of it
        // are both air. When several sides qualify, the last one checked is where the player ends
        // up.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos corridor = mouth.relative(side);
            if (level.getBlockState(corridor).isAir() && level.getBlockState(corridor.relative(side.getClockWise())).isAir()) {
                run("/tp " + corridor.getX() + " " + corridor.getY() + " " + corridor.getZ());
            }
        }
        // Looks into the mouth at the height of its upper block.
        lookAt(mouth.getX() + 0.5, mouth.getY() + 1.5, mouth.getZ() + 0.5);
        String found = ticks(5);
        assertTrue(found.contains("cause=notanemptyworld:found_tunnel")
                && found.contains("EVENT: cleanup notanemptyworld:found_tunnel"), found);
    }

    /** The torch distant_light placed around the player at 3000 64 3000, or null. */
    private static BlockPos torchNear(ServerLevel level) {
        // Scans a 221 by 221 square at y 64, which covers a torch 70 to 100 blocks away. It keeps
        // the last torch found and returns null when there is none.
        BlockPos torch = null;
        for (BlockPos pos : BlockPos.betweenClosed(2890, 64, 2890, 3110, 64, 3110)) {
            if (level.getBlockState(pos).is(Blocks.TORCH)) {
                torch = pos.immutable();
            }
        }
        return torch;
    }
}
