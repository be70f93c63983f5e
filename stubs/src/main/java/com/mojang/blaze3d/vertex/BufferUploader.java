// Stand-in for Minecraft's BufferUploader: draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void draw(MeshData meshData) {
        meshData.close();
    }
}
