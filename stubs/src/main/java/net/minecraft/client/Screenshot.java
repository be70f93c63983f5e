// Stand-in for Minecraft's Screenshot.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** A blank (opaque black) frame of the target's size: nothing is drawn here. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        image.fillRect(0, 0, target.width, target.height, 0xFF000000);
        return image;
    }
}
