// Stand-in for Minecraft's PackSource.
package net.minecraft.server.packs.repository;

/**
 * A final class with only a name here, whereas Minecraft's PackSource is an interface.
 */
public final class PackSource {
    public static final PackSource BUILT_IN = new PackSource("built-in");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
