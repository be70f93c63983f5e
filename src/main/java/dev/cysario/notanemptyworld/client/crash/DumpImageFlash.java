package dev.cysario.notanemptyworld.client.crash;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side brief on-screen flash of a rendered dump image ({@link DumpImageRenderer}). The image
 * is drawn full-screen over the GUI for {@link #FLASH_TICKS} client ticks and then released. The
 * flash is also cleared on logout and player clone. All methods run on the client/render thread.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class DumpImageFlash {

    /** Number of client ticks the flash stays on screen. */
    public static final int FLASH_TICKS = 8;

    private static final ResourceLocation FLASH_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "dump_flash");

    private static DynamicTexture texture = null;
    private static int remainingTicks = 0;

    private DumpImageFlash() {}

    /**
     * Briefly displays {@code image} full-screen. Takes ownership of the image: on any failure
     * path it is closed here; on success it is closed when the flash clears. Must be called on the
     * client/render thread.
     */
    public static void show(NativeImage image) {
        if (image == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            image.close();
            return;
        }
        // Clearing first releases the old texture under the same FLASH_TEXTURE id, so a second
        // show replaces the flash instead of leaking the first texture.
        clear(); // drop any previous flash's GPU resources before re-registering
        DynamicTexture newTexture = new DynamicTexture(image);
        minecraft.getTextureManager().register(FLASH_TEXTURE, newTexture);
        // The field is set only after registration succeeds, so clear() never releases an id that
        // was never registered.
        texture = newTexture;
        remainingTicks = FLASH_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (texture == null) {
            return;
        }
        // The decrement runs only while a texture is set; the flash clears on the FLASH_TICKS-th
        // client tick after show, so 8 means 8 ticks on screen.
        if (--remainingTicks <= 0) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Local ref (not the field) so the null check is sound against the @Nullable field read.
        DynamicTexture current = texture;
        // A zero tick count or a texture whose pixels are gone means the flash has ended; drawing
        // is skipped rather than sampling a released texture.
        if (current == null || remainingTicks <= 0 || current.getPixels() == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) {
            return;
        }
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int imageWidth = current.getPixels().getWidth();
        int imageHeight = current.getPixels().getHeight();
        // Stretch the dump image over the whole GUI-scaled screen.
        event.getGuiGraphics().blit(FLASH_TEXTURE,
                0, 0, screenWidth, screenHeight,
                0.0f, 0.0f, imageWidth, imageHeight, imageWidth, imageHeight);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // A flash must not outlive the session that showed it.
        clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Clone replaces the local player, for example on respawn, and the flash is dropped along
        // with it.
        clear();
    }

    static void clear() {
        // Local ref (not the field) so the null check is sound against the @Nullable field read.
        DynamicTexture current = texture;
        // Fields are reset before any release, so a failure during release still leaves no stale
        // texture or tick count behind.
        texture = null;
        remainingTicks = 0;
        if (current == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no texture manager to release through, the texture is closed directly so its image
        // is still freed.
        if (minecraft == null || minecraft.getTextureManager() == null) {
            current.close();
            return;
        }
        // Releasing through the texture manager is the path that closes the texture and the image
        // it owns.
        minecraft.getTextureManager().release(FLASH_TEXTURE);
    }
}
