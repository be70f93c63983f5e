// Stand-in for Minecraft's Sheep.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<Sheep> type, Level level) {
        super(type, level);
    }
}
