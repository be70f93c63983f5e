// Stand-in for Sodium's EnumOptionBuilder: keeps what the mod sets so the option can be read and used.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder {
    public final Class<E> enumClass;
    public Component name;
    public Component tooltip;
    public Function<E, Component> elementNameProvider;
    public StorageEventHandler storageHandler;
    public E defaultValue;
    public OptionImpact impact;
    public Consumer<E> bindingSetter;
    public Supplier<E> bindingGetter;

    public EnumOptionBuilder(ResourceLocation id, Class<E> enumClass) {
        super(id);
        this.enumClass = enumClass;
    }

    public EnumOptionBuilder<E> setName(Component name) {
        this.name = name;
        return this;
    }

    public EnumOptionBuilder<E> setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> provider) {
        this.elementNameProvider = provider;
        return this;
    }

    public EnumOptionBuilder<E> setStorageHandler(StorageEventHandler handler) {
        this.storageHandler = handler;
        return this;
    }

    public EnumOptionBuilder<E> setDefaultValue(E value) {
        this.defaultValue = value;
        return this;
    }

    public EnumOptionBuilder<E> setImpact(OptionImpact impact) {
        this.impact = impact;
        return this;
    }

    public EnumOptionBuilder<E> setBinding(Consumer<E> save, Supplier<E> load) {
        this.bindingSetter = save;
        this.bindingGetter = load;
        return this;
    }
}
