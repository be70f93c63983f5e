/*
 * Decides whether the mod blocks a mob spawn, a hostile spawn's finalization or a trap horse
 * joining a level, with true meaning suppress. The spawn and finalize checks both run
 * passesCommonGuards, which tests the enabled flag, excluded spawn types, the mod's own namespace
 * and the dimension allow-list. The trap horse check repeats the same guards inline but does not
 * consult NEVER_AFFECTED. All decisions read one immutable Settings record, and only
 * shouldSuppressSpawn uses a caller-supplied random roll.
 */
package dev.cysario.notanemptyworld.world;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;

public final class SparsePopulationRule {
    /**
     * Spawn causes that the spawn and finalize checks never suppress.
     */
    private static final Set<MobSpawnType> NEVER_AFFECTED = EnumSet.of(
            MobSpawnType.BREEDING,
            MobSpawnType.SPAWN_EGG,
            MobSpawnType.SPAWNER,
            MobSpawnType.TRIAL_SPAWNER,
            MobSpawnType.COMMAND,
            MobSpawnType.BUCKET,
            MobSpawnType.DISPENSER,
            MobSpawnType.STRUCTURE,
            MobSpawnType.MOB_SUMMONED,
            MobSpawnType.CONVERSION,
            MobSpawnType.REINFORCEMENT,
            MobSpawnType.JOCKEY,
            MobSpawnType.TRIGGERED
    );

    private SparsePopulationRule() {
    }

    /**
     * Order matters: MISC is exempt, and monsters skip the roll entirely, so only removeHostiles
     * decides for them.
     */
    public static boolean shouldSuppressSpawn(
            MobCategory category,
            MobSpawnType spawnType,
            ResourceLocation entityTypeId,
            ResourceKey<Level> dimension,
            double roll,
            Settings settings
    ) {
        if (!passesCommonGuards(spawnType, entityTypeId, dimension, settings)) {
            return false;
        }
        if (category == MobCategory.MISC) {
            return false;
        }
        if (category == MobCategory.MONSTER) {
            return settings.removeHostiles();
        }
        // Only non-monster patrol or event spawns get here, and they are always kept rather than
        // rolled.
        if (spawnType == MobSpawnType.PATROL || spawnType == MobSpawnType.EVENT) {
            return false;
        }

        double keepRate = keepRate(category, settings);
        // A roll below the keep rate keeps the spawn: with rate 0.3, roll 0.25 is kept and roll
        // 0.3 is suppressed.
        return !(roll < keepRate);
    }

    public static boolean shouldSuppressFinalize(
            MobCategory category,
            MobSpawnType spawnType,
            ResourceLocation entityTypeId,
            ResourceKey<Level> dimension,
            Settings settings
    ) {
        // Finalization suppression applies only to monsters from natural, patrol or event spawns.
        if (category != MobCategory.MONSTER) {
            return false;
        }
        if (spawnType != MobSpawnType.NATURAL
                && spawnType != MobSpawnType.PATROL
                && spawnType != MobSpawnType.EVENT
        ) {
            return false;
        }
        return passesCommonGuards(spawnType, entityTypeId, dimension, settings) && settings.removeHostiles();
    }

    public static boolean shouldSuppressTrapHorseJoin(
            ResourceLocation entityTypeId,
            boolean isTrapHorse,
            boolean loadedFromDisk,
            ResourceKey<Level> dimension,
            Settings settings
    ) {
        // Trap horses read back from disk are never removed, so only new ones are blocked.
        if (!isTrapHorse || loadedFromDisk) {
            return false;
        }
        if (!settings.enabled() || !settings.removeHostiles()) {
            return false;
        }
        // Entities registered under the mod's own namespace are exempt.
        if (entityTypeId != null && "notanemptyworld".equals(entityTypeId.getNamespace())) {
            return false;
        }
        return dimension != null && settings.dimensions().contains(dimension.location());
    }

    private static boolean passesCommonGuards(
            MobSpawnType spawnType,
            ResourceLocation entityTypeId,
            ResourceKey<Level> dimension,
            Settings settings
    ) {
        if (!settings.enabled()) {
            return false;
        }
        if (spawnType == null || NEVER_AFFECTED.contains(spawnType)) {
            return false;
        }
        if (entityTypeId != null && "notanemptyworld".equals(entityTypeId.getNamespace())) {
            return false;
        }
        // A null dimension or one missing from the allow-list means no suppression.
        return dimension != null && settings.dimensions().contains(dimension.location());
    }

    // Fraction of spawns in the given category that are kept.
    private static double keepRate(MobCategory category, Settings settings) {
        return switch (category) {
            case CREATURE -> settings.creatureSpawnRate();
            case AMBIENT -> settings.ambientSpawnRate();
            case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> settings.waterSpawnRate();
            // Remaining categories use 1.0, so any roll below 1.0 keeps them.
            default -> 1.0;
        };
    }

    public record Settings(
            boolean enabled,
            boolean removeHostiles,
            double creatureSpawnRate,
            double ambientSpawnRate,
            double waterSpawnRate,
            Set<ResourceLocation> dimensions
    ) {
        public Settings {
            // Copying keeps the record immutable, and null becomes an empty set that matches no
            // dimension, turning suppression off.
            dimensions = dimensions == null ? Set.of() : Set.copyOf(dimensions);
        }
    }
}
