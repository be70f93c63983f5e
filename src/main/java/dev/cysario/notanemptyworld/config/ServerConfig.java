package dev.cysario.notanemptyworld.config;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.registry.EventRegistry;
import dev.cysario.notanemptyworld.uef.registry.UefEventCatalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/**
 * Server-side configuration for Not An Empty World.
 *
 * <p>Config-derived state is cached and updated via {@link ModConfigEvent.Loading} and
 * {@link ModConfigEvent.Reloading}; the caches are rebuilt by {@link #refresh()}.
 */
public final class ServerConfig {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Config Spec and Values

    public static final ModConfigSpec SPEC;

    // One switch per event, built from UefEventCatalog.eventIds() so a new event can never ship uncontrollable. Ordered map keeps the
    // catalog order in the config file.
    public static final Map<ResourceLocation, ModConfigSpec.BooleanValue> EVENT_ENABLED_VALUES;

    public static final ModConfigSpec.DoubleValue PACING_SCALE_VALUE;

    // How long a brand-new world stays ordinary before anything is eligible.
    // Up to two more minutes are added at random; 0 leaves only the
    // two-minute setup grace.
    public static final int DEFAULT_QUIET_START_MINUTES = 5;

    public static final ModConfigSpec.IntValue QUIET_START_MINUTES_VALUE;

    // The ways an event may touch vanilla; each can be switched off on its own.
    public static final ModConfigSpec.BooleanValue ALLOW_WORLD_CHANGES_VALUE;

    public static final ModConfigSpec.BooleanValue ALLOW_SLEEP_INTERFERENCE_VALUE;

    public static final ModConfigSpec.BooleanValue ALLOW_SPAWN_CHANGES_VALUE;

    public static final ModConfigSpec.BooleanValue ALLOW_AUDIO_OVERRIDE_VALUE;

    public static final ModConfigSpec.BooleanValue ALLOW_PLAYER_INTERFERENCE_VALUE;
    public static final ModConfigSpec.BooleanValue ALLOW_MOB_INTERFERENCE_VALUE;

    public static final ModConfigSpec.BooleanValue BASE_TRACKING_ENABLED_VALUE;

    public static final ModConfigSpec.BooleanValue POPULATION_ENABLED_VALUE;
    public static final ModConfigSpec.BooleanValue REMOVE_HOSTILES_VALUE;

    public static final ModConfigSpec.DoubleValue CREATURE_SPAWN_RATE_VALUE;

    public static final ModConfigSpec.DoubleValue AMBIENT_SPAWN_RATE_VALUE;

    public static final ModConfigSpec.DoubleValue WATER_SPAWN_RATE_VALUE;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> POPULATION_DIMENSIONS_VALUE;
    private static final List<String> DEFAULT_POPULATION_DIMENSIONS = List.of(
            "minecraft:overworld");

    /** Events the director must not pick. Rebuilt as a whole on every refresh so removed entries disappear too. */
    private static final Set<ResourceLocation> cachedDisabledEvents = ConcurrentHashMap.newKeySet();
    private static volatile List<String> testingDisabledEvents = null;

    /** A divisor for every UEF wait. 1.0 is normal pacing. */
    private static double cachedPacingScale = 1.0;

    private static int cachedQuietStartMinutes = DEFAULT_QUIET_START_MINUTES;

    private static volatile Double testingPacingScale = null;

    private static boolean cachedAllowWorldChanges = true;
    private static boolean cachedAllowSleepInterference = true;
    private static boolean cachedAllowSpawnChanges = true;
    private static boolean cachedAllowAudioOverride = true;
    private static boolean cachedAllowPlayerInterference = true;
    private static boolean cachedAllowMobInterference = true;

    private static volatile Boolean testingAllowWorldChanges = null;
    private static volatile Boolean testingAllowSleepInterference = null;
    private static volatile Boolean testingAllowSpawnChanges = null;
    private static volatile Boolean testingAllowAudioOverride = null;
    private static volatile Boolean testingAllowPlayerInterference = null;
    private static volatile Boolean testingAllowMobInterference = null;

    private static boolean cachedBaseTrackingEnabled = true;
    private static volatile Boolean testingBaseTrackingEnabled = null;

    private static final Set<ResourceLocation> cachedPopulationDimensions = ConcurrentHashMap.newKeySet();
    private static boolean cachedPopulationEnabled = true;
    private static boolean cachedRemoveHostiles = true;
    private static double cachedCreatureSpawnRate = 0.15;
    private static double cachedAmbientSpawnRate = 0.10;
    private static double cachedWaterSpawnRate = 0.25;

    private static volatile Boolean testingPopulationEnabled = null;
    private static volatile Boolean testingRemoveHostiles = null;
    private static volatile Double testingCreatureSpawnRate = null;
    private static volatile Double testingAmbientSpawnRate = null;
    private static volatile Double testingWaterSpawnRate = null;
    private static volatile List<String> testingPopulationDimensions = null;

    private ServerConfig() {
    }

    // Config event hooks

    public static void onLoad(final ModConfigEvent.Loading event) {
        // Loading and Reloading fire for every config of every mod, so only events for this spec's
        // own file trigger a refresh.
        if (event.getConfig().getSpec() == SPEC) {
            refresh();
        }
    }

    public static void onReload(final ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            refresh();
        }
    }

    /**
     * Rebuilds the cached values from the loaded spec, or from the test overrides when the spec is not loaded.
     */
    public static void refresh() {
        // A loaded spec always wins: test overrides are not consulted in this branch, though the
        // getters still return an override first.
        if (SPEC.isLoaded()) {
            // The disabled set is rebuilt from the per-event switches, so an event switched back
            // on leaves the set on the next reload.
            applyEventToggles();
            // The spec already limits the range, but clamping again keeps the cache within 0.1 to
            // 100 whatever the getter returns.
            cachedPacingScale = clampPacingScale(PACING_SCALE_VALUE.get());
            cachedQuietStartMinutes = QUIET_START_MINUTES_VALUE.get();
            cachedAllowWorldChanges = ALLOW_WORLD_CHANGES_VALUE.get();
            cachedAllowSleepInterference = ALLOW_SLEEP_INTERFERENCE_VALUE.get();
            cachedAllowSpawnChanges = ALLOW_SPAWN_CHANGES_VALUE.get();
            cachedAllowAudioOverride = ALLOW_AUDIO_OVERRIDE_VALUE.get();
            cachedAllowPlayerInterference = ALLOW_PLAYER_INTERFERENCE_VALUE.get();
            cachedAllowMobInterference = ALLOW_MOB_INTERFERENCE_VALUE.get();
            cachedBaseTrackingEnabled = BASE_TRACKING_ENABLED_VALUE.get();
            cachedPopulationEnabled = POPULATION_ENABLED_VALUE.get();
            cachedRemoveHostiles = REMOVE_HOSTILES_VALUE.get();
            cachedCreatureSpawnRate = CREATURE_SPAWN_RATE_VALUE.get();
            cachedAmbientSpawnRate = AMBIENT_SPAWN_RATE_VALUE.get();
            cachedWaterSpawnRate = WATER_SPAWN_RATE_VALUE.get();
            // Invalid entries are dropped with a warning, so an empty or fully invalid list leaves
            // the population rules with no dimensions.
            applyPopulationDimensions(POPULATION_DIMENSIONS_VALUE.get());
            // Runs after every cache is filled, so the log shows the values the getters will
            // return.
            logSettings();
        } else {
            // With no overrides at all, the caches go back to their defaults, so a test that reset
            // state and then refreshed sees a clean config.
            if (testingDisabledEvents == null && testingBaseTrackingEnabled == null && testingPacingScale == null
                    && testingAllowWorldChanges == null && testingAllowSleepInterference == null
                    && testingAllowSpawnChanges == null && testingAllowAudioOverride == null
                    && testingAllowPlayerInterference == null && testingAllowMobInterference == null
                    && testingPopulationEnabled == null
                    && testingRemoveHostiles == null && testingCreatureSpawnRate == null && testingAmbientSpawnRate == null
                    && testingWaterSpawnRate == null && testingPopulationDimensions == null) {
                // With no spec and no override, no event is disabled.
                cachedDisabledEvents.clear();
                cachedPacingScale = 1.0;
                cachedAllowWorldChanges = true;
                cachedAllowSleepInterference = true;
                cachedAllowSpawnChanges = true;
                cachedAllowAudioOverride = true;
                cachedAllowPlayerInterference = true;
                cachedAllowMobInterference = true;
                cachedBaseTrackingEnabled = true;
                // A null list falls back to the default dimension list, not to an empty set.
                applyPopulationDimensions(null);
            } else {
                // Once any override is set, each unset one falls back to the same default the
                // getters use, so cache and getter agree.
                applyDisabledEvents(testingDisabledEvents);
                // Clamped like the config value, so an override of 0.01 becomes 0.1 and 500
                // becomes 100.
                cachedPacingScale = clampPacingScale(testingPacingScale != null ? testingPacingScale : 1.0);
                cachedAllowWorldChanges = testingAllowWorldChanges != null ? testingAllowWorldChanges : true;
                cachedAllowSleepInterference = testingAllowSleepInterference != null ? testingAllowSleepInterference : true;
                cachedAllowSpawnChanges = testingAllowSpawnChanges != null ? testingAllowSpawnChanges : true;
                cachedAllowAudioOverride = testingAllowAudioOverride != null ? testingAllowAudioOverride : true;
                cachedAllowPlayerInterference = testingAllowPlayerInterference != null ? testingAllowPlayerInterference : true;
                cachedAllowMobInterference = testingAllowMobInterference != null ? testingAllowMobInterference : true;
                cachedBaseTrackingEnabled = testingBaseTrackingEnabled != null ? testingBaseTrackingEnabled : true;
                cachedPopulationEnabled = testingPopulationEnabled != null ? testingPopulationEnabled : true;
                cachedRemoveHostiles = testingRemoveHostiles != null ? testingRemoveHostiles : true;
                cachedCreatureSpawnRate = testingCreatureSpawnRate != null ? testingCreatureSpawnRate : 0.15;
                cachedAmbientSpawnRate = testingAmbientSpawnRate != null ? testingAmbientSpawnRate : 0.10;
                cachedWaterSpawnRate = testingWaterSpawnRate != null ? testingWaterSpawnRate : 0.25;
                // A null override list resolves to the default dimensions, the same as in the
                // branch above.
                applyPopulationDimensions(testingPopulationDimensions);
            }
        }
    }

    /**
     * Returns whether base tracking is enabled.
     * Uses a test override if set, otherwise the cached config value.
     *
     * <p>Defaults to {@code true}.
     */
    public static boolean isBaseTrackingEnabled() {
        // Test overrides take precedence
        if (testingBaseTrackingEnabled != null) {
            // A non-null override is returned even when the spec is loaded.
            return testingBaseTrackingEnabled;
        }
        // Fall back to the cached config value
        if (SPEC.isLoaded()) {
            // Read from the cache that refresh() fills, so a changed file shows up only after the
            // next Loading or Reloading event.
            return cachedBaseTrackingEnabled;
        }
        return true;
    }

    private static void logSettings() {
        // Checked once so that sixteen string concatenations are skipped when debug logging is
        // off.
        if (!DebugLog.isEnabled()) {
            return;
        }
        DebugLog.log("CONFIG", "disabled_events=" + cachedDisabledEvents);
        DebugLog.log("CONFIG", "pacing_scale=" + cachedPacingScale);
        DebugLog.log("CONFIG", "quiet_start_minutes=" + cachedQuietStartMinutes);
        DebugLog.log("CONFIG", "allow_world_changes=" + cachedAllowWorldChanges);
        DebugLog.log("CONFIG", "allow_sleep_interference=" + cachedAllowSleepInterference);
        DebugLog.log("CONFIG", "allow_spawn_changes=" + cachedAllowSpawnChanges);
        DebugLog.log("CONFIG", "allow_audio_override=" + cachedAllowAudioOverride);
        DebugLog.log("CONFIG", "allow_player_interference=" + cachedAllowPlayerInterference);
        DebugLog.log("CONFIG", "allow_mob_interference=" + cachedAllowMobInterference);
        DebugLog.log("CONFIG", "base_tracking.enabled=" + cachedBaseTrackingEnabled);
        DebugLog.log("CONFIG", "population.enabled=" + cachedPopulationEnabled);
        DebugLog.log("CONFIG", "population.remove_hostiles=" + cachedRemoveHostiles);
        DebugLog.log("CONFIG", "population.creature_spawn_rate=" + cachedCreatureSpawnRate);
        DebugLog.log("CONFIG", "population.ambient_spawn_rate=" + cachedAmbientSpawnRate);
        DebugLog.log("CONFIG", "population.water_spawn_rate=" + cachedWaterSpawnRate);
        DebugLog.log("CONFIG", "population.dimensions=" + cachedPopulationDimensions);
    }

    // Population accessors

    public static boolean isPopulationEnabled() {
        if (testingPopulationEnabled != null) {
            return testingPopulationEnabled;
        }
        // Before the spec loads, this returns the built-in default and not the cache, so a cache
        // filled by an override alone is not read here.
        return SPEC.isLoaded() ? cachedPopulationEnabled : true;
    }

    public static boolean shouldRemoveHostiles() {
        if (testingRemoveHostiles != null) {
            return testingRemoveHostiles;
        }
        return SPEC.isLoaded() ? cachedRemoveHostiles : true;
    }

    public static double creatureSpawnRate() {
        if (testingCreatureSpawnRate != null) {
            return testingCreatureSpawnRate;
        }
        // 0.15 matches the spec default, so results before and after loading agree unless the file
        // changes it.
        return SPEC.isLoaded() ? cachedCreatureSpawnRate : 0.15;
    }

    public static double ambientSpawnRate() {
        if (testingAmbientSpawnRate != null) {
            return testingAmbientSpawnRate;
        }
        return SPEC.isLoaded() ? cachedAmbientSpawnRate : 0.10;
    }

    public static double waterSpawnRate() {
        if (testingWaterSpawnRate != null) {
            return testingWaterSpawnRate;
        }
        return SPEC.isLoaded() ? cachedWaterSpawnRate : 0.25;
    }

    // Safety-category accessors. Every one falls back to true while the config is not loaded.

    public static boolean allowWorldChanges() {
        if (testingAllowWorldChanges != null) {
            return testingAllowWorldChanges;
        }
        return SPEC.isLoaded() ? cachedAllowWorldChanges : true;
    }

    public static boolean allowSleepInterference() {
        if (testingAllowSleepInterference != null) {
            return testingAllowSleepInterference;
        }
        return SPEC.isLoaded() ? cachedAllowSleepInterference : true;
    }

    public static boolean allowSpawnChanges() {
        if (testingAllowSpawnChanges != null) {
            return testingAllowSpawnChanges;
        }
        return SPEC.isLoaded() ? cachedAllowSpawnChanges : true;
    }

    public static boolean allowAudioOverride() {
        if (testingAllowAudioOverride != null) {
            return testingAllowAudioOverride;
        }
        return SPEC.isLoaded() ? cachedAllowAudioOverride : true;
    }

    public static boolean allowPlayerInterference() {
        if (testingAllowPlayerInterference != null) {
            return testingAllowPlayerInterference;
        }
        return SPEC.isLoaded() ? cachedAllowPlayerInterference : true;
    }

    public static boolean allowMobInterference() {
        if (testingAllowMobInterference != null) {
            return testingAllowMobInterference;
        }
        return SPEC.isLoaded() ? cachedAllowMobInterference : true;
    }

    /**
     * Minutes a brand-new world is left alone before events are eligible.
     */
    public static int quietStartMinutes() {
        // This setting has no test override; before the spec loads it is always the default of
        // five minutes.
        return SPEC.isLoaded() ? cachedQuietStartMinutes : DEFAULT_QUIET_START_MINUTES;
    }

    /**
     * How much every UEF wait is divided by.
     * <p>
     * A test override is clamped exactly as the config value is.
     */
    public static double pacingScale() {
        if (testingPacingScale != null) {
            // Clamped on every read because the override field holds the raw value the test passed
            // in.
            return clampPacingScale(testingPacingScale);
        }
        // The cached value is clamped again here, so a cache written by a test setter can never
        // leave the 0.1 to 100 range.
        return SPEC.isLoaded() ? clampPacingScale(cachedPacingScale) : 1.0;
    }

    /** Warns when pacing_scale is not 1.0. */
    public static void logPacingScaleIfTesting() {
        double scale = pacingScale();
        if (scale != 1.0) {
            // Any value other than exactly 1.0 warns, including values above 1.0 that stretch the
            // waits rather than shorten them.
            LOGGER.warn("UEF pacing_scale={} \u2014 event waits are compressed; this is a testing setting.", scale);
        }
    }

    private static double clampPacingScale(double scale) {
        // NaN and infinities fall back to normal pacing.
        if (!Double.isFinite(scale)) {
            return 1.0;
        }
        // Bounds match the defineInRange limits for pacing_scale: 0.05 becomes 0.1, 250 becomes
        // 100, and 2.5 is kept.
        return Math.max(0.1d, Math.min(100.0d, scale));
    }

    /** Dimensions the population rules apply to. Parsed from the config list on refresh(). */
    public static Set<ResourceLocation> populationDimensions() {
        // A read-only view of the live set, so callers see the contents after later refreshes, not
        // a copy from the moment of the call.
        return Collections.unmodifiableSet(cachedPopulationDimensions);
    }

    /**
     * Checks if an event is disabled.
     *
     * @param id the event ID to check; null returns false
     * @return true if the event is disabled; false if not disabled or id is null
     */
    public static boolean isEventDisabled(ResourceLocation id) {
        // A null id counts as enabled rather than throwing.
        if (id == null) {
            return false;
        }
        return cachedDisabledEvents.contains(id);
    }

    /**
     * Checks if an event is disabled.
     *
     * <p>Normalizes the ID: if it contains no ':', prepends {@code "notanemptyworld:"}.
     *
     * @param id the event ID to check (with or without namespace); null or blank returns false
     * @return true if the event is disabled; false if not disabled, id is null/blank, or id is invalid
     */
    public static boolean isEventDisabled(String id) {
        if (id == null) {
            return false;
        }
        // A blank or malformed id resolves to null and counts as enabled.
        ResourceLocation loc = resolveId(id);
        if (loc == null) {
            return false;
        }
        return isEventDisabled(loc);
    }

    /**
     * Gets the set of currently disabled event IDs.
     *
     * @return a read-only view of the disabled events set
     */
    public static Set<ResourceLocation> getDisabledEvents() {
        // A read-only view; the caller cannot change it, but its contents change when refresh() or
        // a test setter rebuilds the set.
        return Collections.unmodifiableSet(cachedDisabledEvents);
    }

    /**
     * Resets config-backed state for tests.
     *
     * <p>This clears all test-only overrides and the cached values.
     */
    @VisibleForTesting
    public static void resetStateForTesting() {
        testingDisabledEvents = null;
        // The override and the cache are both cleared, so a getter cannot keep returning a value
        // from an earlier test.
        cachedDisabledEvents.clear();
        testingPacingScale = null;
        cachedPacingScale = 1.0;
        testingAllowWorldChanges = null;
        testingAllowSleepInterference = null;
        testingAllowSpawnChanges = null;
        testingAllowAudioOverride = null;
        testingAllowPlayerInterference = null;
        testingAllowMobInterference = null;
        cachedAllowWorldChanges = true;
        cachedAllowSleepInterference = true;
        cachedAllowSpawnChanges = true;
        cachedAllowAudioOverride = true;
        cachedAllowPlayerInterference = true;
        cachedAllowMobInterference = true;
        testingBaseTrackingEnabled = null;
        cachedBaseTrackingEnabled = true;
        testingPopulationEnabled = null;
        testingRemoveHostiles = null;
        testingCreatureSpawnRate = null;
        testingAmbientSpawnRate = null;
        testingWaterSpawnRate = null;
        testingPopulationDimensions = null;
        cachedPopulationEnabled = true;
        cachedRemoveHostiles = true;
        cachedCreatureSpawnRate = 0.15;
        cachedAmbientSpawnRate = 0.10;
        cachedWaterSpawnRate = 0.25;
        // Puts the default dimensions back instead of leaving the set empty.
        applyPopulationDimensions(null);
    }

    /**
     * Overrides the base tracking enabled flag for tests.
     *
     * <p>Unit tests should only use this immediately after calling
     * {@link #resetStateForTesting()}.
     */
    @VisibleForTesting
    public static void setBaseTrackingEnabledForTesting(Boolean enabled) {
        // A null argument removes the override but leaves the cache as it was.
        testingBaseTrackingEnabled = enabled;
        // Update cache if testing override is set to ensure getter returns the test value
        if (enabled != null) {
            // The cache is kept equal to the override, so logging and a later refresh without a
            // spec agree with the getter.
            cachedBaseTrackingEnabled = enabled;
        }
    }

    /**
     * Overrides the disabled-events list for tests.
     *
     * <p>The provided IDs are parsed and cached. Unit tests should only use this immediately after
     * calling {@link #resetStateForTesting()}.
     */
    @VisibleForTesting
    public static void setDisabledEventsForTesting(List<String> disabledEvents) {
        // Null becomes an empty list, not null, so the override counts as set and refresh() keeps
        // no event disabled instead of treating it as absent.
        testingDisabledEvents = disabledEvents != null ? List.copyOf(disabledEvents) : List.of();
        // Ids are checked against EventRegistry here, so unknown names are logged and dropped
        // right away.
        applyDisabledEvents(testingDisabledEvents);
    }

    /**
     * Overrides {@code pacing_scale} for tests. Unit tests should only use this right after {@link #resetStateForTesting()}.
     */
    @VisibleForTesting
    public static void setPacingScaleForTesting(Double scale) {
        // The raw value is stored and pacingScale() clamps it on every read; only the cache holds
        // the clamped copy.
        testingPacingScale = scale;
        if (scale != null) {
            cachedPacingScale = clampPacingScale(scale);
        }
    }

    // Per-category overrides. Unit tests should only use these right after resetStateForTesting.

    @VisibleForTesting
    public static void setAllowWorldChangesForTesting(Boolean allowed) {
        testingAllowWorldChanges = allowed;
        if (allowed != null) {
            cachedAllowWorldChanges = allowed;
        }
    }

    @VisibleForTesting
    public static void setAllowSleepInterferenceForTesting(Boolean allowed) {
        testingAllowSleepInterference = allowed;
        if (allowed != null) {
            cachedAllowSleepInterference = allowed;
        }
    }

    @VisibleForTesting
    public static void setAllowSpawnChangesForTesting(Boolean allowed) {
        testingAllowSpawnChanges = allowed;
        if (allowed != null) {
            cachedAllowSpawnChanges = allowed;
        }
    }

    @VisibleForTesting
    public static void setAllowAudioOverrideForTesting(Boolean allowed) {
        testingAllowAudioOverride = allowed;
        if (allowed != null) {
            cachedAllowAudioOverride = allowed;
        }
    }

    @VisibleForTesting
    public static void setAllowPlayerInterferenceForTesting(Boolean allowed) {
        testingAllowPlayerInterference = allowed;
        if (allowed != null) {
            cachedAllowPlayerInterference = allowed;
        }
    }

    @VisibleForTesting
    public static void setAllowMobInterferenceForTesting(Boolean allowed) {
        testingAllowMobInterference = allowed;
        if (allowed != null) {
            cachedAllowMobInterference = allowed;
        }
    }

    // Population overrides. Unit tests should only use these right after resetStateForTesting.

    @VisibleForTesting
    public static void setPopulationEnabledForTesting(Boolean enabled) {
        testingPopulationEnabled = enabled;
        if (enabled != null) {
            cachedPopulationEnabled = enabled;
        }
    }

    @VisibleForTesting
    public static void setRemoveHostilesForTesting(Boolean removeHostiles) {
        testingRemoveHostiles = removeHostiles;
        if (removeHostiles != null) {
            cachedRemoveHostiles = removeHostiles;
        }
    }

    @VisibleForTesting
    public static void setCreatureSpawnRateForTesting(Double rate) {
        testingCreatureSpawnRate = rate;
        if (rate != null) {
            cachedCreatureSpawnRate = rate;
        }
    }

    @VisibleForTesting
    public static void setAmbientSpawnRateForTesting(Double rate) {
        testingAmbientSpawnRate = rate;
        if (rate != null) {
            cachedAmbientSpawnRate = rate;
        }
    }

    @VisibleForTesting
    public static void setWaterSpawnRateForTesting(Double rate) {
        testingWaterSpawnRate = rate;
        if (rate != null) {
            cachedWaterSpawnRate = rate;
        }
    }

    @VisibleForTesting
    public static void setPopulationDimensionsForTesting(List<String> dimensions) {
        // Unlike the disabled-events setter, null here stays null, which makes refresh() and this
        // call fall back to the default dimensions.
        testingPopulationDimensions = dimensions != null ? List.copyOf(dimensions) : null;
        applyPopulationDimensions(testingPopulationDimensions);
    }

    // Helpers

    private static void applyPopulationDimensions(List<? extends String> rawList) {
        // null falls back to the default list.
        List<? extends String> effective = rawList != null ? rawList : DEFAULT_POPULATION_DIMENSIONS;
        // All entries are parsed before the shared set is touched, so a bad entry cannot stop the
        // rebuild halfway.
        Set<ResourceLocation> newDimensions = ConcurrentHashMap.newKeySet();
        for (String raw : effective) {
            // Entries are trimmed, so " minecraft:overworld " still parses; a null element is
            // logged as invalid instead of throwing.
            ResourceLocation id = raw == null ? null : ResourceLocation.tryParse(raw.trim());
            if (id == null) {
                LOGGER.warn("Invalid dimension ID in population dimensions config: '{}'. Ignoring.", raw);
                continue;
            }
            // A set, so listing the same dimension twice keeps a single entry.
            newDimensions.add(id);
        }
        // Cleared and refilled rather than replaced, because populationDimensions() hands out
        // views of this exact set.
        cachedPopulationDimensions.clear();
        cachedPopulationDimensions.addAll(newDimensions);
    }

    /**
     * Folds every per-event switch that is off into the disabled set.
     */
    private static void applyEventToggles() {
        // Every switch comes from the catalog, so unlike applyDisabledEvents no registry lookup or
        // id parsing is needed.
        Set<ResourceLocation> newDisabled = ConcurrentHashMap.newKeySet();
        EVENT_ENABLED_VALUES.forEach((id, value) -> {
            if (!value.get()) {
                newDisabled.add(id);
            }
        });
        // Same clear-and-refill order as the dimensions, keeping the views from
        // getDisabledEvents() tied to this set.
        cachedDisabledEvents.clear();
        cachedDisabledEvents.addAll(newDisabled);
    }

    /**
     * Parses a list of raw event ID strings and updates the cached disabled-events set.
     *
     * @param rawList the raw string IDs to parse; null is treated as empty; each element is trimmed before parsing
     */
    private static void applyDisabledEvents(List<? extends String> rawList) {
        Set<ResourceLocation> newDisabled = ConcurrentHashMap.newKeySet();
        // A null list disables nothing.
        if (rawList != null) {
            for (String raw : rawList) {
                ResourceLocation id = resolveId(raw);
                if (id == null) {
                    LOGGER.warn("Invalid event ID in testing disabled events: '{}'. Ignoring.", raw);
                    continue;
                }
                // skip IDs that name no registered event
                if (EventRegistry.getConfig(id).isEmpty()) {
                    LOGGER.warn("Unknown event ID in testing disabled events: '{}' (resolved as '{}'). Ignoring.",
                            raw, id);
                    continue;
                }
                newDisabled.add(id);
            }
        }
        cachedDisabledEvents.clear();
        cachedDisabledEvents.addAll(newDisabled);
    }

    /**
     * Resolves a raw string to a ResourceLocation, prepending the mod namespace if no namespace is present.
     *
     * <p>Rule: if the string contains no ':', prepend {@code "notanemptyworld:"}.
     * <ul>
     *   <li>{@code "horse_mimic"} → {@code notanemptyworld:horse_mimic}</li>
     *   <li>{@code "minecraft:horse_mimic"} → {@code minecraft:horse_mimic}</li>
     *   <li>{@code "notanemptyworld:horse_mimic"} → {@code notanemptyworld:horse_mimic}</li>
     * </ul>
     *
     * @param raw the raw string to resolve; may be null, blank, or have no namespace
     * @return the resolved ResourceLocation, or null if raw is null/blank or the resolved
     *         string is an invalid ResourceLocation
     */
    private static ResourceLocation resolveId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // "horse_mimic" becomes notanemptyworld:horse_mimic, while any string with a colon is kept
        // whole, even when its namespace is another mod's.
        if (!trimmed.contains(":")) {
            // no namespace present — apply mod namespace.
            return ResourceLocation.tryParse("notanemptyworld:" + trimmed);
        }
        // tryParse returns null on malformed input rather than throwing
        return ResourceLocation.tryParse(trimmed);
    }

    // Build spec

    static {
        // Field order matters: every value must be defined inside the push/pop section for its
        // table, or it lands in the wrong table of the config file.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // top-level director knobs
        builder.comment("How fast the arc moves.")
                .translation("notanemptyworld.configuration.director")
                .push("director");

        // The spec range of 0.1 to 100 is the same as clampPacingScale, so test overrides and the
        // file share one limit.
        PACING_SCALE_VALUE = builder
                .comment("Testing only: divides every UEF wait (quiet gaps, cooldowns, retry windows, startup grace,"
                        + " opening quiet, safety net interval, act 3 gate valve) by this factor. Leave at 1.0 for normal pacing.")
                .translation("notanemptyworld.configuration.pacing_scale")
                .defineInRange("pacing_scale", 1.0d, 0.1d, 100.0d);

        // Allowed values are 0 to 60; the random extra of up to two minutes is added elsewhere,
        // not here.
        QUIET_START_MINUTES_VALUE = builder
                .comment("Minutes a brand-new world stays completely ordinary before the first event"
                        + " (up to two more are added at random). 0 starts events after the normal two-minute grace.")
                .translation("notanemptyworld.configuration.quiet_start_minutes")
                .defineInRange("quiet_start_minutes", DEFAULT_QUIET_START_MINUTES, 0, 60);

        // Each push needs a matching pop, or the next section would nest inside this one.
        builder.pop();

        // "What UEF may change" — one switch per kind of vanilla interference.
        builder.comment("Categories of vanilla behaviour the events may change. Turning one off keeps the events"
                        + " that only partly depend on it, without that part.")
                .translation("notanemptyworld.configuration.vanilla_changes")
                .push("vanilla_changes");

        ALLOW_WORLD_CHANGES_VALUE = builder
                .comment("When false, UEF never places, moves or removes blocks: torch_taken takes no torches,"
                        + " traces and vanishing_sign place nothing, and the events that still run leave doors and signs untouched.")
                .translation("notanemptyworld.configuration.allow_world_changes")
                .define("allow_world_changes", true);

        ALLOW_SLEEP_INTERFERENCE_VALUE = builder
                .comment("When false, UEF never interferes with sleeping: no sleepless night, no wrong wake, no bed watcher and no sleep footsteps.")
                .translation("notanemptyworld.configuration.allow_sleep_interference")
                .define("allow_sleep_interference", true);

        ALLOW_SPAWN_CHANGES_VALUE = builder
                .comment("When false, UEF never alters spawning: no sparse-world suppression, no silence spawn"
                        + " suppression and no phantom blocking during the sleepless night.")
                .translation("notanemptyworld.configuration.allow_spawn_changes")
                .define("allow_spawn_changes", true);

        ALLOW_AUDIO_OVERRIDE_VALUE = builder
                .comment("When false, UEF never suppresses the game's own sounds, so a silence no longer mutes anything."
                        + " The client-side suppress_music setting is separate and unaffected.")
                .translation("notanemptyworld.configuration.allow_audio_override")
                .define("allow_audio_override", true);

        ALLOW_PLAYER_INTERFERENCE_VALUE = builder
                .comment("When false, UEF never touches the player's controls, items or status: no locked door,"
                        + " no closed menus, no hotbar slip, no reordered inventory and no darkness effect.")
                .translation("notanemptyworld.configuration.allow_player_interference")
                .define("allow_player_interference", true);

        ALLOW_MOB_INTERFERENCE_VALUE = builder
                .comment("When false, UEF never changes how vanilla mobs behave, so animals are never frozen in place to stare at the player.")
                .translation("notanemptyworld.configuration.allow_mob_interference")
                .define("allow_mob_interference", true);

        builder.pop();

        // Event toggles — one switch per event, generated from the catalog so a new event cannot ship without one.
        builder.comment("One switch per event. false means the director never picks it and triggers never start it.")
                .translation("notanemptyworld.configuration.events")
                .push("events");

        // LinkedHashMap keeps the catalog order, so the file lists the switches in the same order
        // every time.
        Map<ResourceLocation, ModConfigSpec.BooleanValue> eventValues = new LinkedHashMap<>();
        for (ResourceLocation id : UefEventCatalog.eventIds()) {
            // A null result means the event depends on no category switch, so its comment stays a
            // single sentence.
            String requiredSetting = EventGuarantees.requiredSetting(id);
            String comment = requiredSetting == null
                    ? "Lets " + id.getPath() + " run."
                    : "Lets " + id.getPath() + " run. It also stays off while " + requiredSetting + " is false.";
            // The event path is both the key and the translation key, so two catalog ids with the
            // same path but different namespaces would produce clashing keys.
            eventValues.put(id, builder
                    .comment(comment)
                    .translation(id.getPath())
                    .define(id.getPath(), true));
        }
        // Read-only so no caller can add or remove switches after the spec is built.
        EVENT_ENABLED_VALUES = Collections.unmodifiableMap(eventValues);

        builder.pop();

        // base tracking and population rules
        builder.translation("notanemptyworld.configuration.base_tracking")
                .push("base_tracking");

        // This key has no comment; it shows up in the file without a description.
        BASE_TRACKING_ENABLED_VALUE = builder
                .translation("notanemptyworld.configuration.base_tracking.enabled")
                .define("enabled", true);

        builder.pop();

        builder.translation("notanemptyworld.configuration.population")
                .push("population");

        POPULATION_ENABLED_VALUE = builder
                .comment("Master switch for the sparse world population rules. When false, no spawn is altered.")
                .translation("notanemptyworld.configuration.population.enabled")
                .define("enabled", true);

        // A single switch covers both natural and spawner spawns of the MONSTER category.
        REMOVE_HOSTILES_VALUE = builder
                .comment("Block all hostile (MobCategory.MONSTER) natural and special spawner spawns in the configured dimensions.")
                .translation("notanemptyworld.configuration.population.remove_hostiles")
                .define("remove_hostiles", true);

        // A keep rate: 0.15 keeps about fifteen in a hundred spawns, 1.0 keeps them all and 0.0
        // blocks them all.
        CREATURE_SPAWN_RATE_VALUE = builder
                .comment("Keep rate (0.0-1.0) for passive land animals (MobCategory.CREATURE). 1.0 keeps vanilla behaviour, 0.0 removes them all.")
                .translation("notanemptyworld.configuration.population.creature_spawn_rate")
                .defineInRange("creature_spawn_rate", 0.15d, 0.0d, 1.0d);

        AMBIENT_SPAWN_RATE_VALUE = builder
                .comment("Keep rate (0.0-1.0) for ambient mobs such as bats (MobCategory.AMBIENT). 1.0 keeps vanilla behaviour, 0.0 removes them all.")
                .translation("notanemptyworld.configuration.population.ambient_spawn_rate")
                .defineInRange("ambient_spawn_rate", 0.10d, 0.0d, 1.0d);

        WATER_SPAWN_RATE_VALUE = builder
                .comment("Keep rate (0.0-1.0) for water creatures, water ambient mobs and axolotls (MobCategory water groups). 1.0 keeps vanilla behaviour, 0.0 removes them all.")
                .translation("notanemptyworld.configuration.population.water_spawn_rate")
                .defineInRange("water_spawn_rate", 0.25d, 0.0d, 1.0d);

        POPULATION_DIMENSIONS_VALUE = builder
                .comment("Dimensions the population rules apply to, for example minecraft:overworld.")
                .translation("notanemptyworld.configuration.population.dimensions")
                .defineListAllowEmpty("dimensions", DEFAULT_POPULATION_DIMENSIONS, el -> el instanceof String);

        builder.pop();

        // SPEC is assigned only after every value is defined; the getters test SPEC.isLoaded(), so
        // this must finish before any of them is called.
        SPEC = builder.build();

        // Fill the dimension cache with the defaults until the config loads.
        applyPopulationDimensions(null);
    }
}
