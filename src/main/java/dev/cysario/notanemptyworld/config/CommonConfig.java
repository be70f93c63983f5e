/*
 * Builds a NeoForge config spec with two boolean settings and keeps plain cached copies of them,
 * so callers read the values cheaply. The load and reload handlers refresh the caches only for
 * events that carry this spec, and each refresh reports the new values through the debug log.
 * Readers use a test override when one is set, then the cache once the spec is loaded, and
 * otherwise a built-in default: floor lowering on, debug logging off.
 */
package dev.cysario.notanemptyworld.config;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class CommonConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue LOWER_OVERWORLD_FLOOR_VALUE;
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING_VALUE;

    /**
     * These starting values match the defaults passed to define in the static block.
     */
    private static boolean cachedLowerOverworldFloor = true;
    /**
     * A null override means none is set, so readers fall through to the cache.
     */
    private static volatile Boolean testingLowerOverworldFloor = null;
    private static boolean cachedDebugLogging = false;
    private static volatile Boolean testingDebugLogging = null;

    private CommonConfig() {
    }

    public static void onLoad(ModConfigEvent.Loading event) {
        // Comparing spec identity makes the handler ignore events for any other config.
        if (event.getConfig().getSpec() == SPEC) {
            refresh();
        }
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            refresh();
        }
    }

    public static void refresh() {
        // Before the spec loads, the values are not read and the caches keep their current
        // contents.
        if (!SPEC.isLoaded()) {
            return;
        }

        cachedLowerOverworldFloor = LOWER_OVERWORLD_FLOOR_VALUE.get();
        cachedDebugLogging = DEBUG_LOGGING_VALUE.get();
        // Logging runs after both caches are updated, and DebugLog.isEnabled reads debugLogging,
        // so a reload that turns debug logging on is itself logged.
        logSettings();
    }

    private static void logSettings() {
        if (!DebugLog.isEnabled()) {
            return;
        }
        DebugLog.log("CONFIG", "lower_overworld_floor=" + cachedLowerOverworldFloor);
        DebugLog.log("CONFIG", "debug_logging=" + cachedDebugLogging);
    }

    public static boolean lowerOverworldFloor() {
        // Reading the volatile field once into a local means the null check and the return see the
        // same value.
        Boolean testing = testingLowerOverworldFloor;
        if (testing != null) {
            return testing;
        }
        return SPEC.isLoaded() ? cachedLowerOverworldFloor : true;
    }

    public static boolean debugLogging() {
        Boolean testing = testingDebugLogging;
        if (testing != null) {
            return testing;
        }
        return SPEC.isLoaded() ? cachedDebugLogging : false;
    }

    @VisibleForTesting
    public static void resetStateForTesting() {
        testingLowerOverworldFloor = null;
        cachedLowerOverworldFloor = true;
        testingDebugLogging = null;
        cachedDebugLogging = false;
    }

    @VisibleForTesting
    public static void setLowerOverworldFloorForTesting(Boolean enabled) {
        testingLowerOverworldFloor = enabled;
        // A null argument clears the override but leaves the cached value as it was.
        if (enabled != null) {
            cachedLowerOverworldFloor = enabled;
        }
    }

    @VisibleForTesting
    public static void setDebugLoggingForTesting(Boolean enabled) {
        testingDebugLogging = enabled;
        if (enabled != null) {
            cachedDebugLogging = enabled;
        }
    }

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LOWER_OVERWORLD_FLOOR_VALUE = builder
                .comment("Lowers the overworld's minimum build height to make room for one late-arc event. Turn this off if another mod or datapack changes the world's height.")
                .translation("notanemptyworld.configuration.lower_overworld_floor")
                .define("lower_overworld_floor", true);
        DEBUG_LOGGING_VALUE = builder
                .comment("For debugging only. Writes a lot of extra detail to the log. Leave off for normal play.")
                .translation("notanemptyworld.configuration.debug_logging")
                .define("debug_logging", false);
        SPEC = builder.build();
    }
}
