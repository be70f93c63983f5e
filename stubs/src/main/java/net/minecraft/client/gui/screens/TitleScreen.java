// Stand-in for Minecraft's TitleScreen: the menu buttons and the splash.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public SplashRenderer splash;

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        if (splash == null) {
            // A fixed splash text; Minecraft picks one at random from its splash list.
            splash = new SplashRenderer("Not an empty world!");
        }
        int y = height / 4 + 48;
        // Button actions are empty; Minecraft's open their screens or quit the game.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), button -> {
        }).bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), button -> {
        }).bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), button -> {
        }).bounds(width / 2 - 100, y + 72 + 12, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), button -> {
        })
                .bounds(width / 2 + 2, y + 72 + 12, 98, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (splash != null) {
            splash.render(guiGraphics, width, font, 0xFFFF00);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
