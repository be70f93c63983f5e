// Stand-in for Minecraft's GuiMessage: one chat line.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessage(int addedTime, Component content) {
}
