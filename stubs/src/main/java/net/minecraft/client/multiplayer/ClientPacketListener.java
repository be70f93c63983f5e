// Stand-in for Minecraft's ClientPacketListener: applies clientbound packets to the client's view and prints them.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.MenuType;

public class ClientPacketListener implements ClientGamePacketListener {
    public final Minecraft minecraft;
    public final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    public final Set<PlayerInfo> listedPlayers = new LinkedHashSet<>();
    public ProfileKeyPairManager.ProfileKeyPair keyPair;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Launcher hook: lists a joined player (the local player at join). */
    public PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = new PlayerInfo(profile, false);
        playerInfoMap.put(profile.getId(), info);
        listedPlayers.add(info);
        return info;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public void setKeyPair(ProfileKeyPairManager.ProfileKeyPair keyPair) {
        this.keyPair = keyPair;
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        ClientLevel level = minecraft.level;
        if (level != null) {
            level.setServerVerifiedBlockState(packet.getPos(), packet.getBlockState());
        }
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        // The packet's tag is never loaded; Minecraft's handler reads it into the client block
        // entity, while here only a sign's text is shown.
        if (minecraft.level != null) {
            minecraft.level.showSign(packet.getPos());
        }
    }

    @Override
    public void handleBlockEvent(ClientboundBlockEventPacket packet) {
        if (minecraft.level != null) {
            minecraft.level.blockEvent(packet.getPos(), packet.getBlock(), packet.getB0(), packet.getB1());
        }
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        // No menu is built, and every type but the furnace gets a plain container screen, where
        // Minecraft opens the screen registered for the menu type.
        minecraft.setScreen(packet.getType() == MenuType.FURNACE ? new FurnaceScreen(packet.getTitle()) : new ContainerScreen(packet.getTitle()));
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        minecraft.setScreen(null);
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        SoundInstance sound = new SimpleSoundInstance(packet.getSound().value(), packet.getSource(), packet.getVolume(),
                packet.getPitch(), RandomSource.create(packet.getSeed()), packet.getX(), packet.getY(), packet.getZ());
        minecraft.getSoundManager().play(sound);
    }

    @Override
    public void handleStopSoundEvent(ClientboundStopSoundPacket packet) {
        minecraft.getSoundManager().stop(packet.getName(), packet.getSource());
    }

    @Override
    public void handleRotateMob(ClientboundRotateHeadPacket packet) {
        ClientLevel level = minecraft.level;
        if (level != null) {
            // Stored by entity id instead of turning the entity's head as Minecraft does.
            level.clientHeadRot.put(packet.getEntityId(), packet.getYHeadRotDegrees());
        }
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        ClientLevel level = minecraft.level;
        if (level != null) {
            // Kept by id rather than moving the entity.
            level.clientPositions.put(packet.getId(), new net.minecraft.world.phys.Vec3(packet.getX(), packet.getY(), packet.getZ()));
        }
    }

    @Override
    public void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {
        if (minecraft.player != null && minecraft.player.getInventory().selected != packet.getSlot()) {
            minecraft.player.getInventory().selected = packet.getSlot();
            System.out.println("[inventory] selected " + packet.getSlot());
        }
    }
}
