// Stand-in for Minecraft's ClientGamePacketListener: one handler per clientbound packet the mod or the server sends.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleStopSoundEvent(ClientboundStopSoundPacket packet);

    void handleRotateMob(ClientboundRotateHeadPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleBlockEvent(ClientboundBlockEventPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);
}
