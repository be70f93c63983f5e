package dev.cysario.notanemptyworld.uef.api;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Mutual-exclusion class of an event.
 */
public enum EventCategory implements StringRepresentable {
    /** Exclusive-category event. */
    EXCLUSIVE("exclusive"),
    /** Concurrent-category event. */
    CONCURRENT("concurrent");

    /** Codec for reading an {@link EventCategory} by its serialized name. */
    public static final Codec<EventCategory> CODEC = StringRepresentable.fromEnum(EventCategory::values);

    /**
     * The lowercase name used by CODEC; renaming it breaks every config that names the category.
     */
    private final String name;

    EventCategory(String name) {
        this.name = name;
    }

    /**
     * Supplies the string StringRepresentable.fromEnum matches when decoding.
     */
    @Override
    public String getSerializedName() {
        return name;
    }
}
