/*
 * Drives three client-side effects through the shared GameHarness: each event is started with /uef
 * commands, ticks are advanced, and the captured log text is checked for [sound] lines. The
 * silence test also asks the client's music manager directly whether music is playing. That test
 * flips two client audio settings and puts suppress_music back to true at the end. Debug logging
 * is switched on once for the whole class, because /uef start is refused without it.
 */
package dev.cysario.notanemptyworld.client.effect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Silence, the locked door and the distorted cave sound. */
class SilenceLockedDoorCaveSoundTest extends GameHarness {
    /**
     * The captured log line for vanilla game music; finding it in a tick window is how audible
     * music is detected.
     */
    private static final String MUSIC = "[sound] minecraft:music.game music";

    @BeforeAll
    static void debugOn() {
        editConfig("common", "debug_logging", true);
    }

    @Test
    void silenceMutesMusicUnlessGameSoundMutingIsOff() {
        editConfig("client", "audio.suppress_music", false);
        editConfig("client", "audio.game_sound_muting", false);
        // The 700-tick baseline shows there is music to mute once suppression is off, before any
        // silence starts.
        assertTrue(ticks(700).contains(MUSIC));
        assertTrue(run("/uef start notanemptyworld:silence").contains("Successfully force-started"));
        ticks(20);
        // With game_sound_muting off, the silence still starts but leaves the music manager
        // playing.
        assertTrue(game.mc.getMusicManager().isPlayingMusic(), "muting switched off: the silence is not armed");
        run("/uef stop notanemptyworld:silence");

        editConfig("client", "audio.game_sound_muting", true);
        assertTrue(run("/uef start notanemptyworld:silence").contains("Successfully force-started"));
        // Uses the same 700-tick window as the baseline, so the missing MUSIC line is a fair
        // comparison.
        String silent = ticks(700);
        assertFalse(game.mc.getMusicManager().isPlayingMusic());
        assertFalse(silent.contains(MUSIC), silent);
        run("/uef stop notanemptyworld:silence");
        assertTrue(ticks(700).contains(MUSIC), "music comes back once the silence ends");
        // Restores suppress_music to its default of true.
        editConfig("client", "audio.suppress_music", true);
    }

    @Test
    void distortedCaveSoundPlaysAtTheListener() {
        ticks(400);
        // Two sprinted ticks let the event emit its sound; the assertion pins the exact logged
        // position and trailing values, so any change in how the sound is played breaks this
        // match.
        String out = run("/uef start notanemptyworld:distorted_cave", "/tick sprint 2");
        assertTrue(out.contains("[sound] notanemptyworld:distorted_cave ambient at 0.0 0.0 0.0 0.35 1.00"), out);
        run("/uef stop notanemptyworld:distorted_cave");
    }

    @Test
    void lockedDoorRattlesStaysShutAndBreathesThenLetsGo() {
        // Pins home, then places a two-block oak door at 2,64,0 for the event to act on; 45 ticks
        // pass before the event starts.
        run("/uef sethome", "/setblock 2 64 0 minecraft:oak_door[half=lower]", "/setblock 2 65 0 minecraft:oak_door[half=upper]");
        ticks(45);
        assertTrue(run("/uef start notanemptyworld:locked_door").contains("Successfully force-started"));
        // The player uses the door while it is held; the 20 sprinted ticks afterwards gather the
        // locked rattle and the breathing sound into the same output.
        String held = run("/tick sprint 2", "use 2 64 0", "/tick sprint 20");
        assertTrue(held.contains("[sound] minecraft:block.chest.locked block"), held);
        assertTrue(held.contains("[sound] notanemptyworld:breathing hostile"), held);
        // No open sound means the use did not open the door.
        assertFalse(held.contains("wooden_door.open"), held);
        assertTrue(run("use 2 64 0").contains("chest.locked"), "the held door stays shut for the whole hold");
        // Another 30 ticks end the hold, so the next use opens the door normally.
        ticks(30);
        assertTrue(run("use 2 64 0").contains("[sound] minecraft:block.wooden_door.open"), "released after the hold");
    }
}
