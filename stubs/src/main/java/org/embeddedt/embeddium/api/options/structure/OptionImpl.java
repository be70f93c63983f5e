// Stand-in for Embeddium's OptionImpl and its builder.
package org.embeddedt.embeddium.api.options.structure;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.embeddedt.embeddium.api.options.OptionIdentifier;
import org.embeddedt.embeddium.api.options.control.Control;

public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final OptionIdentifier<T> id;
    private final Component name;
    private final Component tooltip;
    private final OptionImpact impact;
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;
    private final Control<T> control;
    private T value;

    private OptionImpl(Builder<S, T> builder) {
        this.storage = builder.storage;
        this.id = builder.id;
        this.name = builder.name;
        this.tooltip = builder.tooltip;
        this.impact = builder.impact;
        this.setter = builder.setter;
        this.getter = builder.getter;
        this.control = builder.control == null ? null : builder.control.apply(this);
        reset();
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(type, storage);
    }

    @Override
    public OptionIdentifier<T> getId() {
        return id;
    }

    @Override
    public Component getName() {
        return name;
    }

    @Override
    public Control<T> getControl() {
        return control;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        // The new value shows at once through getValue; Embeddium keeps a separate modified value
        // until applyChanges.
        this.value = value;
    }

    @Override
    public void reset() {
        if (getter != null) {
            this.value = getter.apply(storage.getData());
        }
    }

    @Override
    public void applyChanges() {
        if (setter != null) {
            setter.accept(storage.getData(), value);
        }
        // Saves after every single apply; in Embeddium the options screen saves each changed
        // storage once, after applying its options.
        storage.save();
    }

    public static class Builder<S, T> {
        private final Class<T> type;
        private final OptionStorage<S> storage;
        private OptionIdentifier<T> id;
        private Component name;
        private Component tooltip;
        private OptionImpact impact;
        private BiConsumer<S, T> setter;
        private Function<S, T> getter;
        private Function<OptionImpl<S, T>, Control<T>> control;

        private Builder(Class<T> type, OptionStorage<S> storage) {
            this.type = type;
            this.storage = storage;
        }

        public Builder<S, T> setId(ResourceLocation id) {
            this.id = OptionIdentifier.create(id, type);
            return this;
        }

        public Builder<S, T> setName(Component name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<S, T> setControl(Function<OptionImpl<S, T>, Control<T>> control) {
            this.control = control;
            return this;
        }

        public Builder<S, T> setBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        public Builder<S, T> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        /**
         * Nothing is checked here, so a missing control or binding gives a null control or a
         * no-op; Embeddium's build requires a name, tooltip, binding and control.
         */
        public OptionImpl<S, T> build() {
            return new OptionImpl<>(this);
        }
    }
}
