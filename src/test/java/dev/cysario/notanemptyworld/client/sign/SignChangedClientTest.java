package dev.cysario.notanemptyworld.client.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.junit.jupiter.api.Test;

/** A sign behind the player gets a fake line in the client's view only; reading it confirms to the server. */
class SignChangedClientTest extends GameHarness {

    @Test
    void fakeLineShownToTheClientAndConfirmedWhenRead() {
        editConfig("common", "debug_logging", true);
        BlockPos pos = new BlockPos(0, 64, -3);
        // The sign sits three blocks toward negative z, and yaw 0 faces positive z, so the sign
        // starts behind the player.
        run("/setblock 0 64 -3 minecraft:oak_sign", "look 0 0", "/tick sprint 2");
        assertTrue(run("/uef start notanemptyworld:sign_changed", "/tick sprint 2").contains("Successfully force-started"));
        SignBlockEntity client = (SignBlockEntity) game.mc.level.getBlockEntity(pos);
        SignBlockEntity server = (SignBlockEntity) game.server.overworld().getBlockEntity(pos);
        // Index 1 is the second line; a non-empty client copy shows that the fake text arrived.
        assertTrue(client.getFrontText().getMessage(1, false).getString().length() > 0);
        assertEquals("", server.getFrontText().getMessage(1, false).getString(), "the real sign is untouched");
        // Twenty ticks facing away must not count as reading the sign.
        assertFalse(ticks(20).contains("sign_changed result confirmed=true"), "not read while behind the player");
        // Yaw 180 faces negative z toward the sign, and pitch 18 tilts the view slightly down;
        // five ticks let the read be detected.
        String read = run("look 180 18", "/tick sprint 5");
        assertTrue(read.contains("sign_changed result confirmed=true"), read);
    }
}
