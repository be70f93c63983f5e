package dev.cysario.notanemptyworld.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One-time compat notice for shader mods. Shown by {@link ShaderWarning} on the first title screen of
 * a launch when a known shader mod is loaded. Two buttons:
 * <ul>
 *   <li>{@code OK} — close; the notice shows again on the next launch unless dismissed.</li>
 *   <li>{@code Don't show again} — closes and persists the dismissal.</li>
 * </ul>
 */
public final class ShaderWarningScreen extends Screen {

    private static final Component MESSAGE = Component.translatable("notanemptyworld.shader_warning.message");
    private static final Component OK_BUTTON = Component.translatable("notanemptyworld.shader_warning.ok");
    private static final Component DISMISS_BUTTON = Component.translatable("notanemptyworld.shader_warning.dont_show_again");

    private final Screen parent;
    private MultiLineLabel messageLabel = MultiLineLabel.EMPTY;

    public ShaderWarningScreen(final Screen parent) {
        super(Component.translatable("notanemptyworld.shader_warning.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The 50-pixel margin leaves 25 on each side of the wrapped text.
        this.messageLabel = MultiLineLabel.create(this.font, MESSAGE, this.width - 50);

        final int buttonWidth = 150;
        final int gap = 10;
        final int totalWidth = buttonWidth * 2 + gap;
        // The two buttons span 150 * 2 + 10 = 310. On a width of 400 the row starts at x = 200 -
        // 155 = 45.
        final int buttonX = this.width / 2 - totalWidth / 2;
        // Place the buttons below the centre, but keep them on screen at small GUI sizes.
        final int buttonY = Math.min(this.height / 2 + 40, this.height - 30);

        this.addRenderableWidget(Button.builder(OK_BUTTON, button -> this.close(false))
                .bounds(buttonX, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(DISMISS_BUTTON, button -> this.close(true))
                .bounds(buttonX + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build());
    }

    @Override
    public void onClose() {
        // Escape and other generic closes act like OK and never save the dismissal.
        this.close(false);
    }

    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Anchor the title + message above the buttons.
        final int titleY = Math.max(10, this.height / 2 - 50);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, titleY, 0xFFFFFF);
        this.messageLabel.renderCentered(guiGraphics, this.width / 2, titleY + 20);
    }

    private void close(final boolean dismissForever) {
        if (dismissForever) {
            ShaderWarning.dismissForever();
        }
        if (this.minecraft != null) {
            // Returns to the title screen the notice replaced, not to a new one.
            this.minecraft.setScreen(this.parent);
        }
    }
}
