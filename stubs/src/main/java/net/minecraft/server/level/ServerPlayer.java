// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A player held by the server whose packets go to the in-process client through its connection,
 * with respawn, sleeping, teleport and saved-data handling trimmed down.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public int requestedViewDistance = 10;
    public BlockPos respawnPosition;
    public ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    public float respawnAngle;
    public boolean respawnForced;
    public boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public int requestedViewDistance() { return requestedViewDistance; }
    public boolean hasDisconnected() { return disconnected; }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        inventoryMenu.broadcastChanges();
        if (containerMenu != inventoryMenu) containerMenu.broadcastChanges();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Opens the menu on the server and its screen on the client, then sends its slots. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && connection != null) {
            // The screen's title is always empty here, unlike Minecraft, which sends the menu
            // provider's display name.
            connection.send(new ClientboundOpenScreenPacket(id.getAsInt(), containerMenu.menuType, Component.empty()));
            containerMenu.sendAllDataToRemote();
        }
        return id;
    }

    /** The server closes the menu: the client's screen closes too. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Chat line the player sees. */
    @Override
    public void sendSystemMessage(Component message) {
        // Printed to standard output instead of sent to the client as a chat packet, as Minecraft
        // does.
        System.out.println("[chat] " + message.getString());
    }

    /** A sound only this player hears, at its own position. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (connection != null) {
            connection.send(new ClientboundSoundPacket(Holder.direct(sound), source, getX(), getY(), getZ(), volume, pitch,
                    getRandom().nextLong()));
        }
    }

    // Respawn point
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos != null) {
            boolean same = pos.equals(respawnPosition) && dimension.equals(respawnDimension);
            if (sendMessage && !same) {
                sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
            }
            respawnPosition = pos.immutable();
            respawnDimension = dimension;
            respawnAngle = angle;
            respawnForced = forced;
        } else {
            respawnPosition = null;
            respawnDimension = Level.OVERWORLD;
            respawnAngle = 0.0F;
            respawnForced = false;
        }
    }

    // Sleeping
    /** Asks CanPlayerSleepEvent; on no problem sets the respawn point to the bed and lies down. */
    @Override
    public BedSleepingProblem startSleepInBed(BlockPos pos) {
        // Checks only sleeping, alive and time of day; Minecraft also checks the distance to the
        // bed, nearby monsters and an obstructed bed.
        BedSleepingProblem vanilla = isSleeping() || !isAlive() ? BedSleepingProblem.OTHER_PROBLEM
                : isSleepTime(level()) ? null : BedSleepingProblem.NOT_POSSIBLE_NOW;
        CanPlayerSleepEvent event = new CanPlayerSleepEvent(this, pos, vanilla);
        NeoForge.EVENT_BUS.post(event);
        BedSleepingProblem problem = event.getProblem();
        if (problem != null) {
            if (problem.getMessage() != null) displayClientMessage(problem.getMessage(), true);
            return problem;
        }
        setRespawnPosition(level().dimension(), pos, getYRot(), false, true);
        startSleeping(pos);
        return null;
    }

    // Teleport
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        if (isSleeping()) stopSleepInBed(true, true);
        if (level != level()) {
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        setYHeadRot(yRot);
        ServerLevel.printEntity(">", this);
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // The relative-movement set is ignored and the result is always true.
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    /** A dead player is not removed: it respawns on the next server tick. */
    @Override
    protected void onDeath() {
        // Respawns on its own without the client asking and revives this same object, unlike
        // Minecraft, which waits for the client's respawn request and replaces the player through
        // the player list.
        server.execute(this::respawn);
    }

    /** Back to life at the respawn point (bed) if set, else at the overworld spawn. */
    public void respawn() {
        if (!dead && isAlive()) return;
        ServerLevel target = respawnPosition != null ? server.getLevel(respawnDimension) : null;
        if (target == null) target = server.overworld();
        // The bed is not checked to still exist before it is used.
        BlockPos pos = respawnPosition != null && target == server.getLevel(respawnDimension)
                ? respawnPosition.above() : target.getSharedSpawnPos();
        if (isSleeping()) stopSleeping();
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
        fallDistance = 0.0F;
        teleportTo(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                respawnPosition != null ? respawnAngle : target.getSharedSpawnAngle(), 0.0F);
    }

    // Saved player data: <world>/playerdata/<uuid>.dat
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only these fields are saved; Minecraft also saves food, experience, game mode and more.
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("YRot", getYRot());
        tag.putFloat("XRot", getXRot());
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putFloat("Health", getHealth());
        tag.putInt("SelectedItemSlot", getInventory().selected);
        tag.put("Inventory", getInventory().save(new ListTag()));
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
        tag.put("NeoForgeData", getPersistentData().copy());
        return tag;
    }

    public void load(CompoundTag tag) {
        String dim = tag.getString("Dimension");
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dim)) setLevel(level);
        }
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        setYHeadRot(getYRot());
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        getInventory().selected = tag.getInt("SelectedItemSlot");
        getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnAngle = tag.getFloat("SpawnAngle");
            respawnForced = tag.getBoolean("SpawnForced");
            ResourceLocation spawnDim = ResourceLocation.tryParse(tag.getString("SpawnDimension"));
            respawnDimension = spawnDim == null ? Level.OVERWORLD : ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, spawnDim);
        }
        persistentData = tag.getCompound("NeoForgeData").copy();
    }
}
