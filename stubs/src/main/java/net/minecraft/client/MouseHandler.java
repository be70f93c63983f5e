// Stand-in for Minecraft's MouseHandler.
package net.minecraft.client;

public class MouseHandler {
    public double accumulatedDX;
    public double accumulatedDY;
    public double xpos;
    public double ypos;
    public boolean mouseGrabbed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
}
