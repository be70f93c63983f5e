// Stand-in for Minecraft's GameRenderer: keeps the camera; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    public final Minecraft minecraft;
    public final Camera mainCamera = new Camera();
    public ShaderInstance blitShader;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }
}
