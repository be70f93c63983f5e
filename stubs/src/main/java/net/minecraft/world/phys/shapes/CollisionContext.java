// Stand-in for Minecraft's CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return Holder.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    /** The entity the shape is asked for, or null. */
    Entity getEntity();

    final class Holder {
        static final CollisionContext EMPTY = () -> null;

        private Holder() {
        }
    }
}
