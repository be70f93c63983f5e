package dev.cysario.notanemptyworld.uef.trigger;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.director.EventDirector;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.registry.EventRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * Central coordinator for trigger-only event dispatch.
 *
 * <p>Door, sleep and home-return triggers are routed through
 * {@link #dispatch(ServerLevel, TriggerCause)}, which tries the events registered
 * for the trigger type on the event director. Trigger starts are never queued:
 * a candidate that cannot start is skipped and the next one is tried.
 *
 * <p>Each dispatch produces a {@link TriggerDispatchReport} with a per-candidate
 * outcome breakdown.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class TriggerDispatcher {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Sleep timer value at which the sleep trigger is evaluated. */
    public static final int SLEEP_TIMER_THRESHOLD = 25;

    /** Default arm expiry in game ticks. */
    public static final long DEFAULT_ARM_EXPIRY_TICKS = 6000L;

    /**
     * Per-player, per-trigger-type last-fire timestamp (server game ticks).
     */
    private static final ConcurrentHashMap<UUID, EnumMap<TriggerType, Long>> LAST_FIRE_TIMES =
            new ConcurrentHashMap<>();

    /** Per-sleeping-player guard so SLEEP_ENTERED is at most 1 check per sleep session. */
    private static final Set<UUID> SLEEP_EVALUATED = ConcurrentHashMap.newKeySet();

    /**
     * Armed triggers: player UUID \u00d7 trigger type \u00d7 expiry game-timestamp.
     * An armed trigger bypasses the debounce and chance roll; the arm is consumed
     * once an event has started.
     */
    private static final ConcurrentHashMap<UUID, ConcurrentHashMap<TriggerType, Long>> ARMED_TRIGGERS =
            new ConcurrentHashMap<>();

    /**
     * Last handled returned-home tick per player, so each new return home
     * yields at most one dispatch attempt.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_HANDLED_HOME_RETURN =
            new ConcurrentHashMap<>();

    private TriggerDispatcher() {
    }

    // ── Trigger Arming ──────────────────────────────────────────────────────

    /**
     * Arm a trigger for a specific player. While armed, the trigger skips the
     * debounce and chance roll. The arm expires once the game time passes
     * {@code expiryGameTime}.
     */
    public static void arm(UUID playerUuid, TriggerType type, long expiryGameTime) {
        // Null ids are ignored rather than rejected, so a caller with no player or type silently
        // arms nothing.
        if (playerUuid == null || type == null) {
            return;
        }
        // A later arm for the same type replaces the earlier expiry rather than extending or
        // keeping the later one.
        ARMED_TRIGGERS
                .computeIfAbsent(playerUuid, u -> new ConcurrentHashMap<>())
                .put(type, expiryGameTime);
    }

    /**
     * Disarm a specific trigger type for the given player.
     * No-op if not armed.
     */
    public static void disarm(UUID playerUuid, TriggerType type) {
        if (playerUuid == null || type == null) {
            return;
        }
        ConcurrentHashMap<TriggerType, Long> map = ARMED_TRIGGERS.get(playerUuid);
        if (map != null) {
            map.remove(type);
        }
    }

    /**
     * True if the given trigger type is armed for the player and the arm
     * has not expired ({@code gameTime <= expiryGameTime}).
     */
    public static boolean isArmed(UUID playerUuid, TriggerType type, long gameTime) {
        if (playerUuid == null || type == null) {
            return false;
        }
        ConcurrentHashMap<TriggerType, Long> map = ARMED_TRIGGERS.get(playerUuid);
        if (map == null) {
            return false;
        }
        Long expiry = map.get(type);
        if (expiry == null) {
            return false;
        }
        // The expiry tick itself still counts as armed; only strictly later ticks expire the arm.
        if (gameTime > expiry) {
            // Lazily drop expired entries.
            map.remove(type, expiry);
            return false;
        }
        return true;
    }

    /**
     * Consume (remove) an armed trigger.
     * @return true if the arm was present and not yet expired (consumed successfully), false otherwise.
     */
    public static boolean consumeArmed(UUID playerUuid, TriggerType type, long gameTime) {
        if (playerUuid == null || type == null) {
            return false;
        }
        ConcurrentHashMap<TriggerType, Long> map = ARMED_TRIGGERS.get(playerUuid);
        if (map == null) {
            return false;
        }
        // The arm is removed even when already expired, so a stale arm is cleaned up and reported
        // as not consumed.
        Long expiry = map.remove(type);
        if (expiry == null) {
            return false;
        }
        return gameTime <= expiry;
    }

    /**
     * Test-only: clear all arms across all players.
     */
    @VisibleForTesting
    public static void clearArmedForTesting() {
        ARMED_TRIGGERS.clear();
    }

    // ── Chance / Debounce ────────────────────────────────────────────────────

    /**
     * True if no fire has been recorded yet, or at least {@code debounceTicks}
     * have passed since the last one.
     */
    public static boolean isDebouncePermitted(long lastFireGameTime, long nowGameTime, int debounceTicks) {
        // A zero or negative timestamp means "never fired"; this is why callers default missing
        // entries to 0L, and it means a real fire at game tick 0 is treated as no fire.
        if (lastFireGameTime <= 0L) {
            return true;
        }
        // Example: last fire at 1000, now 1399, window 400 gives 399 and is blocked; at 1400 it is
        // permitted.
        return (nowGameTime - lastFireGameTime) >= debounceTicks;
    }

    // ── Event Hooks ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Right-click events fire once per hand; limiting to the main hand gives at most one
        // trigger per click.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Do NOT fire the trigger when the player is sneaking.
        if (player.isSecondaryUseActive()) {
            return;
        }
        BlockState state = level.getBlockState(event.getPos());
        if (!(state.getBlock() instanceof DoorBlock door)) {
            return;
        }
        // Doors that cannot be opened by hand (e.g. iron doors) are ignored.
        if (!door.type().canOpenByHand()) {
            return;
        }

        // The state is read before the interaction toggles the door, so an open door means this
        // click is closing it.
        boolean isOpen = state.getValue(DoorBlock.OPEN);
        TriggerType triggerType = isOpen ? TriggerType.DOOR_CLOSED : TriggerType.DOOR_OPENED;
        UUID playerUuid = player.getUUID();
        long gameTime = level.getGameTime();
        // Armed state is read once up front; consumption below uses the same game time, so the arm
        // cannot expire between check and consume.
        boolean armed = isArmed(playerUuid, triggerType, gameTime);

        if (!armed) {
            // Debounce gate.
            EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                    playerUuid, u -> new EnumMap<>(TriggerType.class));
            // EnumMap is not thread-safe, so every read and write of a player's timestamps locks
            // that player's map.
            synchronized (playerTimes) {
                long lastFire = playerTimes.getOrDefault(triggerType, 0L);
                if (!isDebouncePermitted(lastFire, gameTime, triggerType.debounceTicks())) {
                    return;
                }
            }
            // Chance roll \u2014 skip silently on miss, no debounce mark.
            if (level.getRandom().nextDouble() >= triggerType.chance()) {
                return;
            }
        }

        TriggerCause cause = new TriggerCause(triggerType, player, event.getPos(), gameTime);
        TriggerDispatchReport report = dispatch(level, cause);
        // Armed attempts always notify the player, whether or not an event started; the arm stays
        // in place on failure so it can be retried.
        if (armed) {
            if (report.started()) {
                consumeArmed(playerUuid, triggerType, gameTime);
                // An armed trigger is consumed and debounced only once an event has started.
                EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                        playerUuid, u -> new EnumMap<>(TriggerType.class));
                synchronized (playerTimes) {
                    playerTimes.put(triggerType, gameTime);
                }
            }
            notifyArmedPlayer(player, triggerType, report);
            return;
        }
        // The debounce window only starts from a dispatch that actually started an event, not from
        // every permitted attempt.
        if (report.started()) {
            EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                    playerUuid, u -> new EnumMap<>(TriggerType.class));
            synchronized (playerTimes) {
                playerTimes.put(triggerType, gameTime);
            }
        }
    }

    /** Evaluates the sleep and home-return triggers for server players every tick. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            checkSleepTrigger(player);
            checkHomeReturnTrigger(player);
        }
    }

    /**
     * Sleep trigger: evaluated once per sleep session, when the player's sleep
     * timer reaches {@link #SLEEP_TIMER_THRESHOLD}. Arming, debounce and chance
     * roll apply as for the other triggers.
     */
    public static void checkSleepTrigger(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!player.isSleeping()) {
            // Reset the session guard once the player wakes up.
            SLEEP_EVALUATED.remove(player.getUUID());
            return;
        }
        // The guard is added only once the threshold is reached, so an early wake-up leaves
        // nothing to reset.
        if (player.getSleepTimer() < SLEEP_TIMER_THRESHOLD) {
            return;
        }
        // add returns false when the UUID is already present, making this the once-per-session
        // check; the mark is set before debounce and chance, so a failed roll is not retried in
        // the same sleep.
        if (!SLEEP_EVALUATED.add(player.getUUID())) {
            return; // already evaluated this sleep session
        }

        ServerLevel level = player.serverLevel();
        UUID playerUuid = player.getUUID();
        long gameTime = level.getGameTime();
        boolean armed = isArmed(playerUuid, TriggerType.SLEEP_ENTERED, gameTime);

        if (!armed) {
            EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                    playerUuid, u -> new EnumMap<>(TriggerType.class));
            synchronized (playerTimes) {
                long lastFire = playerTimes.getOrDefault(TriggerType.SLEEP_ENTERED, 0L);
                if (!isDebouncePermitted(lastFire, gameTime, TriggerType.SLEEP_ENTERED.debounceTicks())) {
                    return;
                }
            }
            if (level.getRandom().nextDouble() >= TriggerType.SLEEP_ENTERED.chance()) {
                return;
            }
        }

        // Falls back to the player's own block when no sleeping position is recorded.
        BlockPos bedPos = player.getSleepingPos().orElse(player.blockPosition());
        TriggerCause cause = new TriggerCause(TriggerType.SLEEP_ENTERED, player, bedPos, gameTime);
        TriggerDispatchReport report = dispatch(level, cause);
        if (armed) {
            if (report.started()) {
                consumeArmed(playerUuid, TriggerType.SLEEP_ENTERED, gameTime);
                EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                        playerUuid, u -> new EnumMap<>(TriggerType.class));
                synchronized (playerTimes) {
                    playerTimes.put(TriggerType.SLEEP_ENTERED, gameTime);
                }
            }
            notifyArmedPlayer(player, TriggerType.SLEEP_ENTERED, report);
            return;
        }
        if (report.started()) {
            EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                    playerUuid, u -> new EnumMap<>(TriggerType.class));
            synchronized (playerTimes) {
                playerTimes.put(TriggerType.SLEEP_ENTERED, gameTime);
            }
        }
    }

    /**
     * Detect a new returned-home tick for this player from {@link BaseTracker}
     * and convert it into at most one HOME_RETURNED dispatch attempt. The
     * attempt still goes through arming, debounce and chance.
     */
    public static void checkHomeReturnTrigger(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerUuid = player.getUUID();
        long returnedHomeTick = BaseTracker.getInstance().getReturnedHomeTick(playerUuid);
        // Zero or negative means no return home has been recorded for this player.
        if (returnedHomeTick <= 0L) {
            return;
        }
        long handled = LAST_HANDLED_HOME_RETURN.getOrDefault(playerUuid, 0L);
        if (returnedHomeTick <= handled) {
            return; // no new return home since the last handled one
        }
        // The return is marked handled before debounce, chance and dispatch, so a blocked or
        // failed attempt is never retried for the same return.
        LAST_HANDLED_HOME_RETURN.put(playerUuid, returnedHomeTick);

        ServerLevel level = player.serverLevel();
        if (level == null) {
            return;
        }
        long gameTime = level.getGameTime();
        TriggerType triggerType = TriggerType.HOME_RETURNED;
        boolean armed = isArmed(playerUuid, triggerType, gameTime);

        if (!armed) {
            // Debounce gate.
            EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                    playerUuid, u -> new EnumMap<>(TriggerType.class));
            synchronized (playerTimes) {
                long lastFire = playerTimes.getOrDefault(triggerType, 0L);
                if (!isDebouncePermitted(lastFire, gameTime, triggerType.debounceTicks())) {
                    return;
                }
            }
            if (level.getRandom().nextDouble() >= triggerType.chance()) {
                return;
            }
        }

        // The home position may be absent, in which case the cause carries a null position.
        BlockPos confirmedHomePosOrNull = BaseTracker.getInstance()
                .getConfirmedHome(playerUuid)
                .orElse(null);
        TriggerCause cause = new TriggerCause(triggerType, player, confirmedHomePosOrNull, gameTime);
        TriggerDispatchReport report = dispatch(level, cause);
        if (armed) {
            if (report.started()) {
                consumeArmed(playerUuid, triggerType, gameTime);
                EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                        playerUuid, u -> new EnumMap<>(TriggerType.class));
                synchronized (playerTimes) {
                    playerTimes.put(triggerType, gameTime);
                }
            }
            notifyArmedPlayer(player, triggerType, report);
            return;
        }
        if (report.started()) {
            EnumMap<TriggerType, Long> playerTimes = LAST_FIRE_TIMES.computeIfAbsent(
                    playerUuid, u -> new EnumMap<>(TriggerType.class));
            synchronized (playerTimes) {
                playerTimes.put(triggerType, gameTime);
            }
        }
    }

    /** Test-only sender override for {@link #notifyArmedPlayer}. */
    private static volatile BiConsumer<ServerPlayer, Component> messageSenderForTesting = null;

    /**
     * Test-only: override the message sender used by {@link #notifyArmedPlayer}.
     * Pass {@code null} to revert to the real {@link ServerPlayer#sendSystemMessage(Component)} path.
     */
    @VisibleForTesting
    public static void setMessageSenderForTesting(BiConsumer<ServerPlayer, Component> sender) {
        messageSenderForTesting = sender;
    }

    /**
     * Format a human-readable notification string for an armed trigger dispatch.
     * Suitable for inclusion in a player system message or test assertion.
     */
    public static String formatArmedNotification(TriggerType type, TriggerDispatchReport report) {
        String typeName = type.name().toLowerCase(Locale.ROOT);
        String details = formatReport(report);
        // A null report is treated as not started, so the message says the trigger stays armed.
        String outcomeSuffix = (report != null && report.started())
                ? "Arm consumed."
                : "Trigger remains armed.";
        return "Trigger '" + typeName + "': " + details + ". " + outcomeSuffix;
    }

    /**
     * Send an armed-trigger notification to the player showing the trigger type,
     * the dispatch report details, and whether the arm was consumed.
     */
    private static void notifyArmedPlayer(ServerPlayer player, TriggerType type, TriggerDispatchReport report) {
        if (player == null) {
            return;
        }
        String message = formatArmedNotification(type, report);
        Component component = Component.literal(message);
        // The field is read twice; clearing it from another thread between the check and the call
        // could pass null to accept.
        if (messageSenderForTesting != null) {
            messageSenderForTesting.accept(player, component);
        } else {
            player.sendSystemMessage(component);
        }
    }

    // ── Report Formatting ───────────────────────────────────────────────────

    /**
     * Format a {@link TriggerDispatchReport} as a human-readable per-candidate
     * breakdown string suitable for player messages and logging.
     */
    public static String formatReport(TriggerDispatchReport report) {
        if (report == null) {
            return "UNKNOWN";
        }
        if (report.candidateResults().isEmpty()) {
            // With no candidates, the overall result alone explains why nothing started, for
            // example NO_DIRECTOR or NO_EVENTS_REGISTERED.
            return report.overallResult().name();
        }
        return report.candidateResults().stream()
                .map(cr -> {
                    String s = cr.eventId().getPath() + ": " + cr.result().name();
                    if (cr.detail() != null && !cr.detail().isBlank()) {
                        s += " (" + cr.detail() + ")";
                    }
                    return s;
                })
                .collect(Collectors.joining(", "));
    }

    /** Prune tracking state for players who log out to prevent leaks. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears all per-player state so a returning player starts with no debounce, no arms and
        // no handled home-return tick.
        if (event.getEntity() != null) {
            UUID uuid = event.getEntity().getUUID();
            LAST_FIRE_TIMES.remove(uuid);
            SLEEP_EVALUATED.remove(uuid);
            ARMED_TRIGGERS.remove(uuid);
            LAST_HANDLED_HOME_RETURN.remove(uuid);
        }
    }

    // ── Core Dispatch ────────────────────────────────────────────────────────

    /**
     * Try to start one of the events registered for the cause's trigger type.
     *
     * <p>When player arcs are in use, the destination director is the cause
     * player's arc director ({@link EventDirectorManager#arcFor}); otherwise it
     * is the level's shared director.
     *
     * <p>Ordered trigger types (see {@link TriggerRegistry#isOrdered}) try their
     * candidates in registration order; other types are shuffled. The first
     * candidate that starts wins; failures fall through to the next candidate.
     * If no candidate starts, nothing is queued or retried later.
     */
    public static TriggerDispatchReport dispatch(ServerLevel level, TriggerCause cause) {
        if (level == null || cause == null) {
            return new TriggerDispatchReport(TriggerStartResult.NO_DIRECTOR, List.of());
        }
        // With player arcs in use a director is always produced, so the NO_DIRECTOR result below
        // only arises from the shared-director path.
        Optional<EventDirector> directorOpt = EventDirectorManager.usesPlayerArcs(level.getServer())
                ? Optional.of(EventDirectorManager.arcFor(level, cause.player().getUUID()))
                : EventDirectorManager.getDirector(level);
        if (directorOpt.isEmpty()) {
            return new TriggerDispatchReport(TriggerStartResult.NO_DIRECTOR, List.of());
        }
        EventDirector director = directorOpt.get();

        // Copied into a mutable list because the registry returns an unmodifiable list and it is
        // shuffled in place below.
        List<ResourceLocation> eventIds = new ArrayList<>(TriggerRegistry.getEventsFor(cause.type()));
        if (eventIds.isEmpty()) {
            return new TriggerDispatchReport(TriggerStartResult.NO_EVENTS_REGISTERED, List.of());
        }
        // Ordered trigger types (sleep, home-return) keep registration order;
        // unordered types (doors) shuffle for load balance.
        if (!TriggerRegistry.isOrdered(cause.type())) {
            Util.shuffle(eventIds, level.getRandom());
        }

        List<TriggerDispatchReport.CandidateResult> candidateResults = new ArrayList<>();
        // Ends as the last candidate's result, or STARTED for the one that started; it stays
        // NO_EVENTS_REGISTERED only if the loop never runs.
        TriggerStartResult overallResult = TriggerStartResult.NO_EVENTS_REGISTERED;

        for (ResourceLocation id : eventIds) {
            WorldEvent candidate = EventRegistry.create(id);
            if (candidate == null) {
                candidateResults.add(new TriggerDispatchReport.CandidateResult(id,
                        TriggerStartResult.NULL_CANDIDATE, null));
                overallResult = TriggerStartResult.NULL_CANDIDATE;
                continue;
            }
            TriggerStartResult result = director.tryStartTriggered(candidate, cause);
            // Capture contextual details for the report.
            String detail = null;
            if (result == TriggerStartResult.CANNOT_START) {
                // The server-config check is made only to label the report; the director has
                // already decided the outcome.
                if (ServerConfig.isEventDisabled(id)) {
                    detail = "disabled in server config";
                } else {
                    // The reason comes from the candidate's own start check.
                    detail = candidate.getCanStartFailureReason();
                }
            } else if (result.started()) {
                detail = "duration " + candidate.plannedDurationTicks() + "t";
            }
            candidateResults.add(new TriggerDispatchReport.CandidateResult(id, result, detail));
            // On failure the overall result is whichever candidate was tried last, so earlier
            // failure reasons appear only in the per-candidate list.
            overallResult = result;
            if (result.started()) {
                break;
            }
        }

        TriggerDispatchReport report = new TriggerDispatchReport(overallResult, candidateResults);

        // Per-candidate debug logging.
        if (cause.player() != null) {
            LOGGER.debug("Trigger '{}' dispatched for player {}: {}",
                    cause.type().name().toLowerCase(Locale.ROOT),
                    cause.player().getUUID(),
                    formatReport(report));
        } else {
            LOGGER.debug("Trigger '{}' dispatched: {}",
                    cause.type().name().toLowerCase(Locale.ROOT),
                    formatReport(report));
        }

        return report;
    }

    // ── Test helpers ────────────────────────────────────────────────────────

    /** Test-only: clear all debounce timestamps, sleep guards, and arm state. */
    @VisibleForTesting
    public static void clearDebounceForTesting() {
        LAST_FIRE_TIMES.clear();
        SLEEP_EVALUATED.clear();
        ARMED_TRIGGERS.clear();
        LAST_HANDLED_HOME_RETURN.clear();
        // Also restores the real message path so a test sender cannot leak into later tests.
        messageSenderForTesting = null;
    }

    /** Test-only: check whether a player's sleep has been evaluated this session. */
    @VisibleForTesting
    public static boolean isSleepEvaluatedForTesting(UUID playerUuid) {
        return SLEEP_EVALUATED.contains(playerUuid);
    }

    /** Test-only: get the last-fire timestamp for a player and trigger type. */
    @VisibleForTesting
    public static Long getLastFireTimeForTesting(UUID playerUuid, TriggerType type) {
        EnumMap<TriggerType, Long> map = LAST_FIRE_TIMES.get(playerUuid);
        // Null means no fire has been recorded, as distinct from a stored timestamp.
        return map != null ? map.get(type) : null;
    }

    /** Test-only: set the last-fire timestamp for a player and trigger type. */
    @VisibleForTesting
    public static void setLastFireTimeForTesting(UUID playerUuid, TriggerType type, long time) {
        LAST_FIRE_TIMES.computeIfAbsent(playerUuid, u -> new EnumMap<>(TriggerType.class)).put(type, time);
    }
}
