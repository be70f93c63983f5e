package dev.cysario.notanemptyworld.uef.lan;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;

/**
 * Decision and display helpers for the lan_exposure event: the nightly trigger
 * window, the trigger guard and the phantom player's name and profile.
 */
public final class LanExposureLogic {

    // ── Tick constants ────────────────────────────────────────────────────────

    /** Night begins at 13000 ticks within each Minecraft day (dayTime mod 24000). */
    public static final long NIGHT_START_TICKS = 13000L;

    /** Night ends at 23000; the trigger window closes here. */
    public static final long NIGHT_END_TICKS = 23000L;

    /**
     * Earliest point within a night (dayTime mod 24000) that the trigger window can open.
     * Gives ~1000 ticks (~50 s) of guaranteed dark time before a possible trigger.
     */
    public static final long MIN_NIGHT_TRIGGER_TICKS = NIGHT_START_TICKS + 1000L;

    /**
     * Latest point within a night that the trigger window can open.
     * Leaves at least 5 000 ticks before the night ends.
     */
    public static final long MAX_NIGHT_TRIGGER_TICKS = NIGHT_END_TICKS - 5000L;

    /**
     * Delay in ticks before the phantom player entry is removed again.
     * 15 ticks ≈ 750 ms.
     */
    public static final int REMOVAL_DELAY_TICKS = 15;

    /**
     * Fallback removal timeout in ticks.
     * 600 ticks = 30 seconds.
     */
    public static final int FALLBACK_TIMEOUT_TICKS = 600;

    /**
     * Minimum game time (ticks since world creation) before any trigger is allowed.
     * Prevents the event from firing during the first moments of a new world.
     */
    public static final long MIN_GAME_TIME_TICKS = 18000L;

    // ── Invariant UUID ────────────────────────────────────────────────────────

    /**
     * Stable, invariant UUID for the phantom player.
     * Computed as {@code UUIDUtil.createOfflinePlayerUUID("notanemptyworld:phantom")},
     * equivalent to UUIDUtil.createOfflinePlayerUUID(PHANTOM_NAME).
     */
    public static final UUID PHANTOM_UUID = UUIDUtil.createOfflinePlayerUUID("notanemptyworld:phantom");

    /**
     * The colon-delimited namespace string embedded in {@link #PHANTOM_UUID}.
     * Not a real Minecraft username — only used for UUID derivation.
     */
    public static final String PHANTOM_NAME = "notanemptyworld:phantom";

    // ── Default server port ───────────────────────────────────────────────────

    /** Minecraft's default server port. */
    public static final int DEFAULT_PORT = 25565;

    // ── Private constructor — this is a utility class ─────────────────────────

    private LanExposureLogic() {}

    // ── Trigger window ────────────────────────────────────────────────────────

    /**
     * Returns the deterministic trigger time for this event attempt.
     *
     * The same dayTime always produces the same answer, making the trigger
     * decision reproducible for testing. The window shifts each in-game day
     * via a hash of the day index, so the event does not fire at the same time
     * every night.
     *
     * @param dayTime Server world day time in ticks.
     * @return Trigger time in the range [14000L, 18000L].
     */
    public static long resolveNightTriggerTime(long dayTime) {
        // Compute which Minecraft day we are in (0-indexed).
        long dayIndex = Math.floorDiv(dayTime, 24000L);

        // Hash the day index to produce a pseudo-random offset in [0, window].
        // Using the Knuth multiplicative hash constant for good bit dispersion.
        long hash = dayIndex * 6364136223846793005L + 1442695040888963407L;
        // Window is 18000 - 14000 = 4000 ticks; adding 1 to it below makes the offset range
        // inclusive, so the result spans 14000 through 18000.
        long window = MAX_NIGHT_TRIGGER_TICKS - MIN_NIGHT_TRIGGER_TICKS; // 4000
        // floorMod keeps the offset non-negative even when the multiply overflows to a negative
        // hash or dayTime is negative. For day 0 the hash is the additive constant alone, so the
        // result is a fixed point in the window.
        long offset = Math.floorMod(hash, window + 1L);

        // The result is a position within a day, not an absolute dayTime, and is compared against
        // dayTime mod 24000.
        return MIN_NIGHT_TRIGGER_TICKS + offset;
    }

    // ── Trigger decision ──────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the lan_exposure event should fire.
     *
     * All guard conditions must be met:
     * <ol>
     *   <li>{@code configAllowed} — the event is allowed by its config.</li>
     *   <li>{@code isSingleplayer} — the world is singleplayer.</li>
     *   <li>{@code !isAlreadyPublished} — the phantom entry is not already published.</li>
     *   <li>{@code !alreadyFired} — the event has not already triggered.</li>
     *   <li>{@code gameTime >= MIN_GAME_TIME_TICKS} — new worlds are not immediately affected.</li>
     *   <li>The time-in-day falls within the trigger window for tonight.</li>
     * </ol>
     *
     * @param configAllowed     True if the config allows the event.
     * @param isSingleplayer    True if the server is a singleplayer world.
     * @param isAlreadyPublished True if the phantom entry is currently published.
     * @param alreadyFired      True if the event has already fired.
     * @param gameTime          Server world game time in ticks.
     * @param dayTime           Server world day time in ticks (used for trigger window).
     * @return True if the event should trigger.
     */
    public static boolean shouldTrigger(
            boolean configAllowed,
            boolean isSingleplayer,
            boolean isAlreadyPublished,
            boolean alreadyFired,
            long gameTime,
            long dayTime) {
        // The trigger time is derived from the same dayTime, so every tick of one day sees the
        // same threshold.
        return shouldTrigger(configAllowed, isSingleplayer, isAlreadyPublished, alreadyFired, gameTime, dayTime,
                resolveNightTriggerTime(dayTime));
    }

    /**
     * Test-friendly overload with an explicit {@code nightTriggerTime} (position within the day).
     *
     * @see #shouldTrigger(boolean, boolean, boolean, boolean, long, long)
     * @param nightTriggerTime One of the trigger times returned by {@link #resolveNightTriggerTime(long)}.
     */
    public static boolean shouldTrigger(
            boolean configAllowed,
            boolean isSingleplayer,
            boolean isAlreadyPublished,
            boolean alreadyFired,
            long gameTime,
            long dayTime,
            long nightTriggerTime) {
        // Cheap boolean guards run first, so no time arithmetic happens when the event is disabled
        // or already done.
        if (!configAllowed)        return false;
        if (!isSingleplayer)       return false;
        if (isAlreadyPublished)    return false;
        if (alreadyFired)          return false;
        // gameTime counts since world creation and is separate from dayTime, so changing dayTime
        // does not get past this guard.
        if (gameTime < MIN_GAME_TIME_TICKS) return false;

        // floorMod keeps timeInDay in [0, 24000) even for negative dayTime.
        long timeInDay = Math.floorMod(dayTime, 24000L);
        // Half-open range: it fires from the trigger time up to 22999. A passed nightTriggerTime
        // at or above 23000 never fires.
        return timeInDay >= nightTriggerTime && timeInDay < NIGHT_END_TICKS;
    }

    // ── Visual ────────────────────────────────────────────────────────────────

    /**
     * Resolves the effective display-name length from {@code playerName}, falling back
     * to a length of 8 when the name is null or empty.
     *
     * @param playerName Raw player name (may be null or empty).
     * @return Effective length.
     */
    public static int resolveNameLength(String playerName) {
        if (playerName == null || playerName.isEmpty()) {
            // 8 is used only when the name is null or empty; a real name of any other length keeps
            // its own length.
            return 8; // placeholder width so the entity does not look invisible
        }
        return playerName.length();
    }

    /**
     * Builds the placeholder string of length max(1, {@code length}).
     * Every character is the literal letter 'k'.
     *
     * @param length Desired visual width.
     * @return 1+ 'k' characters, never empty.
     */
    public static String createPlaceholder(int length) {
        // The floor of 1 keeps the string non-empty when the length is zero or negative.
        return "k".repeat(Math.max(1, length));
    }

    /**
     * Produces the obfuscated display-name component for the entity's custom name.
     * The style is {@link ChatFormatting#OBFUSCATED}, which renders as random
     * character scrambling.
     *
     * @param playerName Raw name used to derive the placeholder width.
     * @return A {@link Component} with {@code OBFUSCATED} style applied.
     */
    public static Component createObfuscatedDisplayName(String playerName) {
        int length = resolveNameLength(playerName);
        String placeholder = createPlaceholder(length);
        // Only the length of the real name carries over; its characters never reach the component.
        return Component.literal(placeholder)
                .withStyle(ChatFormatting.OBFUSCATED);
    }

    // ── Synthesized profile ───────────────────────────────────────────────────

    /**
     * Creates the synthesized {@link GameProfile} for the phantom player.
     *
     * <p>Invariants:</p>
     * <ul>
     *   <li>UUID is always {@link #PHANTOM_UUID} (stable, derived from namespace).</li>
     *   <li>Name is a 'k' placeholder with the length from {@link #resolveNameLength(String)}.</li>
     * </ul>
     *
     * @param playerName Raw real player name; may be null or empty.
     * @return A {@link GameProfile} with the invariant UUID and placeholder name.
     */
    public static GameProfile createPhantomProfile(String playerName) {
        int length = resolveNameLength(playerName);
        String placeholder = createPlaceholder(length);
        // The UUID ignores playerName, so every phantom profile shares one identity however long
        // the name is.
        return new GameProfile(PHANTOM_UUID, placeholder);
    }
}
