// Stand-in for Minecraft's LadderBlock.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LadderBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public LadderBlock() {
        nonSolid();
        sound(SoundType.LADDER);
    }

    /**
     * Only FACING here; the game's ladder can also be waterlogged.
     */
    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(FACING);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return sturdy(level, pos.relative(state.getValue(FACING).getOpposite()));
    }
}
