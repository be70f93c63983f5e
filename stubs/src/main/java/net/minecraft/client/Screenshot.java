// Stand-in for Minecraft's Screenshot.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;

public class Screenshot {
    /** A blank (opaque black) frame of the target's size: nothing is drawn here. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        image.fillRect(0, 0, target.width, target.height, 0xFF000000);
        return image;
    }

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messageConsumer) {
        grab(gameDirectory, null, target, messageConsumer);
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = new File(dir, name != null ? name : net.minecraft.Util.getFilenameFormattedDateTime() + ".png");
        try (NativeImage image = takeScreenshot(target)) {
            image.writeToFile(file);
            messageConsumer.accept(Component.translatable("screenshot.success", Component.literal(file.getName())));
        } catch (Exception e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
