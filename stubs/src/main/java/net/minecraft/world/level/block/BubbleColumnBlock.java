// Stand-in for Minecraft's BubbleColumnBlock: a water source column.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Moves no entity up or down, unlike Minecraft's bubble column.
 */
public class BubbleColumnBlock extends Block {
    public static final BooleanProperty DRAG_DOWN = BooleanProperty.create("drag");

    public BubbleColumnBlock() {
        nonSolid();
        sound(SoundType.EMPTY);
        registerDefaultState(defaultBlockState().setValue(DRAG_DOWN, true));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(DRAG_DOWN);
    }

    @Override
    public FluidState getFluidState(BlockState state) { return Fluids.WATER.defaultFluidState(); }
}
