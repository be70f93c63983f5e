// Stand-in for Minecraft's WorldCoordinate: one number, absolute or ~relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record WorldCoordinate(boolean relative, double value, boolean integer) {
    public double get(double base) {
        return relative ? base + value : value;
    }

    /** Reads "~", "~n" or "n"; integerOnly rejects decimals on absolute values. */
    public static WorldCoordinate parse(StringReader reader, boolean integerOnly) throws CommandSyntaxException {
        if (!reader.canRead()) throw CommandSyntaxException.error("Expected a coordinate", reader);
        // Minecraft's coordinate arguments accept ^ local coordinates, given relative to the
        // facing direction, where this stub throws.
        if (reader.peek() == '^') throw CommandSyntaxException.error("Local coordinates (^) are not supported here", reader);
        if (reader.peek() == '~') {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') return new WorldCoordinate(true, 0, false);
            return new WorldCoordinate(true, reader.readDouble(), false);
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        boolean isInt = !text.contains(".");
        if (integerOnly && !isInt) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Expected integer coordinate, found " + text, reader);
        }
        return new WorldCoordinate(false, value, isInt);
    }

    static WorldCoordinate[] parseMany(StringReader reader, int count, boolean integerOnly) throws CommandSyntaxException {
        WorldCoordinate[] result = new WorldCoordinate[count];
        int start = reader.getCursor();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw CommandSyntaxException.error("Incomplete (expected " + count + " coordinates)", reader);
                }
                reader.skip();
            }
            result[i] = parse(reader, integerOnly);
        }
        return result;
    }
}
