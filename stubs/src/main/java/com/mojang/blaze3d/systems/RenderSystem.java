// Stand-in for Minecraft's RenderSystem: GL state calls do nothing; one thread, so everything is on the render thread.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f PROJECTION = new Matrix4f();

    public static boolean isOnRenderThread() {
        return true;
    }

    /** Runs the call at once (client and render thread are one here). */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static Tesselator renderThreadTesselator() {
        return Tesselator.getInstance();
    }

    /**
     * The sorting is dropped here; Minecraft's RenderSystem keeps it for later vertex sorting.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        PROJECTION.set(matrix);
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void resetTextureMatrix() {
    }
}
