package dev.cysario.notanemptyworld.client;

import com.mojang.blaze3d.shaders.FogShape;

import dev.cysario.notanemptyworld.client.effect.ClientEffectStore;
import dev.cysario.notanemptyworld.client.effect.VoidFogClientState;
import dev.cysario.notanemptyworld.config.ClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side fog rendering handler for the Alpha-style fog.
 * Orchestrates fog rendering and delegates the math to {@link AlphaFogMath}.
 */
public final class AlphaFogHandler {

    /** Brightness smoothing factor applied per tick. */
    public static final float DIM_SMOOTHING = 0.1f;

    // --- State fields ---
    private static float prevBrightness = 1.0f;
    private static float currentBrightness = 1.0f;

    private AlphaFogHandler() {
        // Utility class - no instantiation
    }

    // --- State reset ---

    /**
     * Resets all client-side fog state.
     */
    public static void resetState() {
        prevBrightness = 1.0f;
        currentBrightness = 1.0f;
    }

    /**
     * Handles client logout by resetting all fog state.
     *
     * @param event the logout event
     */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetState();
    }

    // --- Tick (brightness dimming) ---

    /**
     * Smooths the light-based brightness over ticks.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ClientConfig.fogEnabled()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Compute brightness from the light at the camera + Alpha dimming tier
        Camera camera = mc.gameRenderer.getMainCamera();
        // Before the camera is initialized, falls back to the player's block position, and to the
        // origin when there is no player yet.
        BlockPos pos = camera.isInitialized() ? camera.getBlockPosition() :
                (mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO);

        // The previous value is saved before the update so rendering can interpolate between the
        // last two ticks.
        prevBrightness = currentBrightness;
        float light = mc.level.getLightLevelDependentMagicValue(pos);
        int tier = ClientConfig.effectiveAlphaTier();

        // Tier 0 keeps full brightness; higher tiers follow the light level more closely.
        float target = AlphaFogMath.dimTargetForTier(tier, light);
        // Eases toward the target by 10% of the gap per tick instead of jumping, so light changes
        // fade in over roughly a second.
        currentBrightness = AlphaFogMath.stepBrightness(currentBrightness, target, DIM_SMOOTHING);
    }

    // --- Fog setup ---

    /**
     * Overrides fog parameters for the Alpha-style fog.
     *
     *   start = end * 0.25  (fog begins at 25% of the fog end)
     *   shape = CYLINDER
     */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Void fog takes priority over the config switch and the dimension checks, so it applies
        // even when Alpha fog is disabled or outside the overworld.
        if (VoidFogClientState.isActive()) {
            if (event.getType() != FogType.NONE) return;

            event.setNearPlaneDistance(VoidFogClientState.FOG_NEAR);
            // A near plane of 0 and a far plane of 6 blocks give a dense sphere of fog around the
            // camera.
            event.setFarPlaneDistance(VoidFogClientState.FOG_FAR);
            event.setFogShape(FogShape.SPHERE);
            // Cancelling is required for the changed distances and shape to take effect; an
            // uncanceled event keeps vanilla fog.
            event.setCanceled(true);
            return;
        }

        if (!ClientConfig.fogEnabled()) return;

        // Only apply when the camera is not inside a fluid
        if (event.getType() != FogType.NONE) return;

        // Only apply in the overworld
        Camera camera = event.getCamera();
        if (camera.getEntity() == null || camera.getEntity().level() == null) return;
        if (camera.getEntity().level().dimension() != Level.OVERWORLD) return;

        // Blend between the normal and the thickened fog end by the active effect intensity,
        // then compute fog parameters from it.
        float partialTick = (float) event.getPartialTick();
        float fogEffectFactor = ClientEffectStore.getBlendedFogIntensity(partialTick);

        // With effect intensity 0 this is the configured fog end; with 1 it is the thickened end.
        // For example, 128 and 32 at intensity 0.5 give 80.
        float baseFogEnd = AlphaFogMath.computeFogEnd(
                ClientConfig.effectiveFogEnd(), ClientConfig.effectiveThickenedFogEnd(), fogEffectFactor);

        if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
            // Fog start at 25% of the fog end
            float fogStart = AlphaFogMath.computeFogStart(baseFogEnd);
            event.setNearPlaneDistance(fogStart);
            event.setFarPlaneDistance(baseFogEnd);
            event.setFogShape(FogShape.CYLINDER);
            event.setCanceled(true);
        } else if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            // Scale the sky fog with the terrain fog end so the sky stays behind the terrain fog.
            float skyFogEnd = AlphaFogMath.computeSkyFogEnd(baseFogEnd);

            event.setNearPlaneDistance(0.0f);
            // The sky far plane is 80% of the terrain fog end, so the sky is fully fogged before
            // the terrain is.
            event.setFarPlaneDistance(skyFogEnd);
            event.setFogShape(FogShape.CYLINDER);
            event.setCanceled(true);
        }
    }

    // --- Fog color ---

    /**
     * Computes the Alpha fog color from the time of day, blends in the sky color per tier,
     * and darkens it by the smoothed brightness and near the bottom of the world.
     */
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        // Void fog forces black regardless of the config switch, matching the short black sphere
        // set in onRenderFog.
        if (VoidFogClientState.isActive()) {
            event.setRed(0.0f);
            event.setGreen(0.0f);
            event.setBlue(0.0f);
            return;
        }

        if (!ClientConfig.fogEnabled()) return;

        Camera camera = event.getCamera();
        if (camera.getEntity() == null || !(camera.getEntity().level() instanceof ClientLevel level)) return;

        // Only apply when not submerged in liquid
        if (camera.getFluidInCamera() != FogType.NONE) return;

        // Only modify overworld fog
        if (level.dimension() != Level.OVERWORLD) return;

        float partialTick = (float) event.getPartialTick();

        // Compute Alpha fog color (time-of-day gradient + tier-based sky blend)
        float timeOfDay = level.getTimeOfDay(partialTick);
        float intensity = AlphaFogMath.computeDayNightFactor(timeOfDay);

        float red = AlphaFogMath.computeRed(intensity);
        float green = AlphaFogMath.computeGreen(intensity);
        float blue = AlphaFogMath.computeBlue(intensity);

        // Blend with the level's sky color; the blend shrinks as the tier rises.
        int tier = ClientConfig.effectiveAlphaTier();
        float skyBlend = AlphaFogMath.skyBlendForTier(tier);

        // At tier 3 the blend is 0, so the sky colour lookup is skipped and only the flat gradient
        // is used.
        if (skyBlend > 0.0f) {
            Vec3 sky = level.getSkyColor(camera.getPosition(), partialTick);
            red = Mth.lerp(skyBlend, red, (float) sky.x);
            green = Mth.lerp(skyBlend, green, (float) sky.y);
            blue = Mth.lerp(skyBlend, blue, (float) sky.z);
        }

        // Apply interpolated dimming brightness
        float dim = AlphaFogMath.interpolateBrightness(prevBrightness, currentBrightness, partialTick);
        red *= dim;
        green *= dim;
        blue *= dim;

        // --- Void darkening ---
        // Darken toward black as the camera approaches the natural floor of the world.
        int naturalFloorY = AlphaFogMath.naturalBedrockFloorY(level.getMinBuildHeight());
        // The darkening is the last multiplier, so near the floor it can pull any colour produced
        // above all the way to black.
        float voidDarkFactor = AlphaFogMath.voidDarkeningFactor(
                camera.getPosition().y, naturalFloorY, level.getLevelData().getClearColorScale());

        red *= voidDarkFactor;
        green *= voidDarkFactor;
        blue *= voidDarkFactor;

        event.setRed(red);
        event.setGreen(green);
        event.setBlue(blue);
    }
}
