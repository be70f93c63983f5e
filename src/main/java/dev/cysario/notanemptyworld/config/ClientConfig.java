/*
 * Client-side settings for the mod. A static initializer builds a NeoForge ModConfigSpec split
 * into the sections menu, fog, screen, audio, crashEffect, strangeScreenshot and network, and
 * keeps each entry's handle in a private field. When a load or reload event arrives for this spec,
 * refresh copies every entry into plain static fields, notifies AlphaRenderDistanceHandler and
 * logs the values. The getters read only those cached fields, so before the first load they return
 * the initial values set here. Render-distance figures are derived on each call: the chosen tier,
 * possibly forced to SHORT by a runtime latch, is passed through AlphaFogMath.
 */
package dev.cysario.notanemptyworld.config;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.client.AlphaFogMath;
import dev.cysario.notanemptyworld.client.AlphaRenderDistance;
import dev.cysario.notanemptyworld.client.AlphaRenderDistanceHandler;
import dev.cysario.notanemptyworld.debug.DebugLog;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Everything here is static state shared by all callers; the private constructor below keeps the
 * class from being instantiated.
 */
public final class ClientConfig {

    /**
     * Used as the default of the renderDistance enum entry, as the cache's starting value and by
     * resetState, so all three agree.
     */
    public static final AlphaRenderDistance DEFAULT_ALPHA_RENDER_DISTANCE = AlphaRenderDistance.NORMAL;

    public static final int DEFAULT_ALPHA_TIER = 1;

    public static final float DEFAULT_FOG_END = 128.0F;
    public static final float DEFAULT_FOG_START = 32.0F;
    public static final float DEFAULT_SKY_FOG_END = 102.4F;

    public static final float DEFAULT_THICKENED_RATIO = 0.11F;
    public static final float DEFAULT_THICKENED_FOG_END = 14.08F;

    /**
     * Each of these DEFAULT_ booleans is used twice, as the spec entry's default and as the
     * starting value of the matching cached field, so a value read before the config loads matches
     * a fresh config file.
     */
    public static final boolean DEFAULT_OVERRIDE_RENDER_DISTANCE = true;
    /**
     * -1 is also the lower bound of the originalRenderDistance range, so this "nothing saved"
     * marker is a legal stored value.
     */
    public static final int DEFAULT_ORIGINAL_RENDER_DISTANCE = -1;
    public static final boolean DEFAULT_TAMPER_RENDER_DISTANCE = true;

    public static final boolean DEFAULT_ALLOW_LAN_PUBLISH = true;
    public static final boolean DEFAULT_CRASH_EFFECT_ENABLED = true;
    public static final boolean DEFAULT_TERMINATE_ON_CRASH = true;
    public static final boolean DEFAULT_STRANGE_SCREENSHOT_ENABLED = true;
    public static final boolean DEFAULT_SUPPRESS_MUSIC = true;
    public static final boolean DEFAULT_SHADER_WARNING_DISMISSED = false;

    public static final boolean DEFAULT_MENU_EFFECTS = true;
    public static final boolean DEFAULT_BETA_NOTICE = true;
    public static final boolean DEFAULT_STATIC_EFFECT = true;
    public static final boolean DEFAULT_STATIC_FALSE_ALARMS = true;
    public static final boolean DEFAULT_WINDOW_TITLE = true;
    public static final boolean DEFAULT_PAUSE_MENU_LINE = true;
    public static final boolean DEFAULT_GAME_SOUND_MUTING = true;

    /**
     * Built once in the static initializer; its identity is what onLoad and onReload compare
     * against to ignore events for other configs.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles into the spec. refresh reads them, and the persisting setters write and save through
     * them only when SPEC is loaded.
     */
    private static final ModConfigSpec.BooleanValue SUPPRESS_MUSIC_VALUE;
    private static final ModConfigSpec.BooleanValue SHADER_WARNING_DISMISSED_VALUE;

    private static final ModConfigSpec.BooleanValue MENU_EFFECTS_VALUE;
    private static final ModConfigSpec.BooleanValue BETA_NOTICE_VALUE;
    private static final ModConfigSpec.BooleanValue STATIC_EFFECT_VALUE;
    private static final ModConfigSpec.BooleanValue STATIC_FALSE_ALARMS_VALUE;
    private static final ModConfigSpec.BooleanValue WINDOW_TITLE_VALUE;
    private static final ModConfigSpec.BooleanValue PAUSE_MENU_LINE_VALUE;
    private static final ModConfigSpec.BooleanValue GAME_SOUND_MUTING_VALUE;

    private static final ModConfigSpec.BooleanValue FOG_ENABLED_VALUE;
    private static final ModConfigSpec.EnumValue<AlphaRenderDistance> ALPHA_RENDER_DISTANCE_VALUE;
    private static final ModConfigSpec.BooleanValue OVERRIDE_RENDER_DISTANCE_VALUE;
    private static final ModConfigSpec.DoubleValue THICKENED_RATIO_VALUE;
    private static final ModConfigSpec.IntValue ORIGINAL_RENDER_DISTANCE_VALUE;
    private static final ModConfigSpec.BooleanValue TAMPER_RENDER_DISTANCE_VALUE;

    private static final ModConfigSpec.BooleanValue ALLOW_LAN_PUBLISH_VALUE;
    private static final ModConfigSpec.BooleanValue CRASH_EFFECT_ENABLED_VALUE;
    private static final ModConfigSpec.BooleanValue TERMINATE_ON_CRASH_VALUE;
    private static final ModConfigSpec.BooleanValue STRANGE_SCREENSHOT_ENABLED_VALUE;

    /**
     * Starts as the literal true rather than a DEFAULT_ constant, matching the default given to
     * fog.enabled; resetState uses the same literal.
     */
    private static boolean cachedFogEnabled = true;
    /**
     * Cached copies of the spec values. Getters read these instead of the handles, so they work
     * before the spec is loaded and in tests where it never is.
     */
    private static AlphaRenderDistance cachedChosenAlphaRenderDistance = DEFAULT_ALPHA_RENDER_DISTANCE;
    private static boolean cachedOverrideRenderDistance = DEFAULT_OVERRIDE_RENDER_DISTANCE;
    private static float cachedThickenedRatio = DEFAULT_THICKENED_RATIO;
    private static int cachedOriginalRenderDistance = DEFAULT_ORIGINAL_RENDER_DISTANCE;
    private static boolean cachedTamperRenderDistance = DEFAULT_TAMPER_RENDER_DISTANCE;
    private static boolean cachedAllowLanPublish = DEFAULT_ALLOW_LAN_PUBLISH;
    private static boolean cachedCrashEffectEnabled = DEFAULT_CRASH_EFFECT_ENABLED;
    private static boolean cachedTerminateOnCrash = DEFAULT_TERMINATE_ON_CRASH;
    private static boolean cachedStrangeScreenshotEnabled = DEFAULT_STRANGE_SCREENSHOT_ENABLED;
    private static boolean cachedSuppressMusic = DEFAULT_SUPPRESS_MUSIC;
    private static boolean cachedShaderWarningDismissed = DEFAULT_SHADER_WARNING_DISMISSED;
    private static boolean cachedMenuEffects = DEFAULT_MENU_EFFECTS;
    private static boolean cachedBetaNotice = DEFAULT_BETA_NOTICE;
    private static boolean cachedStaticEffect = DEFAULT_STATIC_EFFECT;
    private static boolean cachedStaticFalseAlarms = DEFAULT_STATIC_FALSE_ALARMS;
    private static boolean cachedWindowTitle = DEFAULT_WINDOW_TITLE;
    private static boolean cachedPauseMenuLine = DEFAULT_PAUSE_MENU_LINE;
    private static boolean cachedGameSoundMuting = DEFAULT_GAME_SOUND_MUTING;
    /**
     * Runtime-only flag with no spec entry. It is never saved, is cleared only by setLatched,
     * setLatchedForTesting or resetState, and forces the SHORT tier only while
     * tamperRenderDistance is also on.
     */
    private static boolean latchedAtShort = false;

    static {
        // Each push opens a section that becomes the key prefix (e.g. fog.enabled) and must be
        // closed by pop before the next section, or later entries would nest inside it.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Changes to the title screen.")
                .translation("notanemptyworld.configuration.menu")
                .push("menu");
        MENU_EFFECTS_VALUE = builder
                .comment("Creepy splashes, a darker panorama, a glitching Quit Game label and brief whispers on the title screen.")
                .translation("notanemptyworld.configuration.menu_effects")
                .define("effects", DEFAULT_MENU_EFFECTS);
        SHADER_WARNING_DISMISSED_VALUE = builder
                .comment(
                        "Whether the one-time shader compatibility warning on the title screen has been dismissed.",
                        "Set automatically by the warning's \"Don't show again\" button.")
                .translation("notanemptyworld.configuration.shader_warning_dismissed")
                .define("shader_warning_dismissed", DEFAULT_SHADER_WARNING_DISMISSED);
        builder.pop();

        builder.comment("Alpha-style distance fog, the void sky and the render distance changes that go with them.")
                .translation("notanemptyworld.configuration.fog")
                .push("fog");
        // Defined with the literal true rather than a DEFAULT_ constant, which is why
        // cachedFogEnabled and resetState also use true.
        FOG_ENABLED_VALUE = builder
                .comment(
                        "Draws the close alpha-style fog and the void sky in the Overworld, and lets events thicken it.",
                        "When false, the vanilla fog and sky are untouched and the render distance is never changed.")
                .translation("notanemptyworld.configuration.fog.enabled")
                .define("enabled", true);
        ALPHA_RENDER_DISTANCE_VALUE = builder
                .comment("Fog distance tier while the fog is on. Replaces the render distance slider in Video Settings.")
                .translation("notanemptyworld.configuration.fog.renderDistance")
                .defineEnum("renderDistance", DEFAULT_ALPHA_RENDER_DISTANCE);
        OVERRIDE_RENDER_DISTANCE_VALUE = builder
                .comment(
                        "Keeps the game's render distance matched to the fog tier and swaps the Video Settings slider for the tier button.",
                        "When false, the vanilla render distance setting is left alone.")
                .translation("notanemptyworld.configuration.fog.overrideRenderDistance")
                .define("overrideRenderDistance", DEFAULT_OVERRIDE_RENDER_DISTANCE);
        // Stored as a double in the range 0.05 to 1.0 with default 0.11. refresh narrows it to
        // float, and effectiveThickenedFogEnd passes it to AlphaFogMath.
        THICKENED_RATIO_VALUE = builder
                .comment("Fraction of the fog distance left visible when an event thickens the fog to full strength.")
                .translation("notanemptyworld.configuration.fog.thickenedRatio")
                .defineInRange("thickenedRatio", DEFAULT_THICKENED_RATIO, 0.05, 1.0);
        // Range -1 to 32, where -1 is the "nothing saved" marker. The value is written back
        // through setOriginalRenderDistance.
        ORIGINAL_RENDER_DISTANCE_VALUE = builder
                .comment(
                        "Your own render distance, saved before the fog changed it and put back when the override is turned off.",
                        "Set automatically. -1 means nothing is saved.")
                .translation("notanemptyworld.configuration.fog.originalRenderDistance")
                .defineInRange("originalRenderDistance", DEFAULT_ORIGINAL_RENDER_DISTANCE, -1, 32);
        // Read by deriveEffectiveRenderDistance: while this is false the latch has no effect on
        // the effective tier.
        TAMPER_RENDER_DISTANCE_VALUE = builder
                .comment("Lets events shorten the render distance and hold it there during escalations.")
                .translation("notanemptyworld.configuration.fog.tamperRenderDistance")
                .define("tamperRenderDistance", DEFAULT_TAMPER_RENDER_DISTANCE);
        builder.pop();

        builder.comment("Changes to what is drawn on screen and to the game window.")
                .translation("notanemptyworld.configuration.screen")
                .push("screen");
        STATIC_EFFECT_VALUE = builder
                .comment("Lets the picture break up into static, like a badly compressed stream, while the watcher is near.")
                .translation("notanemptyworld.configuration.static")
                .define("static", DEFAULT_STATIC_EFFECT);
        STATIC_FALSE_ALARMS_VALUE = builder
                .comment(
                        "Lets the static sometimes flicker in with no watcher near, so it does not always mean one is there.",
                        "Only after a watcher has come near in this session. Needs static on.")
                .translation("notanemptyworld.configuration.static_false_alarms")
                .define("static_false_alarms", DEFAULT_STATIC_FALSE_ALARMS);
        WINDOW_TITLE_VALUE = builder
                .comment("Lets an event rename the game window while it is in the background.")
                .translation("notanemptyworld.configuration.window_title")
                .define("window_title", DEFAULT_WINDOW_TITLE);
        PAUSE_MENU_LINE_VALUE = builder
                .comment("Lets an event draw an extra version line in the corner of the pause menu.")
                .translation("notanemptyworld.configuration.pause_menu_line")
                .define("pause_menu_line", DEFAULT_PAUSE_MENU_LINE);
        BETA_NOTICE_VALUE = builder
                .comment("Shows a chat notice on joining a world that the mod is in beta and changes vanilla mechanics.")
                .translation("notanemptyworld.configuration.beta_notice")
                .define("beta_notice", DEFAULT_BETA_NOTICE);
        builder.pop();

        builder.comment("Changes to the game's sound.")
                .translation("notanemptyworld.configuration.audio")
                .push("audio");
        SUPPRESS_MUSIC_VALUE = builder
                .comment("Stops the game's background music while in a world. Jukebox discs are not affected.")
                .translation("notanemptyworld.configuration.suppress_music")
                .define("suppress_music", DEFAULT_SUPPRESS_MUSIC);
        GAME_SOUND_MUTING_VALUE = builder
                .comment("Lets an event mute the game's own sounds for a while. The server's allow_audio_override can also turn this off for everyone.")
                .translation("notanemptyworld.configuration.game_sound_muting")
                .define("game_sound_muting", DEFAULT_GAME_SOUND_MUTING);
        builder.pop();

        builder.comment("The fake game crash.")
                .translation("notanemptyworld.configuration.crashEffect")
                .push("crashEffect");
        // Both this section and strangeScreenshot use the key "enabled"; the separate pushes keep
        // them apart as crashEffect.enabled and strangeScreenshot.enabled.
        CRASH_EFFECT_ENABLED_VALUE = builder.comment("Lets an event fake a game crash.")
                .translation("notanemptyworld.configuration.crashEffect.enabled")
                .define("enabled", DEFAULT_CRASH_EFFECT_ENABLED);
        TERMINATE_ON_CRASH_VALUE = builder.comment("Really closes the game after the fake crash screen.")
                .translation("notanemptyworld.configuration.crashEffect.terminate")
                .define("terminate", DEFAULT_TERMINATE_ON_CRASH);
        builder.pop();

        builder.comment("The frozen, corrupted screen flash.")
                .translation("notanemptyworld.configuration.strangeScreenshot")
                .push("strangeScreenshot");
        STRANGE_SCREENSHOT_ENABLED_VALUE = builder.comment("Lets an event flash a frozen, corrupted screenshot.")
                .translation("notanemptyworld.configuration.strangeScreenshot.enabled")
                .define("enabled", DEFAULT_STRANGE_SCREENSHOT_ENABLED);
        builder.pop();

        builder.comment("Network options.")
                .translation("notanemptyworld.configuration.network")
                .push("network");
        ALLOW_LAN_PUBLISH_VALUE = builder.comment("Lets an event open your single-player world to LAN.")
                .translation("notanemptyworld.configuration.network.allowLanPublish")
                .define("allowLanPublish", DEFAULT_ALLOW_LAN_PUBLISH);
        builder.pop();

        // Built only after every section has been popped; the handle fields above are only usable
        // through this finished spec.
        SPEC = builder.build();
    }

    private ClientConfig() {
    }

    /**
     * The event may carry any of the mod's configs, so the spec identity check keeps refresh from
     * running for configs other than this one.
     */
    public static void onLoad(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == SPEC) refresh();
    }

    /**
     * Same filter as onLoad, so edits picked up on reload reach the cache too.
     */
    public static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) refresh();
    }

    /**
     * Copies every handle into its cached field, then tells the render-distance handler and logs.
     * Until this first runs, getters report the initial field values rather than the file's
     * contents.
     */
    private static void refresh() {
        cachedFogEnabled = FOG_ENABLED_VALUE.get();
        cachedChosenAlphaRenderDistance = ALPHA_RENDER_DISTANCE_VALUE.get();
        cachedOverrideRenderDistance = OVERRIDE_RENDER_DISTANCE_VALUE.get();
        // The spec stores a double; narrowing gives the float used by the fog maths, e.g. a stored
        // 0.11 becomes 0.11F.
        cachedThickenedRatio = (float) THICKENED_RATIO_VALUE.get().doubleValue();
        cachedOriginalRenderDistance = ORIGINAL_RENDER_DISTANCE_VALUE.get();
        cachedTamperRenderDistance = TAMPER_RENDER_DISTANCE_VALUE.get();
        cachedAllowLanPublish = ALLOW_LAN_PUBLISH_VALUE.get();
        cachedCrashEffectEnabled = CRASH_EFFECT_ENABLED_VALUE.get();
        cachedTerminateOnCrash = TERMINATE_ON_CRASH_VALUE.get();
        cachedStrangeScreenshotEnabled = STRANGE_SCREENSHOT_ENABLED_VALUE.get();
        cachedSuppressMusic = SUPPRESS_MUSIC_VALUE.get();
        cachedShaderWarningDismissed = SHADER_WARNING_DISMISSED_VALUE.get();
        cachedMenuEffects = MENU_EFFECTS_VALUE.get();
        cachedBetaNotice = BETA_NOTICE_VALUE.get();
        cachedStaticEffect = STATIC_EFFECT_VALUE.get();
        cachedStaticFalseAlarms = STATIC_FALSE_ALARMS_VALUE.get();
        cachedWindowTitle = WINDOW_TITLE_VALUE.get();
        cachedPauseMenuLine = PAUSE_MENU_LINE_VALUE.get();
        cachedGameSoundMuting = GAME_SOUND_MUTING_VALUE.get();
        // Called only after all cached fields are written, so the handler sees the new values. Any
        // Throwable from it is swallowed, which leaves the cache updated and still lets
        // logSettings run.
        try {
            AlphaRenderDistanceHandler.onConfigRefreshed();
        } catch (Throwable ignored) {
        }
        logSettings();
    }

    /**
     * Returns at once when debug logging is off. Otherwise it prints the cached values, not the
     * spec, under their section.key names, so it shows what the getters currently return.
     */
    public static void logSettings() {
        if (!DebugLog.isEnabled()) return;
        DebugLog.log("CONFIG", "menu.effects=" + cachedMenuEffects);
        DebugLog.log("CONFIG", "menu.shader_warning_dismissed=" + cachedShaderWarningDismissed);
        DebugLog.log("CONFIG", "screen.static=" + cachedStaticEffect);
        DebugLog.log("CONFIG", "screen.window_title=" + cachedWindowTitle);
        DebugLog.log("CONFIG", "screen.pause_menu_line=" + cachedPauseMenuLine);
        DebugLog.log("CONFIG", "screen.beta_notice=" + cachedBetaNotice);
        DebugLog.log("CONFIG", "audio.suppress_music=" + cachedSuppressMusic);
        DebugLog.log("CONFIG", "audio.game_sound_muting=" + cachedGameSoundMuting);
        DebugLog.log("CONFIG", "fog.enabled=" + cachedFogEnabled);
        DebugLog.log("CONFIG", "fog.renderDistance=" + cachedChosenAlphaRenderDistance);
        DebugLog.log("CONFIG", "fog.overrideRenderDistance=" + cachedOverrideRenderDistance);
        DebugLog.log("CONFIG", "fog.thickenedRatio=" + cachedThickenedRatio);
        DebugLog.log("CONFIG", "fog.originalRenderDistance=" + cachedOriginalRenderDistance);
        DebugLog.log("CONFIG", "fog.tamperRenderDistance=" + cachedTamperRenderDistance);
        DebugLog.log("CONFIG", "network.allowLanPublish=" + cachedAllowLanPublish);
        DebugLog.log("CONFIG", "crashEffect.enabled=" + cachedCrashEffectEnabled);
        DebugLog.log("CONFIG", "crashEffect.terminate=" + cachedTerminateOnCrash);
        DebugLog.log("CONFIG", "strangeScreenshot.enabled=" + cachedStrangeScreenshotEnabled);
    }

    /**
     * The tier picked by the player or config, before the latch is applied; use
     * effectiveAlphaRenderDistance for what is actually in force.
     */
    public static AlphaRenderDistance chosenAlphaRenderDistance() {
        return cachedChosenAlphaRenderDistance;
    }

    /**
     * Takes the chosen tier as a parameter so callers can test a candidate without changing state.
     * Example: chosen NORMAL with the latch and tamper both on gives SHORT; with tamper off it
     * gives NORMAL whatever the latch says.
     */
    public static AlphaRenderDistance deriveEffectiveRenderDistance(AlphaRenderDistance chosen) {
        return (latchedAtShort && cachedTamperRenderDistance) ? AlphaRenderDistance.SHORT : chosen;
    }

    /**
     * Recomputed on every call from the cached choice, latch and tamper flag, so a change to any
     * of them takes effect at the next read.
     */
    public static AlphaRenderDistance effectiveAlphaRenderDistance() {
        return deriveEffectiveRenderDistance(chosenAlphaRenderDistance());
    }

    /**
     * The tier number comes from the enum's own tier(), and the fog and chunk figures below all
     * start from it.
     */
    public static int effectiveAlphaTier() {
        return effectiveAlphaRenderDistance().tier();
    }

    /**
     * The fog end distance is not stored; AlphaFogMath maps the effective tier to a distance, so
     * latching to SHORT changes it.
     */
    public static float effectiveFogEnd() {
        return AlphaFogMath.tierToDistance(effectiveAlphaTier());
    }

    /**
     * Fog start is derived from the effective fog end, so it follows the tier and the latch as
     * well.
     */
    public static float effectiveFogStart() {
        return AlphaFogMath.computeFogStart(effectiveFogEnd());
    }

    /**
     * Sky fog end is also derived from the effective fog end.
     */
    public static float effectiveSkyFogEnd() {
        return AlphaFogMath.computeSkyFogEnd(effectiveFogEnd());
    }

    /**
     * Combines the effective fog end with the configured thickenedRatio, kept between 0.05 and 1.0
     * by the spec range.
     */
    public static float effectiveThickenedFogEnd() {
        return AlphaFogMath.computeThickenedFogEnd(effectiveFogEnd(), cachedThickenedRatio);
    }

    /**
     * Chunk count for the effective tier via AlphaFogMath; this is the figure that reflects the
     * latch, not the chosen tier.
     */
    public static int effectiveChunks() {
        return AlphaFogMath.tierToChunks(effectiveAlphaTier());
    }

    public static boolean fogEnabled() {
        return cachedFogEnabled;
    }

    /**
     * Alias for effectiveFogEnd, so it already includes the latch.
     */
    public static float fogEnd() {
        return effectiveFogEnd();
    }

    /**
     * Alias for effectiveAlphaTier, latch included.
     */
    public static int alphaTier() {
        return effectiveAlphaTier();
    }

    /**
     * Alias for effectiveThickenedFogEnd.
     */
    public static float thickenedFogEnd() {
        return effectiveThickenedFogEnd();
    }

    public static boolean overrideRenderDistance() {
        return cachedOverrideRenderDistance;
    }

    public static int originalRenderDistance() {
        return cachedOriginalRenderDistance;
    }

    /**
     * Updates the cache first so the choice applies even when the spec is not loaded. It then
     * writes and saves only if SPEC is loaded, and swallows any failure, which can leave the cache
     * ahead of the file. It does not notify the render-distance handler.
     */
    public static void setChosenAlphaRenderDistance(AlphaRenderDistance d) {
        cachedChosenAlphaRenderDistance = d;
        try {
            if (SPEC.isLoaded()) {
                ALPHA_RENDER_DISTANCE_VALUE.set(d);
                SPEC.save();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same pattern as setChosenAlphaRenderDistance: the cache changes at once and the file is
     * written only when SPEC is loaded. Pass -1 to mark that nothing is saved.
     */
    public static void setOriginalRenderDistance(int d) {
        cachedOriginalRenderDistance = d;
        try {
            if (SPEC.isLoaded()) {
                ORIGINAL_RENDER_DISTANCE_VALUE.set(d);
                SPEC.save();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Changes only the cache: no spec write and no save, so it works when no config is loaded.
     */
    @VisibleForTesting
    public static void setChosenAlphaRenderDistanceForTesting(AlphaRenderDistance d) {
        cachedChosenAlphaRenderDistance = d;
    }

    public static boolean isTamperRenderDistanceEnabled() {
        return cachedTamperRenderDistance;
    }

    public static boolean isLatched() {
        return latchedAtShort;
    }

    /**
     * Stores the latch, then asks the handler to apply the effective distance so the change takes
     * effect now. If the handler throws, the latch stays set and the error is swallowed.
     */
    public static void setLatched(boolean locked) {
        latchedAtShort = locked;
        try {
            AlphaRenderDistanceHandler.applyEffectiveRenderDistance();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the latch without calling the handler, so the derived getters can be checked in
     * isolation.
     */
    @VisibleForTesting
    public static void setLatchedForTesting(boolean locked) {
        latchedAtShort = locked;
    }

    /**
     * Cache-only change, so tests can turn off the latch's effect without a loaded spec.
     */
    @VisibleForTesting
    public static void setTamperRenderDistanceForTesting(boolean v) {
        cachedTamperRenderDistance = v;
    }

    public static boolean allowLanPublish() {
        return cachedAllowLanPublish;
    }

    /**
     * As with the other ForTesting setters, the spec is neither read nor written.
     */
    @VisibleForTesting
    public static void setAllowLanPublishForTesting(boolean v) {
        cachedAllowLanPublish = v;
    }

    public static boolean crashEffectEnabled() {
        return cachedCrashEffectEnabled;
    }

    @VisibleForTesting
    public static void setCrashEffectEnabledForTesting(boolean v) {
        cachedCrashEffectEnabled = v;
    }

    public static boolean terminateOnCrash() {
        return cachedTerminateOnCrash;
    }

    @VisibleForTesting
    public static void setTerminateOnCrashForTesting(boolean v) {
        cachedTerminateOnCrash = v;
    }

    public static boolean strangeScreenshotEnabled() {
        return cachedStrangeScreenshotEnabled;
    }

    @VisibleForTesting
    public static void setStrangeScreenshotEnabledForTesting(boolean v) {
        cachedStrangeScreenshotEnabled = v;
    }

    public static boolean suppressMusic() {
        return cachedSuppressMusic;
    }

    @VisibleForTesting
    public static void setSuppressMusicForTesting(boolean v) {
        cachedSuppressMusic = v;
    }

    public static boolean shaderWarningDismissed() {
        return cachedShaderWarningDismissed;
    }

    /**
     * Persists in the same way as setChosenAlphaRenderDistance: the cache is updated at once and
     * the file only when SPEC is loaded, with failures swallowed.
     */
    public static void setShaderWarningDismissed(boolean dismissed) {
        cachedShaderWarningDismissed = dismissed;
        try {
            if (SPEC.isLoaded()) {
                SHADER_WARNING_DISMISSED_VALUE.set(dismissed);
                SPEC.save();
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean menuEffects() {
        return cachedMenuEffects;
    }

    public static boolean betaNotice() {
        return cachedBetaNotice;
    }

    public static boolean staticEffect() {
        return cachedStaticEffect;
    }

    public static boolean staticFalseAlarms() {
        return cachedStaticFalseAlarms;
    }

    public static boolean windowTitle() {
        return cachedWindowTitle;
    }

    public static boolean pauseMenuLine() {
        return cachedPauseMenuLine;
    }

    public static boolean gameSoundMuting() {
        return cachedGameSoundMuting;
    }

    @VisibleForTesting
    public static void setMenuEffectsForTesting(boolean v) {
        cachedMenuEffects = v;
    }

    /**
     * Restores every cached field to its initial value and clears the latch. It does not touch the
     * spec, the saved file or the render-distance handler.
     */
    @VisibleForTesting
    public static void resetState() {
        cachedFogEnabled = true;
        cachedChosenAlphaRenderDistance = DEFAULT_ALPHA_RENDER_DISTANCE;
        cachedOverrideRenderDistance = DEFAULT_OVERRIDE_RENDER_DISTANCE;
        cachedThickenedRatio = DEFAULT_THICKENED_RATIO;
        cachedOriginalRenderDistance = DEFAULT_ORIGINAL_RENDER_DISTANCE;
        cachedTamperRenderDistance = DEFAULT_TAMPER_RENDER_DISTANCE;
        cachedAllowLanPublish = DEFAULT_ALLOW_LAN_PUBLISH;
        cachedCrashEffectEnabled = DEFAULT_CRASH_EFFECT_ENABLED;
        cachedTerminateOnCrash = DEFAULT_TERMINATE_ON_CRASH;
        cachedStrangeScreenshotEnabled = DEFAULT_STRANGE_SCREENSHOT_ENABLED;
        cachedSuppressMusic = DEFAULT_SUPPRESS_MUSIC;
        cachedShaderWarningDismissed = DEFAULT_SHADER_WARNING_DISMISSED;
        cachedMenuEffects = DEFAULT_MENU_EFFECTS;
        cachedBetaNotice = DEFAULT_BETA_NOTICE;
        cachedStaticEffect = DEFAULT_STATIC_EFFECT;
        cachedStaticFalseAlarms = DEFAULT_STATIC_FALSE_ALARMS;
        cachedWindowTitle = DEFAULT_WINDOW_TITLE;
        cachedPauseMenuLine = DEFAULT_PAUSE_MENU_LINE;
        cachedGameSoundMuting = DEFAULT_GAME_SOUND_MUTING;
        latchedAtShort = false;
    }
}
