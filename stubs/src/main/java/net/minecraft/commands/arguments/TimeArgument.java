// Stand-in for Minecraft's TimeArgument: a tick count with an optional unit (t, s, d).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TimeArgument implements ArgumentType<Integer> {
    private final int minimum;

    private TimeArgument(int minimum) {
        this.minimum = minimum;
    }

    public static TimeArgument time() { return new TimeArgument(0); }
    public static TimeArgument time(int minimum) { return new TimeArgument(minimum); }

    public static int getTime(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        int factor = 1;
        if (reader.canRead() && reader.peek() != ' ') {
            char unit = reader.read();
            switch (unit) {
                case 't' -> factor = 1;
                case 's' -> factor = 20;
                case 'd' -> factor = 24000;
                default -> {
                    reader.setCursor(reader.getCursor() - 1);
                    throw CommandSyntaxException.error("Invalid unit '" + unit + "'", reader);
                }
            }
        }
        int ticks = Math.round(value * factor);
        if (ticks < minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Tick count must not be less than " + minimum + ", found " + ticks, reader);
        }
        return ticks;
    }
}
