/*
 * Runs a world event that picks one living player and silences audio around them for its duration.
 * While it runs, the instance sits in a shared static set, which the static queries read. The
 * spawn hook also reads that set, failing mob spawn checks inside any active sphere when the
 * config allows spawn changes. Each tick follows the target, adding up horizontal walking and
 * flagging the event as noticed when something audible would happen; block break and place hooks
 * and markSoundObserved can flag it too. onStart registers and sends the active state, onComplete
 * grants progression if noticed, and onCleanup sends the inactive state and clears the target.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Audio-only silence around a single target player.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public class SilenceEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "silence");
    /**
     * Radius in blocks of the silenced sphere; isWithinRadius compares it squared.
     */
    public static final double DEFAULT_RADIUS = 48.0D;
    /**
     * At 20 ticks per second the duration range is two to three minutes.
     */
    public static final int MIN_DURATION_TICKS = 2_400;
    public static final int MAX_DURATION_TICKS = 3_600;
    public static final int DEFAULT_COOLDOWN = 24_000;
    public static final int DEFAULT_WEIGHT = 10;
    /**
     * Half-width of the cube scanned around the player for living non-player entities.
     */
    public static final double AUDIBLE_ENTITY_RADIUS = 16.0D;
    /**
     * Accumulated horizontal blocks walked that by itself counts as hearing something.
     */
    public static final double WALK_NOTICE_DISTANCE = 20.0D;

    /**
     * Static so the static spawn and block hooks can reach running instances; a concurrent key set
     * allows adds and removes while another caller iterates.
     */
    private static final Set<SilenceEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    /**
     * Replaceable only through setSenderForTesting; by default it sends the state over ModNetwork.
     */
    private SilenceSender sender = SilenceEvent::defaultSender;

    /**
     * If already set before onStart, canStart and onStart reuse this player instead of picking one
     * at random; onCleanup clears it.
     */
    private UUID targetPlayerUuid;
    /**
     * Stored fallback centre, used when the target cannot be looked up in a level.
     */
    private Vec3 center;
    private double radius = DEFAULT_RADIUS;
    /**
     * Null until onStart; while null, matchesDimension accepts every dimension.
     */
    private ResourceKey<Level> dimension;
    private boolean noticed;
    /**
     * Horizontal baseline for measuring how far the target moved since the previous tick.
     */
    private double lastWalkX;
    private double lastWalkZ;
    private double walkedBlocks;

    public SilenceEvent(EventConfig config) {
        super(config);
    }

    /**
     * Built from the class constants, the CONCURRENT category, the overworld key and a progression
     * condition between 0 and 10.
     */
    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                DEFAULT_WEIGHT,
                EventCategory.CONCURRENT,
                DEFAULT_COOLDOWN,
                MIN_DURATION_TICKS,
                MAX_DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionBetweenUntilFinale(0L, 10L))
        );
    }

    public static Set<SilenceEvent> getActiveEvents() {
        // Unmodifiable view of the live set, so callers see later registrations but cannot change
        // them.
        return Collections.unmodifiableSet(ACTIVE_EVENTS);
    }

    /**
     * Null is ignored; registering the same instance twice leaves one entry because it is a set.
     */
    public static void registerActive(SilenceEvent event) {
        if (event != null) {
            ACTIVE_EVENTS.add(event);
        }
    }

    public static void unregisterActive(SilenceEvent event) {
        if (event != null) {
            ACTIVE_EVENTS.remove(event);
        }
    }

    @VisibleForTesting
    public static void clearActiveForTesting() {
        ACTIVE_EVENTS.clear();
    }

    /**
     * True if any active event in the same dimension contains the point, using the target's live
     * position as centre when the player is found in this level.
     */
    public static boolean isPositionSilenced(Level level, double x, double y, double z) {
        if (level == null || ACTIVE_EVENTS.isEmpty()) {
            return false;
        }
        ResourceKey<Level> dim = level.dimension();
        for (SilenceEvent event : ACTIVE_EVENTS) {
            if (event.matchesDimension(dim) && event.isWithinRadius(level, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores dimension entirely and measures against each event's stored centre only.
     */
    public static boolean isPositionSilenced(double x, double y, double z) {
        for (SilenceEvent event : ACTIVE_EVENTS) {
            if (event.isWithinRadius(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onCheckSpawn(MobSpawnEvent.PositionCheck event) {
        if (event == null || event.getLevel() == null) {
            return;
        }
        // Spawns inside a silenced area are only blocked when the config allows spawn changes.
        if (!ServerConfig.allowSpawnChanges()) {
            return;
        }
        ServerLevel level = event.getLevel().getLevel();
        if (level == null) {
            return;
        }
        // FAIL rejects the spawn position.
        if (isPositionSilenced(level, event.getX(), event.getY(), event.getZ())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    @VisibleForTesting
    public void setSenderForTesting(SilenceSender sender) {
        // Passing null restores the network sender.
        this.sender = sender != null ? sender : SilenceEvent::defaultSender;
    }

    private static void defaultSender(ServerPlayer player, boolean active, int durationTicks) {
        ModNetwork.sendSilence(player, active, durationTicks);
    }

    private void sendState(EventContext ctx, boolean active) {
        // Only activation is gated by the audio config; the deactivation message is still sent, so
        // a client is cleared even if the setting changes mid-event.
        if (active && !ServerConfig.allowAudioOverride()) {
            return;
        }
        ServerLevel level = ctx != null ? ctx.level() : null;
        if (level == null || targetPlayerUuid == null) {
            return;
        }
        // Nothing is sent if the target is not in this level; deactivation carries a duration of
        // 0.
        if (level.getPlayerByUUID(targetPlayerUuid) instanceof ServerPlayer player) {
            sender.send(player, active, active ? plannedDurationTicks() : 0);
        }
    }

    public boolean matchesDimension(ResourceKey<Level> dim) {
        // A null on either side counts as a match.
        if (dimension == null || dim == null) {
            return true;
        }
        return dimension.equals(dim);
    }

    public static boolean isActiveIn(ResourceKey<Level> dimensionKey) {
        if (dimensionKey == null) {
            return false;
        }
        for (SilenceEvent event : ACTIVE_EVENTS) {
            if (event.matchesDimension(dimensionKey)) {
                return true;
            }
        }
        return false;
    }

    public boolean isWithinRadius(Level level, double x, double y, double z) {
        Vec3 centerPos = getCenter(level);
        if (centerPos == null) {
            return false;
        }
        double dx = centerPos.x - x;
        double dy = centerPos.y - y;
        double dz = centerPos.z - z;
        // Squared comparison avoids a square root; with radius 48 the limit is 2304, so an offset
        // of (30, 30, 0) gives 1800 and is inside, while (40, 40, 0) gives 3200 and is outside.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    public boolean isWithinRadius(double x, double y, double z) {
        // The cast selects the level overload; a null level makes getCenter return the stored
        // centre.
        return isWithinRadius((Level) null, x, y, z);
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx.level() == null) {
            return refuse("level is null");
        }
        // Refuses while footsteps run in the same dimension.
        if (FootstepsEvent.isActiveIn(ctx.level().dimension())) {
            return refuse("footsteps are active");
        }

        if (targetPlayerUuid != null) {
            Player targeted = ctx.level().getPlayerByUUID(targetPlayerUuid);
            // && binds tighter than ||, so refuse runs and its result is returned only when the
            // target is missing or dead.
            return targeted != null && targeted.isAlive() || refuse("player is not alive");
        }

        for (Player player : EventPlayers.of(ctx.level(), ctx)) {
            if (player.isAlive()) {
                return true;
            }
        }
        return refuse("no living player");
    }

    @Override
    protected void onStart(EventContext ctx) {
        // Reset here rather than in cleanup, so the flag from the last run stays readable until
        // the next start.
        noticed = false;
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start SilenceEvent without level");
        }
        if (targetPlayerUuid != null) {
            Player player = level.getPlayerByUUID(targetPlayerUuid);
            if (player != null && player.isAlive()) {
                center = player.position();
            }
        }
        // Reached when there is no preassigned target or it could not be found alive; a random
        // pick then overwrites the target UUID.
        if (center == null) {
            List<ServerPlayer> livingPlayers = new ArrayList<>();
            for (ServerPlayer player : EventPlayers.of(level, ctx)) {
                if (player.isAlive()) {
                    livingPlayers.add(player);
                }
            }
            if (livingPlayers.isEmpty()) {
                throw new IllegalStateException("No living player available for SilenceEvent");
            }
            // Uniform pick; with three living players nextInt(3) yields an index 0 to 2.
            ServerPlayer target = livingPlayers.get(ctx.random().nextInt(livingPlayers.size()));
            targetPlayerUuid = target.getUUID();
            center = target.position();
        }
        // Dimension and walk baseline are set before registerActive so spatial queries never see a
        // half-initialised event.
        dimension = level.dimension();
        walkedBlocks = 0.0;
        lastWalkX = center.x;
        lastWalkZ = center.z;
        registerActive(this);
        // Sent after registering, so the area is already treated as silenced when the client is
        // told.
        sendState(ctx, true);
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            // Cancels when the level or target is gone, the target has died or it has
            // disconnected.
            cancel(ctx);
            return;
        }
        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }
        if (player instanceof ServerPlayer sp && sp.hasDisconnected()) {
            cancel(ctx);
            return;
        }
        Vec3 playerPos = player.position();
        double dx = playerPos.x - lastWalkX;
        double dz = playerPos.z - lastWalkZ;
        // Only horizontal movement counts: moving 3 east and 4 south in one tick adds 5, and four
        // such ticks reach the 20-block threshold.
        walkedBlocks += Math.sqrt(dx * dx + dz * dz);
        lastWalkX = playerPos.x;
        lastWalkZ = playerPos.z;
        // With both flags false, only walking, rain or a nearby living entity can set noticed
        // here.
        if (wouldHearSomething(player, false, walkedBlocks, false)) {
            noticed = true;
        }
        // Keeps the stored centre following the player for the level-less queries.
        center = player.position();
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Never finishes by itself; the run ends through cancel or the surrounding framework.
        return false;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Also removed in onCleanup; removing an absent entry does nothing.
        unregisterActive(this);
        if (noticed && ctx.persistentState() != null) {
            // At most one progression point per run, and only when something was noticed.
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    /**
     * Cheap flags are checked first, then rain at the player's block, then an entity scan.
     */
    public static boolean wouldHearSomething(Player player, boolean blockChanged, double walkedBlocks, boolean modSoundSent) {
        if (modSoundSent || blockChanged || walkedBlocks >= WALK_NOTICE_DISTANCE) {
            return true;
        }
        if (player == null || player.level() == null) {
            return false;
        }

        Level level = player.level();
        if (level.isRainingAt(player.blockPosition())) {
            // Rain counts as something audible.
            return true;
        }

        Vec3 pos = player.position();
        AABB quietBox = new AABB(
                pos.x - AUDIBLE_ENTITY_RADIUS,
                pos.y - AUDIBLE_ENTITY_RADIUS,
                pos.z - AUDIBLE_ENTITY_RADIUS,
                pos.x + AUDIBLE_ENTITY_RADIUS,
                pos.y + AUDIBLE_ENTITY_RADIUS,
                pos.z + AUDIBLE_ENTITY_RADIUS
        );
        // getEntities excludes the player itself; the predicate keeps living non-players.
        List<Entity> nearby = level.getEntities(player, quietBox, SilenceEvent::isHeardEntity);
        return !nearby.isEmpty();
    }

    private static boolean isHeardEntity(Entity entity) {
        return entity instanceof LivingEntity
                && !(entity instanceof Player)
                && entity.isAlive();
    }

    private static void markPlayerNoticed(Player player, boolean blockChanged, double walkedBlocks, boolean modSoundSent) {
        if (player == null || ACTIVE_EVENTS.isEmpty()) {
            return;
        }
        if (!wouldHearSomething(player, blockChanged, walkedBlocks, modSoundSent)) {
            return;
        }
        // Flags every active event targeting this player, which can be more than one.
        for (SilenceEvent event : ACTIVE_EVENTS) {
            if (player.getUUID().equals(event.targetPlayerUuid)) {
                event.noticed = true;
            }
        }
    }

    public static void markSoundObserved(Player player) {
        markPlayerNoticed(player, false, 0.0, true);
    }

    public static void markBlockChanged(Player player) {
        markPlayerNoticed(player, true, 0.0, false);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // markPlayerNoticed returns early for a null player.
        markBlockChanged(event.getPlayer());
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by non-player entities are ignored.
        if (event.getEntity() instanceof Player player) {
            markBlockChanged(player);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // An unnoticed run counts as unconfirmed.
        return retryCooldownIfUnconfirmed(noticed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Must run before targetPlayerUuid is cleared, because sendState needs it to find the
        // player.
        sendState(ctx, false);
        unregisterActive(this);
        // Clearing the target means the next start picks a fresh random player.
        targetPlayerUuid = null;
        center = null;
        walkedBlocks = 0.0;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public boolean isNoticed() {
        return noticed;
    }

    public Vec3 getCenter() {
        return center;
    }

    /**
     * Prefers the target's live position; falls back to the stored centre when the level or target
     * is unset or the player is absent or dead.
     */
    public Vec3 getCenter(Level level) {
        if (level != null && targetPlayerUuid != null) {
            Player player = level.getPlayerByUUID(targetPlayerUuid);
            if (player != null && player.isAlive()) {
                return player.position();
            }
        }
        return center;
    }

    @VisibleForTesting
    public void setCenterForTesting(Vec3 center) {
        this.center = center;
    }

    @VisibleForTesting
    public void setRadiusForTesting(double radius) {
        this.radius = radius;
    }

    @VisibleForTesting
    public void setDimensionForTesting(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    @VisibleForTesting
    public void cleanupForTesting(EventContext ctx) {
        onCleanup(ctx);
    }

    @FunctionalInterface
    public interface SilenceSender {
        void send(ServerPlayer player, boolean active, int durationTicks);
    }
}
