package dev.cysario.notanemptyworld.uef.api;

/**
 * Act membership for UEF content, derived from progression: up to 3 is
 * act I, 4–8 act II, 9+ act III.
 */
public final class UefActs {

    private UefActs() {}

    /** 1 = act I (up to 3), 2 = act II (4–8), 3 = act III (9+). */
    public static int actFor(long progression) {
        // Zero and negative progression count as act I. E.g. 3 gives 1, 4 gives 2, 9 gives 3.
        if (progression <= 3) return 1;
        if (progression <= 8) return 2;
        return 3;
    }
}
