/*
 * Starts distant_nametag with the player shut in a stone box, reads the text the event logged, and
 * checks that the client's GUI log drew the same text.
 */
package dev.cysario.notanemptyworld.client.nametag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A name tag drawn far off in a spot the player cannot see. */
class DistantNametagTest extends GameHarness {

    @Test
    void hiddenNametagIsDrawn() {
        editConfig("common", "debug_logging", true);
        // Builds a stone shell around a 5x3x5 air pocket, so the player is enclosed.
        run("/fill -3 63 -3 3 68 3 minecraft:stone", "/fill -2 64 -2 2 66 2 minecraft:air");
        String out = run("/uef start notanemptyworld:distant_nametag", "/tick sprint 3");
        // Group 1 is the logged text, and group 2 says whether it is a literal string or a
        // translation key.
        Matcher text = Pattern.compile("distant_nametag start pos=\\S+ \\S+ \\S+ text=(\\S+) literal=(\\w+)").matcher(out);
        assertTrue(text.find(), out);
        // A key is resolved through Component.translatable so that it matches what the GUI draws.
        String shown = text.group(2).equals("true") ? text.group(1)
                : net.minecraft.network.chat.Component.translatable(text.group(1)).getString();
        assertTrue(out.contains("[gui] " + shown + " at "), out);
    }
}
