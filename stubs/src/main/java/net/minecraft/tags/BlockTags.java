// Stand-in for Minecraft's BlockTags, with the vanilla members the mod can meet in a flat world.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Members are fixed in code from the wood list below, which lacks crimson, warped and bamboo. So
 * crimson_planks, for example, is not in PLANKS here, unlike in vanilla's data-pack tags.
 */
public final class BlockTags {
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};

    public static final TagKey<Block> LEAVES = create("leaves").add(each("_leaves"));
    public static final TagKey<Block> PLANKS = create("planks").add(each("_planks"));
    public static final TagKey<Block> BEDS = create("beds").add(colored("_bed"));
    public static final TagKey<Block> DOORS = create("doors").add(each("_door")).add("iron_door");
    public static final TagKey<Block> ALL_SIGNS = create("all_signs").add(each("_sign")).add(each("_wall_sign"))
            .add(each("_hanging_sign")).add(each("_wall_hanging_sign"));
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld")
            .add("stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    public static final TagKey<Block> DIRT = create("dirt")
            .add("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Block> SAND = create("sand").add("sand", "red_sand", "suspicious_sand");

    private BlockTags() {
    }

    public static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }

    private static String[] colored(String suffix) {
        String[] out = new String[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            out[i] = COLORS[i] + suffix;
        }
        return out;
    }

    private static String[] each(String suffix) {
        return each("", suffix);
    }

    private static String[] each(String prefix, String suffix) {
        String[] out = new String[WOODS.length];
        for (int i = 0; i < WOODS.length; i++) {
            out[i] = prefix + WOODS[i] + suffix;
        }
        return out;
    }
}
