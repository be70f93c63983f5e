/*
 * Filters server-side mob spawns and trap skeleton horse joins through three loader hooks. Each
 * hook narrows to certain spawn types or entities, gathers the entity type's category and key plus
 * the level's dimension, and asks SparsePopulationRule with a fresh Settings snapshot whether to
 * suppress. A yes fails the position check, cancels finalization, or cancels the join.
 */
package dev.cysario.notanemptyworld.world;

import dev.cysario.notanemptyworld.config.ServerConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Thin NeoForge adapter for sparse population.
 *
 * <p>Loader events collect the raw decisions; {@link SparsePopulationRule} owns every rule. Each handler does no spawn
 * work unless {@link ServerConfig#isPopulationEnabled()} and {@link ServerConfig#allowSpawnChanges()} both hold. Only
 * the listed spawn types are considered, so other spawns such as spawn eggs bypass these checks.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class SparsePopulationHandler {

    private SparsePopulationHandler() {
    }

    @SubscribeEvent
    public static void onCheckSpawn(MobSpawnEvent.PositionCheck event) {
        if (!ServerConfig.isPopulationEnabled() || !ServerConfig.allowSpawnChanges()) return;
        if (event == null || event.getLevel() == null) return;

        MobSpawnType spawnType = event.getSpawnType();
        // The position check only covers natural and chunk-generation spawns; patrol and event
        // spawns are judged later, at finalization.
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) return;

        ServerLevel level = event.getLevel().getLevel();
        if (level == null) return;

        Mob entity = event.getEntity();
        // The roll is a new draw from the entity's own random on every check, so repeated position
        // checks for one mob roll independently.
        if (SparsePopulationRule.shouldSuppressSpawn(
                entity.getType().getCategory(),
                spawnType,
                EntityType.getKey(entity.getType()),
                level.dimension(),
                entity.getRandom().nextDouble(),
                settings()
        )) {
            // FAIL rejects the spawn at this position.
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!ServerConfig.isPopulationEnabled() || !ServerConfig.allowSpawnChanges()) return;
        if (event == null || event.getLevel() == null) return;

        MobSpawnType spawnType = event.getSpawnType();
        // NATURAL is also judged here, so a natural spawn that passed the position check can still
        // be cancelled at finalization.
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.PATROL && spawnType != MobSpawnType.EVENT) return;

        ServerLevel level = event.getLevel().getLevel();
        if (level == null) return;

        Mob entity = event.getEntity();
        if (SparsePopulationRule.shouldSuppressFinalize(
                entity.getType().getCategory(),
                spawnType,
                EntityType.getKey(entity.getType()),
                level.dimension(),
                settings()
        )) {
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!ServerConfig.isPopulationEnabled() || !ServerConfig.allowSpawnChanges()) return;
        if (event == null) return;

        // Only trap horses go on to the rule; every other joining entity returns here untouched.
        if (!(event.getEntity() instanceof SkeletonHorse skeletonHorse) || !skeletonHorse.isTrap()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // The trap flag is passed as true because the guard above has already required it;
        // loadedFromDisk lets the rule tell horses reloaded from a save apart from newly spawned
        // ones.
        if (SparsePopulationRule.shouldSuppressTrapHorseJoin(
                EntityType.getKey(skeletonHorse.getType()),
                true,
                event.loadedFromDisk(),
                level.dimension(),
                settings()
        )) {
            event.setCanceled(true);
        }
    }

    /**
     * Built anew on each call, so a changed ServerConfig value applies from the next event.
     */
    private static SparsePopulationRule.Settings settings() {
        return new SparsePopulationRule.Settings(
                ServerConfig.isPopulationEnabled(),
                ServerConfig.shouldRemoveHostiles(),
                ServerConfig.creatureSpawnRate(),
                ServerConfig.ambientSpawnRate(),
                ServerConfig.waterSpawnRate(),
                ServerConfig.populationDimensions()
        );
    }
}
