// Stand-in for Minecraft's Util.
package net.minecraft;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import net.minecraft.util.RandomSource;

public final class Util {
    private static final DateTimeFormatter FILENAME_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private Util() {
    }

    /** Game ticks the launcher has run, each standing for 50 ms of the client's time. */
    public static long tickMillis;
    private static final long START = System.nanoTime() / 1_000_000L;

    /** Real time, or 50 ms per launcher tick when ticks run faster than real time (tests, sprints). */
    public static long getMillis() {
        // Minecraft returns the monotonic clock alone; here tickMillis sets a floor.
        return START + Math.max(System.nanoTime() / 1_000_000L - START, tickMillis);
    }

    public static String getFilenameFormattedDateTime() {
        return ZonedDateTime.now().format(FILENAME_DATE_TIME);
    }

    /** Fisher-Yates shuffle in place with the given random. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
