package dev.cysario.notanemptyworld.uef.registry;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Central registry of all UEF event types.
 *
 * <p>Thread-safe: the active config map is swapped atomically via
 * {@link AtomicReference} so reads during event execution never see a
 * partially-updated state during a reload.</p>
 *
 * <h3>Registration flow</h3>
 * <ol>
 *   <li>Call {@link #register} to register the factory and seed the default
 *       config.</li>
 *   <li>Call {@link #reloadConfigs} to apply datapack configs — incoming
 *       entries without a registered factory are skipped.</li>
 *   <li>Runtime code calls {@link #getConfig} / {@link #getAllConfigs} to inspect
 *       current state, and {@link #create} to instantiate a ready-to-run
 *       {@link WorldEvent} for scheduling.</li>
 * </ol>
 */
public final class EventRegistry {

    /**
     * Both maps below are concurrent, but every path that writes them is synchronized, so register
     * and reload never interleave.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Default configs registered via {@link #register}. */
    private static final Map<ResourceLocation, EventConfig> DEFAULT_CONFIGS = new ConcurrentHashMap<>();

    /** Java factories keyed by event type. */
    private static final Map<ResourceLocation, Function<EventConfig, WorldEvent>> FACTORIES = new ConcurrentHashMap<>();

    /**
     * Currently active configs, atomically swapped on register and reload.
     * Starts empty; each registration adds its default config.
     */
    private static final AtomicReference<Map<ResourceLocation, EventConfig>> ACTIVE_CONFIGS =
            new AtomicReference<>(Map.of());

    private EventRegistry() {}

    // ── Registration API ─────────────────────────────────────────────────────

    /**
     * Registers the factory for an event type and seeds its default config.
     *
     * <p>A subsequent call to {@link #reloadConfigs} may overwrite the active
     * config if a datapack entry exists; the factory registration is kept.</p>
     *
     * @param config  The default config for this event type. Must not be null.
     * @param factory Creates a {@link WorldEvent} from an {@link EventConfig}.
     *                Must not be null.
     * @throws NullPointerException if either argument is null.
     */
    public static synchronized void register(EventConfig config,
                                              Function<EventConfig, WorldEvent> factory) {
        Objects.requireNonNull(config,  "EventConfig must not be null");
        Objects.requireNonNull(factory, "WorldEvent factory must not be null");

        ResourceLocation id = config.id();

        // A duplicate id replaces both the default and the factory; only a warning is logged.
        if (DEFAULT_CONFIGS.put(id, config) != null) {
            LOGGER.warn("Duplicate registration detected for event ID '{}'. Overwriting previous default config.", id);
        }
        FACTORIES.put(id, factory);

        // Rebuild the active map so the new default is reflected immediately.
        Map<ResourceLocation, EventConfig> updated = new HashMap<>(ACTIVE_CONFIGS.get());
        updated.put(id, config);
        ACTIVE_CONFIGS.set(Collections.unmodifiableMap(updated));

        LOGGER.debug("Registered UEF event type: {}", id);
    }

    // ── Datapack reload ───────────────────────────────────────────────────────

    /**
     * Merges {@code incomingConfigs} (from JSON datapack) with the default
     * config map and atomically replaces the active map.
     *
     * <p>Only incoming entries with a registered factory are included. Orphaned
     * entries (no factory) are logged as a warning and skipped, preventing
     * null-factory crashes downstream.</p>
     *
     * @param incomingConfigs Configs decoded from the datapack.
     *                        Must not be null.
     */
    public static synchronized void reloadConfigs(Map<ResourceLocation, EventConfig> incomingConfigs) {
        // Datapack entries replace whole configs. Types missing from the data fall back to their
        // defaults, not to earlier datapack values.
        Objects.requireNonNull(incomingConfigs, "incomingConfigs must not be null");

        // Start from a copy of ALL registered defaults so types absent from the
        // datapack still have their baseline config.
        Map<ResourceLocation, EventConfig> newConfigs = new HashMap<>(DEFAULT_CONFIGS);

        int reloadedCount = 0;
        for (Map.Entry<ResourceLocation, EventConfig> entry : incomingConfigs.entrySet()) {
            ResourceLocation id = entry.getKey();
            EventConfig incomingConfig = entry.getValue();

            // If there's no Java factory, we can't run this event. Prevent null candidate crashes.
            if (!FACTORIES.containsKey(id)) {
                LOGGER.warn("Datapack defined event config '{}' without a registered Java factory. Ignoring to prevent null candidate crashes.", id);
                continue;
            }

            EventConfig defaultConfig = DEFAULT_CONFIGS.get(id);

            EventConfig mergedConfig;
            // Only Java-side conditions are carried over. Other default fields come from the
            // datapack entry as given.
            if (defaultConfig != null && !defaultConfig.extraConditions().isEmpty()) {
                // Programmatic conditions (Java-only) are not expressible in JSON, so the
                // registered defaults are carried over to keep a data override of an
                // existing event from dropping its Java-coded conditions.
                mergedConfig = incomingConfig.withConditions(defaultConfig.extraConditions());
                LOGGER.debug("Merged {} programmatic condition(s) into reloaded config for '{}'.",
                        defaultConfig.extraConditions().size(), id);
            } else {
                mergedConfig = incomingConfig;
            }

            newConfigs.put(id, mergedConfig);
            reloadedCount++;
        }

        // One atomic swap, so a reader never sees a half-merged map.
        ACTIVE_CONFIGS.set(Collections.unmodifiableMap(newConfigs));
        // The count covers accepted datapack entries only, not the defaults that were kept.
        LOGGER.info("UEF EventRegistry reloaded {} event configuration(s).", reloadedCount);
    }

    // ── Query API ─────────────────────────────────────────────────────────────

    /** Returns the active config for {@code id}, or empty if no entry exists. */
    public static Optional<EventConfig> getConfig(ResourceLocation id) {
        // Reads take the current snapshot without locking.
        return Optional.ofNullable(ACTIVE_CONFIGS.get().get(id));
    }

    /** Returns an unmodifiable view of all active configs (never mutates the live map). */
    public static Collection<EventConfig> getAllConfigs() {
        // The view belongs to a snapshot, so a later reload does not change a collection already
        // returned.
        return ACTIVE_CONFIGS.get().values();
    }

    /**
     * Instantiates a ready-to-run {@link WorldEvent} for {@code id}.
     *
     * <p>Logic flow:</p>
     * <ol>
     *   <li>Look up the active config. If absent, return {@code null} (the event
     *       is unknown).</li>
     *   <li>Look up the factory. If absent after a valid config (logic bug), log
     *       an error and return {@code null}.</li>
     *   <li>Delegate to the factory and return the result.</li>
     * </ol>
     *
     * @param id The registry ID of the event type to create.
     * @return A ready-to-run {@link WorldEvent}, or {@code null} if the type is
     *         unknown, has no factory, or the factory returned {@code null}.
     */
    public static WorldEvent create(ResourceLocation id) {
        // The config and the factory are read apart without the lock, so a concurrent clear or
        // register can fall between the two reads.
        EventConfig config = ACTIVE_CONFIGS.get().get(id);
        if (config == null) {
            return null;
        }

        Function<EventConfig, WorldEvent> factory = FACTORIES.get(id);
        if (factory == null) {
            // Should not happen: configs are only in ACTIVE_CONFIGS when a factory exists.
            // If we reach here it indicates a programming error.
            LOGGER.error("Event config exists for '{}' but factory is missing!", id);
            return null;
        }

        // The factory may return null; that null is passed to the caller.
        return factory.apply(config);
    }

    /** Returns true if an active config AND factory are registered for {@code id}. */
    public static boolean isRegistered(ResourceLocation id) {
        // Both must be present. After clearForTesting this is false for every id.
        return ACTIVE_CONFIGS.get().containsKey(id) && FACTORIES.containsKey(id);
    }

    // ── Testing support ───────────────────────────────────────────────────────

    /** Clears all registered state. Only for test use. */
    @VisibleForTesting
    public static synchronized void clearForTesting() {
        DEFAULT_CONFIGS.clear();
        FACTORIES.clear();
        // Active configs are reset to an empty immutable map, the same as the starting state.
        ACTIVE_CONFIGS.set(Map.of());
    }
}
