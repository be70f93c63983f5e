package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import org.junit.jupiter.api.Test;

class T8ScratchTest extends EventHarness {
    @Test
    void light() {
        run("/uef progression 20", "/time set 14000", "/tp 0 64 0");
        String out = run("/uef start notanemptyworld:distant_light") + ticks(3);
        System.err.println("OUT1 " + out);
        var data = EventDirectorManager.directorFor(game.player).getSavedData();
        System.err.println("TORCH " + data.getDistantLightPos() + " tunnel " + data.getSecretTunnelPos()
            + " look " + game.player.getViewVector(1.0f) + " yaw " + game.player.getYRot() + " eye " + game.player.getEyePosition());
        if (data.getDistantLightPos() != null) System.err.println("STATE " + game.server.overworld().getBlockState(data.getDistantLightPos()));
    }
}
