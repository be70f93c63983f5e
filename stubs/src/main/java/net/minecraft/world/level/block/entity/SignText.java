// Stand-in for Minecraft's SignText: four lines of one side of a sign (immutable).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages;
    private final boolean glowing;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, false);
    }

    public SignText(Component[] messages, boolean glowing) {
        this.messages = messages;
        this.glowing = glowing;
    }

    /**
     * The filtered flag is ignored here; the game returns the filtered line when it is true.
     */
    public Component getMessage(int line, boolean filtered) { return messages[line]; }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy, glowing);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SignText[");
        for (int i = 0; i < messages.length; i++) sb.append(i == 0 ? "" : "|").append(messages[i].getString());
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignText other)) return false;
        if (glowing != other.glowing) return false;
        for (int i = 0; i < messages.length; i++) {
            if (!messages[i].getString().equals(other.messages[i].getString())) return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return Arrays.hashCode(Arrays.stream(messages).map(Component::getString).toArray()); }
}
