// Stand-in for Minecraft's SignBlock: holds a SignBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Using it opens no editor, unlike Minecraft.
 */
public abstract class SignBlock extends Block {
    protected SignBlock() {
        nonSolid();
        sound(SoundType.WOOD);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }
}
