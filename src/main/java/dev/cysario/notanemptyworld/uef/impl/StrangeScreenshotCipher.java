package dev.cysario.notanemptyworld.uef.impl;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;

/**
 * Encodes the secret tunnel's coordinates for the strange screenshot and the version line, keyed
 * by the player's name.
 */
public final class StrangeScreenshotCipher {

    private StrangeScreenshotCipher() {}

    /** The tunnel's coordinates as text, e.g. "120 -45 -310". */
    public static String plaintextFor(BlockPos tunnel) {
        return tunnel.getX() + " " + tunnel.getY() + " " + tunnel.getZ();
    }

    /** XORs the plaintext's bytes with the player's name, the name repeating as needed. */
    public static byte[] encrypt(String plaintext, String playerName) {
        // Coordinates hold only digits, spaces and minus signs, so US-ASCII gives one byte per
        // character.
        byte[] bytes = plaintext.getBytes(StandardCharsets.US_ASCII);
        byte[] key = playerName.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // playerName must not be empty: with no key bytes the modulo divides by zero.
            bytes[i] ^= key[i % key.length];
        }
        return bytes;
    }

    /**
     * The encoded coordinates as text for the hex dump, one char per byte, so the dump shows the
     * same bytes as the version line.
     */
    public static String payloadFor(String username, BlockPos tunnel) {
        // ISO-8859-1 maps every byte from 0 to 255 to one char, so no byte is lost or replaced.
        return new String(encrypt(plaintextFor(tunnel), username), StandardCharsets.ISO_8859_1);
    }
}
