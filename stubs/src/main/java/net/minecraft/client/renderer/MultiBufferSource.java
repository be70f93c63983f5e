// Stand-in for Minecraft's MultiBufferSource: buffers draw nothing here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public BufferSource() {
        }
    }
}
