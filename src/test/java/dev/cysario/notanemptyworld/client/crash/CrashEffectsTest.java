/*
 * Checks the fake crash and the strange screenshot. The crash's timing runs on wall-clock time, so
 * its tests advance the game with ticks that each sleep 50 ms. The @Order values run the tests as
 * 1, 2, 3, then the screenshot at 4, then the terminate path at 5, which ends the game by throwing
 * and so must come last. debug_logging is turned on once for the class, after the harness has
 * started the game.
 */
package dev.cysario.notanemptyworld.client.crash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Launcher;

/** The fake crash (the terminate path last: it ends the game) and the strange screenshot. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CrashEffectsTest extends GameHarness {

    @BeforeAll
    static void debugCommands() {
        // Runs after the harness's own @BeforeAll, so the game is already up when the config is
        // edited.
        editConfig("common", "debug_logging", true);
    }

    /** Ticks at the game's pace: the crash runs on wall-clock time. */
    private static String liveTicks(int count) {
        // One tick, then 50 ms of sleep, keeps the game at 20 ticks per second of real time.
        for (int i = 0; i < count; i++) {
            game.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so an interruption fails the test instead of shortening the
                // wait.
                throw new IllegalStateException(e);
            }
        }
        return output();
    }

    /** Live ticks until the text shows up (at most {@code max} ticks): the machine's pace decides how many. */
    private static String liveTicksUntil(String text, int max) {
        StringBuilder out = new StringBuilder();
        // The test is re-run after each tick, so the loop stops on the first tick whose output
        // shows the text, or after max ticks.
        for (int i = 0; i < max && !out.toString().contains(text); i++) {
            out.append(liveTicks(1));
        }
        return out.toString();
    }

    @Test
    @Order(1)
    void fakeCrashFreezesStampsLocksAndReports() {
        // A door at 2 64 0 gives a "use" a visible result: an opening sound line if input were not
        // locked.
        run("/setblock 2 64 0 minecraft:oak_door[half=lower]", "/setblock 2 65 0 minecraft:oak_door[half=upper]");
        String out = run("/uef crash 3000");
        // Up to 20 live ticks are spent waiting for the controller to freeze after the burst.
        for (int i = 0; i < 20 && !FakeCrashController.getInstance().isFrozen(); i++) {
            out += liveTicks(1);
        }
        assertTrue(out.contains("[sound] notanemptyworld:crash_burst_bright"), out);
        assertTrue(FakeCrashController.getInstance().isFrozen(), "frozen after the burst");
        // Pause, turning, using the door and the marker key are all tried while frozen; none of
        // them may take effect.
        out = run("screen pause", "look 90 0", "use 2 64 0", "key key.notanemptyworld.playtest_marker") + liveTicks(1);
        assertFalse(out.contains("[screen] PauseScreen") || out.contains("wooden_door.open") || out.contains("MARK:"),
                "input locked: " + out);
        assertTrue(game.player.getYRot() != 90.0f, "the camera does not turn while frozen");
        // Up to 400 live ticks, about 20 seconds, are allowed for the 3000 crash to finish.
        out += liveTicksUntil("Fake crash complete", 400);
        assertTrue(out.matches("(?s).*\\[gui\\] [A-Z' ]+ at -?\\d+ -?\\d+\\n.*"), "stamped line: " + out);
        Matcher done = Pattern.compile("\\[chat\\] \\[UEF\\] Fake crash complete\\. Captured sources: (\\d+)\\.").matcher(out);
        // The completion line reports how many audio sources were captured; at least one is
        // required.
        assertTrue(done.find() && Integer.parseInt(done.group(1)) >= 1, "audio captured and stuttered: " + out);
        assertFalse(FakeCrashController.getInstance().isRunning());
        assertTrue(run("screen pause").contains("[screen] PauseScreen"), "input back");
        run("screen close");
    }

    @Test
    @Order(2)
    void secondCrashWhileRunningIsIgnoredAndConfigOffSkips() {
        // A second crash command while the first is running must not start another run.
        run("/uef crash 300", "/uef crash 300");
        String out = liveTicksUntil("Fake crash complete", 200) + liveTicks(10);
        // With limit -1, split keeps empty ends, so a length of 2 means exactly one occurrence.
        // For example, "a X b" split on "X" gives 2 parts.
        assertTrue(out.split("Fake crash complete", -1).length == 2, "one run: " + out);
        editConfig("client", "crashEffect.enabled", false);
        // With crashEffect.enabled off, 20 live ticks print neither the burst sound nor the
        // completion line.
        out = run("/uef crash 300") + liveTicks(20);
        assertFalse(out.contains("crash_burst_bright") || out.contains("Fake crash complete"), out);
        editConfig("client", "crashEffect.enabled", true);
    }

    @Test
    @Order(3)
    void terminateNeedsTheConfigFlag() {
        editConfig("client", "crashEffect.terminate", false);
        // With "real" but terminate false, the crash runs to its normal completion.
        String out = run("/uef crash 300 real") + liveTicksUntil("Fake crash complete", 200);
        assertTrue(out.contains("Fake crash complete"), "no terminate with terminate = false: " + out);
        editConfig("client", "crashEffect.terminate", true);
    }

    @Test
    @Order(5)
    void terminatePathEndsTheGameWithACrashReport() {
        run("/uef crash 300 real");
        // With terminate on, a live tick throws CrashError within 40 ticks.
        assertThrows(Launcher.CrashError.class, () -> liveTicks(40));
        // liveTicks threw before it could call output(), so the crash report lines are read here.
        String out = output();
        assertTrue(out.contains("---- Minecraft Crash Report ----"), out);
        assertTrue(out.contains("Render state mismatch: framebuffer 0x"), out);
        assertFalse(out.contains("Fake crash complete"), out);
    }

    @Test
    @Order(4)
    void strangeScreenshotSavesAHexDump() throws Exception {
        // Sets the progression to 9, then starts the screenshot event; five ticks are enough for
        // the save line to appear.
        String out = run("/uef progression 9", "/uef start notanemptyworld:strange_screenshot") + ticks(5);
        Matcher saved = Pattern.compile("\\[chat\\] Saved screenshot as (\\S+\\.png)").matcher(out);
        assertTrue(saved.find(), out);
        // The chat line gives the file name; the file lies under the run folder's screenshots
        // directory.
        File png = runDir.resolve("screenshots").resolve(saved.group(1)).toFile();
        BufferedImage image = ImageIO.read(png);
        int red = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask drops the alpha byte, so only the colour is compared.
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                assertTrue(rgb == 0xAA1414 || rgb == 0, "only black and dark red: " + Integer.toHexString(rgb));
                red += rgb == 0xAA1414 ? 1 : 0;
            }
        }
        // Beyond being only black or dark red, the image needs more than 1000 red pixels.
        assertTrue(red > 1000, "stamped rows: " + red);
    }
}
