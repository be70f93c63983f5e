package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;

/** Events tests: debug_logging on (for /uef start), and turning the player's head toward a point. */
abstract class EventHarness extends GameHarness {
    /**
     * Groups: entity id, then x, y, z of where the watcher appeared.
     */
    static final Pattern WATCHER = Pattern.compile("\\[entity] \\+ notanemptyworld:watcher (\\d+) at (\\S+) (\\S+) (\\S+)");

    @BeforeAll
    static void debugOn() {
        editConfig("common", "debug_logging", true);
    }

    /** Turns the player to look at a point, as the mouse would. */
    static void lookAt(double x, double y, double z) {
        var p = game.player;
        double dx = x - p.getX(), dy = y - p.getEyeY(), dz = z - p.getZ();
        // Yaw 0 faces +z and turns toward -x as it grows, hence atan2(-dx, dz); a positive pitch
        // looks down, hence the minus.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        run("look " + yaw + " " + pitch);
    }

    /** Finds the watcher spawned in {@code out}, looks at it, and returns what the next ticks printed. */
    static String seeWatcher(String out, int ticks) {
        Matcher m = WATCHER.matcher(out);
        assertTrue(m.find(), out);
        // Aims 1.5 blocks above the watcher's feet rather than at them.
        lookAt(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) + 1.5, Double.parseDouble(m.group(4)));
        String after = ticks(ticks);
        // The watcher with that id must be removed once it has been seen.
        assertTrue(after.contains("[entity] - " + m.group(1)), after);
        return after;
    }
}
