/*
 * Lists the built-in world events and the trigger bindings, and registers both. Each event is held
 * as an Entry that pairs a supplier of its default EventConfig with a factory that builds the
 * event from a config. A separate list maps trigger types to event IDs. registerAll first
 * registers every entry with EventRegistry, then every binding with TriggerRegistry. eventIds
 * derives the IDs from the same suppliers, so both views stay in step with ENTRIES without a
 * second hand-kept ID list.
 */
package dev.cysario.notanemptyworld.uef.registry;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.impl.BedGoneEvent;
import dev.cysario.notanemptyworld.uef.impl.BedWatcherEvent;
import dev.cysario.notanemptyworld.uef.impl.BedrockDoorEvent;
import dev.cysario.notanemptyworld.uef.impl.BehindYouEvent;
import dev.cysario.notanemptyworld.uef.impl.BreathingSoundEvent;
import dev.cysario.notanemptyworld.uef.impl.CaveGlimpseEvent;
import dev.cysario.notanemptyworld.uef.impl.ChestOpenEvent;
import dev.cysario.notanemptyworld.uef.impl.CloseMenuEvent;
import dev.cysario.notanemptyworld.uef.impl.DeathSiteWatcherEvent;
import dev.cysario.notanemptyworld.uef.impl.DistantLightEvent;
import dev.cysario.notanemptyworld.uef.impl.DistantNametagEvent;
import dev.cysario.notanemptyworld.uef.impl.DistortedCaveEvent;
import dev.cysario.notanemptyworld.uef.impl.DoorGlimpseEvent;
import dev.cysario.notanemptyworld.uef.impl.DoorReclosedEvent;
import dev.cysario.notanemptyworld.uef.impl.DoorSoundEvent;
import dev.cysario.notanemptyworld.uef.impl.FogThickeningEvent;
import dev.cysario.notanemptyworld.uef.impl.FollowerEvent;
import dev.cysario.notanemptyworld.uef.impl.FootstepsEvent;
import dev.cysario.notanemptyworld.uef.impl.FoundTunnelEvent;
import dev.cysario.notanemptyworld.uef.impl.FrozenSkyEvent;
import dev.cysario.notanemptyworld.uef.impl.GhostSubtitleEvent;
import dev.cysario.notanemptyworld.uef.impl.HomeDisturbedEvent;
import dev.cysario.notanemptyworld.uef.impl.HotbarSlipEvent;
import dev.cysario.notanemptyworld.uef.impl.KnockingEvent;
import dev.cysario.notanemptyworld.uef.impl.LitFurnaceEvent;
import dev.cysario.notanemptyworld.uef.impl.LockedDoorEvent;
import dev.cysario.notanemptyworld.uef.impl.MiningSoundEvent;
import dev.cysario.notanemptyworld.uef.impl.PhantomMusicEvent;
import dev.cysario.notanemptyworld.uef.impl.PickupEchoEvent;
import dev.cysario.notanemptyworld.uef.impl.RedFigureEvent;
import dev.cysario.notanemptyworld.uef.impl.ReorderedEvent;
import dev.cysario.notanemptyworld.uef.impl.ScreenArtifactsEvent;
import dev.cysario.notanemptyworld.uef.impl.SignChangedEvent;
import dev.cysario.notanemptyworld.uef.impl.SilenceEvent;
import dev.cysario.notanemptyworld.uef.impl.SleepFootstepsEvent;
import dev.cysario.notanemptyworld.uef.impl.SleeplessNightEvent;
import dev.cysario.notanemptyworld.uef.impl.StaringAnimalsEvent;
import dev.cysario.notanemptyworld.uef.impl.StrangeScreenshotEvent;
import dev.cysario.notanemptyworld.uef.impl.TorchFlickerEvent;
import dev.cysario.notanemptyworld.uef.impl.TorchTakenEvent;
import dev.cysario.notanemptyworld.uef.impl.TracesEvent;
import dev.cysario.notanemptyworld.uef.impl.TrailingFootstepsEvent;
import dev.cysario.notanemptyworld.uef.impl.TunnelWatcherEvent;
import dev.cysario.notanemptyworld.uef.impl.VanishingSignEvent;
import dev.cysario.notanemptyworld.uef.impl.VersionCoordsEvent;
import dev.cysario.notanemptyworld.uef.impl.WatcherCloseEncounterEvent;
import dev.cysario.notanemptyworld.uef.impl.WatcherSightingEvent;
import dev.cysario.notanemptyworld.uef.impl.WindowTitleEvent;
import dev.cysario.notanemptyworld.uef.impl.WrongWakeEvent;
import dev.cysario.notanemptyworld.uef.trigger.TriggerRegistry;
import dev.cysario.notanemptyworld.uef.trigger.TriggerType;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * 默认事件目录。
 */
public final class UefEventCatalog {
    /**
     * The supplier is called on every use, once per eventIds call and once per registerAll call,
     * rather than being cached here. The factory is passed to the registry without being called,
     * so building a WorldEvent from a config is left to the registry.
     */
    public record Entry(Supplier<EventConfig> defaultConfig, Function<EventConfig, WorldEvent> factory) {
        /**
         * Both checks run while ENTRIES is being built in the static initializer. A null reference
         * would therefore throw NullPointerException and fail initialization of the whole catalog
         * class.
         */
        public Entry {
            Objects.requireNonNull(defaultConfig, "defaultConfig must not be null");
            Objects.requireNonNull(factory, "factory must not be null");
        }
    }

    /**
     * Neither side is unique. One trigger type may start several events: DOOR_OPENED maps to both
     * DoorGlimpseEvent and BehindYouEvent. One event may also sit under several types:
     * BehindYouEvent appears for DOOR_OPENED and for HOME_RETURNED.
     */
    public record TriggerBinding(TriggerType type, ResourceLocation eventId) {
        public TriggerBinding {
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(eventId, "eventId must not be null");
        }
    }

    /**
     * List.of gives an unmodifiable list and rejects null elements. The order here is the order in
     * which registerAll registers events and the order of IDs returned by eventIds. A new event
     * becomes registered and listed only once an Entry for it is added here.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry(WatcherSightingEvent::createDefaultConfig, WatcherSightingEvent::new),
            new Entry(WatcherCloseEncounterEvent::createDefaultConfig, WatcherCloseEncounterEvent::new),
            new Entry(FootstepsEvent::createDefaultConfig, FootstepsEvent::new),
            new Entry(FogThickeningEvent::createDefaultConfig, FogThickeningEvent::new),
            new Entry(TracesEvent::createDefaultConfig, TracesEvent::new),
            new Entry(DoorGlimpseEvent::createDefaultConfig, DoorGlimpseEvent::new),
            new Entry(BedWatcherEvent::createDefaultConfig, BedWatcherEvent::new),
            new Entry(SleepFootstepsEvent::createDefaultConfig, SleepFootstepsEvent::new),
            new Entry(MiningSoundEvent::createDefaultConfig, MiningSoundEvent::new),
            new Entry(DoorSoundEvent::createDefaultConfig, DoorSoundEvent::new),
            new Entry(ChestOpenEvent::createDefaultConfig, ChestOpenEvent::new),
            new Entry(CloseMenuEvent::createDefaultConfig, CloseMenuEvent::new),
            new Entry(WindowTitleEvent::createDefaultConfig, WindowTitleEvent::new),
            new Entry(VersionCoordsEvent::createDefaultConfig, VersionCoordsEvent::new),
            new Entry(BreathingSoundEvent::createDefaultConfig, BreathingSoundEvent::new),
            new Entry(TrailingFootstepsEvent::createDefaultConfig, TrailingFootstepsEvent::new),
            new Entry(DistortedCaveEvent::createDefaultConfig, DistortedCaveEvent::new),
            new Entry(SilenceEvent::createDefaultConfig, SilenceEvent::new),
            new Entry(PickupEchoEvent::createDefaultConfig, PickupEchoEvent::new),
            new Entry(DoorReclosedEvent::createDefaultConfig, DoorReclosedEvent::new),
            new Entry(DeathSiteWatcherEvent::createDefaultConfig, DeathSiteWatcherEvent::new),
            new Entry(TunnelWatcherEvent::createDefaultConfig, TunnelWatcherEvent::new),
            new Entry(WrongWakeEvent::createDefaultConfig, WrongWakeEvent::new),
            new Entry(BehindYouEvent::createDefaultConfig, BehindYouEvent::new),
            new Entry(HomeDisturbedEvent::createDefaultConfig, HomeDisturbedEvent::new),
            new Entry(StrangeScreenshotEvent::createDefaultConfig, StrangeScreenshotEvent::new),
            new Entry(PhantomMusicEvent::createDefaultConfig, PhantomMusicEvent::new),
            new Entry(TorchTakenEvent::createDefaultConfig, TorchTakenEvent::new),
            new Entry(CaveGlimpseEvent::createDefaultConfig, CaveGlimpseEvent::new),
            new Entry(VanishingSignEvent::createDefaultConfig, VanishingSignEvent::new),
            new Entry(SleeplessNightEvent::createDefaultConfig, SleeplessNightEvent::new),
            new Entry(BedrockDoorEvent::createDefaultConfig, BedrockDoorEvent::new),
            new Entry(StaringAnimalsEvent::createDefaultConfig, StaringAnimalsEvent::new),
            new Entry(LitFurnaceEvent::createDefaultConfig, LitFurnaceEvent::new),
            new Entry(LockedDoorEvent::createDefaultConfig, LockedDoorEvent::new),
            new Entry(KnockingEvent::createDefaultConfig, KnockingEvent::new),
            new Entry(FollowerEvent::createDefaultConfig, FollowerEvent::new),
            new Entry(DistantLightEvent::createDefaultConfig, DistantLightEvent::new),
            new Entry(TorchFlickerEvent::createDefaultConfig, TorchFlickerEvent::new),
            new Entry(GhostSubtitleEvent::createDefaultConfig, GhostSubtitleEvent::new),
            new Entry(ReorderedEvent::createDefaultConfig, ReorderedEvent::new),
            new Entry(DistantNametagEvent::createDefaultConfig, DistantNametagEvent::new),
            new Entry(SignChangedEvent::createDefaultConfig, SignChangedEvent::new),
            new Entry(HotbarSlipEvent::createDefaultConfig, HotbarSlipEvent::new),
            new Entry(FrozenSkyEvent::createDefaultConfig, FrozenSkyEvent::new),
            new Entry(ScreenArtifactsEvent::createDefaultConfig, ScreenArtifactsEvent::new),
            new Entry(BedGoneEvent::createDefaultConfig, BedGoneEvent::new),
            new Entry(FoundTunnelEvent::createDefaultConfig, FoundTunnelEvent::new),
            new Entry(RedFigureEvent::createDefaultConfig, RedFigureEvent::new)
    );

    /**
     * Events absent from this list get no trigger binding from this catalog. Bindings name events
     * by their EVENT_ID constants, not by Entry, so each ID should match the id() of some entry's
     * default config.
     */
    private static final List<TriggerBinding> TRIGGER_BINDINGS = List.of(
            new TriggerBinding(TriggerType.DOOR_OPENED, DoorGlimpseEvent.EVENT_ID),
            new TriggerBinding(TriggerType.DOOR_OPENED, BehindYouEvent.EVENT_ID),
            new TriggerBinding(TriggerType.DOOR_CLOSED, DoorReclosedEvent.EVENT_ID),
            new TriggerBinding(TriggerType.SLEEP_ENTERED, BedWatcherEvent.EVENT_ID),
            new TriggerBinding(TriggerType.SLEEP_ENTERED, SleepFootstepsEvent.EVENT_ID),
            new TriggerBinding(TriggerType.HOME_RETURNED, BehindYouEvent.EVENT_ID),
            new TriggerBinding(TriggerType.HOME_RETURNED, HomeDisturbedEvent.EVENT_ID)
    );

    /**
     * Private constructor: the class is used only through its static members.
     */
    private UefEventCatalog() {
    }

    /**
     * Returns the shared unmodifiable list itself. Callers that try to change it get
     * UnsupportedOperationException.
     */
    @VisibleForTesting
    public static List<Entry> entries() {
        return ENTRIES;
    }

    @VisibleForTesting
    public static List<TriggerBinding> triggerBindings() {
        return TRIGGER_BINDINGS;
    }

    /**
     * Runs every default-config supplier to read its id(), so any cost of building a config is
     * paid on each call. Duplicates are not removed. The result from toList() is unmodifiable.
     */
    public static List<ResourceLocation> eventIds() {
        return ENTRIES.stream()
                .map(entry -> entry.defaultConfig().get().id())
                .toList();
    }

    /**
     * Registration order is fixed: all events in ENTRIES order, then all bindings. This way every
     * event ID named by a binding has already been handed to EventRegistry when the binding is
     * registered. Within one trigger type, bindings are registered in list order. For DOOR_OPENED,
     * that is DoorGlimpseEvent and then BehindYouEvent.
     */
    public static void registerAll() {
        for (Entry entry : ENTRIES) {
            // The config passed to the registry is a freshly obtained result of the supplier, not
            // one stored in this class.
            EventRegistry.register(entry.defaultConfig().get(), entry.factory());
        }
        for (TriggerBinding binding : TRIGGER_BINDINGS) {
            TriggerRegistry.register(binding.type(), binding.eventId());
        }
    }
}
