// Stand-in for Embeddium's OptionIdentifier: an option's id and value type.
package org.embeddedt.embeddium.api.options;

import net.minecraft.resources.ResourceLocation;

public final class OptionIdentifier<T> {
    private final ResourceLocation id;
    private final Class<T> type;

    private OptionIdentifier(ResourceLocation id, Class<T> type) {
        this.id = id;
        this.type = type;
    }

    public static <T> OptionIdentifier<T> create(ResourceLocation id, Class<T> type) {
        return new OptionIdentifier<>(id, type);
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean matches(OptionIdentifier<?> other) {
        return other != null && id.equals(other.id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
