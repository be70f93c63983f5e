// Stand-in for Sodium's StorageEventHandler: called after option values are saved.
package net.caffeinemc.mods.sodium.api.config;

@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
