// Stand-in for Minecraft's Camera: follows the entity it is set up on (the local player).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public boolean initialized;
    public Entity entity;
    public Vec3 position = Vec3.ZERO;
    public float xRot;
    public float yRot;
    public FogType fluidInCamera = FogType.NONE;

    /** Launcher hook (each frame): puts the camera at the entity's eyes. */
    public void setup(Entity entity) {
        this.entity = entity;
        if (entity != null) {
            this.position = entity.getEyePosition();
            this.xRot = entity.getXRot();
            this.yRot = entity.getYRot();
            this.initialized = true;
        }
    }

    public boolean isInitialized() { return initialized; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public FogType getFluidInCamera() { return fluidInCamera; }
}
