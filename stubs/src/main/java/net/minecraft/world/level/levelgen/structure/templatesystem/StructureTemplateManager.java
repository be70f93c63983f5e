// Stand-in for Minecraft's StructureTemplateManager: the stand-in has no structure templates.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.empty(); }
}
