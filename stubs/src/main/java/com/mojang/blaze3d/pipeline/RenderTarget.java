// Stand-in for Mojang's RenderTarget (a framebuffer); there is no GL, so binds do nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) { }
    public void unbindWrite() { }
}
