/*
 * Drives a running game through GameHarness: it checks the lowered overworld floor, then sets
 * lower_overworld_floor to false, restarts, and checks that the floor is at -64 again. The
 * bedrock_door event serves as a probe, with NO_ROOM expected in its start output only after the
 * floor is back at -64.
 */
package dev.cysario.notanemptyworld.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The built-in pack lowers the overworld to min_y -128 under vanilla's bedrock; the config gate turns it off. */
class OverworldFloorTest extends GameHarness {
    private static final String NO_ROOM = "no room under the bedrock floor";

    @Test
    void packLowersTheFloorUnlessTheConfigSaysNo() {
        ServerLevel overworld = game.server.overworld();
        assertEquals(-128, overworld.getMinBuildHeight());
        // At this sample column bedrock still sits at -64 with air directly beneath it, so there
        // is open space under the old floor here.
        assertTrue(overworld.getBlockState(new BlockPos(2123, -64, 2321)).is(Blocks.BEDROCK));
        assertTrue(overworld.getBlockState(new BlockPos(2123, -65, 2321)).isAir());
        editConfig("common", "debug_logging", true);
        run("/uef progression 6");
        String started = run("/uef start notanemptyworld:bedrock_door", "/uef stop notanemptyworld:bedrock_door");
        assertFalse(started.contains(NO_ROOM), started);

        editConfig("common", "lower_overworld_floor", false);
        String log = restart();
        assertTrue(log.contains("lower_overworld_floor is false; not lowering the floor"), log);
        assertEquals(-64, game.server.overworld().getMinBuildHeight());
        // Cooldowns are cleared because the same event was already started once before the
        // restart.
        String refused = run("/uef clearcooldowns", "/uef start notanemptyworld:bedrock_door");
        assertTrue(refused.contains(NO_ROOM), refused);
    }
}
