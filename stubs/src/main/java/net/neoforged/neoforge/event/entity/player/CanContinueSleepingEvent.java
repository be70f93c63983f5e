// Stand-in for NeoForge's CanContinueSleepingEvent.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class CanContinueSleepingEvent extends LivingEvent {
    private final Player.BedSleepingProblem problem;
    private boolean mayContinueSleeping;

    /** problem: why vanilla would wake the entity, or null when it may keep sleeping. */
    public CanContinueSleepingEvent(LivingEntity entity, Player.BedSleepingProblem problem) {
        super(entity);
        this.problem = problem;
        this.mayContinueSleeping = problem == null;
    }

    public boolean mayContinueSleeping() {
        return mayContinueSleeping;
    }

    public void setContinueSleeping(boolean sleeping) {
        this.mayContinueSleeping = sleeping;
    }
}
