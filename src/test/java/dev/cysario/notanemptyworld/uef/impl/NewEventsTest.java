/*
 * Starts each of four events by command and checks what it leaves behind. The checks read the
 * server world, the client's copy of a block entity, the log lines and a file on disk. Two tests
 * reset state afterwards, with /uef stop or /uef clearcooldowns, so that later tests can start the
 * same events.
 */
package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The events traces, sign_changed, version_coords and strange_screenshot started by /uef start. */
class NewEventsTest extends GameHarness {

    @BeforeAll
    static void enableCommands() {
        editConfig("common", "debug_logging", true);
    }

    @Test
    void tracesPlacesACraftingTableOutOfView() {
        // The info output must list traces as a concurrent event in the ACTIVE state.
        String out = run("/uef start notanemptyworld:traces", "/uef info");
        assertTrue(out.contains(" - [CONCURRENT] notanemptyworld:traces (state=ACTIVE"), out);
        ServerLevel level = game.server.overworld();
        BlockPos table = null;
        // Scans a 51 by 11 by 51 box around the origin, from y=59 to y=69, and keeps the last
        // crafting table it finds.
        for (BlockPos pos : BlockPos.betweenClosed(-25, 59, -25, 25, 69, 25)) {
            if (level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) {
                table = pos.immutable();
            }
        }
        assertNotNull(table, out);
        // Measures horizontal distance to the block's centre by using the player's own Y. A table
        // at 15 0 0, seen from the origin, gives sqrt(15.5²+0.5²)≈15.5, which falls inside 11..25.
        double distance = Math.sqrt(game.player.distanceToSqr(table.getX() + 0.5, game.player.getY(), table.getZ() + 0.5));
        assertTrue(distance >= 11.0 && distance <= 25.0, table.toString());
        assertFalse(LineOfSight.inView(level, game.player, table), table.toString());
        // Stops the event so it is no longer active when later tests run.
        run("/uef stop notanemptyworld:traces");
    }

    @Test
    void signChangedShowsAFakeLineUntilRead() {
        BlockPos sign = new BlockPos(3, 64, -5);
        run("look 0 0", "/setblock 3 64 -5 minecraft:oak_sign");
        String out = run("/uef start notanemptyworld:sign_changed");
        assertTrue(out.contains("Successfully force-started event 'notanemptyworld:sign_changed'"), out);
        ticks(2);
        // Reads line index 1 (the second line) of the front text, unfiltered, from the client
        // level's block entity.
        String shown = ((SignBlockEntity) game.mc.level.getBlockEntity(sign)).getFrontText().getMessage(1, false).getString();
        assertTrue(List.of("I SEE YOU", "Turn around", "Still here", "Go home").contains(shown), shown);
        // Only the client's copy changed.
        assertEquals("", ((SignBlockEntity) game.server.overworld().getBlockEntity(sign)).getFrontText()
                .getMessage(1, false).getString());

        // The player turns and reads it; the acknowledgement completes the event with its full cooldown.
        run("look -149 10");
        // Five ticks give the client time to send its acknowledgement after turning.
        ticks(5);
        String info = run("/uef info");
        // 2399\d matches 23990..23999: the full 24000-tick cooldown less the few ticks that have
        // passed since it was booked.
        assertTrue(info.matches("(?s).*notanemptyworld:sign_changed \\(2399\\d ticks\\).*"), info);
        // Clears the cooldown so that sign_changed can be started again later.
        run("/uef clearcooldowns");
    }

    @Test
    void versionLineAndScreenshotCarryTheirPayloads() throws Exception {
        run("/uef start notanemptyworld:version_coords");
        ticks(2);
        run("screen pause");
        String pause = ticks(5) + run("screen close");
        // The version line must show 1.21.1, then a slash, at least eight lowercase hex digits,
        // and then " at ".
        assertTrue(pause.matches("(?s).*\\[gui] Minecraft 1\\.21\\.1/[0-9a-f]{8,} at .*"), pause);
        assertTrue(pause.contains("cause=notanemptyworld:version_coords"), pause);

        // Raises progression to 9 before strange_screenshot is started.
        run("/uef progression 9");
        String shot = run("/uef start notanemptyworld:strange_screenshot") + ticks(5);
        // Takes the first [file] log line that ends in .png. The next check reads that path and
        // requires a non-empty file.
        Matcher file = Pattern.compile("\\[file] (\\S+\\.png)").matcher(shot);
        assertTrue(file.find(), shot);
        assertTrue(Files.size(Paths.get(file.group(1))) > 0);
        assertTrue(shot.contains("[chat] Saved screenshot as "), shot);
    }
}
