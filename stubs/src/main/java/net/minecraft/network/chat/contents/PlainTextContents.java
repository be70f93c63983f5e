// Stand-in for Minecraft's PlainTextContents.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    static PlainTextContents create(String text) {
        return new LiteralContents(text);
    }

    String text();

    @Override
    default String getString() {
        return text();
    }

    record LiteralContents(String text) implements PlainTextContents {
    }
}
