package dev.cysario.notanemptyworld.client.artifacts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;

/** The screen artifacts event draws its glyphs on the HUD for a while, hidden behind an open screen. */
class ScreenArtifactsTest extends GameHarness {

    @Test
    void glyphsShowOnTheHud() {
        editConfig("common", "debug_logging", true);
        // With debug logging on, the client logs the glyph string it shows; 300 ticks leaves time
        // for the event to start and draw.
        String out = run("/uef progression 10", "/uef start notanemptyworld:screen_artifacts") + ticks(300);
        java.util.regex.Matcher shown = java.util.regex.Pattern.compile("CLIENT FAKE: screen_artifacts shown glyphs=\"([A-Z ]+)\"")
                .matcher(out);
        assertTrue(shown.find(), out);
        // The logged glyph string must also appear as a line drawn on the HUD.
        assertTrue(out.matches("(?s).*\\[gui\\] " + shown.group(1) + " at \\d+ \\d+\\n.*"), out);
    }
}
