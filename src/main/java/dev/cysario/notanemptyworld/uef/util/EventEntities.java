package dev.cysario.notanemptyworld.uef.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Resolves and removes live event-spawned entities by UUID. */
public final class EventEntities {

    private EventEntities() {}

    /** The entity at {@code uuid} in {@code level}, or null if it has vanished or is no longer alive. */
    public static Entity alive(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) return null;
        Entity entity = level.getEntity(uuid);
        // A removed entity can still be returned by the lookup, hence the liveness check.
        return entity != null && entity.isAlive() ? entity : null;
    }

    /** Discards the entity at {@code uuid} in {@code level}, if it has not vanished. */
    public static void discard(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) return;
        Entity entity = level.getEntity(uuid);
        // Discards even a dead but still present entity, unlike alive.
        if (entity != null) entity.discard();
    }
}
