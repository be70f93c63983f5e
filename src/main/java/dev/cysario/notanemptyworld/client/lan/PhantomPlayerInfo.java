package dev.cysario.notanemptyworld.client.lan;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-local {@link PlayerInfo} subclass used for the phantom tab-list player.
 *
 * <p>Extends {@link PlayerInfo} with a constructor that takes an explicit {@link GameProfile} and
 * obfuscated display name. Overrides {@link #getSkin()} to use the bundled all-black texture
 * from {@code assets/notanemptyworld/textures/entity/phantom_player.png}.
 *
 * <p>Client-side only.
 */
@OnlyIn(Dist.CLIENT)
public class PhantomPlayerInfo extends PlayerInfo {
    /**
     * This texture must exist under the notanemptyworld namespace.
     */
    private static final ResourceLocation BLACK_SKIN =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "textures/entity/phantom_player.png");

    /**
     * @param profile        the phantom's game profile
     * @param obfuscatedName the obfuscated tab-list display name
     */
    public PhantomPlayerInfo(GameProfile profile, Component obfuscatedName) {
        super(profile, false);
        setTabListDisplayName(obfuscatedName);
        setLatency(0);
    }

    /**
     * Always return 0 latency.
     */
    @Override
    public int getLatency() {
        // This always returns 0, whatever setLatency stored.
        return 0;
    }

    /**
     * Return a {@link PlayerSkin} referencing the bundled all-black texture.
     *
     * <p>Passes the {@link ResourceLocation} for the base texture and {@code null} for the
     * texture URL, cape and elytra, with the {@link PlayerSkin.Model#WIDE} arm model.
     */
    @Override
    public PlayerSkin getSkin() {
        // A new PlayerSkin is built on every call, and any textures on the profile are ignored.
        return new PlayerSkin(BLACK_SKIN, null, null, null,
                PlayerSkin.Model.WIDE, false);
    }
}
