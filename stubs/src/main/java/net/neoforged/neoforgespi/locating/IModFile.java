// Stand-in for NeoForge SPI's IModFile: a mod's files.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource in this mod file; it may not exist. */
    Path findResource(String... pathName);
}
