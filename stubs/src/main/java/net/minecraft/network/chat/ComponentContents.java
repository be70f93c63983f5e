// Stand-in for Minecraft's ComponentContents.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents (translations resolved). */
    String getString();
}
