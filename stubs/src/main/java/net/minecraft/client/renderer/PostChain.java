// Stand-in for Minecraft's PostChain (post-processing shader chain): does nothing here.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final ResourceLocation location;

    /**
     * Reads nothing and never throws, unlike Minecraft, which loads and parses the chain's
     * definition.
     */
    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
                     ResourceLocation location) throws IOException {
        this.location = location;
    }

    public void resize(int width, int height) {
    }

    public void setUniform(String name, float value) {
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
