package dev.cysario.notanemptyworld.client.crash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Random decisions for one live crash frame, kept separate from the mutable
 * masks and text so the frame application can be unit tested.
 */
public final class LiveCrashPlan {

    private final boolean visible;
    private final int jitterX;
    private final int jitterY;
    private final int ghostOffsetX;
    private final int ghostOffsetY;
    private final boolean[] scrambled;

    public LiveCrashPlan(boolean visible, int jitterX, int jitterY,
                         int ghostOffsetX, int ghostOffsetY, boolean[] scrambled) {
        this.visible = visible;
        this.jitterX = jitterX;
        this.jitterY = jitterY;
        this.ghostOffsetX = ghostOffsetX;
        this.ghostOffsetY = ghostOffsetY;
        // A null mask becomes an empty array, so isScrambled and getScrambledCount never need a
        // null check.
        this.scrambled = scrambled != null ? scrambled : new boolean[0];
    }

    /**
     * Rolls the per-frame live crash chaos.
     *
     * <p>Higher stages flicker more often, jitter further and place the ghost
     * copy further away. Stage 2 scrambles one character and stage 3 scrambles
     * two. Below stage 1, or for an empty line, the plan is invisible and
     * untouched. The plan is deterministic for a given {@link Random}.</p>
     */
    public static LiveCrashPlan create(int stage, Random rng, int visibleCharCount, int pixelScale) {
        if (stage < 1 || visibleCharCount <= 0) {
            // The mask still matches the character count, clamped to zero for negative counts, so
            // callers can index it without a length check.
            return new LiveCrashPlan(false, 0, 0, 0, 0, new boolean[Math.max(0, visibleCharCount)]);
        }
        float hideChance = stage >= 3 ? 0.15f : (stage == 2 ? 0.125f : 0.10f);
        // A frame is hidden with the stage's chance, e.g. 15% at stage 3, since visible needs a
        // roll at or above hideChance.
        boolean visible = rng.nextFloat() >= hideChance;

        int maxBakedJitter = stage >= 3 ? 4 : (stage == 2 ? 2 : 1);
        // The jitter range is symmetric in baked steps, then scaled to native pixels: stage 3 with
        // pixelScale 2 gives -8..8 in steps of 2.
        int jitterX = (rng.nextInt(maxBakedJitter * 2 + 1) - maxBakedJitter) * pixelScale;
        int jitterY = (rng.nextInt(maxBakedJitter * 2 + 1) - maxBakedJitter) * pixelScale;

        int maxGhost = stage >= 3 ? 3 : (stage == 2 ? 2 : 1);
        int ghostOffsetX = rng.nextInt(maxGhost * 2 + 1) - maxGhost;
        int ghostOffsetY = rng.nextInt(maxGhost * 2 + 1) - maxGhost;
        // A zero offset would put the ghost exactly under the text, so one axis is forced to ±1.
        if (ghostOffsetX == 0 && ghostOffsetY == 0) {
            ghostOffsetX = rng.nextBoolean() ? 1 : -1;
        }

        int targetScrambles = stage >= 3 ? 2 : (stage == 2 ? 1 : 0);
        // The count is capped by the character count, so a one-character line at stage 3 gets only
        // one scramble.
        int scrambleCount = Math.min(targetScrambles, visibleCharCount);
        boolean[] scrambled = new boolean[visibleCharCount];
        if (scrambleCount > 0) {
            List<Integer> indices = new ArrayList<>(visibleCharCount);
            for (int i = 0; i < visibleCharCount; i++) {
                indices.add(i);
            }
            // Shuffling with the given Random picks distinct indices and keeps the plan
            // reproducible for a seeded generator.
            Collections.shuffle(indices, rng);
            for (int i = 0; i < scrambleCount; i++) {
                scrambled[indices.get(i)] = true;
            }
        }
        return new LiveCrashPlan(visible, jitterX, jitterY, ghostOffsetX, ghostOffsetY, scrambled);
    }

    public boolean isVisible() {
        return visible;
    }

    public int getJitterX() {
        return jitterX;
    }

    public int getJitterY() {
        return jitterY;
    }

    public int getGhostOffsetX() {
        return ghostOffsetX;
    }

    public int getGhostOffsetY() {
        return ghostOffsetY;
    }

    /**
     * Out-of-range indices read as not scrambled, so a text longer than the mask is drawn
     * unchanged past its end.
     */
    public boolean isScrambled(int visibleCharIdx) {
        return visibleCharIdx >= 0
            && visibleCharIdx < scrambled.length
            && scrambled[visibleCharIdx];
    }

    public int getScrambledCount() {
        int count = 0;
        for (boolean scrambledChar : scrambled) {
            if (scrambledChar) {
                count++;
            }
        }
        return count;
    }
}
