// Stand-in for Embeddium's Option: a value shown in the video settings, bound to game state.
package org.embeddedt.embeddium.api.options.structure;

import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.api.options.OptionIdentifier;
import org.embeddedt.embeddium.api.options.control.Control;

public interface Option<T> {
    OptionIdentifier<T> getId();

    Component getName();

    Control<T> getControl();

    T getValue();

    /** Sets the pending value (applied by applyChanges). */
    void setValue(T value);

    /** Re-reads the value from the binding. */
    void reset();

    /** Writes the pending value through the binding. */
    void applyChanges();
}
