/*
 * Runs events that need no built setup, and also supplies the helpers that other event tests
 * import. start force-starts an event, ticks, and returns the output. stop ends every event and
 * waits for one event's cleanup line. placed reads back a block position an event reported.
 * signsLeftOut masks sign text in failure messages. The class declares no test order, so each test
 * starts and stops its own events.
 */
package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The events that need no built setup: started by /uef start, seen by the player, then cleaned up. */
class ClientFacingEventsTest extends GameHarness {

    @BeforeAll
    static void act3() {
        // The config echo has to confirm the change before any event is started.
        String on = editConfig("common", "debug_logging", true);
        assertTrue(on.contains("CONFIG: debug_logging=true"), on);
        run("/uef progression 20");
    }

    /**
     * Runs the command and the given ticks together and returns all of that output. The test fails
     * unless the force-start success line for this id appears.
     */
    static String start(String id, int ticks) {
        String out = run("/uef start notanemptyworld:" + id) + ticks(ticks);
        assertTrue(out.contains("Successfully force-started event 'notanemptyworld:" + id + "'"), signsLeftOut(out));
        return out;
    }

    /** The output with the text of [sign] lines left out (the vanishing sign's text is the mod's hidden story). */
    static String signsLeftOut(String out) {
        // In each [sign] line, keeps the next four fields, the x y z and the side, and turns the
        // rest into "...". For example, "[sign] 1 64 2 front text" becomes "[sign] 1 64 2 front
        // ...".
        return out.replaceAll("(?m)^(\\[sign] \\S+ \\S+ \\S+ \\S+) .*$", "$1 ...");
    }

    /** The "x y z" of the block an event reports placing as {@code what}. */
    static String placed(String out, String what) {
        // The id is inserted into the regex as given, so plain names with underscores match
        // literally. Only the first reported placement is returned.
        Matcher m = Pattern.compile("action=place " + what + " pos=\\((-?\\d+), (-?\\d+), (-?\\d+)\\)").matcher(out);
        assertTrue(m.find(), signsLeftOut(out));
        return m.group(1) + " " + m.group(2) + " " + m.group(3);
    }

    static String stop(String id) {
        // Stops all events, then allows 30 ticks for cleanup to log.
        String out = run("/uef stopall") + ticks(30);
        assertTrue(out.contains("EVENT: cleanup notanemptyworld:" + id), out);
        return out;
    }

    @Test
    void screenshotThenRedFigureArtifactsAndSky() {
        String shot = start("strange_screenshot", 5);
        assertTrue(shot.contains("[chat] Saved screenshot as ") && shot.contains("[file] "), shot);
        String figure = start("red_figure", 20);
        assertTrue(figure.contains("[entity] + notanemptyworld:red_figure"), figure);
        stop("red_figure");

        // 300 ticks lets screen_artifacts finish and clean up on its own, without calling stop.
        String artifacts = start("screen_artifacts", 300);
        assertTrue(artifacts.contains("[gui] ") && artifacts.contains("screen_artifacts shown glyphs="), artifacts);
        assertTrue(artifacts.contains("EVENT: cleanup notanemptyworld:screen_artifacts"), artifacts);

        String sky = start("frozen_sky", 40);
        assertTrue(sky.contains("CLIENT FAKE: frozen_sky active=true"), sky);
        assertTrue(stop("frozen_sky").contains("CLIENT FAKE: frozen_sky active=false"));
    }

    @Test
    void soundsWatchersAndAnimals() {
        // The music disc started by the event must be stopped by the cleanup.
        String music = start("phantom_music", 10);
        assertTrue(music.contains("[sound] minecraft:music_disc."), music);
        assertTrue(stop("phantom_music").contains("[stopsound] minecraft:music_disc."));

        String follower = start("follower", 20);
        assertTrue(follower.contains("[entity] + notanemptyworld:watcher"), follower);
        assertTrue(stop("follower").contains("[entity] - "), "the follower leaves");

        // Two animals are summoned in front of the player, and the start line has to report
        // between 2 and 9 mobs.
        run("/tp 0 64 0", "look 0 0", "/summon minecraft:pig 2 64 6", "/summon minecraft:cow -2 64 7");
        String staring = start("staring_animals", 20);
        assertTrue(staring.matches("(?s).*staring_animals start mobs=[2-9].*"), staring);
        assertTrue(stop("staring_animals").contains("staring_animals restore ai"));

        String sign = start("vanishing_sign", 5);
        // The sign line must sit at the placed position and show a front side.
        assertTrue(sign.contains("[sign] " + placed(sign, "vanishing_sign") + " front "), signsLeftOut(sign));
        assertTrue(stop("vanishing_sign").contains("action=remove vanishing_sign"));
        // A second sign is punched instead of stopped, and it must vanish without the wood break
        // sound.
        String punched = start("vanishing_sign", 5);
        punched = run("attack " + placed(punched, "vanishing_sign")) + ticks(3);
        assertTrue(punched.contains("action=remove vanishing_sign") && !punched.contains("block.wood.break"),
                "a punched sign vanishes without breaking: " + punched);
    }

    @Test
    void hotbarAndSubtitle() {
        // Selecting slot 0 first makes any slip visible as a different slot.
        game.player.getInventory().selected = 0;
        String slip = start("hotbar_slip", 5);
        assertTrue(slip.contains("hotbar_slip result confirmed=true"), slip);
        assertNotEquals(0, game.player.getInventory().selected);

        // The event is refused while subtitles are off. They are switched on, and after 2 ticks it
        // starts.
        assertTrue(run("/uef start notanemptyworld:ghost_subtitle").contains("the player has subtitles off"));
        game.mc.options.showSubtitles().set(true);
        ticks(2);
        String ghost = start("ghost_subtitle", 5);
        assertTrue(ghost.contains("ghost_subtitle start line=notanemptyworld.event.ghost_subtitle.line"), ghost);
        assertTrue(ghost.contains("[gui] "), ghost);
    }
}
