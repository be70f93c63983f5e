/*
 * Registers the op-level-2 `/uef` Brigadier command tree and implements each branch as a static
 * handler. Most handlers first pick an `EventDirector` through `commandDirector`. They then read
 * or change its saved data, the `BaseTracker` singleton or the `TriggerDispatcher`, or they create
 * Watcher entities in the source's level. Results go back through `sendSuccess` or `sendFailure`,
 * and each handler's int return becomes the Brigadier command result. Only some handlers are gated
 * by `requireDebugLogging`. The fog debug command keeps per-player tasks in a static concurrent
 * map; `onServerTick` refreshes and expires them, and `onServerStopping` clears them.
 */
package dev.cysario.notanemptyworld.uef.command;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.cysario.notanemptyworld.client.crash.WindowRampMath;
import dev.cysario.notanemptyworld.config.CommonConfig;
import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.network.FogOverridePayload;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.network.RenderDistanceLatchServer;
import dev.cysario.notanemptyworld.network.ServerCrashProtection;
import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.UefActs;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.director.EventDirector;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.director.EventEligibility;
import dev.cysario.notanemptyworld.uef.impl.BedrockDoorEvent;
import dev.cysario.notanemptyworld.uef.impl.BehindYouEvent;
import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;
import dev.cysario.notanemptyworld.uef.impl.WatcherSightingEvent;
import dev.cysario.notanemptyworld.uef.persistence.BedGoneSavedData;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.registry.EventRegistry;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.trigger.TriggerDispatchReport;
import dev.cysario.notanemptyworld.uef.trigger.TriggerDispatcher;
import dev.cysario.notanemptyworld.uef.trigger.TriggerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "notanemptyworld")
public final class UEFCommands {

    /**
     * Suggests each `TriggerType` constant name in lower case. `resolveTriggerType` matches names
     * case-insensitively, so every suggestion resolves. The extra aliases it accepts, such as
     * `door` or `sleep`, are not offered here.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_TRIGGER_TYPES = (context, builder) ->
            SharedSuggestionProvider.suggest(
                    Arrays.stream(TriggerType.values())
                            .map(t -> t.name().toLowerCase(Locale.ROOT)),
                    builder
            );

    /**
     * Offers every registered event id from `EventRegistry`, whether or not the event could start
     * right now. `startEvent` reports the refusal reason when it cannot.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ALL_EVENTS = (context, builder) ->
            SharedSuggestionProvider.suggestResource(
                    EventRegistry.getAllConfigs().stream().map(EventConfig::id),
                    builder
            );

    /**
     * Builds stop suggestions from the director that `commandDirector` picks, so with player arcs
     * only the invoking player's active events appear. The exclusive event, if any, comes first,
     * followed by the concurrent events in the director's order.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ACTIVE_EVENTS = (context, builder) ->
            Optional.of(commandDirector(context.getSource()))
                    .map(director -> {
                        List<ResourceLocation> active = new ArrayList<>();
                        WorldEvent ex = director.getExclusiveEvent();
                        if (ex != null) active.add(ex.config().id());
                        for (WorldEvent c : director.getConcurrentEvents()) {
                            active.add(c.config().id());
                        }
                        return SharedSuggestionProvider.suggestResource(active.stream(), builder);
                    })
                    .orElseGet(builder::buildFuture);
    /**
     * Fallback hold for `/uef fog <intensity>` when no seconds argument is given. `setFogDebug`
     * turns seconds into ticks by multiplying by 20, so 5 becomes 100 ticks.
     */
    private static final int DEFAULT_FOG_DEBUG_SECONDS = 5;

    /**
     * Private constructor: every member is static and the bus only needs the static handlers.
     */
    private UEFCommands() {}

    // ── shared gate ──────────────────────────────────────────────────────────

    /**
     * Debug commands are gated behind the common config's {@code debug_logging} flag.
     * With it off they refuse even for op 2.
     * {@code /uef arc} and {@code /uef home} are not gated: they are read-only.
     */
    public static boolean requireDebugLogging(CommandSourceStack source) {
        // Callers return 0 as soon as this is false, so the failure message is the only output of
        // a refused command. Of the handlers here, `start`, `stop`, `stopall`, `arc reset`,
        // `watchertest` and `bedrockhall go` and `back` call this gate. The other subcommands run
        // for any op-level-2 source whatever the flag is.
        if (CommonConfig.debugLogging()) {
            return true;
        }
        source.sendFailure(
                Component.literal("This command needs debug_logging = true in the common config."));
        return false;
    }

    // ── Registration ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Forwards the dispatcher to `register`, which is public so the same tree can also be
        // built on a dispatcher outside the event.
        register(event.getDispatcher());
    }

    /**
     * Builds the entire tree in one `dispatcher.register` call. Every numeric argument has a
     * Brigadier range, so handlers only ever see values inside it: spawn distance 1..512,
     * watchertest count 1..32, appearance 0..9, fog intensity 0..1, fog seconds 1..3600, crash
     * durationMs 100..5000, absence seconds 0..86400 and sightings 0..100. Progression values are
     * any long.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The `requires` check at the root applies to every child, so each subcommand needs
        // permission level 2. Bare `/uef` runs `showInfo`, the same as `/uef info`. `/uef stop`
        // without an id and `/uef stopall` both run `stopAllEvents`. `/uef watchertest <count>`
        // with no mode behaves like `dry`. `/uef crash` defaults to 1400 ms, and the `real`
        // literal passes `terminate = true`.
        dispatcher.register(
                Commands.literal("uef")
                        .requires(source -> source.hasPermission(2))

                        .executes(ctx -> showInfo(ctx.getSource()))

                        .then(Commands.literal("start")
                                .then(Commands.argument("event", ResourceLocationArgument.id())
                                        .suggests(SUGGEST_ALL_EVENTS)
                                        .executes(ctx -> startEvent(ctx.getSource(), ResourceLocationArgument.getId(ctx, "event")))
                                )
                        )

                        .then(Commands.literal("stop")
                                .executes(ctx -> stopAllEvents(ctx.getSource()))
                                .then(Commands.argument("event", ResourceLocationArgument.id())
                                        .suggests(SUGGEST_ACTIVE_EVENTS)
                                        .executes(ctx -> stopEvent(ctx.getSource(), ResourceLocationArgument.getId(ctx, "event")))
                                )
                        )

                        .then(Commands.literal("stopall")
                                .executes(ctx -> stopAllEvents(ctx.getSource()))
                        )

                        .then(Commands.literal("info")
                                .executes(ctx -> showInfo(ctx.getSource()))
                        )

                        .then(Commands.literal("trigger")
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests(SUGGEST_TRIGGER_TYPES)
                                        .executes(ctx -> triggerEvent(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type")
                                        ))
                                )
                        )

                        .then(Commands.literal("arm")
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests(SUGGEST_TRIGGER_TYPES)
                                        .executes(ctx -> armTrigger(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type")
                                        ))
                                )
                        )

                        .then(Commands.literal("clearcooldowns")
                                .executes(ctx -> clearCooldowns(ctx.getSource()))
                        )

                        .then(Commands.literal("spawnwatcher")
                                .executes(ctx -> spawnWatcherDebug(ctx.getSource(), null))
                                .then(Commands.argument("distance", DoubleArgumentType.doubleArg(1.0, 512.0))
                                        .executes(ctx -> spawnWatcherDebug(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "distance")))
                                )
                        )

                        // Samples Watcher spawn candidates and reports each one; nothing is
                        // placed unless "spawn" is given. Gated on debug_logging.
                        .then(Commands.literal("watchertest")
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 32))
                                        .executes(ctx -> watcherTest(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                false))
                                        .then(Commands.literal("dry")
                                                .executes(ctx -> watcherTest(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                        false)))
                                        .then(Commands.literal("spawn")
                                                .executes(ctx -> watcherTest(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                        true)))
                                )
                        )

                        .then(Commands.literal("staticwatcher")
                                .executes(ctx -> spawnStaticWatcher(ctx.getSource(), 0))
                                .then(Commands.argument("appearance", IntegerArgumentType.integer(0, 9))
                                        .executes(ctx -> spawnStaticWatcher(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "appearance")))
                                )
                        )

                        // Discards every WatcherEntity in the source's level, including
                        // event-owned ones.
                        .then(Commands.literal("clearwatchers")
                                .executes(ctx -> clearWatchers(ctx.getSource()))
                        )

                        .then(Commands.literal("fog")
                                .then(Commands.argument("intensity", FloatArgumentType.floatArg(0.0f, 1.0f))
                                        .executes(ctx -> setFogDebug(
                                                ctx.getSource(),
                                                FloatArgumentType.getFloat(ctx, "intensity"),
                                                DEFAULT_FOG_DEBUG_SECONDS
                                        ))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                                .executes(ctx -> setFogDebug(
                                                        ctx.getSource(),
                                                        FloatArgumentType.getFloat(ctx, "intensity"),
                                                        IntegerArgumentType.getInteger(ctx, "seconds")
                                                ))
                                        )
                                )
                        )

                        .then(Commands.literal("progression")
                                .executes(ctx -> showProgression(ctx.getSource()))
                                .then(Commands.argument("value", LongArgumentType.longArg())
                                        .executes(ctx -> setProgression(ctx.getSource(), LongArgumentType.getLong(ctx, "value")))
                                )
                        )

                        // Act awareness: the current arc position and a roll call of which
                        // events the arc would allow right now. The report itself is read-only
                        // and not debug-gated.
                        .then(Commands.literal("arc")
                                .executes(ctx -> showArc(ctx.getSource()))
                                .then(Commands.literal("reset")
                                        .executes(ctx -> resetArc(ctx.getSource(), true))
                                        .then(Commands.literal("noquiet")
                                                .executes(ctx -> resetArc(ctx.getSource(), false)))
                                )
                        )

                        .then(Commands.literal("sightings")
                                .executes(ctx -> showSightings(ctx.getSource()))
                                .then(Commands.argument("count", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> setSightings(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))
                                )
                        )

                        .then(Commands.literal("lanreset")
                                .executes(ctx -> resetLan(ctx.getSource()))
                        )

                        .then(Commands.literal("latchreset")
                                .executes(ctx -> resetLatch(ctx.getSource()))
                        )

                        .then(Commands.literal("crash")
                                .executes(ctx -> triggerCrash(ctx.getSource(), 1400, false))
                                .then(Commands.literal("real")
                                        .executes(ctx -> triggerCrash(ctx.getSource(), 1400, true))
                                )
                                .then(Commands.argument("durationMs", IntegerArgumentType.integer(100, 5000))
                                        .executes(ctx -> triggerCrash(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "durationMs"),
                                                false
                                        ))
                                        .then(Commands.literal("real")
                                                .executes(ctx -> triggerCrash(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "durationMs"),
                                                        true
                                                ))
                                        )
                                )
                        )

                        .then(Commands.literal("home")
                                .executes(ctx -> showHome(ctx.getSource()))
                        )

                        .then(Commands.literal("behindyoureset")
                                .executes(ctx -> resetBehindYou(ctx.getSource()))
                        )

                        .then(Commands.literal("strangescreenshotreset")
                                .executes(ctx -> resetStrangeScreenshot(ctx.getSource()))
                        )

                        .then(Commands.literal("behindyousetup")
                                .executes(ctx -> setupBehindYou(ctx.getSource()))
                        )

                        .then(Commands.literal("sethome")
                                .executes(ctx -> setHome(ctx.getSource()))
                        )

                        .then(Commands.literal("unpinhome")
                                .executes(ctx -> unpinHome(ctx.getSource()))
                        )

                        .then(Commands.literal("absence")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 86400))
                                        .executes(ctx -> setAbsence(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))
                                )
                        )

                        .then(Commands.literal("bedrockhall")
                                .then(Commands.literal("go")
                                        .executes(ctx -> bedrockHallGo(ctx.getSource())))
                                .then(Commands.literal("back")
                                        .executes(ctx -> bedrockHallBack(ctx.getSource())))
                        )
        );
    }

    /**
     * Parses a {@link TriggerType} from a string, resolving aliases case-insensitively.
     * Recognized aliases: {@code "door"} → DOOR_OPENED;
     * {@code "door_closed"} / {@code "close"} / {@code "closed"} → DOOR_CLOSED;
     * {@code "sleep"} → SLEEP_ENTERED; {@code "home_returned"} / {@code "homereturn"} → HOME_RETURNED.
     *
     * @return the matching {@link TriggerType}, or {@code null} if unrecognized.
     */
    public static TriggerType resolveTriggerType(String rawType) {
        // A null input returns null before the loop. Each constant is tested first against its own
        // name, ignoring case, and then against its aliases. For example, `CLOSE` skips
        // `DOOR_OPENED` and matches the alias check on the `DOOR_CLOSED` iteration.
        if (rawType == null) return null;
        for (TriggerType type : TriggerType.values()) {
            if (type.name().equalsIgnoreCase(rawType)) return type;
            if (type == TriggerType.DOOR_OPENED && rawType.equalsIgnoreCase("door")) return type;
            if (type == TriggerType.DOOR_CLOSED
                    && (rawType.equalsIgnoreCase("door_closed")
                        || rawType.equalsIgnoreCase("close")
                        || rawType.equalsIgnoreCase("closed"))) return type;
            if (type == TriggerType.SLEEP_ENTERED && rawType.equalsIgnoreCase("sleep")) return type;
            if (type == TriggerType.HOME_RETURNED
                    && (rawType.equalsIgnoreCase("home_returned") || rawType.equalsIgnoreCase("homereturn"))) return type;
        }
        // Only reached when neither a name nor an alias matched. Both callers turn this null into
        // a failure that lists the valid names.
        return null;
    }

    /**
     * Dispatches a trigger of the given type for the executing player. Resolves the trigger type
     * via {@link #resolveTriggerType(String)}, synthesizes a minimal {@link TriggerCause}
     * (nearby door, bed pos for sleep, confirmed home for home-returned), and calls
     * {@link TriggerDispatcher#dispatch}. Fails with a message when the source is not a player,
     * the type is unknown, or no door is found for a door trigger.
     */
    static int triggerEvent(CommandSourceStack source, String rawType) {
        // `getPlayerOrException` throws `CommandSyntaxException` for non-player sources such as
        // the console or a command block. That failure is reported and the handler returns 0
        // before any trigger work is done.
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }

        TriggerType triggerType = resolveTriggerType(rawType);
        if (triggerType == null) {
            // The list of valid types shows only the lower-cased enum names, not the aliases
            // `resolveTriggerType` also accepts.
            String valid = Arrays.stream(TriggerType.values())
                    .map(t -> t.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(", "));
            source.sendFailure(Component.literal("Unknown trigger type: '" + rawType + "'. Valid types: " + valid));
            return 0;
        }

        ServerLevel level = source.getLevel();
        // A switch expression over an enum has to cover every constant. Adding a `TriggerType`
        // constant stops this from compiling until a synthesizer case is added here.
        TriggerCause cause = switch (triggerType) {
            case DOOR_OPENED -> synthesizeDoorOpenedCause(player, level);
            case DOOR_CLOSED -> synthesizeDoorClosedCause(player, level);
            case SLEEP_ENTERED -> synthesizeSleepEnteredCause(player, level);
            case HOME_RETURNED -> synthesizeHomeReturnedCause(player, level);
        };

        // The player and level are non-null at this point. Sleep and home causes return null only
        // for null arguments, so in practice a null cause comes from a door type finding no door.
        // The else branch is a generic fallback.
        if (cause == null) {
            if (triggerType == TriggerType.DOOR_OPENED || triggerType == TriggerType.DOOR_CLOSED) {
                source.sendFailure(Component.literal("No door found within reach or nearby."));
            } else {
                source.sendFailure(Component.literal("Failed to synthesize trigger cause for: " + triggerType.name().toLowerCase(Locale.ROOT)));
            }
            return 0;
        }

        // The outcome depends only on `report.started()`. The formatted report is sent in both
        // cases, as a broadcast success that returns 1 or as a failure that returns 0.
        TriggerDispatchReport report = TriggerDispatcher.dispatch(level, cause);
        if (report.started()) {
            source.sendSuccess(
                    () -> Component.literal("Trigger '" + rawType + "' dispatched: " + TriggerDispatcher.formatReport(report)),
                    true
            );
            return 1;
        } else {
            source.sendFailure(Component.literal("Trigger '" + rawType + "' rejected: " + TriggerDispatcher.formatReport(report)));
            return 0;
        }
    }

    /**
     * Arms a trigger for the next occurrence. Resolves the trigger type via {@link #resolveTriggerType(String)},
     * calls {@link TriggerDispatcher#arm(UUID, TriggerType, long)} with a 6000-tick (300-second) expiring
     * arming, and sends a success message. Fails with a message when the source is not a player or the
     * type is unknown.
     */
    static int armTrigger(CommandSourceStack source, String rawType) {
        // Uses the same player check and type resolution as `triggerEvent`. Arming synthesizes no
        // cause and does not dispatch anything now.
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }

        TriggerType triggerType = resolveTriggerType(rawType);
        if (triggerType == null) {
            String valid = Arrays.stream(TriggerType.values())
                    .map(t -> t.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(", "));
            source.sendFailure(Component.literal("Unknown trigger type: '" + rawType + "'. Valid types: " + valid));
            return 0;
        }

        ServerLevel level = source.getLevel();
        // The expiry is an absolute game time: the current level game time plus
        // `DEFAULT_ARM_EXPIRY_TICKS`. For example, arming at game time 10,000 expires at 10,000
        // plus that constant.
        long expiryGameTime = level.getGameTime() + TriggerDispatcher.DEFAULT_ARM_EXPIRY_TICKS;

        TriggerDispatcher.arm(player.getUUID(), triggerType, expiryGameTime);
        source.sendSuccess(
                () -> Component.literal("Armed trigger '" + triggerType.name().toLowerCase(Locale.ROOT)
                        + "' for next occurrence (expires in 300s)."),
                true
        );
        return 1;
    }

    /**
     * Synthesizes a {@link TriggerType#HOME_RETURNED} cause: actor = player,
     * blockPos = the player's confirmed home position (or {@code null}), gameTime = level's
     * current game time. If no confirmed home exists, {@code blockPos} is {@code null} but the
     * cause is still returned.
     *
     * @return a {@link TriggerCause}, or {@code null} if {@code player} or {@code level} is null.
     */
    public static TriggerCause synthesizeHomeReturnedCause(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return null;
        }
        // Takes the confirmed home from the `BaseTracker` singleton, keyed by player UUID. When
        // there is none, `orElse(null)` still lets the cause be built with a null block position.
        BlockPos homePos = BaseTracker.getInstance()
                .getConfirmedHome(player.getUUID())
                .orElse(null);
        return new TriggerCause(TriggerType.HOME_RETURNED, player, homePos, level.getGameTime());
    }

    /**
     * Synthesizes a {@link TriggerType#SLEEP_ENTERED} cause: actor = player,
     * blockPos = the player's sleeping bed position (or {@code player.blockPosition()} as fallback),
     * gameTime = level's current game time.
     *
     * @return a {@link TriggerCause}, or {@code null} if {@code player} or {@code level} is null.
     */
    public static TriggerCause synthesizeSleepEnteredCause(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return null;
        }
        // `getSleepingPos` is empty while the player is awake, which is the usual state when
        // running this command. The cause then falls back to the player's current block position.
        BlockPos bedPos = player.getSleepingPos().orElse(player.blockPosition());
        return new TriggerCause(TriggerType.SLEEP_ENTERED, player, bedPos, level.getGameTime());
    }

    /**
     * Synthesizes a {@link TriggerType#DOOR_OPENED} cause: actor = player,
     * blockPos = a door found by {@link #findDoorForPlayer}, gameTime = level's
     * current game time.
     *
     * @return a {@link TriggerCause}, or {@code null} if {@code player} or {@code level} is null,
     *         or if no door is found within reach/range.
     */
    public static TriggerCause synthesizeDoorOpenedCause(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return null;
        }
        // Opened and closed causes share the same door lookup and differ only in the `TriggerType`
        // they carry.
        BlockPos doorPos = findDoorForPlayer(player, level);
        if (doorPos == null) {
            return null;
        }
        return new TriggerCause(TriggerType.DOOR_OPENED, player, doorPos, level.getGameTime());
    }

    /**
     * Synthesizes a {@link TriggerType#DOOR_CLOSED} cause: actor = player,
     * blockPos = a door found by {@link #findDoorForPlayer}, gameTime = level's
     * current game time.
     *
     * @return a {@link TriggerCause}, or {@code null} if {@code player} or {@code level} is null,
     *         or if no door is found within reach/range.
     */
    public static TriggerCause synthesizeDoorClosedCause(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return null;
        }
        BlockPos doorPos = findDoorForPlayer(player, level);
        if (doorPos == null) {
            return null;
        }
        return new TriggerCause(TriggerType.DOOR_CLOSED, player, doorPos, level.getGameTime());
    }

    /**
     * Finds a door {@link BlockPos} for the given player using a hybrid strategy:
     * first tries a 6-block raycast from eye position; if that fails, falls back
     * to scanning a 5-block-radius cube around the player for the nearest door.
     *
     * @return a door {@link BlockPos}, or {@code null} if no door is found within reach/range.
     */
    public static BlockPos findDoorForPlayer(ServerPlayer player, ServerLevel level) {
        // Null player or level returns null, like every other "no door" outcome, so callers cannot
        // tell the two apart.
        if (player == null || level == null) {
            return null;
        }

        try {
            // Primary: raycast from eye position along look direction
            Vec3 eyePos = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // The look angle is a unit vector, so scaling by 6 puts the ray end 6 blocks from the
            // eyes.
            Vec3 endPos = eyePos.add(look.scale(6.0));

            // `OUTLINE` tests against block outline shapes and `Fluid.NONE` lets the ray pass
            // through water and lava. The player is the entity context for shape lookups.
            ClipContext clipContext = new ClipContext(
                    eyePos,
                    endPos,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player
            );
            BlockHitResult hit = level.clip(clipContext);

            // Only the first block the ray hits is checked. A non-door block in front of the
            // player sends the search to the cube scan even if a door lies behind it.
            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockPos hitPos = hit.getBlockPos();
                // Both halves of a door are `DoorBlock`, so the result can be either the upper or
                // the lower half, whichever the ray or scan meets.
                if (level.getBlockState(hitPos).getBlock() instanceof DoorBlock) {
                    return hitPos;
                }
            }

            // Fallback: scan 5-block-radius cube for nearest door
            BlockPos playerPos = player.blockPosition();
            if (playerPos == null) {
                return null;
            }

            BlockPos nearestDoor = null;
            double nearestDistSq = Double.MAX_VALUE;

            // The cube spans offsets -5..5 on each axis, so 11 × 11 × 11 = 1,331 positions are
            // read on every fallback scan.
            for (BlockPos p : BlockPos.betweenClosed(
                    playerPos.offset(-5, -5, -5),
                    playerPos.offset(5, 5, 5)
            )) {
                if (level.getBlockState(p).getBlock() instanceof DoorBlock) {
                    // Distances are squared and measured between block positions. The strict `<`
                    // keeps the first door found among equally near ones, in the iteration order
                    // of `betweenClosed`. `betweenClosed` hands out a reused mutable position,
                    // which is why the stored door is copied with `immutable()`.
                    double distSq = p.distSqr(playerPos);
                    if (distSq < nearestDistSq) {
                        nearestDistSq = distSq;
                        nearestDoor = p.immutable();
                    }
                }
            }

            return nearestDoor;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ── Director resolution ───────────────────────────────────────────────────

    /**
     * The director commands act on: when player arcs are in use, the invoking player's
     * arc (or the first player in the level when run without a player); otherwise the
     * level's director.
     */
    private static EventDirector commandDirector(CommandSourceStack source) {
        // `getPlayer` returns null for a non-player source without throwing. With player arcs,
        // such a source falls back to the first player listed in the level. With no player at all,
        // or without player arcs, the level's shared director is used.
        ServerLevel level = source.getLevel();
        if (EventDirectorManager.usesPlayerArcs(level.getServer())) {
            ServerPlayer player = source.getPlayer();
            if (player == null && !level.players().isEmpty()) {
                player = level.players().get(0);
            }
            if (player != null) {
                return EventDirectorManager.directorFor(player);
            }
        }
        return EventDirectorManager.getOrCreateDirector(level);
    }

    // ── /uef start ───────────────────────────────────────────────────────────

    private static int startEvent(CommandSourceStack source, ResourceLocation id) {
        // Debug-gated. An unknown id fails before any director is resolved or any event is
        // created.
        if (!requireDebugLogging(source)) return 0;
        Optional<EventConfig> configOpt = EventRegistry.getConfig(id);
        if (configOpt.isEmpty()) {
            source.sendFailure(Component.literal("Unknown UEF event: " + id));
            return 0;
        }

        EventConfig config = configOpt.get();
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);

        // Force-start, stopping conflicting events first; null means the start was refused.
        WorldEvent candidate = EventRegistry.create(id);
        // Returns null when the start was refused. Otherwise it returns the ids it stopped to make
        // room, so an empty list means nothing conflicted.
        List<ResourceLocation> replaced = director.forceStartReplacing(candidate);
        if (replaced != null) {
            if (replaced.isEmpty()) {
                source.sendSuccess(
                        () -> Component.literal("Successfully force-started event '" + id + "' (" + config.category() + ") in " + level.dimension().location() + "."),
                        true
                );
            } else {
                // Tell the issuer which events were stopped to make room.
                String replacedIds = replaced.stream()
                        .map(ResourceLocation::toString)
                        .collect(Collectors.joining(", "));
                source.sendSuccess(
                        () -> Component.literal("Successfully force-started event '" + id + "' (" + config.category()
                                + ") in " + level.dimension().location() + ", stopped first: " + replacedIds + "."),
                        true
                );
            }
            return 1;
        }

        // `EventRegistry.create` can yield null. In that case, or when the candidate records no
        // reason, the message falls back to the generic text.
        String refusalReason = candidate != null ? candidate.getCanStartFailureReason() : null;
        String reason = refusalReason != null ? refusalReason : "start was refused";
        source.sendFailure(Component.literal("Failed to force-start event '" + id + "': " + reason + "."));
        return 0;
    }

    // ── /uef stop <event> ────────────────────────────────────────────────────

    private static int stopEvent(CommandSourceStack source, ResourceLocation id) {
        if (!requireDebugLogging(source)) return 0;
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        // Only the director chosen by `commandDirector` is searched. An event running in another
        // level or under another player's arc reports as not active.
        boolean stopped = director.cancelEvent(id);

        if (stopped) {
            source.sendSuccess(
                    () -> Component.literal("Successfully stopped event '" + id + "' in " + level.dimension().location() + "."),
                    true
            );
            return 1;
        } else {
            source.sendFailure(Component.literal("Event '" + id + "' is not currently active in " + level.dimension().location() + "."));
            return 0;
        }
    }

    // ── /uef stop ────────────────────────────────────────────────────────────

    private static int stopAllEvents(CommandSourceStack source) {
        if (!requireDebugLogging(source)) return 0;
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        // The stopped count doubles as the command result, so stopping nothing still sends a
        // success message but returns 0.
        int count = director.stopAllEvents();

        source.sendSuccess(
                () -> Component.literal("Stopped " + count + " active event(s) in " + level.dimension().location() + "."),
                true
        );
        return count;
    }

    // ── /uef info ────────────────────────────────────────────────────────────

    private static String formatDebugDetails(String debugDetails) {
        // Null or blank details add nothing. Other text gets a leading comma so it follows the
        // tick counts inside the parentheses. For example, `phase=2` renders as `ticks=40/600,
        // phase=2)`.
        return debugDetails == null || debugDetails.isBlank() ? "" : ", " + debugDetails;
    }

    /**
     * Not debug-gated. Every line is sent with broadcast off, so only the issuer sees it. The
     * return value is the number of active events, counting the exclusive one as 1.
     */
    private static int showInfo(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();
        long gameTime = level.getGameTime();

        WorldEvent exclusive = director.getExclusiveEvent();
        List<WorldEvent> concurrent = director.getConcurrentEvents();

        if (exclusive == null && concurrent.isEmpty()) {
            source.sendSuccess(
                    () -> Component.literal("No active UEF events in " + level.dimension().location() + "."),
                    false
            );
        } else {
            source.sendSuccess(
                    () -> Component.literal("Active UEF Events in " + level.dimension().location() + ":"),
                    false
            );

            if (exclusive != null) {
                // An event can still be running after an operator disables it in `ServerConfig`.
                // It is then listed with a `[DISABLED]` tag rather than hidden.
                String disabledTag = ServerConfig.isEventDisabled(exclusive.config().id()) ? " [DISABLED]" : "";
                String detailsSuffix = formatDebugDetails(exclusive.debugDetails());
                source.sendSuccess(
                        () -> Component.literal(" - [EXCLUSIVE] " + exclusive.config().id() + disabledTag
                                + " (state=" + exclusive.state() + ", ticks=" + exclusive.ticksActive() + "/"
                                + exclusive.plannedDurationTicks() + detailsSuffix + ")"),
                        false
                );
            }

            for (WorldEvent event : concurrent) {
                String disabledTag = ServerConfig.isEventDisabled(event.config().id()) ? " [DISABLED]" : "";
                String detailsSuffix = formatDebugDetails(event.debugDetails());
                source.sendSuccess(
                        () -> Component.literal(" - [CONCURRENT] " + event.config().id() + disabledTag
                                + " (state=" + event.state() + ", ticks=" + event.ticksActive() + "/"
                                + event.plannedDurationTicks() + detailsSuffix + ")"),
                        false
                );
            }
        }

        // Startup grace status
        long tickCounter = director.getTickCounter();
        // The grace comes from the director's own `currentGraceTicks` over a fresh context, so it
        // matches what the director waits. A worked example: with an effective grace of 2,400,
        // tick counter 2,400 shows 1 tick remaining and tick counter 0 shows 2,401.
        long effectiveGrace = director.currentGraceTicks(director.buildContext());
        // Inclusive comparison: grace still counts as active on the tick equal to the grace the
        // director waits (the longer fresh-world grace included).
        if (tickCounter <= effectiveGrace) {
            long remainingGrace = effectiveGrace + 1 - tickCounter;
            source.sendSuccess(
                    () -> Component.literal("Startup grace: active (" + remainingGrace + " ticks remaining)"),
                    false
            );
        } else {
            source.sendSuccess(
                    () -> Component.literal("Startup grace: inactive (elapsed)"),
                    false
            );
        }

        // Quiet periods (remaining ticks for each class)
        long exclQuietRemaining = EventDirector.quietTicksRemaining(
                savedData.getLastExclusiveStartGameTime(), gameTime, savedData.getExclusiveQuietTicks());
        // Exclusive, concurrent and trigger starts each keep their own last-start game time and
        // quiet length. `EventDirector.quietTicksRemaining` turns each pair into a count at the
        // current game time.
        long concQuietRemaining = EventDirector.quietTicksRemaining(
                savedData.getLastConcurrentStartGameTime(), gameTime, savedData.getConcurrentQuietTicks());
        long trigQuietRemaining = EventDirector.quietTicksRemaining(
                savedData.getLastTriggerStartGameTime(), gameTime, savedData.getTriggerQuietTicks());
        source.sendSuccess(
                () -> Component.literal("Quiet periods (ticks remaining): exclusive=" + exclQuietRemaining
                        + ", concurrent=" + concQuietRemaining + ", trigger=" + trigQuietRemaining),
                false
        );

        // Watcher sightings: effective count, raw count and last sighting time
        int effectiveSightings = savedData.getWatcherSightings(gameTime);
        // The effective count above depends on the game time passed in, while the raw tracked
        // count and the last sighting time are printed as stored. This lets the two be compared.
        long rawSightings = savedData.getTrackedSightingCount();
        long lastSighting = savedData.getLastWatcherSightingGameTime();
        source.sendSuccess(
                () -> Component.literal("Watcher sightings: effective=" + effectiveSightings
                        + " (raw=" + rawSightings + ", last=" + lastSighting + ")"),
                false
        );

        // LAN exposure flag + current publish state
        boolean lanFired = savedData.isLanPublishFired();
        var server = source.getServer();
        // The persisted fired flag and the server's live LAN state are shown side by side. The
        // flag can be true in a world that is not published now, or false in one that is.
        boolean isPublished = server.isPublished();
        source.sendSuccess(
                () -> Component.literal("LAN exposure: fired=" + lanFired + ", published=" + isPublished),
                false
        );

        // Active cooldowns
        List<Map.Entry<ResourceLocation, Long>> activeCooldowns = savedData.getAllCooldowns()
                .entrySet().stream()
                .filter(entry -> entry.getValue() > gameTime)
                .map(entry -> Map.entry(entry.getKey(), entry.getValue() - gameTime))
                .sorted(Map.Entry.comparingByValue())
                .toList();

        // Stored cooldown values are absolute expiry game times. Entries already at or before the
        // current time are dropped. The rest are turned into remaining ticks and sorted shortest
        // first. For example, an expiry of 12,000 at game time 10,000 prints as 2000 ticks.
        if (activeCooldowns.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Cooldowns: none"), false);
        } else {
            String cds = activeCooldowns.stream()
                    .map(e -> e.getKey() + " (" + e.getValue() + " ticks)")
                    .collect(Collectors.joining(", "));
            source.sendSuccess(() -> Component.literal("Cooldowns: " + cds), false);
        }

        // Operator-disabled events (server config)
        Set<ResourceLocation> disabledEvents = ServerConfig.getDisabledEvents();
        // Ids are sorted by their string form so the list reads the same on every call, whatever
        // order the config set yields.
        if (disabledEvents.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Disabled events: none"), false);
        } else {
            String disabledStr = disabledEvents.stream()
                    .map(ResourceLocation::toString)
                    .sorted()
                    .collect(Collectors.joining(", "));
            source.sendSuccess(() -> Component.literal("Disabled events: " + disabledStr), false);
        }

        // Progression score (long value)
        source.sendSuccess(
                () -> Component.literal("Progression score: " + savedData.getProgression()),
                false
        );

        // Equals the number of event lines printed above, so a script can test for activity
        // through the command result.
        return (exclusive != null ? 1 : 0) + concurrent.size();
    }

    // ── /uef progression [value] ────────────────────────────────────────────

    private static int showProgression(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();
        long progression = savedData.getProgression();

        source.sendSuccess(
                () -> Component.literal("Current progression score: " + progression),
                false
        );
        // Brigadier results are int, so the long score is clamped to 0..`Integer.MAX_VALUE`. A
        // negative score returns 0, and 5,000,000,000 returns 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, progression));
    }

    // ── /uef arc reset ──────────────────────────────────────────────────────

    /**
     * Restarts the arc at act 1 and stops every active event. Structures already
     * built stay. The bed-gone state is reset along with the arc.
     */
    private static int resetArc(CommandSourceStack source, boolean quietStart) {
        // Debug-gated. The bed-gone data is always taken from the overworld, whichever level the
        // command runs in.
        if (!requireDebugLogging(source)) return 0;
        ServerLevel level = source.getServer().overworld();
        EventDirector director = commandDirector(source);

        // Events are stopped before the saved arc is reset, and the stopped count goes into the
        // message. `quietStart` is true for `/uef arc reset` and false for `/uef arc reset
        // noquiet`.
        int stopped = director.stopAllEvents();
        director.getSavedData().resetArcKeepingWorld(quietStart);
        // The bed-gone state belongs to the overworld, not the director, so it is reset by itself
        // here.
        BedGoneSavedData bedGone = BedGoneSavedData.get(level);
        bedGone.clearPending();
        // Clearing the pending state and the fired flag together leaves the bed-gone data as it
        // would be before any firing.
        bedGone.setFired(false);

        source.sendSuccess(
                () -> Component.literal("Arc reset to act 1 (" + stopped + " event(s) stopped). "
                        + "Structures already built stay. Leave and rejoin the world to start the new arc"
                        + (quietStart
                            ? " with its quiet start."
                            : "; it skips the quiet start and only has the normal 2-minute grace.")),
                true
        );
        return 1;
    }

    // ── /uef arc ─────────────────────────────────────────────────────────────

    /**
     * Read-only act report: where the arc stands (act, progression, early-act
     * counters, gaps) plus one eligibility line for every registered event.
     */
    private static int showArc(CommandSourceStack source) {
        // Not debug-gated. Each report line is sent as its own chat message with broadcast off.
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);

        for (String line : buildArcReport(director)) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Builds the {@code /uef arc} report lines. Static over the director so the roll
     * call — one {@link EventEligibility#assess} line per registered event — is
     * unit-testable.
     */
    @VisibleForTesting
    public static List<String> buildArcReport(EventDirector director) {
        // Builds one context and reads the saved data through it. The header lines and every
        // eligibility check below then use the same context.
        EventContext ctx = director.buildContext();
        EventDirectorSavedData savedData = ctx.persistentState();
        long progression = savedData.getProgression();
        // The act number is derived from progression alone by `UefActs.actFor`. Setting
        // progression with `/uef progression <value>` therefore moves the reported act too.
        int act = UefActs.actFor(progression);

        List<String> lines = new ArrayList<>();
        lines.add("Act " + act + " (progression " + progression + ")");
        // The safety-net counter line is added only while the act is 1.
        if (act == 1) {
            lines.add("In act 1 only: Safety net: "
                    + savedData.getAct1SafetyNetTicks() + " / " + EventDirector.safetyNetIntervalTicks() + " ticks");
        }
        lines.add("First glimpse seen: " + (savedData.isFirstSightingSeen() ? "yes" : "no")
                + " and Act 3 encounters: " + savedData.getAct3EncountersSeen() + " / 2");
        // Quiet lengths are stored in ticks and shown as whole seconds by integer division by 20.
        // For example, 2,410 ticks shows as 120s.
        lines.add("Gaps: exclusive " + savedData.getExclusiveQuietTicks() / 20L
                + "s, concurrent " + savedData.getConcurrentQuietTicks() / 20L + "s");

        // List events in the order they open: by minimum progression, then id.
        List<EventConfig> configs = new ArrayList<>(EventRegistry.getAllConfigs());
        // Events are sorted by minimum progression, with ties broken by the full id string. Two
        // events with the same minimum therefore come out in alphabetical order.
        configs.sort(Comparator.comparingLong(EventConfig::minProgression)
                .thenComparing(config -> config.id().toString()));
        for (EventConfig config : configs) {
            // Only the id path is printed, without the namespace. Each line is the description
            // from `EventEligibility.assess` for that config under the shared context.
            lines.add(config.id().getPath() + ": " + EventEligibility.assess(director, ctx, config).describe());
        }
        lines.add("Config eligibility only — /uef start <id> shows an event's own reason.");
        // `List.copyOf` returns an unmodifiable list, so callers and tests cannot change the
        // report.
        return List.copyOf(lines);
    }

    // ── /uef progression <value> ────────────────────────────────────────────

    private static int setProgression(CommandSourceStack source, long value) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();

        // Not debug-gated, and any long is accepted, negatives included. The result is clamped the
        // same way as in `showProgression`.
        savedData.setProgression(value);

        source.sendSuccess(
                () -> Component.literal("Progression score set to " + value + " in " + level.dimension().location() + "."),
                true
        );
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
    }

    // ── /uef sightings <count> ───────────────────────────────────────────────

    private static int showSightings(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();
        long gameTime = level.getGameTime();
        // The effective count at the current game time is both printed and returned as the command
        // result.
        int effectiveSightings = savedData.getWatcherSightings(gameTime);
        source.sendSuccess(
                () -> Component.literal("Watcher sightings: effective=" + effectiveSightings),
                false
        );
        return effectiveSightings;
    }

    private static int setSightings(CommandSourceStack source, int count) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();
        long gameTime = level.getGameTime();

        // The count is stamped with the current game time. Reading back at that same time reports
        // what the saved data actually holds, which the message shows instead of the requested
        // number.
        savedData.setWatcherSightings(count, gameTime);

        // Read back the effective count at the game time the count was stamped with.
        int effectiveSightings = savedData.getWatcherSightings(gameTime);

        source.sendSuccess(
                () -> Component.literal("Watcher sightings set to " + effectiveSightings
                        + " (stamped at game time " + gameTime + ")."),
                true
        );
        return effectiveSightings;
    }

    // ── /uef lanreset ───────────────────────────────────────────────────────

    private static int resetLan(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();

        // Only the persisted flag is cleared. The message warns that the current session's LAN
        // state may keep the event from firing again until the world is reloaded.
        savedData.setLanPublishFired(false);

        source.sendSuccess(
                () -> Component.literal("Cleared LAN exposure event flag. If this world was already published "
                        + "to LAN in this session, you must quit to the title screen and reload the world "
                        + "before the event can fire again."),
                true
        );
        return 1;
    }

    // ── /uef latchreset ─────────────────────────────────────────────────────

    private static int resetLatch(CommandSourceStack source) {
        // A player source resets only that player's latch. Any other source, such as the console,
        // resets every online player. Both paths return 1.
        Entity entity = source.getEntity();
        if (entity instanceof ServerPlayer player) {
            RenderDistanceLatchServer.resetPlayer(player);
            source.sendSuccess(
                    () -> Component.literal("Reset render distance latch for " + player.getName().getString() + "."),
                    true
            );
            return 1;
        } else {
            // Not run by a player: reset all players
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                RenderDistanceLatchServer.resetPlayer(player);
            }
            source.sendSuccess(
                    () -> Component.literal("Reset render distance latch for all players."),
                    true
            );
            return 1;
        }
    }

    // ── /uef clearcooldowns ──────────────────────────────────────────────────

    private static int clearCooldowns(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();

        // Clears the stored cooldowns and, for each of the three classes, both the last start time
        // and the quiet length, then clears the director's startup grace. `setupBehindYou` repeats
        // the same steps and needs the same changes if this block changes.
        savedData.clearAllCooldowns();
        savedData.setLastExclusiveStartGameTime(0);
        savedData.setLastConcurrentStartGameTime(0);
        savedData.setLastTriggerStartGameTime(0);
        savedData.setExclusiveQuietTicks(0);
        savedData.setConcurrentQuietTicks(0);
        savedData.setTriggerQuietTicks(0);
        director.clearStartupGrace();

        source.sendSuccess(
                () -> Component.literal("Cleared event cooldowns, quiet periods (exclusive, concurrent, trigger), and startup grace in " + level.dimension().location() + "."),
                true
        );
        return 1;
    }

    // ── /uef spawnwatcher [<distance>] ──────────────────────────────────────

    private static int spawnWatcherDebug(CommandSourceStack source, Double explicitDistance) {
        // Not debug-gated. A non-player source falls into the `CommandSyntaxException` catch at
        // the end of the method.
        try {
            ServerPlayer player = source.getPlayerOrException();
            ServerLevel level = source.getLevel();
            EventDirector director = commandDirector(source);

            // Retrieve the event config
            Optional<EventConfig> configOpt = EventRegistry.getConfig(WatcherSightingEvent.EVENT_ID);
            if (configOpt.isEmpty()) {
                source.sendFailure(Component.literal("Watcher sighting event is not registered"));
                return 0;
            }

            // Cancel any active copy
            if (director.isAlreadyActive(WatcherSightingEvent.EVENT_ID)) {
                // Only the Watcher sighting event is cancelled and has its cooldown cleared. Other
                // active events and their cooldowns are left as they are.
                director.cancelEvent(WatcherSightingEvent.EVENT_ID);
            }

            // Clear cooldown for this event
            director.getSavedData().clearCooldown(WatcherSightingEvent.EVENT_ID);

            // Create the event with targetPlayer AND customDistance BEFORE start()
            WatcherSightingEvent event = new WatcherSightingEvent(configOpt.get());
            event.setTargetPlayer(player);
            if (explicitDistance != null) {
                event.setCustomDistance(explicitDistance);
            }

            // Derive spawn distance for feedback message
            int effectiveViewDistance = WatcherSightingEvent.effectiveViewDistance(player, level);
            double distance = explicitDistance != null
                    ? explicitDistance
                    : WatcherSightingEvent.deriveSpawnDistance(effectiveViewDistance);

            // `forceStartEvent` decides the outcome, and its boolean picks the success path or the
            // failure path with diagnostics.
            boolean started = director.forceStartEvent(event);

            if (started) {
                source.sendSuccess(() -> Component.literal(
                        "Successfully started Watcher sighting event at " + String.format(Locale.ROOT, "%.1f", distance) + " blocks"
                ), true);
                return 1;
            } else {
                // The event's own rejection tally is preferred. When it has none, the last global
                // tally is used, and when that is also null the message has no tally suffix.
                var tally = event.getLastRejectionTally();
                if (tally == null) {
                    tally = WatcherSightingEvent.getLastGlobalRejectionTally();
                }
                String tallyStr = tally != null ? " (" + tally.summary() + ")" : "";
                // The view distance is counted in chunks and converted to blocks at 16 per chunk,
                // so 12 chunks shows as 192 blocks.
                int loadedRadius = effectiveViewDistance * 16;
                source.sendFailure(Component.literal(
                        "Failed to start Watcher sighting event at " + String.format(Locale.ROOT, "%.1f", distance) + " blocks" + tallyStr + ". " +
                        "Ensure the player is above ground with an open view, chunks are loaded " +
                        "(effective render distance: " + effectiveViewDistance + " / " + loadedRadius + " blocks), " +
                        "and line-of-sight is unobstructed."
                ));
                return 0;
            }
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
    }

    // ── /uef watchertest <count> [dry|spawn] ────────────────────────────────

    /**
     * Clamps a sample count into the allowed test range 1..32.
     */
    @VisibleForTesting
    public static int clampWatcherTestCount(int count) {
        // Brigadier already limits the argument to 1..32. This clamp keeps direct callers in the
        // same range, so 0 becomes 1 and 40 becomes 32.
        return Math.max(1, Math.min(32, count));
    }

    /**
     * Samples the Watcher spawn distribution and reports every sample: distance,
     * height delta, visibility and bearing, plus a summary with refusal tallies.
     * {@code spawn} mode additionally places a static Watcher at each accepted candidate.
     */
    private static int watcherTest(CommandSourceStack source, int rawCount, boolean spawn) {
        // Debug-gated. The sighting count, view distance and fog end are read once and reused for
        // every sample.
        if (!requireDebugLogging(source)) return 0;
        try {
            ServerPlayer player = source.getPlayerOrException();
            ServerLevel level = source.getLevel();
            int count = clampWatcherTestCount(rawCount);
            EventDirector director = commandDirector(source);
            int sightings = director.getSavedData().getWatcherSightings(level.getGameTime());
            int viewDistance = WatcherSightingEvent.effectiveViewDistance(player, level);
            // The fog end comes from the per-player tracker by UUID. It feeds both the target
            // distance and the candidate search.
            double fogEnd = PlayerFovTracker.getFogEnd(player.getUUID());
            RandomSource random = level.getRandom();

            int ok = 0;
            int partlyOccluded = 0;
            // These are sentinels for the success range: minimums start at `Double.MAX_VALUE` and
            // `maxDy` at `-Double.MAX_VALUE`, the most negative double. They are only printed when
            // at least one sample succeeded.
            double minDist = Double.MAX_VALUE;
            double maxDist = 0.0;
            double minDy = Double.MAX_VALUE;
            double maxDy = -Double.MAX_VALUE;
            int chunkRejections = 0;
            int heightRejections = 0;
            int skyRejections = 0;
            int clearanceRejections = 0;
            int collisionRejections = 0;
            int losRejections = 0;

            // Each sample draws a new target distance and then searches for a candidate, with both
            // calls using the level's random source.
            for (int i = 1; i <= count; i++) {
                double target = WatcherSightingEvent.deriveSpawnDistance(viewDistance, fogEnd, sightings, random);
                WatcherSightingEvent.SpawnCandidateResult result = WatcherSightingEvent.findSpawnCandidate(
                        player, level, target, fogEnd, sightings, random);
                // Rejection counts are added up only from failed samples, so the summary's refusal
                // totals ignore retries inside samples that later succeeded.
                if (result.pos() == null) {
                    chunkRejections += result.tally().chunkRejections();
                    heightRejections += result.tally().heightRejections();
                    skyRejections += result.tally().skyRejections();
                    clearanceRejections += result.tally().clearanceRejections();
                    collisionRejections += result.tally().collisionRejections();
                    losRejections += result.tally().losRejections();
                    // The loop variables are copied into effectively final locals so the message
                    // lambda can capture them.
                    final int n = i;
                    final double t = target;
                    source.sendSuccess(() -> Component.literal(
                            "[watchertest] " + n + "/" + count + " dist=" + fmt(t) + " FAILED (" + result.tally().summary() + ")"
                    ), false);
                    continue;
                }
                ok++;
                double dx = result.pos().x - player.getX();
                double dz = result.pos().z - player.getZ();
                // The distance is horizontal only. Height difference is reported separately as
                // `dy`, relative to the player's feet.
                double dist = Math.sqrt(dx * dx + dz * dz);
                double dy = result.pos().y - player.getY();
                // Minecraft yaw: 0 faces +Z, +90 faces -X.
                double yaw = Math.toDegrees(Math.atan2(-dx, dz));
                // The bearing is the candidate's yaw relative to where the player faces, wrapped
                // to -180..180, with 0 straight ahead. Example: a candidate 10 blocks toward +Z
                // gives yaw 0; with the player at yaw 90, the bearing is -90.
                double bearing = Mth.wrapDegrees(yaw - player.getYRot());
                String visibility = result.visibility().describe();
                // Only a visibility description of exactly `both` counts as unoccluded. Any other
                // description increments the partly-occluded tally.
                if (!"both".equals(visibility)) {
                    partlyOccluded++;
                }
                minDist = Math.min(minDist, dist);
                maxDist = Math.max(maxDist, dist);
                minDy = Math.min(minDy, dy);
                maxDy = Math.max(maxDy, dy);
                // In spawn mode the Watcher is placed right after acceptance and before the next
                // sample is drawn.
                if (spawn) {
                    spawnStaticWatcherAt(level, player, result.pos());
                }
                final int n = i;
                source.sendSuccess(() -> Component.literal(
                        "[watchertest] " + n + "/" + count + " dist=" + fmt(dist)
                                + " dy=" + fmtSigned(dy)
                                + " visible=" + visibility
                                + " bearing=" + fmtSigned(bearing)
                ), false);
            }

            // Failed is derived as samples minus successes. The command returns the success count.
            int failed = count - ok;
            String rangeStr = ok > 0
                    ? fmt(minDist) + ".." + fmt(maxDist)
                    : "n/a";
            String dyStr = ok > 0
                    ? fmtSigned(minDy) + ".." + fmtSigned(maxDy)
                    : "n/a";
            String rejectionStr = "chunk=" + chunkRejections
                    + " height=" + heightRejections
                    + " sky=" + skyRejections
                    + " clearance=" + clearanceRejections
                    + " collision=" + collisionRejections
                    + " los=" + losRejections;
            int okFinal = ok;
            int partlyFinal = partlyOccluded;
            source.sendSuccess(() -> Component.literal(
                    "[watchertest] sampled=" + count + " succeeded=" + okFinal + " failed=" + failed
                            + " dist=" + rangeStr + " dy=" + dyStr
                            + " partly_occluded=" + partlyFinal
                            + " refusals=" + rejectionStr
            ), false);
            return ok;
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
    }

    /** Places a real static Watcher at an exact candidate position, facing the player. */
    private static void spawnStaticWatcherAt(ServerLevel level, ServerPlayer player, Vec3 pos) {
        // If the entity type returns null, nothing is placed and the sample is still reported as
        // succeeded.
        WatcherEntity watcher = ModEntities.WATCHER.get().create(level);
        if (watcher == null) return;
        watcher.setPos(pos.x, pos.y, pos.z);
        // `Mth.atan2(dz, dx)` in degrees, minus 90, turns the direction toward the player into
        // Minecraft yaw. Example: a player 10 blocks toward +X gives atan2(0, 10) = 0, so the yaw
        // is -90, which faces +X.
        float yaw = (float) (Mth.atan2(player.getZ() - pos.z, player.getX() - pos.x) * (180.0 / Math.PI)) - 90.0f;
        watcher.setYRot(yaw);
        watcher.setYHeadRot(yaw);
        watcher.setYBodyRot(yaw);
        watcher.setStaticMode(true);
        level.addFreshEntity(watcher);
    }

    /**
     * `Locale.ROOT` keeps a dot as the decimal separator whatever the server's locale. For
     * example, 12.345 prints as 12.3.
     */
    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }

    /**
     * `%+` always prints a sign, so 3.0 prints as +3.0 and -0.04 prints as -0.0.
     */
    private static String fmtSigned(double d) {
        return String.format(Locale.ROOT, "%+.1f", d);
    }

    // ── /uef staticwatcher [<appearance>] ────────────────────────────────────

    private static int spawnStaticWatcher(CommandSourceStack source, int appearance) {
        // Not debug-gated. The appearance defaults to 0 when omitted and is otherwise limited to
        // 0..9 by Brigadier.
        try {
            ServerPlayer player = source.getPlayerOrException();
            ServerLevel level = source.getLevel();

            // Create a Watcher entity
            WatcherEntity watcher = ModEntities.WATCHER.get().create(level);
            if (watcher == null) {
                source.sendFailure(Component.literal("Failed to create Watcher entity."));
                return 0;
            }

            // Place it at the player's exact position
            watcher.setPos(player.getX(), player.getY(), player.getZ());

            // Turn it back along the player's view (yaw + 180, pitch mirrored) and set the
            // previous-tick rotations too, so the first rendered frame does not interpolate.
            float faceYaw = player.getYRot() + 180.0f;
            float facePitch = -player.getXRot();
            watcher.setYRot(faceYaw);
            watcher.setYHeadRot(faceYaw);
            watcher.setYBodyRot(faceYaw);
            watcher.setXRot(facePitch);
            watcher.yRotO = faceYaw;
            watcher.xRotO = facePitch;
            watcher.yBodyRotO = faceYaw;
            watcher.yHeadRotO = faceYaw;

            // Set static mode and the requested appearance
            watcher.setStaticMode(true);
            // Static mode and appearance are set before `addFreshEntity`, so the entity enters the
            // world already configured.
            watcher.setAppearance(appearance);

            // Add to world
            level.addFreshEntity(watcher);

            source.sendSuccess(() -> Component.literal(
                    "Spawned static Watcher (appearance " + appearance + ") at " + player.getName().getString() + "'s position."
            ), true);
            return 1;
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
    }

    // ── /uef clearwatchers ───────────────────────────────────────────────────

    private static int clearWatchers(CommandSourceStack source) {
        // Watchers are collected first and discarded afterwards, so the level's entity iteration
        // is never changed while it runs. Already-removed entities are skipped, so the count
        // covers only Watchers removed now. Only the source's level is searched.
        ServerLevel level = source.getLevel();
        List<WatcherEntity> toDiscard = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof WatcherEntity watcher && !watcher.isRemoved()) {
                toDiscard.add(watcher);
            }
        }
        for (WatcherEntity watcher : toDiscard) {
            watcher.discard();
        }
        int count = toDiscard.size();
        source.sendSuccess(() -> Component.literal(
                "Removed " + count + " Watcher(s) from " + level.dimension().location()
                        + " (including any event-owned Watchers)."
        ), true);
        return count;
    }

    // ── /uef fog <intensity> ─────────────────────────────────────────────────

    private static final Map<UUID, DebugFogTask> ACTIVE_FOG_DEBUG_TASKS = new ConcurrentHashMap<>();

    /**
     * Per-player fog hold. `ACTIVE_FOG_DEBUG_TASKS` keeps at most one per UUID, and a new `/uef
     * fog` call replaces the player's earlier task. `onServerTick` counts each task down and
     * resends the override.
     */
    private static final class DebugFogTask {
        private final UUID playerUuid;
        private final float intensity;
        /**
         * Server ticks left before the task is dropped, decremented once per server tick.
         */
        private int remainingTicks;
        /**
         * Ticks until the next resend. It starts at one full interval because `setFogDebug` sends
         * the override immediately when it creates the task.
         */
        private int ticksUntilRefresh;

        private DebugFogTask(UUID playerUuid, float intensity, int durationTicks) {
            this.playerUuid = playerUuid;
            this.intensity = intensity;
            this.remainingTicks = durationTicks;
            this.ticksUntilRefresh = ModNetwork.FOG_REFRESH_INTERVAL_TICKS;
        }
    }

    private static int setFogDebug(CommandSourceStack source, float intensity, int seconds) {
        try {
            ServerPlayer player = source.getPlayerOrException();

            // Brigadier limits intensity to 0..1, so only exactly 0 takes this branch. It drops
            // the player's task first so the tick handler cannot resend the old intensity after
            // the clear is sent.
            if (intensity <= 0.0f) {
                ACTIVE_FOG_DEBUG_TASKS.remove(player.getUUID());
                // Intensity 0 with no hold clears the override.
                ModNetwork.send(player, new FogOverridePayload(0.0f, 0));
                source.sendSuccess(() -> Component.literal("Cleared fog override for " + player.getName().getString() + "."), true);
                return 1;
            } else {
                // Seconds convert to ticks at 20 per second, so 5 becomes 100 and the 3600 maximum
                // becomes 72,000, well inside int range.
                int durationTicks = seconds * 20;
                ACTIVE_FOG_DEBUG_TASKS.put(player.getUUID(), new DebugFogTask(
                        player.getUUID(),
                        intensity,
                        durationTicks
                ));
                ModNetwork.sendFogOverride(player, intensity);
                source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "Applied fog override for %s: intensity=%.2f for %d second(s) (refreshed every %d ticks).",
                        player.getName().getString(), intensity, seconds, ModNetwork.FOG_REFRESH_INTERVAL_TICKS
                )), true);
                return 1;
            }
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
    }

    // ── /uef crash ───────────────────────────────────────────────────────────

    private static int triggerCrash(CommandSourceStack source, int durationMs, boolean terminate) {
        // Not debug-gated. A player is needed because the effect targets that player.
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }

        MinecraftServer server = source.getServer();
        ServerCrashProtection.triggerCrash(server, player, durationMs, terminate);

        // The stutter window and frequency in the message are the `WindowRampMath` defaults. They
        // do not depend on the `durationMs` given to the command.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Triggered fake crash effect (%d ms, terminate=%b). Target stutter window: %.2f ms (%.1f Hz).",
                durationMs, terminate,
                WindowRampMath.DEFAULT_END_WINDOW_MS,
                WindowRampMath.computeFrequency(WindowRampMath.DEFAULT_END_WINDOW_MS)
        )), true);
        return 1;
    }

    // ── /uef home ────────────────────────────────────────────────────────────

    private static int showHome(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
        // Not debug-gated. No tracking data, or no home candidate, still returns 1 with an
        // "untracked" line.
        BaseTracker tracker = BaseTracker.getInstance();
        BaseTracker.BaseDebugInfo info = tracker.getDebugInfo(player.getUUID());

        if (info == null || info.homePos() == null) {
            source.sendSuccess(
                    () -> Component.literal("[UEF] Home: untracked / no candidate."),
                    false
            );
            return 1;
        }

        String posStr = String.format(Locale.ROOT, "[%d, %d, %d]",
                info.homePos().getX(), info.homePos().getY(), info.homePos().getZ());
        // Time away is shown in ticks and in whole seconds by integer division by 20, so 1,230
        // ticks shows as 61 s.
        String msg = String.format(Locale.ROOT,
                "[UEF] Home: pos=%s dim=%s conf=%.2f validated=%b confirmed=%b inside=%b timeAway=%d ticks (%d s) pinned=%b chunks=%d topScore=%.1f",
                posStr,
                info.homeDim(),
                info.confidence(),
                info.validated(),
                info.confirmed(),
                info.insideHome(),
                info.ticksAway(),
                info.ticksAway() / 20L,
                info.pinned(),
                info.trackedChunks(),
                info.topDwellScore()
        );
        source.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    // ── /uef behindyoureset ──────────────────────────────────────────────────

    private static int resetBehindYou(CommandSourceStack source) {
        // Not debug-gated. The flag and sign position are cleared in the director's saved data
        // before the player-specific steps.
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();

        // Clear the BehindYou event's persistent fired flag and sign position
        savedData.setBehindYouFired(false);
        savedData.setBehindYouSignPos(null);

        // If run by a player, also unpin their home and clear any injected test absence
        try {
            ServerPlayer player = source.getPlayerOrException();
            BaseTracker.getInstance().unpinHome(player.getUUID());
            BaseTracker.getInstance().clearInjectedAbsenceForTesting(player.getUUID());
        } catch (Throwable ignored) {
            // Not run by a player: only the event flags are cleared
        }

        source.sendSuccess(() -> Component.literal("Cleared 'behind you' third act event flag and sign position."), true);
        return 1;
    }

    private static int resetStrangeScreenshot(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();
        // Only the fired flag is cleared, so the event can fire again. No other saved state is
        // touched.
        savedData.setStrangeScreenshotFired(false);
        source.sendSuccess(() -> Component.literal("Cleared strange screenshot event fired flag."), true);
        return 1;
    }

    // ── /uef sethome ─────────────────────────────────────────────────────────

    private static int setHome(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }

        // Uses the player's block position and the source level's dimension id. That pair is what
        // `/uef home` later reports as home.
        BlockPos pos = player.blockPosition();
        String dim = source.getLevel().dimension().location().toString();

        BaseTracker.getInstance().setConfirmedHomeForTesting(player.getUUID(), pos, dim);

        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Set confirmed home for %s at [%d, %d, %d] (%s) with confidence 1.00.",
                player.getName().getString(), pos.getX(), pos.getY(), pos.getZ(), dim)), true);
        return 1;
    }

    // ── /uef unpinhome ───────────────────────────────────────────────────────

    private static int unpinHome(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }

        // Acts only on the invoking player's UUID.
        BaseTracker.getInstance().unpinHome(player.getUUID());

        source.sendSuccess(() -> Component.literal(
                "Unpinned home for " + player.getName().getString() + "; normal inference restored."), true);
        return 1;
    }

    // ── /uef behindyousetup ──────────────────────────────────────────────────

    private static int setupBehindYou(CommandSourceStack source) {
        // Prepares every gate step by step in this order: pin home, raise progression and act-3
        // encounters, inject absence, clear cooldowns and grace, arm the door trigger, then
        // diagnose. Because the diagnosis runs last, it sees the state just written.
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }

        ServerLevel level = source.getLevel();
        EventDirector director = commandDirector(source);
        EventDirectorSavedData savedData = director.getSavedData();
        BaseTracker tracker = BaseTracker.getInstance();

        // (a) Pin home at player's current position
        BlockPos playerPos = player.blockPosition();
        String dim = level.dimension().location().toString();
        tracker.setConfirmedHomeForTesting(player.getUUID(), playerPos, dim);

        // (b) Bump progression to at least 9
        if (savedData.getProgression() < BehindYouEvent.MIN_PROGRESSION) {
            savedData.setProgression(BehindYouEvent.MIN_PROGRESSION);
        }

        // (c) Bump act-3 encounters count to at least 2
        if (savedData.getAct3EncountersSeen() < BehindYouEvent.MIN_ACT3_ENCOUNTERS) {
            savedData.setAct3EncountersSeen(BehindYouEvent.MIN_ACT3_ENCOUNTERS);
        }
        // (d) Inject 24000 ticks of absence from home
        long now = level.getGameTime();
        // 24,000 ticks is 1,200 seconds, or 20 minutes at 20 ticks per second, stamped at the
        // current game time.
        long injectedAbsenceTicks = 24000L;
        tracker.setAbsenceTicksForTesting(player.getUUID(), injectedAbsenceTicks, now);

        // (e) Clear all cooldowns, quiet timers, and startup grace
        savedData.clearAllCooldowns();
        savedData.setLastExclusiveStartGameTime(0L);
        savedData.setLastConcurrentStartGameTime(0L);
        savedData.setLastTriggerStartGameTime(0L);
        savedData.setExclusiveQuietTicks(0L);
        savedData.setConcurrentQuietTicks(0L);
        savedData.setTriggerQuietTicks(0L);
        // Same clearing sequence as `clearCooldowns`, kept inline so this setup does not depend on
        // that command.
        director.clearStartupGrace();

        // (f) Arm DOOR_OPENED trigger for next occurrence (expires in 6000 game ticks = 300 seconds)
        long expiryGameTime = now + TriggerDispatcher.DEFAULT_ARM_EXPIRY_TICKS;
        // Arming uses the same expiry rule as `/uef arm`: the current game time plus
        // `DEFAULT_ARM_EXPIRY_TICKS`.
        TriggerDispatcher.arm(player.getUUID(), TriggerType.DOOR_OPENED, expiryGameTime);

        // Feedback line A: what was set up
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "[UEF] BehindYou setup applied: home pinned at [%d, %d, %d] (%s), progression=%d, absence=%dt, cooldowns cleared, trigger 'door_opened' armed.",
                playerPos.getX(), playerPos.getY(), playerPos.getZ(), dim,
                savedData.getProgression(), injectedAbsenceTicks)), true);

        // (g) Report which gates and placement checks pass
        BehindYouEvent.SetupDiagnostic diag = BehindYouEvent.diagnose(player, level, savedData);
        // `BehindYouEvent.diagnose` runs after every change above, so its verdict reflects the
        // prepared state. The command returns 1 either way, and unmet gates appear only in the
        // failure message.
        if (diag.allSatisfied()) {
            BlockPos dPos = diag.doorPos();
            source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                    "[UEF] Gate check: ALL SATISFIED. Door at [%d, %d, %d] is READY. Walk outside and open door to trigger.",
                    dPos.getX(), dPos.getY(), dPos.getZ())), true);
        } else {
            List<String> failures = new ArrayList<>();
            if (!diag.dimensionOk())      failures.add("dimension: not in overworld");
            if (!diag.notFiredOk())       failures.add("event already fired in this world (run /uef behindyoureset)");
            if (!diag.progressionOk())    failures.add("progression below gate");
            if (!diag.act3EncountersOk()) failures.add("act 3 encounters below 2 (" + savedData.getAct3EncountersSeen() + " so far)");
            if (!diag.confirmedHomeOk())  failures.add("home not confirmed");
            if (!diag.homeDimensionOk())  failures.add("home dimension mismatch");
            if (!diag.absenceOk())        failures.add("absence below threshold");

            // Door distance and doorway geometry are only checked once a door exists. Without one,
            // a single "no door" issue is reported in their place.
            if (diag.doorPos() == null) {
                failures.add("no door within 5 blocks of player");
            } else {
                if (!diag.doorDistanceOk()) failures.add("door is too far from confirmed home (>28 blocks)");
                if (diag.watcherSpawnPos() == null)  failures.add("doorway geometry: nowhere for Watcher to stand outside");
                if (diag.signPos() == null)          failures.add("doorway geometry: nowhere to place sign inside with line-of-sight");
            }

            String joined = String.join("; ", failures);
            source.sendFailure(Component.literal("[UEF] Gate check: NOT SATISFIED. Issues: " + joined));
        }

        return 1;
    }

    // ── /uef bedrockhall go/back ─────────────────────────────────────────────

    private static int bedrockHallGo(CommandSourceStack source) {
        // Debug-gated. A null from `startCommandVisit` means the hall could not be placed, and the
        // command returns 0.
        if (!requireDebugLogging(source)) return 0;
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
        ServerLevel level = source.getLevel();
        EventDirectorSavedData data = commandDirector(source).getSavedData();
        if (BedrockDoorEvent.startCommandVisit(level, player, data) == null) {
            source.sendFailure(Component.literal("The bedrock hall could not be placed; check the server log."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Sent " + player.getName().getString()
                + " to the bedrock hall at X 2123, Z 2321."), true);
        return 1;
    }

    private static int bedrockHallBack(CommandSourceStack source) {
        if (!requireDebugLogging(source)) return 0;
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
        ServerLevel level = source.getLevel();
        EventDirectorSavedData data = commandDirector(source).getSavedData();
        // End the command visit before sending the player back.
        BedrockDoorEvent.endCommandVisit(player);
        // Returns whether a saved return point existed. Both outcomes report success and return 1,
        // and the message says which path was taken.
        boolean hadPoint = BedrockDoorEvent.returnHome(level, player, data);
        source.sendSuccess(() -> Component.literal(hadPoint
                ? "Returned " + player.getName().getString() + " to their saved point."
                : "No saved return point; sent " + player.getName().getString() + " to spawn (see the server log)."), true);
        return 1;
    }

    // ── /uef absence <seconds> ───────────────────────────────────────────────

    private static int setAbsence(CommandSourceStack source, int seconds) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be executed by a player: " + e.getMessage()));
            return 0;
        }
        // Multiplying by `20L` keeps the arithmetic in long. The 86,400-second maximum becomes
        // 1,728,000 ticks, stamped at the source level's game time.
        long ticks = seconds * 20L;
        long now = source.getLevel().getGameTime();
        BaseTracker.getInstance().setAbsenceTicksForTesting(player.getUUID(), ticks, now);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Set absence for %s to %d ticks (%d seconds).", player.getName().getString(), ticks, seconds)), true);
        return 1;
    }

    // ── Fog override server tick ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after every server tick and returns at once while no fog task is active.
        MinecraftServer server = event.getServer();
        if (ACTIVE_FOG_DEBUG_TASKS.isEmpty()) {
            return;
        }

        // `ConcurrentHashMap` entry-set iterators support `remove`, so tasks can be dropped during
        // the loop. A command adding a task at the same time does not break the iteration.
        Iterator<Map.Entry<UUID, DebugFogTask>> it = ACTIVE_FOG_DEBUG_TASKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DebugFogTask> entry = it.next();
            DebugFogTask task = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(task.playerUuid);
            // A player who is offline or disconnected loses the task at once, and nothing is sent
            // to them.
            if (player == null || player.hasDisconnected()) {
                it.remove();
                continue;
            }

            // Decrementing before the check means a 100-tick task is dropped on its 100th server
            // tick. Expiry only stops the resends; no clearing payload is sent from here.
            task.remainingTicks--;
            if (task.remainingTicks <= 0) {
                it.remove();
                continue;
            }

            // The countdown reaches 0 every full interval and then resets, so with an interval of,
            // say, 20 ticks the override is resent at ticks 20, 40, 60 and so on until the task
            // ends.
            task.ticksUntilRefresh--;
            if (task.ticksUntilRefresh <= 0) {
                ModNetwork.sendFogOverride(player, task.intensity);
                task.ticksUntilRefresh = ModNetwork.FOG_REFRESH_INTERVAL_TICKS;
            }
        }
    }

    /**
     * The static task map and crash-protection state outlive a single server in the same JVM.
     * Clearing them on shutdown stops tasks from one world carrying into the next.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_FOG_DEBUG_TASKS.clear();
        ServerCrashProtection.clearProtection();
    }
}
