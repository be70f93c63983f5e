// Stand-in for Minecraft's VideoSettingsScreen: an OptionsList whose first row holds the render distance.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    public OptionsList list;

    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(Component.translatable("options.videoTitle"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList(width, 32);
        // Two rows only; Minecraft's list holds many more video options.
        list.addSmall(new OptionsList.OptionWidget(options.renderDistance(), Component.translatable("options.renderDistance")),
                new OptionsList.OptionWidget(options.fov(), Component.translatable("options.fov")));
        addRenderableWidget(list);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() {
        // Options are not saved here, unlike Minecraft's options sub-screens.
        minecraft.setScreen(lastScreen);
    }
}
