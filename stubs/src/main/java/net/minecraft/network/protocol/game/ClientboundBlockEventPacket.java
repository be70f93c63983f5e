// Stand-in for Minecraft's ClientboundBlockEventPacket: a block event (a chest's lid) for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;

public class ClientboundBlockEventPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final Block block;
    private final int b0;
    private final int b1;

    public ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) {
        this.pos = pos.immutable();
        this.block = block;
        this.b0 = b0;
        this.b1 = b1;
    }

    public BlockPos getPos() { return pos; }
    public Block getBlock() { return block; }
    public int getB0() { return b0; }
    public int getB1() { return b1; }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEvent(this);
    }
}
