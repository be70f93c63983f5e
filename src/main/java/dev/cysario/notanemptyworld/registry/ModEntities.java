/*
 * Registers two entity types in the "notanemptyworld" namespace through a deferred register, so
 * each EntityType is built from its supplier only when the entity-type registry is populated and
 * is read through its holder after that. Both entries use the same builder settings and differ
 * only in factory and name.
 */
package dev.cysario.notanemptyworld.registry;

import dev.cysario.notanemptyworld.uef.impl.RedFigureEntity;
import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    private ModEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "notanemptyworld");

    /**
     * The box is 0.6 wide and 1.8 tall, and the tracking range of 16 is counted in chunks.
     * noSummon keeps the type out of the summon command, and noSave stops instances from being
     * written with chunk data, so any watcher is gone once its chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WatcherEntity>> WATCHER =
            ENTITIES.register("watcher", () -> EntityType.Builder
                    .of(WatcherEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(16)
                    .noSummon()
                    .noSave()
                    .build("watcher"));

    /**
     * These are the same builder settings as WATCHER, so a change to size, range or saving has to
     * be made in both places to keep the two figures alike.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedFigureEntity>> RED_FIGURE =
            ENTITIES.register("red_figure", () -> EntityType.Builder
                    .of(RedFigureEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(16)
                    .noSummon()
                    .noSave()
                    .build("red_figure"));
}
