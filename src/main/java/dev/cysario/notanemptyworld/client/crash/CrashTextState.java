/*
 * Holds the crash text glyphs and applies their corruption in two steps. Each step mutates the
 * glyph array and sets ghost offsets only once, and step 3 runs step 2 first if it has not
 * happened yet. getCurrentGlyphs returns the internal array itself, so callers see later damage in
 * the same array.
 */
package dev.cysario.notanemptyworld.client.crash;

import java.util.List;
import java.util.Random;

public final class CrashTextState {
    private final String chosenLine;
    private final Random random;
    private final char[] currentGlyphs;
    private final int[] letterShiftY;
    private boolean step2Damaged;
    private boolean step3Damaged;
    private int ghost1OffsetX;
    private int ghost1OffsetY;
    private int ghost2OffsetX;
    private int ghost2OffsetY;

    public CrashTextState(long freezeSeed) {
        // Two Random instances with the same derived seed: choose uses one, and the damage steps
        // use the other from its start. A given freezeSeed therefore always yields the same line
        // and the same damage.
        this(CrashTextLines.choose(new Random(freezeSeed ^ 0x6c696e65L)), new Random(freezeSeed ^ 0x6c696e65L));
    }

    public CrashTextState(String chosenLine, Random random) {
        // A null line falls back to "LEAVE", and a null Random falls back to an unseeded one.
        this.chosenLine = chosenLine != null ? chosenLine : "LEAVE";
        this.random = random != null ? random : new Random();
        this.currentGlyphs = this.chosenLine.toCharArray();
        this.letterShiftY = new int[currentGlyphs.length];
    }

    public String getChosenLine() {
        return chosenLine;
    }

    public char[] getCurrentGlyphs() {
        return currentGlyphs;
    }

    public int getLetterShiftY(int index) {
        if (index < 0 || index >= letterShiftY.length) return 0;
        return letterShiftY[index];
    }

    public int getGhost1OffsetX() {
        return ghost1OffsetX;
    }

    public int getGhost1OffsetY() {
        return ghost1OffsetY;
    }

    public int getGhost2OffsetX() {
        return ghost2OffsetX;
    }

    public int getGhost2OffsetY() {
        return ghost2OffsetY;
    }

    public void applyStep2Damage() {
        if (step2Damaged) return;
        step2Damaged = true;
        // Ghost offsets are 2..4 horizontally and 1..2 vertically, each with a random sign.
        ghost1OffsetX = randomSignedOffset(2, 4);
        ghost1OffsetY = randomSignedOffset(1, 2);

        int nonSpaceCount = 0;
        for (char c : currentGlyphs) {
            if (c != ' ') nonSpaceCount++;
        }
        if (nonSpaceCount > 0) {
            // Picks the k-th non-space character. Example: "GET OUT" has 6 of them, and targetIdx
            // 3 lands on index 4, 'O'.
            int targetIdx = random.nextInt(nonSpaceCount);
            int seen = 0;
            for (int i = 0; i < currentGlyphs.length; i++) {
                if (currentGlyphs[i] == ' ') continue;
                if (seen == targetIdx) {
                    // 33 + nextInt(94) gives codes 33..126, the printable ASCII characters other
                    // than space.
                    currentGlyphs[i] = (char) (33 + random.nextInt(94));
                    break;
                }
                seen++;
            }
        }
    }

    public void applyStep3Damage() {
        if (!step2Damaged) applyStep2Damage();
        if (step3Damaged) return;
        step3Damaged = true;
        ghost2OffsetX = randomSignedOffset(2, 4);
        ghost2OffsetY = randomSignedOffset(1, 2);

        List<Integer> nonSpaceIndices = new java.util.ArrayList<>();
        for (int i = 0; i < currentGlyphs.length; i++) {
            // Indices are taken from the original line, so a character already replaced in step 2
            // can be damaged again.
            if (chosenLine.charAt(i) != ' ') {
                nonSpaceIndices.add(i);
            }
        }
        java.util.Collections.shuffle(nonSpaceIndices, random);
        // Damages 2 or 3 letters, or fewer if the line has fewer non-space characters. Example:
        // "LEAVE" gets 2 or 3.
        int count = Math.min(2 + random.nextInt(2), nonSpaceIndices.size());

        for (int i = 0; i < count; i++) {
            int idx = nonSpaceIndices.get(i);
            boolean swap = random.nextBoolean();
            // Each picked letter is either replaced by a random character or shifted up or down.
            if (swap) {
                currentGlyphs[idx] = (char) (33 + random.nextInt(94));
            } else {
                letterShiftY[idx] = randomSignedOffset(1, 2);
            }
        }
    }

    /**
     * Never returns 0. Example: min 1 and max 2 give a magnitude of 1 or 2, so the result is -2,
     * -1, 1 or 2.
     */
    private int randomSignedOffset(int min, int max) {
        int mag = min + random.nextInt(max - min + 1);
        return random.nextBoolean() ? mag : -mag;
    }
}
