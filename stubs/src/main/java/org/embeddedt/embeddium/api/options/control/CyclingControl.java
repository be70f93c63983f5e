// Stand-in for Embeddium's CyclingControl: steps an enum option through its values.
package org.embeddedt.embeddium.api.options.control;

import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.api.options.structure.Option;

public class CyclingControl<T extends Enum<T>> implements Control<T> {
    private final Option<T> option;
    private final T[] allowedValues;
    private final Component[] names;

    public CyclingControl(Option<T> option, Class<T> enumType, Component[] names) {
        this.option = option;
        this.allowedValues = enumType.getEnumConstants();
        this.names = names;
    }

    /** A click: sets the option's pending value to the next one. */
    public void cycle() {
        T current = option.getValue();
        int index = current == null ? -1 : current.ordinal();
        option.setValue(allowedValues[(index + 1) % allowedValues.length]);
    }
}
