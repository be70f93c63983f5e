// Stand-in for Minecraft's MeshData: a built (empty) mesh.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;

    public MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    @Override
    public void close() {
    }
}
