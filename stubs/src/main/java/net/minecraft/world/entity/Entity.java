// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public final EntityType<?> type;
    public Level level;
    public int id = ENTITY_COUNTER.incrementAndGet();
    public UUID uuid = UUID.randomUUID();
    public double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRot, xRot, yRotO, xRotO;
    public Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    public float fallDistance;
    public boolean onGround;
    public final SynchedEntityData entityData;
    public RemovalReason removalReason;
    public CompoundTag persistentData;
    public boolean noGravity, invulnerable, silent;
    public Pose pose = Pose.STANDING;
    public final RandomSource random = RandomSource.create();
    public Entity vehicle;
    public Component customName;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean customNameVisible;
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    // Position and movement
    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void setOldPosAndRot() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    // Rotation
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }
    /**
     * Ignores partialTick here, as getViewXRot below does too; Minecraft blends the old and
     * current rotation unless partialTick is 1.
     */
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosP = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosP, -Math.sin(pitch), Math.cos(yaw) * cosP);
    }

    // Size
    public float getBbWidth() { return getDimensions().width(); }
    public float getBbHeight() { return getDimensions().height(); }
    public EntityDimensions getDimensions() { return getDimensions(pose); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getEyeHeight() { return getEyeHeight(pose); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() {
        double hw = getBbWidth() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + getBbHeight(), z + hw);
    }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    // Distances
    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // Flags
    public void setNoGravity(boolean v) { noGravity = v; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isSilent() { return silent; }
    /**
     * Fixed false here, as are isSwimming, isFallFlying and isShiftKeyDown, where Minecraft reads
     * entity state.
     */
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isSwimming() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean isShiftKeyDown() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    /**
     * Empty here; Minecraft pushes the two entities apart.
     */
    public void push(Entity entity) { }
    public boolean shouldBeSaved() { return !isRemoved() && type.canSerialize(); }
    /**
     * Always true here; Minecraft compares the distance with the entity's size.
     */
    public boolean shouldRenderAtSqrDistance(double distanceSqr) { return true; }
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) { return true; }

    // Lifecycle
    public void tick() {
        baseTick();
    }
    /**
     * Only saves the old position and rotation, counts the tick and sets onGround from the block
     * below; Minecraft's baseTick also handles fire, water and portals, and sets onGround while
     * moving.
     */
    public void baseTick() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
        // Standing on a block: feet on a whole y over a block that blocks motion.
        if (level != null && !noGravity) {
            onGround = y == Math.floor(y) && level.getBlockState(BlockPos.containing(x, y - 0.5, z)).blocksMotion();
        }
    }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Only keeps the first reason; Minecraft also tells the level's callback that the entity was
     * removed.
     */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void sendSystemMessage(Component message) { }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level && this.level != null) {
            changeLevel(level);
        }
        moveTo(x, y, z, yRot, xRot);
        ServerLevel.printEntity(">", this);
        return true;
    }
    /** Moves this entity into another level's entity list. */
    public void changeLevel(ServerLevel target) {
        if (this.level instanceof ServerLevel oldLevel) oldLevel.removeEntityFromLevel(this);
        this.level = target;
        target.addFreshEntity(this);
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + EntityType.getKey(type) + " id=" + id + " at " + x + " " + y + " " + z + "]";
    }
}
