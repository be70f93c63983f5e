/*
 * First shows that ghost_subtitle is refused while subtitles are off. It then turns subtitles on
 * in the client options, starts the event again, and matches the logged translation key against
 * the GUI draw log.
 */
package dev.cysario.notanemptyworld.client.subtitle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** With subtitles on, a ghost subtitle line is shown; with them off the server sends none. */
class GhostSubtitleClientTest extends GameHarness {

    @Test
    void subtitleShownOnlyWithSubtitlesOn() {
        editConfig("common", "debug_logging", true);
        // Subtitles are still off here, so the forced start must fail.
        assertFalse(run("/uef start notanemptyworld:ghost_subtitle").contains("Successfully force-started"));
        game.mc.options.showSubtitles().set(true);
        // Two ticks pass after the option change before the retry.
        ticks(2);
        String out = run("/uef start notanemptyworld:ghost_subtitle", "/tick sprint 2");
        Matcher key = Pattern.compile("ghost_subtitle shown key=(\\S+)").matcher(out);
        assertTrue(key.find(), out);
        // Dev is passed as the format argument, so the resolved line matches what the GUI draws
        // for the test player.
        String line = Component.translatable(key.group(1), "Dev").getString();
        assertTrue(out.contains("[gui] " + line + " at "), out);
    }
}
