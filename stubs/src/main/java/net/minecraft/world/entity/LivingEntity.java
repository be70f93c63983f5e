// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    public float health;
    /**
     * A plain field fixed at 20 here; Minecraft reads maximum health from the MAX_HEALTH
     * attribute.
     */
    public float maxHealth = 20.0F;
    public int deathTime;
    public boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    public float getYBodyRot() { return yBodyRot; }
    @Override
    public float getViewYRot(float partialTick) { return yHeadRot; }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override
    public boolean canBeCollidedWith() { return false; }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    /**
     * Always false here, unlike Minecraft, which checks for a sleeping position.
     */
    public boolean isSleeping() { return false; }

    /** Posts LivingDeathEvent (cancellable: a cancelled death leaves the entity alive). */
    public void die() {
        if (dead) return;
        if (!level().isClientSide() && NeoForge.EVENT_BUS.post(new LivingDeathEvent(this)).isCanceled()) {
            if (health <= 0.0F) health = 1.0F;
            return;
        }
        dead = true;
        onDeath();
    }

    /** What happens after a death that went through: mobs vanish, players wait for respawn. */
    protected void onDeath() {
        remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() {
        health = 0.0F;
        die();
    }

    /**
     * Empty here; Minecraft pushes the other entity.
     */
    protected void doPush(Entity entity) { }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createLivingAttributes() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 20.0)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.1);
    }
}
