// Stand-in for Embeddium's StandardOptions: ids of the built-in options.
package org.embeddedt.embeddium.api.options.structure;

import net.minecraft.resources.ResourceLocation;
import org.embeddedt.embeddium.api.options.OptionIdentifier;

public class StandardOptions {
    public static class Option {
        public static final OptionIdentifier<Integer> RENDER_DISTANCE =
                OptionIdentifier.create(ResourceLocation.fromNamespaceAndPath("minecraft", "render_distance"), Integer.class);
    }
}
