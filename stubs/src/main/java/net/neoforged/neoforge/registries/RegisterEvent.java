// Stand-in for NeoForge's RegisterEvent (mod bus): fired once per registry so DeferredRegisters fill it.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Called by the launcher: posts one RegisterEvent per built-in registry on the mod bus. */
    public static void postAll(IEventBus modBus) {
        // Only these five registries get an event; NeoForge fires one for every registry.
        post(modBus, Registries.BLOCK);
        post(modBus, Registries.FLUID);
        post(modBus, Registries.ITEM);
        post(modBus, Registries.ENTITY_TYPE);
        post(modBus, Registries.SOUND_EVENT);
    }

    private static <T> void post(IEventBus modBus, ResourceKey<Registry<T>> key) {
        modBus.post(new RegisterEvent(key, BuiltInRegistries.byKey(key)));
    }
}
