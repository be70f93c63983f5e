/*
 * Fixed set of crash text lines; choose picks one uniformly using the given Random.
 */
package dev.cysario.notanemptyworld.client.crash;

import java.util.List;
import java.util.Random;

public final class CrashTextLines {
    public static final List<String> LINES = List.of(
            "LEAVE",
            "GET OUT",
            "NOT YOURS",
            "DON'T COME BACK",
            "YOU SAW ME"
    );

    private CrashTextLines() {
    }

    public static String choose(Random random) {
        // With no Random the first line is returned.
        if (random == null) return LINES.get(0);
        return LINES.get(random.nextInt(LINES.size()));
    }
}
