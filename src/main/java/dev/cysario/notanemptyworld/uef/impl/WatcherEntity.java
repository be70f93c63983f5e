package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.uef.api.EventLifecycleState;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WatcherEntity extends Mob {

    /**
     * Safety self-despawn age for Watchers that were not discarded by their owning event.
     * 1800t = 90s.
     */
    public static final int SELF_DISCARD_TICKS = 1800;
    /**
     * Owner-orphan timeout. A Watcher whose {@link #owner} has stopped ticking for this many ticks is
     * an orphan and discards itself. 200t = 10s.
     */
    public static final int OWNER_STALL_TICKS = 200;
    /** Distance at which an armed Watcher vanishes when its target approaches. */
    public static final double KEEP_DISTANCE_BLOCKS = 6.0;
    /** Height scales for appearance stages 1 and 2+. */
    public static final float TALLER_SCALE = 1.12f;
    /**
     * Appearance 2 and above all use this scale; higher stages don't grow further.
     */
    public static final float TALLEST_SCALE = 1.25f;
    /** Head roll of the tallest stage. */
    public static final float HEAD_TILT_RADIANS = 0.45f;
    /** Model pixel heights of the head and of the body below it. */
    public static final float HEAD_PIXELS = 8.0f;
    /**
     * The head plus body make a 32-pixel model, the basis for bodyStretchFor.
     */
    public static final float BELOW_HEAD_PIXELS = 24.0f;
    /** Render distance in blocks. */
    public static final double MAX_RENDER_DISTANCE = 256.0;

    /**
     * Appearance stage, synced so clients can render it. 0 = base form; 1 = taller; 2+ = tallest with
     * a tilted head.
     */
    private static final EntityDataAccessor<Integer> DATA_APPEARANCE =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to the base form until a target's appearance count is applied.
        builder.define(DATA_APPEARANCE, 0);
    }

    public WatcherEntity(EntityType<? extends WatcherEntity> entityType, Level level) {
        super(entityType, level);
        // No pathfinding, no gravity — the Watcher stands where placed and only rotates.
        this.setNoAi(true);
        this.setNoGravity(true);
        // A Watcher cannot be killed by the player.
        this.setInvulnerable(true);
        this.setSilent(true);
    }

    /** Height scale for an appearance stage. */
    public static float heightScaleFor(int appearance) {
        if (appearance <= 0) {
            return 1.0f;
        }

        return appearance == 1 ? TALLER_SCALE : TALLEST_SCALE;
    }

    /**
     * Stretch of the 24-pixel body below the 8-pixel head so the whole 32-pixel model reaches the
     * scaled height while the head keeps its size.
     */
    public static float bodyStretchFor(float heightScale) {
        // Example: scale 1.25 gives (40 - 8) / 24 = 1.333 body stretch, while the 8-pixel head
        // stays unscaled.
        return (32.0f * heightScale - HEAD_PIXELS) / BELOW_HEAD_PIXELS;
    }

    public static float headRollFor(int appearance) {
        return appearance >= 2 ? HEAD_TILT_RADIANS : 0.0f;
    }

    /** Current appearance stage from the synced entity data. */
    public int getAppearance() {
        return this.entityData.get(DATA_APPEARANCE);
    }

    /** Sets the appearance stage, clamped to zero or more. */
    public void setAppearance(int appearance) {
        // The entity-data write syncs to every client.
        this.entityData.set(DATA_APPEARANCE, Math.max(0, appearance));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            // Even if some other system attempts to path us, redundant safety.
            .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    // ------------------------------------------------------------------
    // Static prop mode
    // ------------------------------------------------------------------

    /** When true, the Watcher is exempt from the self-despawn timeout. */
    private boolean staticMode = false;
    /** When true, tracks its target's (or the nearest player's) eye position and rotates yaw + head pitch accordingly. */
    private boolean trackPlayer = true;
    /** The next tracking tick also sets the previous rotation so the first facing doesn't interpolate. */
    private boolean firstStaticTick = true;
    /** When true, tick()'s self-despawn net is bypassed. */
    private boolean selfDiscardDisabled = false;
    /** Marks this Watcher as a hallucination. */
    private boolean hallucination = false;
    /**
     * Target player this Watcher watches, when set; only this player receives the entity.
     * A Watcher with no assigned target tracks the nearest live, non-spectator player every tick instead.
     */
    private UUID targetPlayerUuid;
    /** The event that spawned this Watcher, when spawned by one; null for ambient Watchers. Watched by {@code isOrphaned()}. */
    private WorldEvent owner;
    /** The {@link #owner} event's {@code ticksActive()} on the last tick we checked it; -1 before the first check. */
    private int lastOwnerTicksActive = -1;
    /** Consecutive ticks the {@link #owner} has presented the same {@code ticksActive()} — our orphan evidence. */
    private int ownerStallTicks = 0;
    /** Whether this Watcher has already counted its appearance. */
    private boolean appearanceCounted = false;
    /**
     * When true (the default), the Watcher vanishes once its target, having been at least six blocks
     * away, comes within six blocks.
     */
    private boolean keepsDistance = true;
    /**
     * Becomes true only once the target has been at least six blocks away, so a Watcher spawned
     * near the player doesn't vanish instantly.
     */
    private boolean keepDistanceArmed = false;

    public boolean isStaticMode() {
        return staticMode;
    }

    public void setStaticMode(boolean staticMode) {
        this.staticMode = staticMode;
        // Re-entering static mode makes the next tracking tick snap rather than interpolate.
        if (staticMode) {
            this.firstStaticTick = true;
        }
    }

    public boolean isTrackPlayer() {
        return trackPlayer;
    }

    public void setTrackPlayer(boolean trackPlayer) {
        this.trackPlayer = trackPlayer;
    }

    public boolean isSelfDiscardDisabled() {
        return selfDiscardDisabled;
    }

    public void setSelfDiscardDisabled(boolean selfDiscardDisabled) {
        this.selfDiscardDisabled = selfDiscardDisabled;
    }

    public boolean isHallucination() {
        return hallucination;
    }

    public void setHallucination(boolean hallucination) {
        this.hallucination = hallucination;
    }

    public boolean keepsDistance() {
        return keepsDistance;
    }

    public void setKeepsDistance(boolean keepsDistance) {
        this.keepsDistance = keepsDistance;
    }

    public static boolean targetCameTooClose(boolean armed, double distanceSqr) {
        // Compared on squared distance: 36 is 6 blocks squared.
        return armed && distanceSqr < 36.0; // 6 blocks
    }

    private boolean targetCameTooClose() {
        if (!keepsDistance || targetPlayerUuid == null) return false;

        Player target = level().getPlayerByUUID(targetPlayerUuid);
        if (target == null) return false;

        double distanceSqr = distanceToSqr(target);
        if (distanceSqr >= 36.0) {
            keepDistanceArmed = true;
        }
        return targetCameTooClose(keepDistanceArmed, distanceSqr);
    }

    /**
     * @return true once a non-static Watcher without {@link #selfDiscardDisabled} is older than {@link #SELF_DISCARD_TICKS}.
     */
    public boolean shouldSelfDiscard() {
        return !staticMode && !selfDiscardDisabled && tickCount > SELF_DISCARD_TICKS;
    }

    /** Sets the owning event and resets the stall tracking used by {@code isOrphaned}. */
    public void setOwner(WorldEvent owner) {
        this.owner = owner;
        this.lastOwnerTicksActive = -1;
        this.ownerStallTicks = 0;
    }

    /** Getter for the owning event (null for ambient Watchers) — for test assertions and diagnostics. */
    public WorldEvent getOwner() {
        return owner;
    }

    /**
     * Orphan evidence: true when the owner is in cleanup or finished, or when its
     * {@link WorldEvent#ticksActive()} has not advanced for more than {@link #OWNER_STALL_TICKS} checks.
     * Ownerless Watchers are never orphaned.
     */
    public boolean isOrphaned() {
        if (owner == null) return false;
        EventLifecycleState state = owner.state();
        if (state == EventLifecycleState.CLEANUP || state == EventLifecycleState.FINISHED) return true;
        final int ticks = owner.ticksActive();
        // Any change in ticksActive resets the stall count; only an unchanged value counts as a
        // stalled tick.
        ownerStallTicks = (ticks == lastOwnerTicksActive) ? ownerStallTicks + 1 : 0;
        lastOwnerTicksActive = ticks;
        // Strictly greater, so removal happens on the 201st unchanged check.
        return ownerStallTicks > OWNER_STALL_TICKS;
    }

    /** Getter for test/server code. */
    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public void setTargetPlayerUuid(UUID targetPlayerUuid) {
        this.targetPlayerUuid = targetPlayerUuid;
        var data = appearanceData();
        // The appearance stage comes from the target player's saved count, so it is synced when
        // the target is assigned.
        if (data != null) setAppearance(data.getWatcherAppearances());
    }

    /**
     * The target player's director data, or null when this Watcher doesn't grow with appearances,
     * has no target, or is not on the server.
     */
    private EventDirectorSavedData appearanceData() {
        if (!growsWithAppearances() || targetPlayerUuid == null || !(level() instanceof ServerLevel level)) {
            return null;
        }
        return EventDirectorManager.savedDataFor(level, targetPlayerUuid);
    }

    /**
     * Counts one appearance for the target player the first time the target has this Watcher in view.
     */
    private void countAppearanceWhenSeen() {
        // Counted at most once per Watcher and never after removal.
        if (appearanceCounted || isRemoved()) return;
        Player target = targetPlayerUuid != null ? level().getPlayerByUUID(targetPlayerUuid) : null;
        if (target == null) return;
        // A wider 10-degree cone than the encounter's check; a Watcher that stays out of view is
        // never counted.
        if (WatcherSightingEvent.visibleBodyPoint(level(), target, this, 10.0) == null) return;

        var data = appearanceData();
        if (data != null) {
            // The flag is set only when saved data exists, so a Watcher without data keeps trying
            // on later ticks.
            appearanceCounted = true;
            data.setWatcherAppearances(data.getWatcherAppearances() + 1);
        }
    }

    // ------------------------------------------------------------------
    // Authored placement / look helpers
    // ------------------------------------------------------------------

    /**
     * Creates a Watcher at the given feet position, oriented to face the player's eyes; the caller adds it
     * with {@code ServerLevel.addFreshEntity}.
     */
    public static WatcherEntity createLookingAt(ServerLevel level, Vec3 feet, Player player, WorldEvent owner) {
        WatcherEntity watcher = createAt(level, feet, player, owner);
        if (watcher != null) {
            Vec3 eyePos = watcher.getEyePosition();
            Vec3 targetEye = player.getEyePosition();
            watcher.setFacing(computeLookYaw(eyePos, targetEye), computeLookPitch(eyePos, targetEye));
        }
        return watcher;
    }

    public static WatcherEntity createTurnedTo(ServerLevel level, Vec3 feet, Player player, WorldEvent owner) {
        WatcherEntity watcher = createAt(level, feet, player, owner);
        if (watcher != null) {
            watcher.setFacing(computeLookYaw(feet, player.position()), 0.0f);
        }
        return watcher;
    }

    private static WatcherEntity createAt(ServerLevel level, Vec3 feet, Player player, WorldEvent owner) {
        WatcherEntity watcher = ModEntities.WATCHER.get().create(level);
        if (watcher == null) return null;
        watcher.setPos(feet.x, feet.y, feet.z);
        // Target is set before the owner so the appearance stage is applied at creation.
        watcher.setTargetPlayerUuid(player.getUUID());
        watcher.setOwner(owner);
        return watcher;
    }

    /**
     * Yaw (degrees) that makes an entity at {@code from} face {@code to}, using Minecraft's convention
     * where yaw {@code 0} faces south and {@code 90} faces west.
     */
    public static float computeLookYaw(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // atan2 takes (dz, dx) and subtracts 90 to convert from the math angle to Minecraft yaw.
        // Example: target due south (dx 0, dz +1) gives 90 - 90 = 0.
        return (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }

    /** Pitch (degrees, positive = looking down) for {@code from} → {@code to}. */
    public static float computeLookPitch(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Level targets return exactly 0 without calling atan2.
        if (dy == 0.0) return 0.0f;
        // Negated because Minecraft pitch is positive when looking down, while dy is positive
        // upward.
        return (float) -(Mth.atan2(dy, horizontalDistance) * (180.0 / Math.PI));
    }

    /**
     * Public so external code can drive rotation. Sets yaw, pitch, head yaw and body yaw.
     */
    public void setFacing(float yaw, float pitch) {
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    /** Sets the facing and the previous rotation values so clients don't interpolate from the old pose. */
    public void snapFacing(float yaw, float pitch) {
        setFacing(yaw, pitch);
        // Without resetting the previous values, clients would interpolate from the old pose for a
        // frame.
        this.setOldPosAndRot();
        this.yHeadRotO = yaw;
        this.yBodyRotO = yaw;
    }

    /**
     * Teleports the Watcher and immediately broadcasts its new position and head rotation.
     */
    public void approachTeleportTo(ServerLevel level, Vec3 pos, float yaw, float pitch) {
        this.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), yaw, pitch);
        snapFacing(yaw, pitch);
        // Sent immediately so clients see the jump now instead of on the next regular entity
        // update.
        level.getChunkSource().broadcast(this, new ClientboundTeleportEntityPacket(this));
        level.getChunkSource().broadcast(this, new ClientboundRotateHeadPacket(this,
            (byte) Mth.floor((yaw * 256.0f) / 360.0f)));
    }

    /** Subclasses can opt out of growing with the target's appearance count. */
    protected boolean growsWithAppearances() {
        return true;
    }

    /** Position is server-authoritative; clients snap to updates instead of interpolating. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Position and facing are applied directly so the Watcher appears in place rather than
        // sliding.
        this.setPos(x, y, z);
        snapFacing(yRot, xRot);
    }

    public void lerpHeadTo(float yRot, int steps) {
        this.setYHeadRot(yRot);
        this.yHeadRotO = yRot;
    }

    /**
     * A Watcher with a target player is sent only to that player; an untargeted one to everyone.
     */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Only the target player ever receives a targeted Watcher, so others cannot see it.
        return targetPlayerUuid == null || targetPlayerUuid.equals(player.getUUID());
    }

    // ------------------------------------------------------------------
    // Non-interactive overrides
    // ------------------------------------------------------------------

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk; a Watcher lasts only as long as the loaded session.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        return distanceSqr < MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // No-op — non-collidable already prevents this path; override defensively.
    }

    @Override
    public void push(Entity entity) {
        // No-op.
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // All despawn, orphan and tracking logic runs only on the server.
        if (level().isClientSide()) return;

        // Safety self-despawn for Watchers an event failed to clean up. See SELF_DISCARD_TICKS.
        if (shouldSelfDiscard()) {
            discard();
            return;
        }

        // Orphan guard for owner-bound Watchers whose owner stopped ticking or ended without
        // discarding them. See OWNER_STALL_TICKS. No-op when ownerless.
        if (isOrphaned()) {
            DebugLog.log("WATCHER", "orphaned watcher removed owner=" + owner.config().id() + " state=" + owner.state());
            discard();
            return;
        }

        countAppearanceWhenSeen();

        // Checked before tracking so a vanished Watcher does not rotate on its last tick.
        if (targetCameTooClose()) {
            DebugLog.log("WATCHER", "watcher vanished, target came within 6.0 blocks owner=" + (owner != null ? owner.config().id() : "none"));
            discard();
            return;
        }

        if (!trackPlayer) return;

        // Find the target: assigned UUID first; unassigned tracks the nearest live non-spectator player.
        Player target = null;
        if (targetPlayerUuid != null) {
            Player p = level().getPlayerByUUID(targetPlayerUuid);
            // A target that is dead, a spectator or absent leaves the Watcher's facing unchanged;
            // it does not fall back to the nearest player.
            if (p != null && p.isAlive() && !p.isSpectator()) target = p;
        } else {
            double nearestDistSqr = Double.MAX_VALUE;
            for (Player player : level().players()) {
                if (!player.isAlive() || player.isSpectator()) continue;
                double distSqr = this.distanceToSqr(player);
                if (distSqr < nearestDistSqr) {
                    nearestDistSqr = distSqr;
                    target = player;
                }
            }
        }
        if (target == null) return;

        Vec3 from = getEyePosition();
        Vec3 to = target.getEyePosition();
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Exactly-overhead targets leave atan2 undefined; hold the current yaw rather than snapping.
        float yaw = (dx * dx + dz * dz) > 1.0e-6 ? computeLookYaw(from, to) : this.getYRot();
        float pitch = computeLookPitch(from, to);
        setFacing(yaw, pitch);
        // On the first tracking tick the previous rotations are set too, so the initial facing
        // appears at once instead of turning in.
        if (firstStaticTick) {
            this.yRotO = yaw;
            this.xRotO = pitch;
            this.yBodyRotO = yaw;
            this.yHeadRotO = yaw;
            this.firstStaticTick = false;
        }
    }

}
