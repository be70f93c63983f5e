// Stand-in for Minecraft's Blocks: every block the mod names, plus the flat world's and a few for /setblock.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = register("air", air(new Block()));
    public static final Block CAVE_AIR = register("cave_air", air(new Block()));
    public static final Block VOID_AIR = register("void_air", air(new Block()));
    public static final Block STONE = register("stone", new Block().tag("minecraft:base_stone_overworld"));
    public static final Block GRANITE = register("granite", new Block().tag("minecraft:base_stone_overworld"));
    public static final Block DIORITE = register("diorite", new Block().tag("minecraft:base_stone_overworld"));
    public static final Block ANDESITE = register("andesite", new Block().tag("minecraft:base_stone_overworld"));
    /**
     * Deepslate and tuff keep the default stone sound here, while Minecraft gives them their own
     * deepslate and tuff sound types.
     */
    public static final Block DEEPSLATE = register("deepslate", new Block().tag("minecraft:base_stone_overworld"));
    public static final Block TUFF = register("tuff", new Block().tag("minecraft:base_stone_overworld"));
    public static final Block COBBLESTONE = register("cobblestone", new Block());
    public static final Block BEDROCK = register("bedrock", new Block());
    public static final Block OBSIDIAN = register("obsidian", new Block());
    public static final Block STONE_BRICKS = register("stone_bricks", new Block());
    public static final Block BRICKS = register("bricks", new Block());
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block());
    /**
     * Netherrack keeps the stone sound here, where Minecraft uses a netherrack sound type.
     */
    public static final Block NETHERRACK = register("netherrack", new Block());
    /**
     * Only the four blocks given this tag in this class carry minecraft:dirt here, while
     * Minecraft's tag also holds blocks such as mycelium and moss.
     */
    public static final Block DIRT = register("dirt", new Block().sound(SoundType.GRAVEL).tag("minecraft:dirt"));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block().sound(SoundType.GRAVEL).tag("minecraft:dirt"));
    public static final Block PODZOL = register("podzol", new Block().sound(SoundType.GRAVEL).tag("minecraft:dirt"));
    public static final Block GRASS_BLOCK = register("grass_block", new Block().sound(SoundType.GRASS).tag("minecraft:dirt"));
    public static final Block GRAVEL = register("gravel", new Block().sound(SoundType.GRAVEL));
    public static final Block CLAY = register("clay", new Block().sound(SoundType.GRAVEL));
    public static final Block SAND = register("sand", new Block().sound(SoundType.SAND).tag("minecraft:sand"));
    public static final Block RED_SAND = register("red_sand", new Block().sound(SoundType.SAND).tag("minecraft:sand"));
    public static final Block OAK_PLANKS = register("oak_planks", new Block().sound(SoundType.WOOD).tag("minecraft:planks"));
    public static final Block OAK_LOG = register("oak_log", new Block().sound(SoundType.WOOD).tag("minecraft:logs"));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block().notFull().sound(SoundType.GRASS).tag("minecraft:leaves"));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block().sound(SoundType.WOOD).tag("minecraft:planks"));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block().sound(SoundType.WOOD).tag("minecraft:logs"));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new Block().notFull().sound(SoundType.GRASS).tag("minecraft:leaves"));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block().sound(SoundType.WOOD).tag("minecraft:planks"));
    public static final Block BIRCH_LOG = register("birch_log", new Block().sound(SoundType.WOOD).tag("minecraft:logs"));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new Block().notFull().sound(SoundType.GRASS).tag("minecraft:leaves"));
    public static final Block GLASS = register("glass", new Block().notFull().sound(SoundType.GLASS));
    public static final Block WHITE_WOOL = register("white_wool", new Block().sound(SoundType.WOOL));
    public static final Block GLOWSTONE = register("glowstone", new Block().sound(SoundType.GLASS).light(15));
    public static final Block COAL_ORE = register("coal_ore", new Block().tag("c:ores"));
    /**
     * The deepslate ores keep the stone sound here, unlike Minecraft, which gives them the
     * deepslate sound.
     */
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block().tag("c:ores"));
    public static final Block IRON_ORE = register("iron_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block().tag("c:ores"));
    public static final Block COPPER_ORE = register("copper_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block().tag("c:ores"));
    public static final Block GOLD_ORE = register("gold_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block().tag("c:ores"));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block().tag("c:ores"));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block().tag("c:ores"));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block().tag("c:ores"));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block().tag("c:ores"));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block().tag("c:ores"));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block().sound(SoundType.WOOD));
    public static final Block FURNACE = register("furnace", new AbstractFurnaceBlock());
    public static final Block SMOKER = register("smoker", new AbstractFurnaceBlock());
    public static final Block BLAST_FURNACE = register("blast_furnace", new AbstractFurnaceBlock());
    public static final Block CHEST = register("chest", new ChestBlock());
    /**
     * The trapped chest is a plain ChestBlock here, whereas in Minecraft it is its own class that
     * gives a redstone signal while opened.
     */
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block TORCH = register("torch", new TorchBlock(14));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(14));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(10));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(10));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new TorchBlock(7));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new WallTorchBlock(7));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock());
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock());
    public static final Block SPRUCE_SIGN = register("spruce_sign", new StandingSignBlock());
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", new WallSignBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK).tag("minecraft:doors", "minecraft:wooden_doors"));
    /**
     * The spruce door gets the oak block set, so it takes oak's sounds and behaviour; Minecraft
     * gives it the spruce set.
     */
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockSetType.OAK).tag("minecraft:doors", "minecraft:wooden_doors"));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON).tag("minecraft:doors"));
    public static final Block LADDER = register("ladder", new LadderBlock());
    public static final Block WHITE_BED = register("white_bed", new BedBlock().tag("minecraft:beds"));
    public static final Block RED_BED = register("red_bed", new BedBlock().tag("minecraft:beds"));
    public static final Block BLUE_BED = register("blue_bed", new BedBlock().tag("minecraft:beds"));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA).light(15));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new BubbleColumnBlock());

    private static Block air(Block block) {
        block.air = true;
        return block.nonSolid().sound(SoundType.EMPTY);
    }

    private static Block register(String name, Block block) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        block.setId(id);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        return block;
    }
}
