// Stand-in for Minecraft's MobCategory.
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's persistent flag and despawn distances.
 */
public enum MobCategory {
    MONSTER("monster", 70, false),
    CREATURE("creature", 10, true),
    AMBIENT("ambient", 15, true),
    AXOLOTLS("axolotls", 5, true),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true),
    WATER_CREATURE("water_creature", 5, true),
    WATER_AMBIENT("water_ambient", 20, true),
    MISC("misc", -1, true);

    private final String name;
    private final int max;
    private final boolean friendly;

    MobCategory(String name, int max, boolean friendly) {
        this.name = name;
        this.max = max;
        this.friendly = friendly;
    }

    public boolean isFriendly() { return friendly; }
}
