// Stand-in for Sodium's ModOptionsBuilder: records a mod's option replacements.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ModOptionsBuilder {
    public final Map<ResourceLocation, OptionBuilder> replacements = new LinkedHashMap<>();

    public ModOptionsBuilder registerOptionReplacement(ResourceLocation target, OptionBuilder replacement) {
        replacements.put(target, replacement);
        return this;
    }
}
