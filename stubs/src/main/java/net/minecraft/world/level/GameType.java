// Stand-in for Minecraft's GameType (game modes).
package net.minecraft.world.level;

import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    /**
     * Only names here, whereas Minecraft's game types also carry ids.
     */
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    @Override
    public String getSerializedName() { return name; }
}
