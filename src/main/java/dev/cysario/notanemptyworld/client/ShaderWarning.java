package dev.cysario.notanemptyworld.client;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.NotanEmptyWorld;
import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Client compat notice for shader mods (Iris / Oculus / OptiFine).
 *
 * <p>Shows a one-time notice on the first title screen when a known shader mod is installed, with a
 * "don't show again" button that flips {@link ClientConfig#shaderWarningDismissed()}.
 *
 * <p>The decision ({@link #shouldShow}) is a pure function of its inputs so it can be tested on its
 * own. The per-launch flags ({@link #checkedThisLaunch}, {@link #shownThisLaunch}) and the event hook
 * live here; {@link #resetForTesting} clears the flags.
 */
public final class ShaderWarning {

    /** Mod IDs of shader mods, checked with {@link ModList#isLoaded}. */
    public static final List<String> SHADER_MOD_IDS = List.of(
            "iris",
            "oculus",
            "optifine",
            "shaders",
            "shadersmod"
    );

    /**
     * Set on the first title screen whether or not the notice is shown, so later title screens in
     * the same launch are never checked again.
     */
    private static boolean checkedThisLaunch = false;
    /**
     * Stays true for the rest of the launch after the notice is shown once. This value is also
     * passed to shouldShow.
     */
    private static boolean shownThisLaunch = false;

    private ShaderWarning() {
    }

    /**
     * True iff the one-time shader warning must be shown.
     *
     * <p>Pure, side-effect free. Per-launch one-time is enforced by the caller setting
     * {@code shownThisLaunch} after {@link #shouldShow} returns true.
     */
    public static boolean shouldShow(
            final boolean shaderModLoaded,
            final boolean dismissed,
            final boolean shownThisLaunch
    ) {
        return shaderModLoaded && !dismissed && !shownThisLaunch;
    }

    /**
     * Returns the first shader mod ID present per {@code isModLoaded}, or empty if none is installed.
     */
    public static Optional<String> detectLoadedShaderMod(final Predicate<String> isModLoaded) {
        // Mods are checked in list order, so if several are installed the first match is the one
        // that gets named.
        for (final String id : SHADER_MOD_IDS) {
            if (isModLoaded.test(id)) {
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }

    /**
     * Hook on {@link ScreenEvent.Opening}. On the first title screen of the launch, if a shader mod is
     * loaded and the user has not yet dismissed the notice, swap to {@link ShaderWarningScreen}.
     */
    public static void onScreenOpening(final ScreenEvent.Opening event) {
        // The popup is only a notice; any failure here just skips it.
        try {
            if (checkedThisLaunch) {
                return;
            }
            // Screens other than the title screen return before the checked flag is set, so
            // checking waits for the first title screen.
            if (!(event.getNewScreen() instanceof TitleScreen titleScreen)) {
                return;
            }
            // The flag is set before the world and mod checks. A title screen reached while a
            // world is loaded still uses up the one check for this launch.
            checkedThisLaunch = true;

            final Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level != null) {
                // A world is already loaded - only show on truly launching titlescreen.
                return;
            }

            // This is the private overload, which turns any ModList failure into an empty result.
            final Optional<String> shaderMod = detectLoadedShaderMod();
            final boolean show = shouldShow(
                    shaderMod.isPresent(),
                    ClientConfig.shaderWarningDismissed(),
                    shownThisLaunch
            );
            DebugLog.client(
                    "SHADER",
                    "warning decision shaderMod=" + shaderMod.orElse("none")
                            + " dismissed=" + ClientConfig.shaderWarningDismissed()
                            + " shownThisLaunch=" + shownThisLaunch
                            + " -> " + (show ? "show" : "skip"));
            if (!show) {
                return;
            }

            shownThisLaunch = true;
            shaderMod.ifPresent(id -> NotanEmptyWorld.LOGGER.info(
                    "Shader mod '{}' detected; showing the one-time shader compatibility warning.", id));
            // The title screen becomes the parent, so closing the notice goes back to it.
            event.setNewScreen(new ShaderWarningScreen(titleScreen));
        } catch (final Throwable ignored) {
            // Skip the popup — never disturb the title screen.
        }
    }

    /** Persist the "don't show again" preference. Called by the button handler. */
    public static void dismissForever() {
        ClientConfig.setShaderWarningDismissed(true);
    }

    /** Test-only: reset per-launch flags so a single test class can exercise the same code path repeatedly. */
    @VisibleForTesting
    public static void resetForTesting() {
        checkedThisLaunch = false;
        shownThisLaunch = false;
    }

    /**
     * The loaded shader mod, if any. Any failure reading {@link ModList} collapses to empty.
     */
    private static Optional<String> detectLoadedShaderMod() {
        try {
            final ModList modList = ModList.get();
            // A null ModList is treated the same as having no shader mod.
            return modList == null ? Optional.empty() : detectLoadedShaderMod(modList::isLoaded);
        } catch (final Throwable ignored) {
            return Optional.empty();
        }
    }
}
