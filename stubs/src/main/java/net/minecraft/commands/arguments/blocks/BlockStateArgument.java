// Stand-in for Minecraft's BlockStateArgument: "id[prop=value,...]" resolved to a BlockState.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateArgument implements ArgumentType<BlockState> {
    static {
        Object bootstrap = Blocks.AIR; // fills BuiltInRegistries.BLOCK
    }

    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    /**
     * Returns the BlockState itself; in Minecraft this argument yields a BlockInput, which can
     * also carry {nbt} block-entity data, and the parse here reads no NBT after the properties.
     */
    public static BlockState getBlock(CommandContext<?> context, String name) {
        return context.getArgument(name, BlockState.class);
    }

    @Override
    public BlockState parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.read(reader);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Unknown block type '" + id + "'", reader);
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int propStart = reader.getCursor();
                String name = reader.readUnquotedString();
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(propStart);
                    throw CommandSyntaxException.error("Block " + id + " does not have property '" + name + "'", reader);
                }
                reader.expect('=');
                int valueStart = reader.getCursor();
                String value = reader.readUnquotedString();
                BlockState next = withValue(state, property, value);
                if (next == null) {
                    reader.setCursor(valueStart);
                    throw CommandSyntaxException.error("Block " + id + " does not accept '" + value + "' for " + name + " property", reader);
                }
                state = next;
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        Optional<T> value = property.getValue(text);
        return value.isPresent() ? state.setValue(property, value.get()) : null;
    }
}
