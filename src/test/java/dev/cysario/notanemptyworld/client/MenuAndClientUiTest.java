/*
 * Checks the title-screen effects, the shader and beta notices, the playtest marker key, the
 * config screen and the two entity renderers through printed [gui], [screen] and [chat] lines.
 * Expected texts are built with Component.translatable(key).getString(), so they match what the
 * loaded language prints rather than fixed English. Each test that turns a config key off turns it
 * back on before it ends.
 */
package dev.cysario.notanemptyworld.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;
import dev.cysario.notanemptyworld.uef.impl.RedFigureEntity;
import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;

import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Title-screen touches, no shader notice without a shader mod, the beta notice, the marker key, the config screen, the renderers. */
class MenuAndClientUiTest extends GameHarness {

    /**
     * Checks keys prefix+1 to prefix+count. For example, prefix
     * "menu.notanemptyworld.quit_glitch." with count 4 checks keys .1 to .4 for a "[gui] text at "
     * line.
     */
    private static boolean anyLine(String out, String prefix, int count) {
        return IntStream.rangeClosed(1, count)
                .anyMatch(i -> out.contains("[gui] " + Component.translatable(prefix + i).getString() + " at "));
    }

    /**
     * Earliest index among the four glitch texts, or Integer.MAX_VALUE if none is printed. With
     * none, the check that the quit label comes later fails.
     */
    private static int firstGlitch(String out) {
        return IntStream.rangeClosed(1, 4)
                .map(i -> out.indexOf("[gui] " + Component.translatable("menu.notanemptyworld.quit_glitch." + i).getString() + " at "))
                .filter(i -> i >= 0).min().orElse(Integer.MAX_VALUE);
    }

    @Test
    void titleScreenGetsCreepySplashGlitchedQuitAndWhispers() {
        // No shader mod is listed here, so the launch output must not contain the notice screen.
        assertFalse(output().contains("ShaderWarningScreen"), "no shader mod loaded, so no notice");
        StringBuilder splashes = new StringBuilder();
        // The title screen is opened ten times with a one-tick sprint each, giving one of the 20
        // creepy splash keys ten chances to show.
        for (int i = 0; i < 10; i++) {
            splashes.append(run("screen title", "/tick sprint 1"));
        }
        assertTrue(anyLine(splashes.toString(), "splashes.notanemptyworld.creepy.", 20), splashes.toString());
        // A 900-tick sprint with the title open gives the quit-button glitch and the whispers time
        // to run.
        String open = run("screen title", "/tick sprint 900");
        assertTrue(anyLine(open, "menu.notanemptyworld.quit_glitch.", 4), open);
        assertTrue(anyLine(open, "menu.notanemptyworld.whisper.", 4) || open.contains("[gui] Dev at "), open);
        // The plain "Quit Game" label must be printed again after the first glitched text.
        assertTrue(open.lastIndexOf("[gui] Quit Game at ") > firstGlitch(open), "the quit text comes back");

        editConfig("client", "menu.effects", false);
        // With menu.effects off, the same 900-tick title run must show no glitch, whisper or
        // creepy splash.
        String plain = run("screen title", "/tick sprint 900", "screen close");
        assertFalse(anyLine(plain, "menu.notanemptyworld.quit_glitch.", 4), plain);
        assertFalse(anyLine(plain, "menu.notanemptyworld.whisper.", 4), plain);
        assertFalse(anyLine(plain, "splashes.notanemptyworld.creepy.", 20), plain);
        editConfig("client", "menu.effects", true);
    }

    @Test
    void betaNoticeAfterJoinUnlessTurnedOff() {
        // restart() returns the join output; the beta notice is not in it, but it is printed
        // within the next 62 ticks.
        String joined = restart();
        assertFalse(joined.contains("is a beta build."));
        assertTrue(ticks(62).contains("[chat] Not an Empty World 1.0.0-beta is a beta build."));
        // With screen.beta_notice off, no notice is printed in the first 100 ticks after a rejoin.
        editConfig("client", "screen.beta_notice", false);
        restart();
        assertFalse(ticks(100).contains("is a beta build."));
        editConfig("client", "screen.beta_notice", true);
    }

    @Test
    void markerKeyWritesToTheDebugLogOnlyWithDebugLogging() {
        ticks(2);
        // With debug_logging off, pressing the key prints no MARK line.
        assertFalse(run("key key.notanemptyworld.playtest_marker", "/tick sprint 2").contains("MARK:"));
        editConfig("common", "debug_logging", true);
        String marked = run("key key.notanemptyworld.playtest_marker", "/tick sprint 2");
        // With debug_logging on, the mark is written under the [NAEW-DEBUG] prefix.
        assertTrue(marked.contains("[NAEW-DEBUG]") && marked.contains("MARK: player noticed something"), marked);
        editConfig("common", "debug_logging", false);
    }

    @Test
    void configScreenListsTheModsConfigFiles() {
        // The config screen is opened from the title screen and lists one file for each of the
        // client, common and server configs.
        String out = run("screen title", "screen config", "/tick sprint 2");
        assertTrue(out.contains("[screen] ConfigurationScreen"), out);
        assertTrue(out.contains("CLIENT: notanemptyworld-client.toml") && out.contains("COMMON: notanemptyworld-common.toml")
                && out.contains("SERVER: notanemptyworld-server.toml"), out);
        assertTrue(run("screen close").contains("[screen] none"));
    }

    @Test
    void watcherAndRedFigureHaveRenderersThatDrawEachFrame() {
        // Summons one of each entity; 20 sprint ticks let them render, and no crash report may be
        // printed.
        String out = run("/summon notanemptyworld:watcher 4 64 4", "/summon notanemptyworld:red_figure -4 64 -4", "/tick sprint 20");
        assertFalse(out.contains("Crash Report"), out);
        int drawn = 0;
        // Counts only entities in the client's render list, checking that each one's dispatcher
        // renderer is the mod's class.
        for (Entity entity : game.mc.level.entitiesForRendering()) {
            if (entity instanceof RedFigureEntity) {
                assertInstanceOf(RedFigureRenderer.class, game.mc.getEntityRenderDispatcher().getRenderer(entity));
                drawn++;
            } else if (entity instanceof WatcherEntity) {
                assertInstanceOf(WatcherRenderer.class, game.mc.getEntityRenderDispatcher().getRenderer(entity));
                drawn++;
            }
        }
        assertTrue(drawn == 2, out);
    }
}
