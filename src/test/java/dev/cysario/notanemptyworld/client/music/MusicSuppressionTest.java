package dev.cysario.notanemptyworld.client.music;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.Test;

/** The game's music is kept off in a world while suppress_music is on (the default). */
class MusicSuppressionTest extends GameHarness {

    @Test
    void musicOnlyPlaysWithSuppressionOff() {
        // Checks 1300 ticks (65 s) with the default setting: no music track of any kind may play.
        assertFalse(ticks(1300).contains("[sound] minecraft:music."));
        editConfig("client", "audio.suppress_music", false);
        // The config change takes effect in the running world, without a restart.
        assertTrue(ticks(700).contains("[sound] minecraft:music.game music"));
    }
}
