// Stand-in for Sodium's video settings screen: calls the mods' config entry points and shows the render distance option.
package net.caffeinemc.mods.sodium.client.gui;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class VideoSettingsScreen extends Screen {
    private static final ResourceLocation RENDER_DISTANCE = ResourceLocation.parse("sodium:general.render_distance");
    private final Screen prevScreen;

    public VideoSettingsScreen(Screen prevScreen) {
        super(Component.literal("Sodium Options"));
        this.prevScreen = prevScreen;
    }

    /** Each class a mod names under "sodium:config_api_user" in its neoforge.mods.toml registers its options. */
    @Override
    protected void init() {
        ConfigBuilder builder = new ConfigBuilder();
        for (IModFileInfo file : ModList.get().getModFiles()) {
            for (IModInfo mod : file.getMods()) {
                Object user = mod.getModProperties().get("sodium:config_api_user");
                try {
                    if (user != null) {
                        ((ConfigEntryPoint) Class.forName(user.toString()).getConstructor().newInstance())
                                .registerConfigLate(builder);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load the config entry point " + user, e);
                }
            }
        }
        // Only the render distance option is shown, as an enum button when a mod registered a
        // replacement for it and as the vanilla option otherwise; Sodium's own screen lays out all
        // of its option pages.
        OptionBuilder replacement = builder.registerOwnModOptions().replacements.get(RENDER_DISTANCE);
        AbstractWidget widget = replacement instanceof EnumOptionBuilder<?> option ? enumButton(option)
                : new OptionsList.OptionWidget(minecraft.options.renderDistance(), Component.translatable("options.renderDistance"));
        widget.setPosition(width / 2 - 100, 32);
        addRenderableWidget(widget);
    }

    /** Shows "name: value" read through the binding; a click saves the next value through it. */
    private static <E extends Enum<E>> AbstractButton enumButton(EnumOptionBuilder<E> option) {
        return new AbstractButton(0, 0, 200, 20, option.name) {
            @Override
            public Component getMessage() {
                return Component.literal(option.name.getString() + ": "
                        + option.elementNameProvider.apply(option.bindingGetter.get()).getString());
            }

            @Override
            public void onPress() {
                E[] values = option.enumClass.getEnumConstants();
                option.bindingSetter.accept(values[(option.bindingGetter.get().ordinal() + 1) % values.length]);
                option.storageHandler.afterSave();
            }
        };
    }

    @Override
    public void onClose() {
        minecraft.setScreen(prevScreen);
    }
}
