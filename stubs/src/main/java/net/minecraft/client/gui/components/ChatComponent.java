// Stand-in for Minecraft's ChatComponent: addMessage prints "[chat] text" and keeps the message list (newest first).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Minecraft minecraft;
    public final List<GuiMessage> allMessages = new ArrayList<>();
    public final List<GuiMessage> trimmedMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        System.out.println("[chat] " + message.getString());
        allMessages.add(0, new GuiMessage(minecraft.gui != null ? minecraft.gui.getGuiTicks() : 0, message));
        while (allMessages.size() > 100) {
            allMessages.remove(allMessages.size() - 1);
        }
        refreshTrimmedMessages();
    }

    public void refreshTrimmedMessages() {
        trimmedMessages.clear();
        // Messages are copied whole; Minecraft wraps each one into per-line entries sized to the
        // chat width.
        trimmedMessages.addAll(allMessages);
    }
}
