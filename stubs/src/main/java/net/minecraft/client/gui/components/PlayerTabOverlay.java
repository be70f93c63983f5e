// Stand-in for Minecraft's PlayerTabOverlay (the player list).
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
    public boolean visible;
}
