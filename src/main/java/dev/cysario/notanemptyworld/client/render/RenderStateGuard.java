package dev.cysario.notanemptyworld.client.render;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The fake crash's terminate path: a render-state error raised on the client thread, so the game
 * really ends, with a crash report.
 */
public final class RenderStateGuard {

    private RenderStateGuard() {
    }

    /** A render-state error message naming a random framebuffer id. */
    public static String generateMessage() {
        // Locale.ROOT keeps the hex digits stable. %08X pads to eight upper-case digits and shows
        // negative ints as two's complement, so -1 prints as 0xFFFFFFFF.
        return String.format(Locale.ROOT, "Render state mismatch: framebuffer 0x%08X is not bound",
                ThreadLocalRandom.current().nextInt());
    }

    /**
     * A task that throws an error with {@code message} when run. It is an Error, not an
     * Exception, so the client's task queue does not log it away and the game stops.
     */
    public static Runnable createAssertionTask(String message) {
        // Nothing is thrown when the task is built; each run throws anew.
        return () -> {
            throw new AssertionError(message);
        };
    }
}
