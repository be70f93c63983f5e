// Stand-in for Minecraft's AudioStream (streamed sound data); nothing streams in the stand-in.
package net.minecraft.client.sounds;

public interface AudioStream extends AutoCloseable {
}
