/*
 * Tests SparsePopulationRule's three decisions as plain calls, without a running game:
 * shouldSuppressSpawn for a rolled spawn, shouldSuppressFinalize for a mob being finalized, and
 * shouldSuppressTrapHorseJoin for skeleton horses joining a level. Each takes a category or id, a
 * spawn type or flags, a dimension key and a Settings record. ON and KEEP_HOSTILES differ only in
 * the second flag, which decides whether monsters go. A roll below a category's kept share lets
 * the spawn through, and a roll at or above it suppresses the spawn.
 */
package dev.cysario.notanemptyworld.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The population rule: which spawns are thinned, by category, spawn type, dimension and settings. */
class SparsePopulationRuleTest {
    /**
     * The spawn helper always passes COW as the entity id, so only category, spawn type, roll and
     * settings vary through it.
     */
    private static final ResourceLocation COW = ResourceLocation.withDefaultNamespace("cow");
    private static final ResourceLocation ZOMBIE = ResourceLocation.withDefaultNamespace("zombie");
    /**
     * An id in this mod's own namespace, which every method is expected to leave alone.
     */
    private static final ResourceLocation OWN = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "watcher");
    private static final ResourceLocation HORSE = ResourceLocation.withDefaultNamespace("skeleton_horse");
    /**
     * Only the overworld is listed, so the Nether, End and null-dimension cases fall outside the
     * rule.
     */
    private static final Set<ResourceLocation> OVERWORLD_ONLY = Set.of(Level.OVERWORLD.location());
    // Creatures keep 25%, ambient 50%, water 75%.
    private static final SparsePopulationRule.Settings ON =
            new SparsePopulationRule.Settings(true, true, 0.25, 0.5, 0.75, OVERWORLD_ONLY);
    /**
     * The same shares and dimensions as ON, but with remove_hostiles off.
     */
    private static final SparsePopulationRule.Settings KEEP_HOSTILES =
            new SparsePopulationRule.Settings(true, false, 0.25, 0.5, 0.75, OVERWORLD_ONLY);

    /**
     * The MONSTER cases below still pass the cow id, so the category argument, not the id, decides
     * how a spawn is treated.
     */
    private static boolean spawn(MobCategory category, MobSpawnType type, double roll, SparsePopulationRule.Settings s) {
        return SparsePopulationRule.shouldSuppressSpawn(category, type, COW, Level.OVERWORLD, roll, s);
    }

    @Test
    void eachCategoryKeepsItsShareOfRolls() {
        // Roll 0.249 is under the 0.25 creature share and is kept; exactly 0.25 is suppressed, so
        // the boundary value counts as thinned.
        assertFalse(spawn(MobCategory.CREATURE, MobSpawnType.NATURAL, 0.249, ON));
        assertTrue(spawn(MobCategory.CREATURE, MobSpawnType.NATURAL, 0.25, ON));
        assertFalse(spawn(MobCategory.AMBIENT, MobSpawnType.NATURAL, 0.49, ON));
        // CHUNK_GENERATION spawns are thinned like NATURAL ones; here ambient at roll 0.5 meets
        // its 0.5 share and is removed.
        assertTrue(spawn(MobCategory.AMBIENT, MobSpawnType.CHUNK_GENERATION, 0.5, ON));
        // Axolotls and underground water creatures count as water and use the 0.75 share, so 0.74
        // is kept and 0.75 removed.
        for (MobCategory water : new MobCategory[] {MobCategory.WATER_CREATURE, MobCategory.WATER_AMBIENT,
                MobCategory.UNDERGROUND_WATER_CREATURE, MobCategory.AXOLOTLS}) {
            assertFalse(spawn(water, MobSpawnType.NATURAL, 0.74, ON), water.name());
            assertTrue(spawn(water, MobSpawnType.NATURAL, 0.75, ON), water.name());
        }
        // MISC has no share and is not thinned, even at roll 0.99.
        assertFalse(spawn(MobCategory.MISC, MobSpawnType.NATURAL, 0.99, ON));
        // Monsters ignore the roll: all go with remove_hostiles, none without.
        assertTrue(spawn(MobCategory.MONSTER, MobSpawnType.NATURAL, 0.0, ON));
        assertFalse(spawn(MobCategory.MONSTER, MobSpawnType.NATURAL, 0.99, KEEP_HOSTILES));
        // Patrols and event spawns: only their monsters are removed.
        assertFalse(spawn(MobCategory.CREATURE, MobSpawnType.PATROL, 0.99, ON));
        assertTrue(spawn(MobCategory.MONSTER, MobSpawnType.EVENT, 0.99, ON));
    }

    @Test
    void guardsLeaveSpawnsAlone() {
        // With the first flag false nothing is suppressed, not even a monster with every share at
        // zero.
        assertFalse(spawn(MobCategory.MONSTER, MobSpawnType.NATURAL, 0.99,
                new SparsePopulationRule.Settings(false, true, 0.0, 0.0, 0.0, OVERWORLD_ONLY)));
        // Spawner, egg, breeding, command, structure, trial spawner and conversion spawns, and a
        // null spawn type, are never suppressed, even for a monster with remove_hostiles on.
        for (MobSpawnType type : new MobSpawnType[] {MobSpawnType.SPAWNER, MobSpawnType.SPAWN_EGG, MobSpawnType.BREEDING,
                MobSpawnType.COMMAND, MobSpawnType.STRUCTURE, MobSpawnType.TRIAL_SPAWNER, MobSpawnType.CONVERSION, null}) {
            assertFalse(spawn(MobCategory.MONSTER, type, 0.99, ON), String.valueOf(type));
        }
        // The mod's own entity is exempt although it is a natural overworld monster.
        assertFalse(SparsePopulationRule.shouldSuppressSpawn(MobCategory.MONSTER, MobSpawnType.NATURAL, OWN,
                Level.OVERWORLD, 0.99, ON));
        // A dimension outside the set, or a null dimension, leaves even a monster spawn alone.
        assertFalse(SparsePopulationRule.shouldSuppressSpawn(MobCategory.MONSTER, MobSpawnType.NATURAL, ZOMBIE,
                Level.NETHER, 0.99, ON));
        assertFalse(SparsePopulationRule.shouldSuppressSpawn(MobCategory.MONSTER, MobSpawnType.NATURAL, ZOMBIE,
                null, 0.99, ON));
    }

    @Test
    void finalizeRemovesOnlyNaturalPatrolAndEventMonsters() {
        // Finalize takes no roll: NATURAL, PATROL and EVENT monsters are removed exactly when
        // remove_hostiles is on.
        for (MobSpawnType type : new MobSpawnType[] {MobSpawnType.NATURAL, MobSpawnType.PATROL, MobSpawnType.EVENT}) {
            assertTrue(SparsePopulationRule.shouldSuppressFinalize(MobCategory.MONSTER, type, ZOMBIE, Level.OVERWORLD, ON));
            assertFalse(SparsePopulationRule.shouldSuppressFinalize(MobCategory.MONSTER, type, ZOMBIE, Level.OVERWORLD,
                    KEEP_HOSTILES));
        }
        // A CHUNK_GENERATION monster is not removed at finalize, and a creature is not removed at
        // finalize even on a natural spawn.
        assertFalse(SparsePopulationRule.shouldSuppressFinalize(MobCategory.MONSTER, MobSpawnType.CHUNK_GENERATION,
                ZOMBIE, Level.OVERWORLD, ON));
        assertFalse(SparsePopulationRule.shouldSuppressFinalize(MobCategory.CREATURE, MobSpawnType.NATURAL,
                COW, Level.OVERWORLD, ON));
        assertFalse(SparsePopulationRule.shouldSuppressFinalize(MobCategory.MONSTER, MobSpawnType.NATURAL,
                OWN, Level.OVERWORLD, ON));
        assertFalse(SparsePopulationRule.shouldSuppressFinalize(MobCategory.MONSTER, MobSpawnType.NATURAL,
                ZOMBIE, Level.END, ON));
    }

    @Test
    void onlyFreshTrapHorsesAreKeptOut() {
        // Only the true-then-false pair of flags, with remove_hostiles on in the overworld and a
        // vanilla skeleton horse id, keeps the horse out.
        assertTrue(SparsePopulationRule.shouldSuppressTrapHorseJoin(HORSE, true, false, Level.OVERWORLD, ON));
        assertFalse(SparsePopulationRule.shouldSuppressTrapHorseJoin(HORSE, true, true, Level.OVERWORLD, ON));
        assertFalse(SparsePopulationRule.shouldSuppressTrapHorseJoin(HORSE, false, false, Level.OVERWORLD, ON));
        assertFalse(SparsePopulationRule.shouldSuppressTrapHorseJoin(HORSE, true, false, Level.OVERWORLD, KEEP_HOSTILES));
        // A Nether horse or the mod's own id is let in with the same flags.
        assertFalse(SparsePopulationRule.shouldSuppressTrapHorseJoin(HORSE, true, false, Level.NETHER, ON));
        assertFalse(SparsePopulationRule.shouldSuppressTrapHorseJoin(OWN, true, false, Level.OVERWORLD, ON));
    }
}
