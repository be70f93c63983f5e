// Stand-in for Sodium's OptionBuilder: the common part of an option being built.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.ResourceLocation;

public abstract class OptionBuilder {
    private final ResourceLocation id;

    protected OptionBuilder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }
}
