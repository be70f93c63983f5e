package dev.cysario.notanemptyworld.client.effect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Void fog, static near a watcher, hall blackout, good-night whisper, window title, pause line.
 * The bedrock hall that sends the void fog and the blackout cannot be placed (its structure template is not among the
 * mod's resources), so those two payloads are sent through the mod's own ModNetwork senders.
 */
class ClientEffectsTest extends GameHarness {

    @BeforeAll
    static void debugCommands() {
        editConfig("common", "debug_logging", true);
    }

    @Test
    void voidFogClosesInAndClearsByHeightOrExpiry() {
        // With 70 as the height and the player at y 64, the fog holds until the player climbs
        // above 70; teleporting to 71 clears it.
        ModNetwork.sendVoidFog(game.player, true, 70, 200);
        String out = ticks(3);
        assertTrue(out.contains("[fog] 0.0 6.0 SPHERE") && out.contains("[fogcolor] 0.00 0.00 0.00"), out);
        // What the renderer asks the overworld's registered effects: the clouds are handled (hidden).
        assertTrue(DimensionSpecialEffects.EFFECTS.get(BuiltinDimensionTypes.OVERWORLD_EFFECTS)
                .renderClouds(game.mc.level, 0, 0, null, 0, 0, 0, null, null), "clouds hidden");
        out = run("/tp 0.5 71 0.5") + ticks(3);
        assertTrue(out.contains("[fog] 32.0 128.0 CYLINDER"), "cleared above clearAboveY: " + out);
        // 300 is out of reach, so only the 20-tick expiry can clear this one.
        ModNetwork.sendVoidFog(game.player, true, 300, 20);
        out = ticks(3);
        assertTrue(out.contains("[fog] 0.0 6.0 SPHERE"), out);
        out = ticks(20);
        assertTrue(out.contains("[fog] 32.0 128.0 CYLINDER"), "expired: " + out);
        // Back at y 64 for the other tests.
        run("/tp 0.5 64 0.5");
    }

    @Test
    void blackoutLiftsOnceThePlayersChunkIsReady() {
        // The stand-in's flat world has every chunk ready, so the blackout lifts on the tick that receives it.
        ModNetwork.sendHallBlackout(game.player, true, 400);
        // Handles the queued payload without running a tick, so the state is read before the next
        // tick lifts it.
        game.mc.runTasks();
        assertTrue(HallBlackoutState.isActive());
        // The 400 ticks asked for are cut to 40.
        assertTrue(HallBlackoutState.getRemainingTicks() == 40, "capped at 40 ticks");
        ticks(1);
        assertFalse(HallBlackoutState.isActive());
    }

    @Test
    void staticHissesNearAWatcher() {
        // The exposure profile is random (and skipped more often than not): take the steady one.
        StaticEffectState.setProfileSourceForTesting(() -> StaticEffectState.Profile.STEADY);
        String out = run("/uef staticwatcher") + ticks(80);
        assertTrue(out.contains("[sound] notanemptyworld:static_hiss"), out);
        run("/uef clearwatchers");
        ticks(300);
        assertFalse(StaticEffectState.isActive(), "fades out once the watcher is gone");
        // Puts the random profile back for the rest of the class.
        StaticEffectState.resetProfileSource();
    }

    @Test
    void goodNightWhisperWhenSleepingAfterASleeplessNight() {
        // Marks the good night as pending directly in saved data, instead of playing through a
        // sleepless night.
        EventDirectorManager.savedDataFor(game.player.serverLevel(), game.player.getUUID()).setGoodNightPending(true);
        run("/setblock 3 64 3 minecraft:red_bed[part=foot,facing=north]",
                "/setblock 3 64 2 minecraft:red_bed[part=head,facing=north]", "/time set 14000", "/tp 3.5 64 4.5");
        String out = run("use 3 64 3") + ticks(30);
        assertTrue(out.contains("[chat] Dev whispers to you: good night"), out);
        assertTrue(chatShows("good night"), "kept in chat while asleep");
        run("wake");
        ticks(1);
        assertFalse(chatShows("good night"), "gone from chat once awake");
        // The pending mark is used up, so a second sleep brings no whisper.
        out = run("use 3 64 3") + ticks(30);
        assertFalse(out.contains("good night"), "only once: " + out);
        // Wakes the player and sets morning, so later tests are not in bed or at night.
        run("wake", "/time set 1000");
    }

    /** What the player sees on opening chat. */
    private static boolean chatShows(String text) {
        // trimmedMessages holds the lines the chat shows.
        return game.mc.gui.getChat().trimmedMessages.stream().anyMatch(m -> m.content().getString().contains(text));
    }

    @Test
    void windowTitleSaysVoidWhileUnfocused() {
        String out = run("/uef start notanemptyworld:window_title") + ticks(3);
        assertFalse(out.contains("[title] void"), "not while focused: " + out);
        out = run("focus off") + ticks(3);
        assertTrue(out.contains("[title] void"), out);
        out = run("focus on") + ticks(3);
        assertTrue(out.contains("[title] Minecraft* 1.21.1 - Singleplayer"), out);
    }

    @Test
    void versionLineOnTheNextPauseScreenOnly() {
        String out = run("/uef start notanemptyworld:version_coords") + ticks(3) + run("screen pause") + ticks(2);
        // The version line is drawn at x 2.
        assertTrue(out.matches("(?s).*\\[gui\\] [^\\n]*1\\.21[^\\n]* at 2 \\d+\\n.*"), out);
        // Options opened from the pause menu lead back to the same pause screen, line and all.
        out = run("screen video") + ticks(1) + run("click Done") + ticks(2);
        assertTrue(out.matches("(?s).*\\[gui\\] [^\\n]*1\\.21[^\\n]* at 2 \\d+\\n.*"), out);
        run("screen close");
        ticks(2);
        out = run("screen pause") + ticks(2);
        // A later pause screen draws nothing at x 2.
        assertFalse(out.matches("(?s).*\\[gui\\] [^\\n]* at 2 \\d+\\n.*"), "shown once: " + out);
        run("screen close");
    }

    @Test
    void fogOverrideEndsWithTheSession() {
        String out = run("/uef fog 1 60") + ticks(3);
        assertTrue(out.contains("[fog] 3.5 14.1 CYLINDER"), out);
        // After logging in again, the fog is back at NORMAL's 32/128 even though the 60-second
        // override had not run out.
        out = restart() + ticks(1);
        assertTrue(out.contains("[fog] 32.0 128.0 CYLINDER"), "no thick fog after logging in again: " + out);
    }
}
