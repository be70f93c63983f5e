// Stand-in for Minecraft's LightTexture (the lightmap): nothing to draw here.
package net.minecraft.client.renderer;

public class LightTexture {
}
