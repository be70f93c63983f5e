// Stand-in for Minecraft's SharedConstants.
package net.minecraft;

public final class SharedConstants {
    public static final String VERSION_STRING = "1.21.1";
    /**
     * Always names 1.21.1 here, unlike Minecraft, which detects its version at startup.
     */
    private static final WorldVersion CURRENT = () -> VERSION_STRING;

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
