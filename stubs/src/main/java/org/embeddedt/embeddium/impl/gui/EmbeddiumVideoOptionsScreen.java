// Stand-in for Embeddium's video settings screen: builds its option group (listeners of OptionGroupConstructionEvent may edit it) and shows each option.
package org.embeddedt.embeddium.impl.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.embeddedt.embeddium.api.OptionGroupConstructionEvent;
import org.embeddedt.embeddium.api.options.control.CyclingControl;
import org.embeddedt.embeddium.api.options.structure.Option;
import org.embeddedt.embeddium.api.options.structure.OptionImpl;
import org.embeddedt.embeddium.api.options.structure.OptionStorage;
import org.embeddedt.embeddium.api.options.structure.StandardOptions;

public class EmbeddiumVideoOptionsScreen extends Screen {
    private final Screen prevScreen;

    public EmbeddiumVideoOptionsScreen(Screen prevScreen) {
        super(Component.literal("Embeddium Options"));
        this.prevScreen = prevScreen;
    }

    @Override
    protected void init() {
        OptionStorage<Options> vanilla = new OptionStorage<>() {
            @Override
            public Options getData() {
                return minecraft.options;
            }

            // Saving does nothing, so changed options are never written to disk; Embeddium's
            // storage for the game's options saves them to the options file.
            @Override
            public void save() {
            }
        };
        List<Option<?>> options = new ArrayList<>();
        // Unlike Embeddium, which gives this option a slider, it gets no control here, so a click
        // changes nothing unless a listener puts a cycling option in its place.
        options.add(OptionImpl.createBuilder(Integer.class, vanilla)
                .setId(StandardOptions.Option.RENDER_DISTANCE.getId())
                .setName(Component.translatable("options.renderDistance"))
                .setBinding((o, chunks) -> o.renderDistance().set(chunks), o -> o.renderDistance().get())
                .build());
        OptionGroupConstructionEvent.BUS.post(new OptionGroupConstructionEvent(
                ResourceLocation.fromNamespaceAndPath("embeddium", "rendering"), options));
        for (int i = 0; i < options.size(); i++) {
            Option<?> option = options.get(i);
            // Shows "name: value"; a click steps a cycling option to its next value and applies it.
            addRenderableWidget(new AbstractButton(width / 2 - 100, 32 + 25 * i, 200, 20, option.getName()) {
                @Override
                public Component getMessage() {
                    return Component.literal(option.getName().getString() + ": " + option.getValue());
                }

                @Override
                public void onPress() {
                    if (option.getControl() instanceof CyclingControl<?> cycling) {
                        cycling.cycle();
                        option.applyChanges();
                    }
                }
            });
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(prevScreen);
    }
}
