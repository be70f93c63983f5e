/*
 * Immutable record of a trigger firing: its type, the player, an optional block position and the
 * game time. Type and player must be non-null.
 */
package dev.cysario.notanemptyworld.uef.trigger;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public record TriggerCause(TriggerType type, ServerPlayer player, @Nullable BlockPos pos, long gameTime) {
    public TriggerCause {
        Objects.requireNonNull(type, "TriggerType must not be null");
        Objects.requireNonNull(player, "ServerPlayer must not be null");
    }
}
