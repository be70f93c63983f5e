// Stand-in for Minecraft's MouseHandler.
package net.minecraft.client;

public class MouseHandler {
    public double accumulatedDX;
    public double accumulatedDY;
}
