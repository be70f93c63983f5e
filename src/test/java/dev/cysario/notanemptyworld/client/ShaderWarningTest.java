package dev.cysario.notanemptyworld.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.RegisterExtension;

/** With a shader mod loaded, the first title screen of a launch becomes the one-time notice. */
class ShaderWarningTest extends GameHarness {
    /** JUnit reads this field before any @BeforeAll, so the shader mod is listed before the launcher loads. */
    @RegisterExtension
    static final Extension IRIS_LOADED = irisLoaded();

    private static Extension irisLoaded() {
        // Runs at class initialization, before JUnit calls any @BeforeAll; the empty extension
        // exists only for this side effect.
        System.setProperty("standin.mods", "iris");
        return new Extension() {
        };
    }

    @Test
    void firstTitleScreenShowsTheNoticeOncePerLaunch() {
        String launch = output();
        // The notice is open, so the harness loaded the game but started no server.
        assertTrue(launch.contains("[screen] ShaderWarningScreen") && launch.contains("[gui] OK at"), launch);
        assertFalse(launch.substring(launch.indexOf("[screen] ShaderWarningScreen")).contains("[screen] TitleScreen"));
        String closed = run("click OK");
        assertTrue(closed.contains("[screen] TitleScreen"), closed);
        // Started by hand, because the harness skips the server while the load screen is open.
        game.startServer();
        // A second title screen in the same launch is the plain one.
        String again = run("screen title", "/tick sprint 2");
        assertTrue(again.contains("[screen] TitleScreen") && !again.contains("ShaderWarningScreen"), again);
    }
}
