// Stand-in for Minecraft's Fluid (empty, water, lava).
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    public final String id;
    private final Set<String> tags;
    private final FluidState source;

    public Fluid(String id, Set<String> tags) {
        this.id = id;
        this.tags = tags;
        this.source = new FluidState(this, id.equals("minecraft:empty") ? 0 : 8, true);
    }

    public FluidState defaultFluidState() { return source; }
    public FluidState flowing(int amount) { return new FluidState(this, amount, false); }
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag.location().toString()); }

    @Override
    public String toString() { return id; }
}
