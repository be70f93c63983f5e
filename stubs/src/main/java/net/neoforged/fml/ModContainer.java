// Stand-in for FML's ModContainer: one loaded mod, its mod bus, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
        net.neoforged.neoforge.common.NeoForge.quietBusLogging();
        // The mod bus accepts only IModBusEvent events, as in FML.
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** This mod's event bus (the "mod bus"). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        addConfig(new ModConfig(type, spec, this));
    }

    /** A config with the same file name (the mod constructed again, e.g. in tests) replaces the earlier one. */
    private void addConfig(ModConfig config) {
        // The game's ConfigTracker throws on a clashing file name rather than replacing.
        configs.removeIf(c -> c.getFileName().equals(config.getFileName()));
        configs.add(config);
    }

    /** The configs registered so far (read by ConfigTracker / the launcher). */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
