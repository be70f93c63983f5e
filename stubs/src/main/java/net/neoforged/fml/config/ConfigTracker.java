// Stand-in for FML's config loading: reads registered configs from TOML files and posts ModConfigEvent.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * Called by the launcher: client and common configs from {@code run/config}, the server config from
 * {@code run/world/serverconfig} when the world loads.
 */
public final class ConfigTracker {
    private ConfigTracker() {
    }

    /** Every config registered by any mod container, in registration order. */
    public static List<ModConfig> configs() {
        List<ModConfig> all = new ArrayList<>();
        for (ModContainer container : ModList.get().getSortedMods()) {
            all.addAll(container.getConfigs());
        }
        return all;
    }

    /** Loads every config of this type from dir/<modid>-<type>.toml and posts ModConfigEvent.Loading for each. */
    public static void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs()) {
            if (config.getType() == type) {
                loadConfig(config, dir.resolve(config.getFileName()));
            }
        }
    }

    /** Reads (or creates) the file, corrects it, and posts ModConfigEvent.Loading on the owner's mod bus. */
    public static void loadConfig(ModConfig config, Path file) {
        config.getSpec().load(file);
        config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
    }

    /** Re-reads the config's file (after an edit) and posts ModConfigEvent.Reloading. */
    public static void reloadConfig(ModConfig config) {
        config.getSpec().load(config.getSpec().getFile());
        config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
    }

    /** Posts ModConfigEvent.Unloading and forgets the values (the server config when the world closes). */
    public static void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs()) {
            if (config.getType() == type && config.getSpec().isLoaded()) {
                config.getContainer().getEventBus().post(new ModConfigEvent.Unloading(config));
                config.getSpec().unload();
            }
        }
    }
}
