/*
 * Reads the mod's TOML files straight from disk with night-config and compares them with their
 * defaults. It then uses editConfig to change values and checks the effects through command output
 * and the ServerConfig accessor. The server file lives under the world's serverconfig folder,
 * while common and client live under config; read picks the path by name. The sleep helper puts a
 * bed at night, arms the sleep trigger and uses the bed, so the refusal reasons for
 * sleep_footsteps show up in the log.
 */
package dev.cysario.notanemptyworld.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.cysario.notanemptyworld.GameHarness;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The three config files with their defaults, ranges and reload; the per-event and vanilla-change switches. */
class ConfigTest extends GameHarness {

    /**
     * Returns the raw parsed value, so numbers come back as their TOML type (1.0 as a Double) and
     * the expected values must use matching types.
     */
    private static Object read(String file, String key) {
        Path path = file.equals("server") ? runDir.resolve("world/serverconfig/notanemptyworld-server.toml")
                : runDir.resolve("config/notanemptyworld-" + file + ".toml");
        // Try-with-resources closes the file config after each read.
        try (CommentedFileConfig config = CommentedFileConfig.of(path)) {
            config.load();
            return config.get(key);
        }
    }

    /**
     * Each call takes a different bedX, so each sleep uses a fresh bed at z 5 (foot) and 6 (head).
     */
    private static void sleep(String bedX) {
        run("/time set 18000", "/setblock " + bedX + " 64 5 minecraft:red_bed[facing=south,part=foot]",
                "/setblock " + bedX + " 64 6 minecraft:red_bed[facing=south,part=head]", "/uef arm sleep",
                "use " + bedX + " 64 6");
    }

    @Test
    void filesHoldTheirDefaultsAndAnEditIsReloaded() {
        assertEquals(1.0, read("server", "director.pacing_scale"));
        assertEquals(true, read("server", "events.sleep_footsteps"));
        assertEquals(true, read("server", "vanilla_changes.allow_sleep_interference"));
        assertEquals(false, read("common", "debug_logging"));
        assertEquals(true, read("client", "fog.enabled"));

        // screen_artifacts serves as a gated command: it is refused first and accepted once
        // debug_logging is true.
        String gated = run("/uef start notanemptyworld:screen_artifacts");
        assertTrue(gated.contains("[chat] This command needs debug_logging = true in the common config."), gated);
        editConfig("common", "debug_logging", true);
        String open = run("/uef start notanemptyworld:screen_artifacts");
        assertFalse(open.contains("needs debug_logging"), open);
    }

    @Test
    void outOfRangeValuesAreClampedAndAWrongTypeFallsBackToTheDefault() {
        // 500 is out of range; afterwards the file must hold 100.0, the upper bound.
        editConfig("server", "director.pacing_scale", 500);
        // A string for a numeric key must be replaced by DEFAULT_THICKENED_RATIO.
        editConfig("client", "fog.thickenedRatio", "thick");
        assertEquals(100.0, read("server", "director.pacing_scale"));
        assertEquals((double) ClientConfig.DEFAULT_THICKENED_RATIO, read("client", "fog.thickenedRatio"));
        // The live accessor must report the clamped value as well.
        assertEquals(100.0, ServerConfig.pacingScale());
        // Restores the default pacing scale.
        editConfig("server", "director.pacing_scale", 1.0);
    }

    @Test
    void eventAndVanillaChangeSwitchesKeepSleepEventsAway() {
        // Base tracking is off, which is why /uef home at the end reports untracked.
        editConfig("server", "base_tracking.enabled", false);
        editConfig("server", "events.sleep_footsteps", false);
        sleep("10");
        String off = ticks(30);
        assertTrue(off.contains("sleep_footsteps: CANNOT_START (disabled in server config)"), off);
        run("wake");

        editConfig("server", "events.sleep_footsteps", true);
        // The event is enabled but sleep interference is not, so a different refusal reason is
        // logged.
        editConfig("server", "vanilla_changes.allow_sleep_interference", false);
        sleep("14");
        String refused = ticks(30);
        assertTrue(refused.contains("sleep_footsteps: CANNOT_START (allow_sleep_interference is false)"), refused);
        run("wake");
        // With base tracking off, neither sleep produced a home.
        assertTrue(run("/uef home").contains("[UEF] Home: untracked / no candidate."));
    }
}
