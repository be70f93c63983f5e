// Stand-in for Sodium's ConfigBuilder: what a ConfigEntryPoint builds its options with.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.ResourceLocation;

public class ConfigBuilder {
    private final ModOptionsBuilder ownModOptions = new ModOptionsBuilder();

    public ModOptionsBuilder registerOwnModOptions() {
        return ownModOptions;
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(ResourceLocation id, Class<E> enumClass) {
        return new EnumOptionBuilder<>(id, enumClass);
    }
}
