package dev.cysario.notanemptyworld.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.cysario.notanemptyworld.config.ClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

import org.joml.Matrix4f;

/**
 * Overworld {@code DimensionSpecialEffects} replacement. While the void fog
 * is active, or the blended fog is thick enough, clouds and sky are hidden;
 * rain and snow are hidden while the void fog is active. Everything else
 * delegates to a vanilla overworld instance held in {@link #DELEGATE}.
 *
 * <p>Registered through {@link RegisterDimensionSpecialEffectsEvent} under
 * {@code BuiltinDimensionTypes#OVERWORLD_EFFECTS}.</p>
 */
public final class VoidFogCloudEffects extends DimensionSpecialEffects {
    /**
     * A vanilla overworld instance used for the constructor values and for every hook this class
     * does not override.
     */
    private static final DimensionSpecialEffects DELEGATE =
        new DimensionSpecialEffects.OverworldEffects();

    public VoidFogCloudEffects() {
            // Copies the vanilla overworld parameters, so cloud height, sky type and lighting
            // match what is being replaced.
            super(DELEGATE.getCloudHeight(),
                DELEGATE.hasGround(),
                DELEGATE.skyType(),
                DELEGATE.forceBrightLightmap(),
                DELEGATE.constantAmbientLight());
        }
        /**
         * Registering under the overworld effects key swaps this class in for every dimension type
         * that uses those effects.
         */
        public static void onRegisterDimensionSpecialEffects(RegisterDimensionSpecialEffectsEvent evt) {
            evt.register(BuiltinDimensionTypes.OVERWORLD_EFFECTS, new VoidFogCloudEffects());
        }

        /**
         * Blended fog intensity at or above which the fog is considered
         * thick enough to hide the sky and clouds. Matched against
         * {@link ClientEffectStore#getBlendedFogIntensity(float)}.
         */
        public static final float THICK_FOG_SKY_HIDE_INTENSITY = 0.5f;

        /**
         * True when fog is enabled in the client config and the blended fog
         * intensity reaches {@link #THICK_FOG_SKY_HIDE_INTENSITY}. Used by
         * {@link #renderClouds} and {@link #renderSky}.
         */
        private static boolean thickFogHidesSky(float partialTick) {
            // The config check comes first, so disabling fog in the config stops the blended
            // intensity from hiding the sky, while the void fog can still hide it.
            return ClientConfig.fogEnabled()
                && ClientEffectStore.getBlendedFogIntensity(partialTick) >= THICK_FOG_SKY_HIDE_INTENSITY;
        }

        /**
         * Returns {@code true} whenever either condition holds:
         *
         * <ol>
         *   <li>The void fog ({@link VoidFogClientState#isActive()}) is
         *       active.</li>
         *   <li>The blended fog is thick enough to occlude the sky on its
         *       own.</li>
         * </ol>
         *
         * The {@code true} return tells the renderer to skip cloud rendering.
         */
        public boolean renderClouds(ClientLevel level,
                                     int ticks,
                                     float partialTick,
                                     PoseStack poseStack,
                                     double camX, double camY, double camZ,
                                     Matrix4f modelViewMatrix,
                                     Matrix4f projectionMatrix) {
            // Returning true reports clouds as handled, so vanilla skips them; false lets the
            // default cloud rendering run.
            if (VoidFogClientState.isActive() || thickFogHidesSky(partialTick)) {
                return true;
            }

            return false;
        }

        /**
         * Hide the vanilla overworld sky when either the void fog is active or
         * the fog is thick enough to occlude it, using the same gate as
         * {@link #renderClouds}.
         */
        @Override
        public boolean renderSky(ClientLevel level,
                                 int ticks,
                                 float partialTick,
                                 Matrix4f modelViewMatrix,
                                 Camera camera,
                                 Matrix4f projMatrix,
                                 boolean foggy,
                                 Runnable setupFog) {
            // Uses the same gate as renderClouds, so sky and clouds always disappear together.
            if (VoidFogClientState.isActive() || thickFogHidesSky(partialTick)) {
                // Skip the sky entirely behind the fog.
                return true;
            }
            return DELEGATE.renderSky(level, ticks, partialTick,
                modelViewMatrix, camera, projMatrix, foggy, setupFog);
        }

        /**
         * Suppress the vanilla rain / snow while the void fog is active;
         * otherwise delegate.
         */
        @Override
        public boolean renderSnowAndRain(ClientLevel level,
                                         int ticks,
                                         float partialTick,
                                         LightTexture lightTexture,
                                         double camX, double camY, double camZ) {
            // Only the void fog hides weather; thick blended fog alone still shows rain and snow.
            if (VoidFogClientState.isActive()) {
                return true;
            }
            return DELEGATE.renderSnowAndRain(level, ticks, partialTick, lightTexture, camX, camY, camZ);
        }

        // The remaining hooks delegate to the vanilla overworld instance.

        /** Delegate: vanilla overworld sky fog colour blend. */
        @Override
        public Vec3 getBrightnessDependentFogColor(
            Vec3 fogColor,
            float brightness
        ) {
            return DELEGATE.getBrightnessDependentFogColor(fogColor, brightness);
        }

        /** Delegate: vanilla overworld fog check. */
        @Override
        public boolean isFoggyAt(int x, int y) {
            return DELEGATE.isFoggyAt(x, y);
        }
}
