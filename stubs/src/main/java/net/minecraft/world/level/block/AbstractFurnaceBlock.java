// Stand-in for Minecraft's AbstractFurnaceBlock (furnace, smoker, blast furnace; lit glows; use opens its menu).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class AbstractFurnaceBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AbstractFurnaceBlock() {
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(FACING);
        builder.add(LIT);
    }

    @Override
    public int getLightEmission(BlockState state) { return state.getValue(LIT) ? 13 : 0; }

    /** Opens the furnace's menu. */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Opens a new FurnaceMenu tied to no block entity; Minecraft opens the furnace's own block
        // entity, and smokers and blast furnaces get their own menus.
        player.openMenu((containerId, inventory, p) -> new FurnaceMenu(containerId, inventory));
        return InteractionResult.CONSUME;
    }
}
