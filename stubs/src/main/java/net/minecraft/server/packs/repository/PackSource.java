// Stand-in for Minecraft's PackSource.
package net.minecraft.server.packs.repository;

public final class PackSource {
    public static final PackSource DEFAULT = new PackSource("default");
    public static final PackSource BUILT_IN = new PackSource("built-in");
    public static final PackSource FEATURE = new PackSource("feature");
    public static final PackSource WORLD = new PackSource("world");
    public static final PackSource SERVER = new PackSource("server");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
