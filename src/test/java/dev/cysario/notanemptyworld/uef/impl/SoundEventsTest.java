package dev.cysario.notanemptyworld.uef.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The sound events near a still player on open ground, each heard once and then done. */
class SoundEventsTest extends EventHarness {

    private static String start(String id, int ticks) {
        ticks(100); // each waits for a quiet moment after the last mod sound
        return run("/uef start notanemptyworld:" + id) + ticks(ticks);
    }

    @Test
    void soundsPlayAroundThePlayer() {
        // footsteps: only while a menu is open, in front of where the player looks (yaw 90 faces -x).
        run("look 90 0");
        String out = start("footsteps", 40);
        // Nothing is heard while no menu is open.
        assertTrue(!out.contains("[sound]"), out);
        out = run("screen inventory") + ticks(80) + run("screen close");
        assertTrue(out.contains("[sound] minecraft:block.grass.step player") && out.contains("by notanemptyworld:footsteps"), out);
        // Group 1 is the x coordinate of the step.
        Matcher step = Pattern.compile("\\[sound] minecraft:block.grass.step player at (\\S+)").matcher(out);
        // Facing -x, "in front" means an x below the player's.
        assertTrue(step.find() && Double.parseDouble(step.group(1)) < game.player.getX(), "in front: " + out);
        // Faces back to yaw 0 for the remaining sounds.
        run("look 0 0");

        out = start("mining_sound", 100);
        assertTrue(out.contains("[sound] minecraft:block.") && out.contains("by notanemptyworld:mining_sound"), out);
        out = start("breathing_sound", 60);
        assertTrue(out.contains("[sound] notanemptyworld:breathing player") && out.contains("by notanemptyworld:breathing_sound"), out);
        // trailing_footsteps: needs the player standing on the ground.
        out = start("trailing_footsteps", 120);
        assertTrue(out.contains("[sound] minecraft:block.grass.step") && out.contains("by notanemptyworld:trailing_footsteps"), out);
        // The pickup comes after the event starts, and the echo is expected within the following
        // 40 ticks.
        out = start("pickup_echo", 5) + run("pickup minecraft:stone 1") + ticks(40);
        assertTrue(out.contains("[sound] minecraft:entity.item.pickup player") && out.contains("by notanemptyworld:pickup_echo"), out);
        out = start("distorted_cave", 5);
        assertTrue(out.contains("[sound] notanemptyworld:distorted_cave ambient"), out);
        // Stopped by command before the next sound event starts.
        run("/uef stop notanemptyworld:distorted_cave");
        // silence: the client mutes the world's channels until the event ends.
        out = run("/setblock 1 64 1 stone") + start("silence", 5);
        assertTrue(out.contains("CLIENT PACKET: silence active=true"), out);
        // The block is broken while silence is still active, and that break confirms the result.
        out = run("attack 1 64 1", "/uef stop notanemptyworld:silence") + ticks(2);
        assertTrue(out.contains("CLIENT PACKET: silence active=false"), out);
        assertTrue(out.contains("result notanemptyworld:silence natural=false confirmed=true"), "a broken block is heard: " + out);
    }
}
