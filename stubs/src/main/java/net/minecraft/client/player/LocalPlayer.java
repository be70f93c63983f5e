// Stand-in for Minecraft's LocalPlayer: the client's copy of the player, synced from the server player.
package net.minecraft.client.player;

import java.util.Locale;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Launcher hook (each tick): copies position, rotation, pose, sleep and hotbar slot from the server's player. */
    public void syncFrom(Player server) {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.xOld = server.xOld;
        this.yOld = server.yOld;
        this.zOld = server.zOld;
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        this.yHeadRotO = this.yHeadRot;
        this.yBodyRotO = this.yBodyRot;
        setPos(server.getX(), server.getY(), server.getZ());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        setYHeadRot(server.getYHeadRot());
        setYBodyRot(server.getYBodyRot());
        setDeltaMovement(server.getDeltaMovement());
        setOnGround(server.onGround());
        setPose(server.getPose());
        this.sleepingPos = server.getSleepingPos();
        this.sleepCounter = server.getSleepTimer();
        this.getInventory().selected = server.getInventory().selected;
        this.tickCount = server.tickCount;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft mc = Minecraft.getInstance();
        // The action-bar case only prints the text and a screen position to standard output,
        // whereas Minecraft shows it as the overlay message above the hotbar.
        if (actionBar) {
            System.out.println(String.format(Locale.ROOT, "[gui] %s at %d %d", message.getString(),
                    mc.getWindow().getGuiScaledWidth() / 2, mc.getWindow().getGuiScaledHeight() - 68));
        } else {
            mc.gui.getChat().addMessage(message);
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }
}
