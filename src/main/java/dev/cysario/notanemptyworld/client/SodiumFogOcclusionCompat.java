package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Turns off Sodium/Embeddium's <em>fog occlusion</em> culling while the pack's fog is on.
 *
 * <p>While our fog is enabled in the Overworld and no Sodium settings screen is open, this writes
 * {@code performance.useFogOcclusion = false} directly on Sodium's in-memory options and restores the
 * player's value once the override ends. The player's value is captured the first time the override
 * turns the option off.
 *
 * <p>All Sodium access is reflective behind a mod-loaded guard: if the options cannot be found or
 * accessed, {@link #isAvailable} reports false and this stays inert.
 */
public final class SodiumFogOcclusionCompat {

    /** Classes that may hold the static {@code options()} accessor, tried in order. */
    public static final List<String> OPTIONS_HOLDER_CLASS_NAMES = List.of(
            "net.caffeinemc.mods.sodium.client.SodiumClientMod",
            "me.jellysquid.mods.sodium.client.SodiumClientMod",
            "org.embeddedt.embeddium.impl.Embeddium"
    );

    public static final String PERFORMANCE_FIELD = "performance";
    public static final String FOG_OCCLUSION_FIELD = "useFogOcclusion";

    /** {@code null} = not yet resolved; resolution happens once, on the first client tick. */
    private static Boolean available = null;
    /**
     * Set only when the options method resolves; it is read only while available is true.
     */
    private static Method optionsMethod = null;

    /** Non-null while the option is off on the user's behalf; holds the value to restore. */
    private static Boolean playerValue = null;

    private SodiumFogOcclusionCompat() {
    }

    /**
     * True while occlusion culling should be off: in a world, fog enabled in the config, in the
     * Overworld, and no Sodium settings screen open.
     */
    public static boolean shouldOverride(
            final boolean inWorld,
            final boolean fogEnabled,
            final boolean inOverworld,
            final boolean sodiumSettingsOpen
    ) {
        return inWorld && fogEnabled && inOverworld && !sodiumSettingsOpen;
    }

    /** Client tick hook: flips the option on transitions only. */
    public static void onClientTick(final ClientTickEvent.Post event) {
        if (!isAvailable()) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final boolean override = shouldOverride(
                minecraft.level != null,
                ClientConfig.fogEnabled(),
                minecraft.level != null && minecraft.level.dimension() == Level.OVERWORLD,
                minecraft.screen != null
                        && SodiumRenderDistanceCompat.isCompatScreenClass(minecraft.screen.getClass()));

        try {
            final Object performance = readField(optionsMethod.invoke(null), PERFORMANCE_FIELD);
            if (performance == null) {
                return;
            }
            final Field field = performance.getClass().getField(FOG_OCCLUSION_FIELD);

            // The player's value is captured only on the first off-transition. Later ticks do
            // nothing until the override ends.
            if (override && playerValue == null) {
                playerValue = field.getBoolean(performance);
                field.setBoolean(performance, false);
                DebugLog.client("FOG", "sodium-compat: fog occlusion off while our fog is shown"
                        + " (player value " + playerValue + ")");
            } else if (!override && playerValue != null) {
                field.setBoolean(performance, playerValue);
                DebugLog.client("FOG", "sodium-compat: fog occlusion restored to " + playerValue);
                playerValue = null;
            }
        } catch (final Throwable error) {
            // Options shape differs from what we expect — give up and stop trying.
            available = false;
            DebugLog.client("FOG", "sodium-compat: fog occlusion toggle failed, disabling: " + error);
        }
    }

    private static boolean isAvailable() {
        if (available == null) {
            // Marked false before probing, so a failed probe is never tried again.
            available = false;
            // No Sodium-family mod loaded: nothing to resolve.
            if (!SodiumRenderDistanceCompat.anyLoaded(ModList.get()::isLoaded)) {
                return false;
            }
            for (final String className : OPTIONS_HOLDER_CLASS_NAMES) {
                try {
                    // The first holder class with a public static options() method wins. Later
                    // names are not tried.
                    optionsMethod = Class.forName(className).getMethod("options");
                    available = true;
                    DebugLog.client("FOG", "sodium-compat: fog occlusion options found in " + className);
                    break;
                } catch (final Throwable ignored) {
                    // Not this holder — try the next one.
                }
            }
        }
        return available;
    }

    private static Object readField(final Object owner, final String name)
            throws ReflectiveOperationException {
        // Only public fields are found, because getField ignores non-public ones.
        return owner == null ? null : owner.getClass().getField(name).get(owner);
    }
}
