/*
 * Registers five sound events in the "notanemptyworld" namespace through a deferred register. Each
 * supplier builds a variable-range event whose location repeats its registry name, so the event's
 * own id and its registry key are the same. Variable range means the audible distance follows the
 * playback volume instead of a fixed radius. Callers reach each sound through its holder, which
 * resolves only after the register has run.
 */
package dev.cysario.notanemptyworld.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {

    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "notanemptyworld");

    /**
     * The path appears twice, once as the registry name and once inside fromNamespaceAndPath. Keep
     * both identical, or the event reports an id that differs from the key it is registered under.
     * The same rule applies to every entry below.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BREATHING =
            SOUNDS.register("breathing", () ->
                    SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "breathing")));

    public static final DeferredHolder<SoundEvent, SoundEvent> DISTORTED_CAVE =
            SOUNDS.register("distorted_cave", () ->
                    SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "distorted_cave")));

    public static final DeferredHolder<SoundEvent, SoundEvent> CRASH_BURST_BRIGHT =
            SOUNDS.register("crash_burst_bright", () ->
                    SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "crash_burst_bright")));

    public static final DeferredHolder<SoundEvent, SoundEvent> CRASH_BURST_DARK =
            SOUNDS.register("crash_burst_dark", () ->
                    SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "crash_burst_dark")));

    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_HISS =
            SOUNDS.register("static_hiss", () ->
                    SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "static_hiss")));
}
