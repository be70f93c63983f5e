package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The events seen on screen: thicker fog, the window title, the version line, a crafting table left behind. */
class ScreenEventsTest extends EventHarness {

    @Test
    void screenAndWorldShowTheEvents() {
        String out = run("/uef start notanemptyworld:fog_thickening") + ticks(60);
        // After 60 ticks the fog starts at 31.x, closer than the 32.0 seen once the event stops.
        assertTrue(out.contains("[fog] 31."), out);
        out = run("/uef stop notanemptyworld:fog_thickening") + ticks(5);
        assertTrue(out.contains("[fog] 32.0 128.0"), out);

        // window_title: the title says "void" while the window is unfocused, and is back after.
        run("/uef start notanemptyworld:window_title");
        ticks(2);
        // The title is checked both while the window is unfocused and after focus comes back.
        out = run("focus off") + ticks(5) + run("focus on") + ticks(5);
        assertTrue(out.contains("[title] void") && out.contains("[title] Minecraft* 1.21.1 - Singleplayer")
                && out.contains("by notanemptyworld:window_title"), out);

        // version_coords: the pause screen's version line carries the cipher.
        run("/uef start notanemptyworld:version_coords");
        ticks(2);
        out = run("screen pause") + ticks(5) + run("screen close");
        assertTrue(out.matches("(?s).*\\[gui] Minecraft 1\\.21\\.1/[0-9a-f]+ at .*") && out.contains("by notanemptyworld:version_coords"), out);

        // traces: a crafting table on the ground out of sight, counted once the player sees it.
        out = run("/uef start notanemptyworld:traces");
        // Captures the three signed coordinates from the placement line.
        Matcher m = Pattern.compile("place traces crafting_table pos=\\((-?\\d+), (-?\\d+), (-?\\d+)\\)").matcher(out);
        assertTrue(m.find(), out);
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2)), z = Integer.parseInt(m.group(3));
        assertTrue(game.server.overworld().getBlockState(new BlockPos(x, y, z)).is(Blocks.CRAFTING_TABLE));
        // Stands 8 blocks south of the table's centre, then looks at it.
        run("/tp " + (x + 0.5) + " 64 " + (z + 8.5));
        lookAt(x + 0.5, y + 0.5, z + 0.5);
        // Five ticks for the sighting to be counted.
        out = ticks(5);
        assertTrue(out.contains("by notanemptyworld:traces"), out);
    }
}
