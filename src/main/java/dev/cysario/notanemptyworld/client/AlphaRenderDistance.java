package dev.cysario.notanemptyworld.client;

import net.minecraft.util.Mth;

/**
 * The declaration order is the tier ID used by config and math, so reordering or inserting
 * constants changes the stored tiers.
 */
public enum AlphaRenderDistance {
    // ordinal = tier ID
    FAR,    // 0: 256 blocks, 16 chunks
    NORMAL, // 1: 128 blocks, 8 chunks
    SHORT,  // 2: 64 blocks, 4 chunks
    TINY;   // 3: 32 blocks, 2 chunks

    public int tier() { return ordinal(); }
    public int distance() { return AlphaFogMath.tierToDistance(ordinal()); }
    public int chunks() { return AlphaFogMath.tierToChunks(ordinal()); }
    /**
     * Out-of-range tiers clamp to FAR or TINY, so this never throws for any int.
     */
    public static AlphaRenderDistance fromTier(int tier) {
        return values()[Mth.clamp(tier, 0, 3)];
    }
}
