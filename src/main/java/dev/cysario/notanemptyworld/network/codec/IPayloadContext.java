/*
 * A handler context that exposes the packet's player and queues work with enqueueWork.
 */
package dev.cysario.notanemptyworld.network.codec;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    void enqueueWork(Runnable task);

    Player player();
}
