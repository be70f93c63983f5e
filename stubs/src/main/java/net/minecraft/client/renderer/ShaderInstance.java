// Stand-in for Minecraft's ShaderInstance: shaders do nothing here.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    public ShaderInstance() {
    }

    public void setSampler(String name, Object texture) {
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
