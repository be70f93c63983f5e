// Stand-in for Minecraft's PlayerInfo (one tab-list entry).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;
    private final boolean enforceSecureChat;
    private Component tabListDisplayName;
    private int latency;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
        this.enforceSecureChat = enforceSecureChat;
    }

    public GameProfile getProfile() { return profile; }
    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public int getLatency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }

    /**
     * Always the same wide default skin, whatever the profile; Minecraft's looks up the profile's
     * own skin.
     */
    public PlayerSkin getSkin() {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null,
                PlayerSkin.Model.WIDE, false);
    }
}
