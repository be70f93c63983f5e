// Stand-in for NeoForge's ConfigurationScreen: one button per config file the mod registered; a file's button opens its entries.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Buttons sit at fixed 24-pixel steps with no scrolling, whereas NeoForge's config screens
        // use a scrollable list.
        int y = 40;
        for (ModConfig config : mod.getConfigs()) {
            Component label = Component.literal(config.getType() + ": " + config.getFileName());
            Button button = addRenderableWidget(Button.builder(label, b -> minecraft.setScreen(
                    new ConfigurationSectionScreen(this, config, List.of(), label))).bounds(width / 2 - 100, y, 200, 20).build());
            // The server's file is read only while a world is open.
            button.active = config.getSpec().isLoaded();
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** One file's or one section's entries: a section opens, a true/false entry flips and saves, the rest are shown. */
    public static class ConfigurationSectionScreen extends Screen {
        private final Screen parent;
        private final ModConfig config;
        private final List<String> path;
        private final List<Label> labels = new ArrayList<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig config, List<String> path, Component title) {
            super(title);
            this.parent = parent;
            this.config = config;
            this.path = path;
        }

        @Override
        protected void init() {
            labels.clear();
            ModConfigSpec spec = config.getSpec();
            Set<String> sections = new HashSet<>();
            int y = 40;
            for (ModConfigSpec.ConfigValue<?> value : spec.entries()) {
                List<String> entryPath = value.getPath();
                if (entryPath.size() <= path.size() || !entryPath.subList(0, path.size()).equals(path)) {
                    continue;
                }
                String key = entryPath.get(path.size());
                List<String> section = List.copyOf(entryPath.subList(0, path.size() + 1));
                boolean inSection = entryPath.size() > section.size();
                if (inSection && !sections.add(key)) {
                    continue;
                }
                String translation = inSection ? spec.getLevelTranslationKey(section) : value.getTranslationKey();
                Component name = translation != null ? Component.translatable(translation) : Component.literal(key);
                if (inSection) {
                    addRenderableWidget(Button.builder(name, b -> minecraft.setScreen(
                            new ConfigurationSectionScreen(this, config, section, name))).bounds(width / 2 - 100, y, 200, 20).build());
                } else if (value instanceof ModConfigSpec.BooleanValue flag) {
                    // Saved at once: the config watcher reloads the file as after an edit.
                    addRenderableWidget(Button.builder(text(name, flag.get()), b -> {
                        flag.set(!flag.get());
                        spec.save();
                        b.setMessage(text(name, flag.get()));
                    }).bounds(width / 2 - 100, y, 200, 20).build());
                } else {
                    // Only shown as text in this stub, while NeoForge's screen gives numbers,
                    // enums and lists their own edit controls.
                    labels.add(new Label(text(name, value.get()), y + 6));
                }
                y += 24;
            }
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                    .bounds(width / 2 - 100, height - 26, 200, 20).build());
        }

        private static Component text(Component name, Object value) {
            return Component.literal(name.getString() + ": " + value);
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super.render(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
            for (Label label : labels) {
                guiGraphics.drawCenteredString(font, label.text(), width / 2, label.y(), 0xFFFFFF);
            }
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }

        private record Label(Component text, int y) {
        }
    }
}
