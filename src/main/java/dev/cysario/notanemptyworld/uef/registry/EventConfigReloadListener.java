package dev.cysario.notanemptyworld.uef.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import dev.cysario.notanemptyworld.uef.api.EventConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Loads event config overrides from {@code data/<namespace>/uef_events/<path>.json}; each file
 * configures the event {@code <namespace>:<path>}, whatever id it names itself. The decoded map
 * goes to {@link EventRegistry#reloadConfigs} once per reload, so events without a file return to
 * their defaults.
 */
public class EventConfigReloadListener extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The data folder, under each namespace. */
    public static final String DIRECTORY = "uef_events";

    private static final Gson GSON = new Gson();

    public EventConfigReloadListener() {
        // Files are read from data/<namespace>/uef_events/ in every data pack.
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Built fresh on each reload, so a removed file drops its override.
        Map<ResourceLocation, EventConfig> configs = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet()) {
            ResourceLocation id = file.getKey();
            try {
                // resultOrPartial still yields a partial result after logging the error, so a file
                // with some bad fields can be kept with whatever did decode.
                EventConfig.CODEC.parse(JsonOps.INSTANCE, file.getValue())
                        .resultOrPartial(error -> LOGGER.error("Skipping UEF event config '{}': {}", id, error))
                        .ifPresent(config -> configs.put(id, config.withId(id)));
            } catch (IllegalArgumentException e) {
                // The EventConfig constructor refuses a config whose durations resolve to 0.
                LOGGER.error("Skipping UEF event config '{}': {}", id, e.getMessage());
            }
        }
        // Called even when there are no files, which puts every event back on its defaults.
        EventRegistry.reloadConfigs(configs);
    }
}
