// Stand-in for Minecraft's Items (only those the mod names, plus a few /give targets).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item TORCH = register("torch", new Item.Properties());
    public static final Item STONE = register("stone", new Item.Properties());
    public static final Item DIRT = register("dirt", new Item.Properties());
    public static final Item COBBLESTONE = register("cobblestone", new Item.Properties());
    public static final Item OAK_PLANKS = register("oak_planks", new Item.Properties());
    public static final Item OAK_LOG = register("oak_log", new Item.Properties());
    public static final Item OAK_DOOR = register("oak_door", new Item.Properties());
    public static final Item CHEST = register("chest", new Item.Properties());
    public static final Item FURNACE = register("furnace", new Item.Properties());
    public static final Item RED_BED = register("red_bed", new Item.Properties().stacksTo(1));
    public static final Item WHITE_BED = register("white_bed", new Item.Properties().stacksTo(1));
    public static final Item OAK_SIGN = register("oak_sign", new Item.Properties().stacksTo(16));
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item APPLE = register("apple", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().durability(250));
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().durability(250));

    /**
     * Each entry is a plain Item, whereas Minecraft uses BlockItem, BedItem, SignItem and tool
     * subclasses for many of these.
     */
    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(properties));
    }
}
