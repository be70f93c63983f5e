package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import org.junit.jupiter.api.Test;

class T8ScratchTest extends EventHarness {
    @Test
    void tunnel() {
        run("/uef progression 20", "/tp 0 64 0");
        for (int c = -45; c <= 45; c += 15) {
            run("/fill " + c + " 57 -50 " + (c + 1) + " 58 50 air", "/fill -50 57 " + c + " 50 58 " + (c + 1) + " air");
        }
        output();
        for (int i = 0; i < 6; i++) {
            String out = run("/uef start notanemptyworld:found_tunnel") + ticks(3);
            System.err.println("OUT" + i + " " + out);
            if (out.contains("Success")) { run("/uef stopall"); ticks(30); run("/uef clearcooldowns"); }
            var data = EventDirectorManager.directorFor(game.player).getSavedData();
            System.err.println("UNFOUND " + data.getUnfoundTunnelOpening());
            data.setUnfoundTunnelOpening(null);
        }
    }
}
