// Stand-in for Minecraft's ChestBlockEntity: 27 slots; counts who has it open, plays the lid sounds and moves the lid (block event 1).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    public int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }

    @Override
    public void startOpen(Player player) {
        if (player.isSpectator()) return;
        // No container-open game event is emitted here, unlike the game.
        if (openCount++ == 0) playSound(SoundEvents.CHEST_OPEN);
        if (level != null) level.blockEvent(worldPosition, getBlockState().getBlock(), 1, openCount);
    }

    @Override
    public void stopOpen(Player player) {
        if (player.isSpectator() || openCount == 0) return;
        if (--openCount == 0) playSound(SoundEvents.CHEST_CLOSE);
        if (level != null) level.blockEvent(worldPosition, getBlockState().getBlock(), 1, openCount);
    }

    private void playSound(SoundEvent sound) {
        if (level == null) return;
        level.playSound(null, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                sound, SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
    }
}
