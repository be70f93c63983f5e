package dev.cysario.notanemptyworld.client.effect;

import com.google.common.annotations.VisibleForTesting;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Pure (no-Minecraft) state machine behind {@link VoidFogClientHandler}
 * and the matching renderer hooks. Owns the "is the void fog active"
 * state and the stop-condition decisions, so it can be exercised without
 * touching a {@code Minecraft} instance. The handler only translates
 * Minecraft / networking signals into calls on this state and consumes
 * the booleans it returns.
 *
 * <p>Three independent stop conditions, checked by the handler on every tick:</p>
 * <ol>
 *   <li>The duration the server sent in the {@code VoidFogPayload}
 *       expires, modelled as an integer tick counter.</li>
 *   <li>The player Y rises above {@code clearAboveY}, the threshold
 *       passed by the server.</li>
 *   <li>The player's dimension changes.</li>
 * </ol>
 */
public final class VoidFogClientState {
    /** Linear distance fog near plane when fully active. */
    public static final float FOG_NEAR = 0.0F;
    /** Linear distance fog far plane when fully active. */
    public static final float FOG_FAR = 6.0F;

    /** Particle spawn radius around the player (blocks). */
    public static final double PARTICLE_RADIUS = 8.0;
    /** Particles emitted per tick, randomly chosen in this range. */
    public static final int PARTICLE_MIN_PER_TICK = 2;
    public static final int PARTICLE_MAX_PER_TICK = 4;

    private static boolean active = false;
    private static int clearAboveY = 0;
    private static int remainingTicks = 0;

    private VoidFogClientState() {
    }

    /**
     * Arm the client fog. Called by {@link VoidFogClientHandler#onVoidFogPayload}
     * on a {@code active=true} payload.
     */
    public static void activate(int clearAboveY, int durationTicks) {
        // The stored counter is never negative, so tick() reaches zero in exactly durationTicks
        // steps. A duration of 100 stays active for 99 ticks and expires on the 100th.
        active = durationTicks > 0;
        VoidFogClientState.clearAboveY = clearAboveY;
        remainingTicks = Math.max(0, durationTicks);
    }

    /** Disarm the client fog. */
    public static void deactivate() {
        active = false;
        remainingTicks = 0;
    }

    /** Logging-out hook: identical to {@link #deactivate()} but kept as a
     *  separate name so call sites read intentionally. */
    public static void onDisconnect() {
        deactivate();
    }

    public static boolean isActive() {
        return active;
    }

    public static int getClearAboveY() {
        return clearAboveY;
    }

    public static int getRemainingTicks() {
        return remainingTicks;
    }

    /**
     * True when the player has climbed past the configured Y cutoff
     * and the fog should be cleared regardless of remaining ticks.
     */
    public static boolean shouldClearForHeight(double playerY) {
        // Strict comparison: standing exactly at clearAboveY keeps the fog, and any fraction above
        // clears it.
        return playerY > clearAboveY;
    }

    /**
     * True when the player has changed dimension since the fog was
     * armed and we should tear down ourselves.
     */
    public static boolean shouldClearForDimension(
        ResourceKey<Level> activeDimension,
        ResourceKey<Level> currentDimension
    ) {
        // An unknown side counts as no change, so a missing dimension never clears the fog on its
        // own.
        if (activeDimension == null || currentDimension == null) return false;
        return !activeDimension.equals(currentDimension);
    }

    /** Number of particles to spawn this tick. */
    public static int nextParticleCount(RandomSource rnd) {
        // The bound is max - min + 1, so both ends are inclusive: 2 + nextInt(3) gives 2, 3 or 4.
        return PARTICLE_MIN_PER_TICK + rnd.nextInt(PARTICLE_MAX_PER_TICK - PARTICLE_MIN_PER_TICK + 1);
    }

    /**
     * Tick the duration counter and deactivate when it expires.
     * Auxiliary teardown (Y / dimension) is checked by the handler via
     * {@link #shouldClearForHeight} and {@link #shouldClearForDimension}.
     */
    public static void tick() {
        if (!active) return;
        // Deactivates once the counter reaches zero, including a counter that was already zero
        // when armed.
        if (remainingTicks > 0) remainingTicks--;
        if (remainingTicks <= 0) {
            deactivate();
        }
    }

    /** Test-only reset. Production paths should use {@link #deactivate()}. */
    @VisibleForTesting
    public static void resetForTesting() {
        deactivate();
        // Unlike deactivate(), this also zeroes the height cutoff, so each test starts from the
        // default state.
        clearAboveY = 0;
    }
}
