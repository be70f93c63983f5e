// Stand-in for Minecraft's SkeletonHorse.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
    public SkeletonHorse(EntityType<SkeletonHorse> type, Level level) {
        super(type, level);
    }

    public boolean isTrap;

    public boolean isTrap() { return isTrap; }
}
