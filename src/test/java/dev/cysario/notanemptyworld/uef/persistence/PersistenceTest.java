/*
 * Plays out a bed removal and screen artifacts, restarts, and then checks the world blocks, the
 * progression score and the saved data files. It reads the data files from world/data itself as
 * NBT, as well as asking through commands. A second restart, after the player comes back near the
 * bed, checks that the completed state is saved too.
 */
package dev.cysario.notanemptyworld.uef.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The world's blocks, the director's arc, bed_gone's pending return and the screen-artifact phrases survive a stop and restart. */
class PersistenceTest extends GameHarness {

    /**
     * Reads the gzip-compressed NBT file world/data/<name>.dat with no size limit and returns its
     * "data" compound. An IOException from the read fails the test.
     */
    private static CompoundTag saved(String name) throws IOException {
        Path file = runDir.resolve("world/data/" + name + ".dat");
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data");
    }

    @Test
    void arcBedGoneAndShownPhrasesSurviveARestart() throws IOException {
        editConfig("common", "debug_logging", true);
        run("/time set 18000", "/setblock 0 64 5 minecraft:red_bed[facing=south,part=foot]",
                "/setblock 0 64 6 minecraft:red_bed[facing=south,part=head]", "use 0 64 6");
        // The player stays in bed 40 ticks before waking.
        ticks(40);
        // Sets progression to 12 and puts a stone wall from x=-5 to 5 at z=20 between the bed
        // (z=5..6) and the player, who is moved to z=40.
        run("wake", "/uef progression 12", "/fill -5 64 20 5 70 20 minecraft:stone", "/tp 0 64 40");
        String started = run("/uef start notanemptyworld:bed_gone", "/uef start notanemptyworld:screen_artifacts");
        assertTrue(started.contains("Successfully force-started event 'notanemptyworld:bed_gone'"), started);
        assertTrue(started.contains("Successfully force-started event 'notanemptyworld:screen_artifacts'"), started);
        ticks(400);
        // The bed head at 0 64 6 must be air after 400 ticks.
        assertTrue(game.server.overworld().getBlockState(new BlockPos(0, 64, 6)).isAir(), "the bed is gone");

        restart();
        // The stone wall placed before the restart must still be there.
        assertTrue(game.server.overworld().getBlockState(new BlockPos(0, 64, 20)).is(Blocks.STONE), "the world keeps its blocks");
        assertTrue(game.server.overworld().getBlockState(new BlockPos(0, 64, 6)).isAir(), "and the bed stays gone");
        String uuid = game.player.getUUID().toString();
        // The player's list, keyed by UUID string, must hold exactly one shown phrase.
        assertEquals(1, saved("uef_screen_artifacts").getCompound("players").getList(uuid, Tag.TAG_STRING).size());
        // The return is still pending, because the player has not come back near the bed.
        assertTrue(saved("uef_bed_gone").contains("pending"));
        String after = run("/uef progression", "/uef start notanemptyworld:bed_gone");
        // The score was set to 12 before the events ran and now reads 13 after the restart.
        assertTrue(after.contains("[chat] Current progression score: 13"), after);
        assertTrue(after.contains("bed_gone already happened in this world."), after);
        String cooldowns = run("/uef info");
        assertTrue(cooldowns.contains("notanemptyworld:screen_artifacts"), cooldowns);

        // 0 64 8 is two blocks from the bed head at z=6, which is within the 8-block range that
        // confirms the return.
        String back = run("/tp 0 64 8") + ticks(5);
        assertTrue(back.contains("bed_gone confirmed: player Dev returned within 8 blocks"), back);
        restart();
        // After the confirmation, the saved bed_gone data has fired set, and the score has risen
        // once more, to 14.
        assertTrue(saved("uef_bed_gone").getBoolean("fired"));
        assertTrue(run("/uef progression").contains("[chat] Current progression score: 14"));
    }
}
