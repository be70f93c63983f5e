/*
 * Writes the bedrock_hall_placed flag into the director's saved data on disk before the tests, so
 * the server loads believing the hall exists. The one test sends the player to the hall, relogs,
 * dies there, and finally goes through the door. It checks that building is refused over the hall,
 * where a relog returns the player, that a death drops the return point, and that a shaft is dug
 * near home.
 */
package dev.cysario.notanemptyworld.uef.impl;

import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.placed;
import static dev.cysario.notanemptyworld.uef.impl.ClientFacingEventsTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** bedrock_door's hall, in a world whose saved data says the hall was placed (its template is not shipped). */
class BedrockHallTest extends GameHarness {

    @BeforeAll
    static void hallPlaced() throws IOException {
        editConfig("common", "debug_logging", true);
        // The server is stopped before the file is read and written and started afterwards, so the
        // data it loads contains the edited flag.
        game.stopServer();
        Path file = runDir.resolve("world/data/uef_event_director.dat");
        // A missing file starts from an empty tag. The schema_version keeps any saved value above
        // 1 and otherwise becomes 1.
        CompoundTag root = Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : new CompoundTag();
        CompoundTag data = root.getCompound("data");
        data.putBoolean("bedrock_hall_placed", true);
        data.putInt("schema_version", Math.max(1, data.getInt("schema_version")));
        root.put("data", data);
        NbtIo.writeCompressed(root, file);
        game.startServer();
    }

    @Test
    void hallIsGuardedWatchedLeftAtLoginOrDeathAndLeavesAShaft() {
        // Home is set at 0 64 0, and the trip starts from 30 64 30.
        run("/uef progression 20", "/tp 0 64 0", "/uef sethome", "/tp 30 64 30");
        // Placing stone at the hall's spot must leave air there. The 310 ticks give the visit time
        // to spawn a watcher.
        String out = run("/uef bedrockhall go", "look 180 0", "place 2123 100 2321 minecraft:stone") + ticks(310);
        assertTrue(out.contains("[chat] Sent Dev to the bedrock hall"), out);
        assertTrue(game.server.overworld().getBlockState(new BlockPos(2123, 100, 2321)).isAir(), "no building over the hall");
        assertTrue(out.contains("[entity] + notanemptyworld:watcher"), "the visit is ticked: " + out);

        restart();
        // The player must be back where the trip started, at the centre of block 30 64 30.
        assertEquals(new Vec3(30.5, 64, 30.5), game.player.position(), "logging in sends the player home first");

        // Dying during the trip must clear the saved return point, so going back reports that none
        // exists.
        out = run("/uef bedrockhall go", "/kill @s", "/uef bedrockhall back");
        assertTrue(out.contains("No saved return point"), "dying in the hall drops the trip home: " + out);

        // Through the door: the visit is recorded, and a shaft is dug near home while the player is 48+ blocks away.
        String[] door = placed(ticks(2) + run("/tp 0 64 30") + start("bedrock_door", 5), "bedrock_door").split(" ");
        // Uses the placed door, then stands on the centre of its block.
        run("use " + String.join(" ", door), "/tp " + (Integer.parseInt(door[0]) + 0.5) + " " + door[1] + " " + (Integer.parseInt(door[2]) + 0.5));
        // Returning and moving 60 blocks away puts the player well past 48 blocks from home. The
        // 101 ticks give the shaft time to be dug.
        out = ticks(3) + run("/uef bedrockhall back", "/tp 60 64 0") + ticks(101);
        assertTrue(out.contains("action=dig below_shaft"), out);
    }
}
