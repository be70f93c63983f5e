// Stand-in for Minecraft's MenuType.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>("furnace");
    public static final MenuType<InventoryMenu> INVENTORY = new MenuType<>("inventory");

    private final String name;

    /**
     * Stores only a name, whereas Minecraft's MenuType holds a menu factory.
     */
    public MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
