// Stand-in for NeoForge SPI's IModInfo: one mod's entry in neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import java.util.Map;

public interface IModInfo {
    String getModId();

    /** The real type is a Maven ArtifactVersion; its toString() is the version string. */
    String getVersion();

    /** The mod's [modproperties.<modId>] table of neoforge.mods.toml. */
    Map<String, Object> getModProperties();
}
