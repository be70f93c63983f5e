package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.client.AlphaFogMath;
import dev.cysario.notanemptyworld.debug.DebugLog;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side state for the atmospheric Void Fog effect.
 *
 * <p>Holds {@code prevFogIntensity} and {@code currentFogIntensity} for render
 * frame interpolation. The renderer blends between the two using partial
 * tick to produce smooth fog transitions within frames.</p>
 *
 * <p><b>Fog alpha — override + decay.</b> When the server fires void fog it
 * calls {@link #setFogOverride} with an intensity and a TTL, which replace the
 * current values. Once the TTL runs out, the intensity decays each client tick
 * by {@link #FOG_DECAY_PER_TICK}, so the fog fades out rather than cutting
 * instantly.</p>
 *
 * <p><b>State management.</b> {@link #resetState()} is called on logout so that
 * stale fog values from a previous session do not persist. Cross-dimension
 * scoping is NOT handled here: fog active during a dimension change persists
 * until it decays.</p>
 */
public final class ClientEffectStore {

    /** Per-tick decay rate for the client fog intensity. */
    public static final float FOG_DECAY_PER_TICK = 0.05f;

    /**
     * All state is static and shared for the whole client, so resetState must clear every field
     * together.
     */
    private static float prevFogIntensity = 0.0f;
    private static float currentFogIntensity = 0.0f;
    private static float peakFogIntensity = 0.0f;
    private static int remainingTicks = 0;

    private ClientEffectStore() {
    }

    /**
     * Applies a fog override from the server. Replaces the current intensity
     * and resets the auto-clear timer; start, end and new peaks are logged.
     *
     * @param fogIntensity fog intensity, clamped to [0.0, 1.0]
     * @param durationTicks number of ticks before the intensity starts decaying
     */
    public static void setFogOverride(float fogIntensity, int durationTicks) {
        final float previous = currentFogIntensity;
        // remainingTicks is updated before the checks below so the log lines report the new
        // lifetime.
        float next = Mth.clamp(fogIntensity, 0.0f, 1.0f);
        currentFogIntensity = next;
        remainingTicks = Math.max(0, durationTicks);

        // An override of zero ends the fog at once rather than decaying, and logs only if fog was
        // showing.
        if (next <= 0f) {
            if (previous > 0f) {
                peakFogIntensity = 0f;
                DebugLog.client("FOG", "override end intensity=0.0 lifetime=" + remainingTicks + "t");
            }
            return;
        }

        // Rising from zero starts a new episode, so the peak restarts at this value instead of
        // keeping an old one.
        if (previous <= 0f) {
            peakFogIntensity = next;
            DebugLog.client("FOG", "override start intensity=" + next + " lifetime=" + remainingTicks + "t");
            return;
        }

        // Lower overrides inside an episode still replace the intensity but leave the recorded
        // peak and log alone.
        if (next > peakFogIntensity) {
            peakFogIntensity = next;
            DebugLog.client("FOG", "override peak intensity=" + next + " lifetime=" + remainingTicks + "t");
        }
    }

    /** The previous client tick's fog intensity. Used for render-frame interpolation. */
    public static float getPrevFogIntensity() {
        return prevFogIntensity;
    }

    /** The current client tick's fog intensity. Used for render-frame interpolation. */
    public static float getCurrentFogIntensity() {
        return currentFogIntensity;
    }

    /** For tests and debugging. */
    public static int getRemainingTicks() {
        return remainingTicks;
    }

    /**
     * Returns the blended fog intensity for the given partial tick.
     *
     * <p>Interpolates between {@link #getPrevFogIntensity()} and
     * {@link #getCurrentFogIntensity()} at the given partial tick.</p>
     *
     * @param partialTick the interpolation factor from 0.0 to 1.0
     * @return the blended intensity
     */
    public static float getBlendedFogIntensity(float partialTick) {
        return AlphaFogMath.interpolateFogIntensity(
                prevFogIntensity, currentFogIntensity, partialTick);
    }

    /**
     * Called every client tick. Snapshots the current intensity into
     * {@link #prevFogIntensity} for the next frame's interpolation, then
     * counts down the TTL; once it is spent, decays
     * {@link #currentFogIntensity} toward zero.
     */
    public static void tick() {
        // The snapshot happens before any change so render frames blend from last tick's value to
        // this tick's.
        prevFogIntensity = currentFogIntensity;
        if (remainingTicks > 0) {
            // The TTL counts down first, so an override of N ticks holds its intensity for N ticks
            // before decay begins.
            remainingTicks--;
            return;
        }
        if (currentFogIntensity > 0f) {
            currentFogIntensity = AlphaFogMath.decayFogIntensity(
                currentFogIntensity, FOG_DECAY_PER_TICK);
        }
    }

    /** Client tick handler bridging the event to {@link #tick()}. */
    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }

    /** Resets all fog state to defaults. Called on logout. */
    public static void resetState() {
        prevFogIntensity = 0.0f;
        currentFogIntensity = 0.0f;
        peakFogIntensity = 0.0f;
        remainingTicks = 0;
    }

    /** Logout handler bridging to {@link #resetState()}. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetState();
    }
}
