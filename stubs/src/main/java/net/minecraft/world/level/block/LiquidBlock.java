// Stand-in for Minecraft's LiquidBlock (water, lava; level 0 is a source).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        this.fluid = fluid;
        nonSolid();
        sound(SoundType.EMPTY);
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(LEVEL);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        // Levels 8 to 15 give flowing(1) here (8 - 7); the game gives them a falling fluid of
        // amount 8.
        return level == 0 ? fluid.defaultFluidState() : fluid.flowing(8 - Math.min(level, 7));
    }

    @Override
    public boolean isLiquidBlock() { return true; }
}
