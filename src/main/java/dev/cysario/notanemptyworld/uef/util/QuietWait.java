package dev.cysario.notanemptyworld.uef.util;

import dev.cysario.notanemptyworld.uef.impl.FootstepsEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A deferral's quiet-wait bookkeeping, owned per instance: each re-check that finds the player quiet resets the
 * counter and reports ready; each other re-check advances it, and after {@link #MAX_QUIET_WAIT_TICKS} re-checks
 * {@link #timedOut()} reports that the caller should stop waiting. Reset stays with the owner.
 */
public final class QuietWait {

    /** Re-checks after which a deferral counts as timed out (400 ticks, 20 s). */
    public static final int MAX_QUIET_WAIT_TICKS = 400;

    /**
     * Counts not-ready re-checks, not ticks; with one re-check per tick the two match.
     */
    private int waitedTicks;

    /** Re-check: whether it is quiet around {@code player} for {@code eventId}. */
    public boolean isQuiet(Player player, ResourceLocation eventId) {
        return ready(FootstepsEvent.isQuietAround(player, eventId));
    }

    /** Re-check: whether it is quiet around {@code player} for {@code eventId} and a sound of {@code volume} at
     *  {@code sourcePos} would be audible to them. */
    public boolean isQuietAndAudible(Player player, ResourceLocation eventId, Vec3 sourcePos, float volume) {
        // The audibility test runs only when quiet, since the conjunction stops at the first
        // false.
        return ready(FootstepsEvent.isQuietAround(player, eventId)
                && FootstepsEvent.isAudibleFrom(player, sourcePos, volume));
    }

    /** The quiet-wait transition of a re-check: a ready observation resets the bookkeeping and returns true (fire);
     *  anything else advances it and returns false (keep waiting). */
    public boolean ready(boolean quietAndInBand) {
        if (quietAndInBand) {
            waitedTicks = 0;
            return true;
        }
        // Keeps counting past the limit, so timedOut stays true until a reset or ready call.
        waitedTicks++;
        return false;
    }

    /** True once {@link #MAX_QUIET_WAIT_TICKS} not-ready re-checks have accumulated. */
    public boolean timedOut() {
        // At one re-check per tick, 400 failures give the 20 second timeout.
        return waitedTicks >= MAX_QUIET_WAIT_TICKS;
    }

    /** Not-ready re-checks since the last reset or ready observation. */
    public int waitedTicks() {
        return waitedTicks;
    }

    /** Zeroes the quiet-wait. */
    public void reset() {
        waitedTicks = 0;
    }
}
