// Stand-in for Minecraft's OptionInstance.
package net.minecraft.client;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class OptionInstance<T> {
    public final String caption;
    public T value;
    public Consumer<T> onValueUpdate = v -> { };
    /** Values this option accepts; others are ignored, as an out-of-range slider value would be. */
    public Predicate<T> validator = v -> true;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public static OptionInstance<Integer> intRange(String caption, int initialValue, int min, int max) {
        OptionInstance<Integer> option = new OptionInstance<>(caption, initialValue);
        option.validator = v -> v >= min && v <= max;
        return option;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        // Rejected values are dropped and the old one kept; Minecraft instead logs an error and
        // uses the initial value.
        if (newValue == null || !validator.test(newValue)) {
            return;
        }
        T old = this.value;
        this.value = newValue;
        if (!newValue.equals(old)) {
            onValueUpdate.accept(newValue);
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
