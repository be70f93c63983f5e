// Stand-in for Minecraft's Font: fixed metrics (6 px per character, 9 px lines).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public Font() {
    }

    /**
     * Every character counts as 6 px here; Minecraft's Font adds each glyph's own advance, so real
     * widths differ per character.
     */
    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    /** Word-wraps the text to lines no wider than maxWidth (hard breaks on newlines). */
    public List<String> split(Component text, int maxWidth) {
        // Lines come back as plain strings without styles, where Minecraft's split returns
        // formatted sequences.
        List<String> lines = new ArrayList<>();
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, maxChars));
                    word = word.substring(maxChars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** World-space text (e.g. name tags): recorded like GUI text. Returns the end x. */
    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        GuiGraphics.record(text.getString(), (int) x, (int) y);
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
