/*
 * Remembers where each server player last died and later uses that block as the stage for a
 * watcher appearance. canStart looks for a living player standing 16 to 64 blocks from their
 * recorded death block and finds a standing spot above it; it stores the player, death block and
 * spot in fields that onStart then uses to spawn a watcher facing that player and to clear the
 * recorded death. onTick cancels the event if the player, level or settled watcher is gone. Once
 * the watcher's eye position is reported visible, four more ticks must pass before completion
 * awards progression. onCleanup discards the watcher and clears the targeting fields.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "notanemptyworld")
public class DeathSiteWatcherEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "death_site_watcher");
    /**
     * Distances are compared squared against the centre of the death block, forming a ring: a
     * player 20 blocks away gives 400, which lies between 256 and 4096, so they qualify; 10 blocks
     * (100) or 70 blocks (4900) do not.
     */
    public static final double MIN_PROXIMITY_BLOCKS = 16.0;
    public static final double MAX_PROXIMITY_BLOCKS = 64.0;
    public static final double MIN_PROXIMITY_SQ = MIN_PROXIMITY_BLOCKS * MIN_PROXIMITY_BLOCKS;
    public static final double MAX_PROXIMITY_SQ = MAX_PROXIMITY_BLOCKS * MAX_PROXIMITY_BLOCKS;
    /**
     * Drop limit given to WatcherSpawnColumn when the first spawn spot is settled;
     * MAINTAIN_MAX_DROP is the limit used each tick while the watcher is kept.
     */
    public static final double SETTLE_MAX_DROP = 3.0;
    public static final double MAINTAIN_MAX_DROP = 3.0;

    /**
     * Non-null once a watcher has been spawned; canStart then answers true at once and onStart
     * does nothing more.
     */
    private UUID watcherUuid;
    /**
     * When already set, for example through the test hooks, canStart considers only this player
     * instead of scanning every player.
     */
    private UUID targetPlayerUuid;
    private BlockPos deathPos;
    private Vec3 spawnPos;
    private boolean sightingConfirmed = false;
    /**
     * Counts the ticks after the sighting tick; the tick that confirms the sighting does not add
     * to it.
     */
    private int ticksSinceSeen = 0;

    public DeathSiteWatcherEvent(EventConfig config) {
        super(config);
    }

    public DeathSiteWatcherEvent() {
        this(createDefaultConfig());
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                40,
                EventCategory.EXCLUSIVE,
                36000,
                100,
                200,
                Optional.of(Level.OVERWORLD),
                1,
                9L,
                List.of()
        );
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only server-side players have their deaths recorded; every other dying entity is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        EventDirectorManager.directorFor(player).getSavedData()
                .setPlayerDeathPosition(player.getUUID(), player.blockPosition());
    }

    public static boolean isWithinProximity(Player player, BlockPos deathPos) {
        if (player == null || deathPos == null) {
            return false;
        }
        // Adding 0.5 measures to the centre of the block rather than its corner.
        double distSq = player.distanceToSqr(deathPos.getX() + 0.5, deathPos.getY() + 0.5, deathPos.getZ() + 0.5);
        return distSq >= MIN_PROXIMITY_SQ && distSq <= MAX_PROXIMITY_SQ;
    }

    public static Vec3 settleAtDeathPos(Level level, BlockPos deathPos) {
        if (level == null || deathPos == null) {
            return null;
        }
        // Settling starts one block above the death block, centred in its column, so the watcher
        // is not placed inside the block itself.
        return WatcherSpawnColumn.settle(level, deathPos.getX() + 0.5, deathPos.getY() + 1.0, deathPos.getZ() + 0.5, SETTLE_MAX_DROP);
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Once the watcher exists, the event keeps running without checking its start conditions
        // again.
        if (watcherUuid != null) {
            return true;
        }
        if (ctx.level() == null) {
            return refuse("level is null");
        }

        EventDirectorSavedData savedData = ctx.persistentState();
        if (savedData == null) {
            return refuse("no saved data");
        }

        // A preset target either passes every check here or the event is refused with a single
        // reason; no other player is tried.
        if (targetPlayerUuid != null) {
            Player targeted = ctx.level().getPlayerByUUID(targetPlayerUuid);
            if (targeted != null && targeted.isAlive() && savedData.hasPlayerDeathPosition(targeted.getUUID())) {
                BlockPos recordedDeathPos = savedData.getPlayerDeathPosition(targeted.getUUID());
                if (recordedDeathPos != null && isWithinProximity(targeted, recordedDeathPos)) {
                    Vec3 settled = settleAtDeathPos(ctx.level(), recordedDeathPos);
                    if (settled != null) {
                        deathPos = recordedDeathPos;
                        spawnPos = settled;
                        return true;
                    }
                }
            }
            return refuse("player is not near a spot where they died");
        }

        // Recorded first, so this stays the reason when the player list is empty; each skipped
        // player then notes its own reason.
        noteRefusal("no player");
        for (ServerPlayer player : EventPlayers.of(ctx.level(), ctx)) {
            if (!player.isAlive()) {
                noteRefusal("player is not alive");
                continue;
            }
            if (!savedData.hasPlayerDeathPosition(player.getUUID())) {
                noteRefusal("player has not died in this world");
                continue;
            }
            BlockPos recordedDeathPos = savedData.getPlayerDeathPosition(player.getUUID());
            // Guards against a record that reports present but returns null.
            if (recordedDeathPos == null) {
                noteRefusal("player has not died in this world");
                continue;
            }
            if (!isWithinProximity(player, recordedDeathPos)) {
                noteRefusal("player is not near a spot where they died");
                continue;
            }
            Vec3 settled = settleAtDeathPos(ctx.level(), recordedDeathPos);
            if (settled != null) {
                // The first player in list order to pass every check is chosen, and onStart reads
                // these three fields.
                targetPlayerUuid = player.getUUID();
                deathPos = recordedDeathPos;
                spawnPos = settled;
                return true;
            }
            // The player is in range, but no standing spot settled above the death block, so the
            // next player is tried.
            noteRefusal("no standing spot at the death spot");
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        if (watcherUuid != null) {
            return;
        }
        ServerLevel level = ctx.level();
        if (level == null) {
            return;
        }
        // If the target has gone or died, nothing is spawned; watcherUuid stays null and the next
        // onTick cancels the event.
        Player target = targetPlayerUuid != null ? level.getPlayerByUUID(targetPlayerUuid) : null;
        if (target == null || !target.isAlive()) {
            return;
        }

        // Covers the case where only the death block is known, as when it is set without canStart
        // settling a spot.
        if (spawnPos == null && deathPos != null) {
            spawnPos = settleAtDeathPos(level, deathPos);
        }
        if (spawnPos == null) {
            return;
        }

        WatcherEntity watcher = WatcherEntity.createLookingAt(level, spawnPos, target, this);
        if (watcher == null) {
            return;
        }
        // The counters are reset before the entity joins the level, so a reused instance starts
        // counting again from zero.
        watcherUuid = watcher.getUUID();
        sightingConfirmed = false;
        ticksSinceSeen = 0;
        level.addFreshEntity(watcher);

        // Clearing the record means canStart cannot pick this death again until onLivingDeath
        // stores a new one.
        if (ctx.persistentState() != null) {
            ctx.persistentState().clearPlayerDeathPosition(target.getUUID());
        }
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Any missing piece, including a watcher that never spawned, ends the event by cancelling
        // it.
        if (ctx.level() == null || targetPlayerUuid == null || watcherUuid == null) {
            cancel(ctx);
            return;
        }

        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            cancel(ctx);
            return;
        }

        // A null result, whether the watcher is gone or can no longer be settled within the drop
        // limit, cancels the event.
        Entity watcher = WatcherSpawnColumn.settledWatcher(ctx.level(), watcherUuid, MAINTAIN_MAX_DROP);
        if (watcher == null) {
            cancel(ctx);
            return;
        }

        // Example: the sighting is confirmed on one tick, and the next four ticks raise the count
        // to 1, 2, 3 and 4, at which point isComplete becomes true.
        if (sightingConfirmed) {
            ticksSinceSeen++;
        } else {
            // The player's away angle from PlayerFovTracker is handed to the visibility check
            // together with the watcher's eye position.
            double awayAngle = PlayerFovTracker.getAwayAngle(player.getUUID());
            if (WatcherSightingEvent.isDestinationVisible(player, watcher.getEyePosition(), ctx.level(), awayAngle)) {
                sightingConfirmed = true;
            }
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return sightingConfirmed && ticksSinceSeen >= 4;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression of 2, the sighting time and the encounter are recorded only when the watcher
        // was actually seen.
        if (sightingConfirmed) {
            ctx.persistentState().addProgression(2L, EVENT_ID);
            ctx.persistentState().recordWatcherSighting(ctx.gameTime());
            ctx.persistentState().recordAct3Encounter();
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Whether the sighting was confirmed decides if the retry cooldown replaces the normal
        // one.
        return retryCooldownIfUnconfirmed(sightingConfirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // The watcher is discarded before its UUID is dropped; sightingConfirmed and
        // ticksSinceSeen keep their values until the next onStart resets them.
        EventEntities.discard(ctx.level(), watcherUuid);
        watcherUuid = null;
        spawnPos = null;
        deathPos = null;
        targetPlayerUuid = null;
    }

    public UUID getWatcherUuid() {
        return watcherUuid;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    public BlockPos getDeathPos() {
        return deathPos;
    }

    public Vec3 getSpawnPos() {
        return spawnPos;
    }

    public boolean isSightingConfirmed() {
        return sightingConfirmed;
    }

    @VisibleForTesting
    public void setWatcherForTesting(UUID watcherUuid, UUID targetPlayerUuid) {
        this.watcherUuid = watcherUuid;
        this.targetPlayerUuid = targetPlayerUuid;
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID targetPlayerUuid) {
        this.targetPlayerUuid = targetPlayerUuid;
    }

    @VisibleForTesting
    public void setDeathPosForTesting(BlockPos deathPos) {
        this.deathPos = deathPos;
    }

    @VisibleForTesting
    public void setSpawnPosForTesting(Vec3 spawnPos) {
        this.spawnPos = spawnPos;
    }

    @VisibleForTesting
    public void setSightingConfirmedForTesting(boolean confirmed) {
        this.sightingConfirmed = confirmed;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    @VisibleForTesting
    public void cleanupForTesting(EventContext ctx) {
        onCleanup(ctx);
    }
}
