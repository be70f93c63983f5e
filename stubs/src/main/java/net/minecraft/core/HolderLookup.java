// Stand-in for Minecraft's HolderLookup.
package net.minecraft.core;

public interface HolderLookup {
    /** Passed to saved-data load/save; nothing here looks anything up through it. */
    interface Provider {
    }
}
