// Stand-in for Mojang's GlStateManager: there is no GL here, so every call does nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { }
    public static void _disableDepthTest() { }
    public static void _depthMask(boolean mask) { }
    public static void _viewport(int x, int y, int w, int h) { }
    public static void _disableBlend() { }
}
