package dev.cysario.notanemptyworld.client.lan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;
import dev.cysario.notanemptyworld.uef.lan.LanExposureLogic;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Late at night the world opens itself to LAN and a phantom player is in the list for a while. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LanExposureTest extends GameHarness {

    /**
     * Reads the client's own player list, so this checks what the player sees, not the server's
     * state.
     */
    private static boolean phantomListed() {
        return game.mc.getConnection().playerInfoMap.containsKey(LanExposureLogic.PHANTOM_UUID);
    }

    @Test
    void nightPublishesSilentlyWithAPhantomThatLeaves() {
        // /time set changes only the day time, not the world's age, so night alone must not
        // publish before 18000 ticks of play.
        String early = run("/time set 20000", "/tick sprint 200");
        assertFalse(early.contains("Local game hosted on port"), "not before the world is 18000 ticks old");
        // The sprint moves the day time on as well (20000 + 18000 wraps to 14000), so it is set
        // back to 20000 to be night again.
        String out = run("/tick sprint 18000", "/time set 20000", "/tick sprint 2");
        assertTrue(out.contains("[chat] Local game hosted on port "), out);
        assertTrue(out.contains("[title] Minecraft* 1.21.1 - Multiplayer (LAN)"), out);
        assertTrue(phantomListed());
        ticks(600);
        // 600 ticks is 30 s at 20 ticks a second.
        assertFalse(phantomListed(), "gone after the 30 s fallback");
    }

    @Test
    void relogAfterLanresetFiresAgainEachTime() {
        // Runs after the first test, in a world old enough. Each reload of the world after /uef lanreset fires again,
        // also when the phantom was still listed on leaving.
        for (int i = 0; i < 2; i++) {
            restart();
            // Two more ticks are appended, because the announcement is checked in the text after
            // the commands too.
            String out = run("/uef lanreset", "/time set 20000") + ticks(2);
            assertTrue(out.contains("[chat] Local game hosted on port "), "reload " + i + ": " + out);
        }
    }
}
