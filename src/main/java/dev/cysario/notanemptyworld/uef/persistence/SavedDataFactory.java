/*
 * Bundles the constructor and the CompoundTag deserializer that a SavedData type needs, and hands
 * them to DimensionDataStorage under a name the caller gives.
 */
package dev.cysario.notanemptyworld.uef.persistence;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public record SavedDataFactory<T extends SavedData>(Supplier<T> constructor, Function<CompoundTag, T> deserializer) {
    public T computeIfAbsent(DimensionDataStorage storage, String name) { return storage.m_164861_(deserializer, constructor, name); }

    /**
     * Passes only the deserializer, so constructor is never used here.
     */
    public T get(DimensionDataStorage storage, String name) { return storage.m_164858_(deserializer, name); }
}
