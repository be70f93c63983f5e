// Stand-in for Minecraft's FluidState.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return source && !isEmpty(); }
    public boolean is(Fluid other) { return fluid == other; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    @Override
    public String toString() { return fluid + (isSource() ? "[source]" : "[amount=" + amount + "]"); }
}
