/*
 * Payloads identify themselves through type(), a record keyed by a ResourceLocation id.
 */
package dev.cysario.notanemptyworld.network.codec;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
