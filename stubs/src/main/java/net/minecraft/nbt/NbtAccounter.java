// Stand-in for Minecraft's NbtAccounter (size limits are not enforced here).
package net.minecraft.nbt;

public class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
