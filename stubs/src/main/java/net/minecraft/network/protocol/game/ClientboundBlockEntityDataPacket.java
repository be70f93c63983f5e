// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's data (a sign's text) for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;

    private ClientboundBlockEntityDataPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Keeps only the position; Minecraft's packet also holds the block entity type and tag.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos());
    }

    public BlockPos getPos() { return pos; }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEntityData(this);
    }
}
