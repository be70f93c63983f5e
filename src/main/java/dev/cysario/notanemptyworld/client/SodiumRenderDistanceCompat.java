package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.List;
import java.util.function.Predicate;

/**
 * Mod-loaded and class-name facts about Embeddium/Sodium, shared by the Sodium-stack compat
 * classes. This class references no Sodium API, so it loads on every client regardless of which
 * (if any) video-settings mod is installed.
 */
public final class SodiumRenderDistanceCompat {

    /** Mod ids of the Sodium-family video-settings mods. */
    public static final List<String> MOD_IDS = List.of("sodium", "embeddium");

    /**
     * The video-settings screen classes of Sodium and Embeddium, by name only so neither stack's
     * classes are linked.
     */
    public static final List<String> SCREEN_CLASS_NAMES = List.of(
            "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen",
            "org.embeddedt.embeddium.impl.gui.EmbeddiumVideoOptionsScreen"
    );

    /** {@code null} = scan not run yet. */
    private static Boolean compatAvailable = null;

    private SodiumRenderDistanceCompat() {
    }

    /** True when any of {@link #MOD_IDS} is loaded, given a mod-loaded predicate. */
    public static boolean anyLoaded(final Predicate<String> isModLoaded) {
        for (final String modId : MOD_IDS) {
            if (isModLoaded.test(modId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any of {@link #SCREEN_CLASS_NAMES} can be loaded. The result is cached until
     * {@link #resetState()}.
     */
    public static boolean isCompatAvailable() {
        if (compatAvailable == null) {
            // Set to false before the scan, so a scan that finds nothing is cached and not
            // repeated.
            compatAvailable = false;
            for (final String className : SCREEN_CLASS_NAMES) {
                try {
                    // Class.forName also initialises the class it finds, so a successful probe
                    // loads that screen class.
                    Class.forName(className);
                    compatAvailable = true;
                    DebugLog.client("FOG", "sodium-compat: found " + className);
                    break;
                } catch (final Throwable ignored) {
                    // Absent or not loadable — try the next stack's class.
                }
            }
        }
        return compatAvailable;
    }

    /**
     * Forget the cached scan so the next call re-probes the classpath.
     */
    public static void resetState() {
        compatAvailable = null;
    }

    /**
     * Walks {@code type} and its superclasses, comparing names only, so the screen classes are never
     * linked.
     */
    public static boolean isCompatScreenClass(final Class<?> type) {
        // When no screen class could be loaded, nothing can match, so the walk up the superclasses
        // is skipped.
        if (!isCompatAvailable()) {
            return false;
        }

        Class<?> current = type;
        while (current != null) {
            // Comparing by name means a subclass of either settings screen also counts as that
            // screen.
            if (SCREEN_CLASS_NAMES.contains(current.getName())) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }
}
