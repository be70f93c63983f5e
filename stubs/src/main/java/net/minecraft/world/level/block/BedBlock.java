// Stand-in for Minecraft's BedBlock: two parts; using it puts the player to sleep.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock() {
        notFull();
        sound(SoundType.WOOD);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT).setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(FACING);
        builder.add(PART);
        builder.add(OCCUPIED);
    }

    /** The direction from this part to the other part. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(PART) == BedPart.HEAD ? facing.getOpposite() : facing;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.CONSUME;
        if (state.getValue(PART) != BedPart.HEAD) {
            pos = pos.relative(state.getValue(FACING));
            state = level.getBlockState(pos);
            if (!state.is(this)) return InteractionResult.CONSUME;
        }
        // Unlike Minecraft, an occupied bed neither kicks out a sleeping villager nor tells the
        // player it is occupied, and no bed explodes in dimensions where beds cannot set spawn.
        if (state.getValue(OCCUPIED)) return InteractionResult.SUCCESS;
        player.startSleepInBed(pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelReader level, BlockPos pos, BlockPos from) {
        if (direction == getConnectedDirection(state)) {
            if (neighbour.is(this) && neighbour.getValue(PART) != state.getValue(PART)) {
                return state.setValue(OCCUPIED, neighbour.getValue(OCCUPIED));
            }
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }
}
