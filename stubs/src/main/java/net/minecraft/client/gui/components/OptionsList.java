// Stand-in for Minecraft's OptionsList: rows of one or two widgets.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class OptionsList implements ContainerEventHandler, Renderable {
    private final List<Entry> entries = new ArrayList<>();
    private final int width;
    private int nextY;

    public OptionsList(int width, int top) {
        this.width = width;
        this.nextY = top;
    }

    /** The rows, the live list: changes to it change the list. */
    @Override
    public List<Entry> children() {
        return entries;
    }

    public Entry addSmall(AbstractWidget left, AbstractWidget right) {
        // Positions are set once, 25 px per row down from top; Minecraft's list scrolls and places
        // each row's widgets again on every render.
        int x = width / 2 - 155;
        if (left != null) {
            left.setPosition(x, nextY);
        }
        if (right != null) {
            right.setPosition(x + 160, nextY);
        }
        nextY += 25;
        Entry entry = new Entry(left, right);
        for (AbstractWidget widget : entry.children) {
            if (widget instanceof OptionWidget optionWidget) {
                entry.options.put(optionWidget.option, optionWidget);
            }
        }
        entries.add(entry);
        return entry;
    }

    /** The widget made for an option, or null. */
    public AbstractWidget findOption(OptionInstance<?> option) {
        for (Entry entry : entries) {
            AbstractWidget widget = entry.options.get(option);
            if (widget != null) {
                return widget;
            }
        }
        return null;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Every row is drawn; Minecraft's list draws only the rows inside its visible area.
        for (Entry entry : entries) {
            for (AbstractWidget widget : entry.children) {
                widget.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    public static class Entry implements ContainerEventHandler {
        final Map<OptionInstance<?>, AbstractWidget> options = new HashMap<>();
        private final List<AbstractWidget> children = new ArrayList<>();

        Entry(AbstractWidget left, AbstractWidget right) {
            if (left != null) {
                children.add(left);
            }
            if (right != null) {
                children.add(right);
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return children;
        }
    }

    /** The widget for one option: shows "caption: value". */
    public static class OptionWidget extends AbstractWidget {
        public final OptionInstance<?> option;
        private final Component caption;

        public OptionWidget(OptionInstance<?> option, Component caption) {
            super(0, 0, 150, 20, caption);
            this.option = option;
            this.caption = caption;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // This shows the raw value, such as 12 or true, and has no press or drag handling,
            // unlike Minecraft's option buttons.
            setMessage(Component.literal(caption.getString() + ": " + option.get()));
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
}
