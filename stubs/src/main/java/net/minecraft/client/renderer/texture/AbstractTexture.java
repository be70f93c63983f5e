// Stand-in for Minecraft's AbstractTexture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    /**
     * Ids count up from 1; no OpenGL.
     */
    public int id = nextId++;

    public int getId() { return id; }

    @Override
    public void close() { }
}
