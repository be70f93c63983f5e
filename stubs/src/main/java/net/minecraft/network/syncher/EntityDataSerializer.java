// Stand-in for Minecraft's EntityDataSerializer.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /**
     * Minecraft's simple takes a StreamCodec; this one takes none.
     */
    static <T> EntityDataSerializer<T> simple() {
        return new EntityDataSerializer<T>() { };
    }
}
