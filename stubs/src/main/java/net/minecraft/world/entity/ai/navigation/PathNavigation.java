// Stand-in for Minecraft's PathNavigation: mobs here do not path, so there is nothing to stop.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    public final Mob mob;
    public boolean done = true;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public void stop() { done = true; }
}
