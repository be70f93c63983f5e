// Stand-in for Minecraft's BlockSetType (door material: hand-openable or not, door sounds).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class BlockSetType {
    public static final BlockSetType OAK = new BlockSetType("oak", true, "block.wooden_door.open", "block.wooden_door.close");
    public static final BlockSetType IRON = new BlockSetType("iron", false, "block.iron_door.open", "block.iron_door.close");

    private final String name;
    private final boolean canOpenByHand;
    private final String openId;
    private final String closeId;

    public BlockSetType(String name, boolean canOpenByHand, String openId, String closeId) {
        this.name = name;
        this.canOpenByHand = canOpenByHand;
        this.openId = openId;
        this.closeId = closeId;
    }

    public boolean canOpenByHand() { return canOpenByHand; }

    public SoundEvent doorOpen() {
        return this == OAK ? SoundEvents.WOODEN_DOOR_OPEN : net.minecraft.world.level.block.SoundType.event(openId);
    }

    public SoundEvent doorClose() {
        return this == OAK ? SoundEvents.WOODEN_DOOR_CLOSE : net.minecraft.world.level.block.SoundType.event(closeId);
    }
}
