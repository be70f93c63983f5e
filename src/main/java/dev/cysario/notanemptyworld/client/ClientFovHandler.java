package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.network.PlayerFovMath;
import dev.cysario.notanemptyworld.network.PlayerFovPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reports the player's render FOV, the effective fog end and the camera
 * perspective to the server.
 *
 * Features:
 *   - Checks every CHECK_INTERVAL_TICKS (and at once on a perspective change)
 *     and sends a packet only when the computed values change meaningfully.
 *   - Uses a diagonal half-angle of the view and the effective fog end.
 *   - Runs the check on join (LoggingIn) for immediate sync.
 *   - Resets on logout so the next connection gets a fresh send.
 */
public final class ClientFovHandler {

    private ClientFovHandler() {
    }

    /** Check cadence in client ticks. */
    private static final int CHECK_INTERVAL_TICKS = 40;

    /** Smallest FOV shift worth a packet, in degrees. */
    private static final float CHANGE_THRESHOLD_DEGREES = 0.01f;

    /** Smallest fog-distance shift worth a packet, in blocks. */
    private static final float FOG_CHANGE_THRESHOLD_BLOCKS = 0.5f;

    private static int tickCounter = 0;
    /**
     * The -1 sentinels differ from any real value by more than the thresholds, so the first check
     * after a reset always sends.
     */
    private static float lastSentDiagonalHalfFov = -1f;
    private static float lastSentFogEnd = -1f;
    private static Boolean lastSentFirstPerson = null;

    /**
     * Compute the client's current diagonal half-angle.
     */
    public static float computeCurrentDiagonalHalfFov() {
        Minecraft mc = Minecraft.getInstance();
        int verticalFov = mc.options.fov().get();
        int width = mc.getWindow().getWidth();
        int height = mc.getWindow().getHeight();
        // A zero height (minimised window) would divide by zero; a 16:9 aspect is used instead.
        double aspect = height > 0 ? (double) width / height : 16.0 / 9.0;
        return PlayerFovMath.computeDiagonalHalfAngleDegrees(verticalFov, aspect);
    }

    /**
     * The fog end sent to the server — see ClientConfig.
     */
    public static float computeCurrentFogEnd() {
        return ClientConfig.effectiveFogEnd();
    }

    /**
     * Send the FOV and fog packet if FOV, fog or perspective changed meaningfully.
     */
    public static void sendFovIfChanged() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        float currentHalfFov = computeCurrentDiagonalHalfFov();
        float currentFogEnd = computeCurrentFogEnd();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // Absolute difference, so a shift either way counts; 70.00 to 70.005 degrees sends
        // nothing.
        boolean fovChanged = Math.abs(currentHalfFov - lastSentDiagonalHalfFov) > CHANGE_THRESHOLD_DEGREES;
        boolean fogChanged = Math.abs(currentFogEnd - lastSentFogEnd) > FOG_CHANGE_THRESHOLD_BLOCKS;
        // A null last value never equals a boolean, so the first check always counts as a change.
        boolean perspectiveChanged = !Boolean.valueOf(firstPerson).equals(lastSentFirstPerson);

        // All three last-sent values are updated together, so a fog-only send also records the
        // current FOV and perspective.
        if (fovChanged || fogChanged || perspectiveChanged) {
            lastSentDiagonalHalfFov = currentHalfFov;
            lastSentFogEnd = currentFogEnd;
            lastSentFirstPerson = firstPerson;
            PacketDistributor.sendToServer(new PlayerFovPayload(currentHalfFov, currentFogEnd, firstPerson));
        }
    }

    /**
     * Reset before sending, so this first send is unconditional.
     */
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        tickCounter = 0;
        lastSentDiagonalHalfFov = -1f;
        lastSentFogEnd = -1f;
        lastSentFirstPerson = null;
        // Does nothing if the player or level is not yet set; the tick check picks it up later.
        sendFovIfChanged();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset so a fresh server connection gets an immediate FOV send.
        tickCounter = 0;
        lastSentDiagonalHalfFov = -1f;
        lastSentFogEnd = -1f;
        lastSentFirstPerson = null;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        tickCounter++;
        Minecraft mc = Minecraft.getInstance();
        // Null before any send, so no early send is forced until the first packet has gone out.
        boolean perspectiveChanged = lastSentFirstPerson != null
                && lastSentFirstPerson != mc.options.getCameraType().isFirstPerson();
        // A perspective switch skips the wait for the next 40-tick boundary.
        if (tickCounter % CHECK_INTERVAL_TICKS == 0 || perspectiveChanged) {
            sendFovIfChanged();
        }
    }
}
