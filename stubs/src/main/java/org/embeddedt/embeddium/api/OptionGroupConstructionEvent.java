// Stand-in for Embeddium's OptionGroupConstructionEvent: fired while an option group is built; listeners may edit its options.
package org.embeddedt.embeddium.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import org.embeddedt.embeddium.api.eventbus.EventHandlerRegistrar;
import org.embeddedt.embeddium.api.options.structure.Option;

public class OptionGroupConstructionEvent {
    public static final EventHandlerRegistrar<OptionGroupConstructionEvent> BUS = new EventHandlerRegistrar<>();

    private final ResourceLocation id;
    private final List<Option<?>> options;

    public OptionGroupConstructionEvent(ResourceLocation id, List<Option<?>> options) {
        this.id = id;
        this.options = options;
    }

    /** The group's options, editable in place. */
    public List<Option<?>> getOptions() {
        return options;
    }
}
