// Stand-in for Minecraft's DoorBlock: two halves that open together and play the door sound.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private final BlockSetType type;

    public DoorBlock(BlockSetType type) {
        this.type = type;
        notFull();
        // Only WOOD or METAL here, picked by canOpenByHand; the game's door takes its sound from
        // its BlockSetType's own sound type instead.
        sound(type.canOpenByHand() ? SoundType.WOOD : SoundType.METAL);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(HINGE, DoorHingeSide.LEFT).setValue(OPEN, false).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(HALF);
        builder.add(FACING);
        builder.add(OPEN);
        builder.add(HINGE);
        builder.add(POWERED);
    }

    public BlockSetType type() { return type; }

    /** Opens or closes both halves; plays the door sound when it changed. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        // The other half follows through updateShape.
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        playSound(entity, level, pos, open);
    }

    private void playSound(Entity entity, Level level, BlockPos pos, boolean open) {
        level.playSound(entity instanceof Player p ? p : null, pos, open ? type.doorOpen() : type.doorClose(),
                SoundSource.BLOCKS, 1.0F, level.getRandom().nextFloat() * 0.1F + 0.9F);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!type.canOpenByHand()) return InteractionResult.PASS;
        setOpen(player, level, state, pos, !state.getValue(OPEN));
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) return sturdy(level, below);
        return level.getBlockState(below).is(this);
    }

    /** A half copies its partner's state; a half whose partner is gone breaks, as in the game. */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelReader level, BlockPos pos, BlockPos from) {
        DoubleBlockHalf half = state.getValue(HALF);
        boolean partnerSide = (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP);
        if (direction.getAxis() == Direction.Axis.Y && partnerSide) {
            if (neighbour.is(this) && neighbour.getValue(HALF) != half) return neighbour.setValue(HALF, half);
            return Blocks.AIR.defaultBlockState();
        }
        // Unlike the game, a lower half whose support below is removed stays here; the game also
        // turns a lower half to air when an update from below finds canSurvive false.
        return state;
    }
}
