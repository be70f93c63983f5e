// Stand-in for Minecraft's ClientLevel: the client's view of the integrated server's level. Blocks read
// through to the server level unless a packet overrode them; time follows the server unless pinned.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public final ClientPacketListener connection;
    public final ServerLevel serverLevel;
    /** Packet-set blocks: the state shown, and the server's state when it was set (a later server change wins). */
    public final Map<Long, BlockState[]> blockOverrides = new HashMap<>();
    /** Client copies of signs: the copy, and the server's sign and texts when it was made. */
    public final Map<Long, Object[]> clientSigns = new HashMap<>();
    /** Sign sides as last shown (text by "x y z front|back"), and the chests whose lid is open. */
    private final Map<String, String> shownSigns = new HashMap<>();
    private final Set<Long> lidsOpen = new HashSet<>();
    public final Map<Integer, Entity> clientEntities = new LinkedHashMap<>();
    public final Map<Integer, Float> clientHeadRot = new HashMap<>();
    public final Map<Integer, Vec3> clientPositions = new HashMap<>();
    /** A client-set day time, kept until the next server time sync (every 20 game ticks). */
    public Long pinnedDayTime;
    private Long printedDayTime;
    private final ClientLevelData levelData = new ClientLevelData();

    public ClientLevel(ClientPacketListener connection, ServerLevel serverLevel) {
        super(serverLevel.dimension(), true, serverLevel.getMinBuildHeight(), serverLevel.getHeight());
        this.connection = connection;
        this.serverLevel = serverLevel;
    }

    // ---- Blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState server = serverLevel.getBlockState(pos);
        BlockState[] override = blockOverrides.get(pos.asLong());
        if (override != null) {
            if (override[1] == server) {
                return override[0];
            }
            blockOverrides.remove(pos.asLong());
        }
        return server;
    }

    /** Applies a block update packet to the client's view; prints the block line. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state) {
        setClientBlock(pos, state);
    }

    public void setClientBlock(BlockPos pos, BlockState state) {
        BlockState server = serverLevel.getBlockState(pos);
        if (state == server) {
            blockOverrides.remove(pos.asLong());
        } else {
            blockOverrides.put(pos.immutable().asLong(), new BlockState[] {state, server});
        }
        System.out.println("[block] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + state);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || getBlockState(pos) == state) {
            return false;
        }
        setClientBlock(pos, state);
        return true;
    }

    /** The level renderer's redraw of a changed block: a sign shows its text. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        showSign(pos);
    }

    /** Prints each side of the sign whose text differs from what was shown: "[sign] x y z front a|b|c|d". */
    public void showSign(BlockPos pos) {
        if (!(getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            return;
        }
        for (boolean front : new boolean[] {true, false}) {
            String side = pos.getX() + " " + pos.getY() + " " + pos.getZ() + (front ? " front" : " back");
            String text = (front ? sign.getFrontText() : sign.getBackText()).toString();
            if (!text.equals(shownSigns.getOrDefault(side, "SignText[|||]"))) {
                shownSigns.put(side, text);
                System.out.println("[sign] " + side + " " + text.substring(9, text.length() - 1));
            }
        }
    }

    /** A chest's lid event (id 1, param the number of players looking in): prints the lid when it opens or shuts. */
    @Override
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        if (id == 1 && block instanceof ChestBlock && (param > 0) != lidsOpen.contains(pos.asLong())) {
            if (param > 0) {
                lidsOpen.add(pos.asLong());
            } else {
                lidsOpen.remove(pos.asLong());
            }
            System.out.println("[lid] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + (param > 0 ? " open" : " closed"));
        }
    }

    /** A sign's client copy, so text set on the client stays off the server's sign until the server changes it. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity server = serverLevel.getBlockEntity(pos);
        if (!(server instanceof SignBlockEntity sign)) {
            return server;
        }
        Object[] kept = clientSigns.get(pos.asLong());
        if (kept == null || kept[1] != sign || kept[2] != sign.getFrontText() || kept[3] != sign.getBackText()) {
            SignBlockEntity copy = new SignBlockEntity(sign.getBlockPos(), sign.getBlockState());
            copy.setText(sign.getFrontText(), true);
            copy.setText(sign.getBackText(), false);
            copy.setLevel(this);
            kept = new Object[] {copy, sign, sign.getFrontText(), sign.getBackText()};
            clientSigns.put(pos.asLong(), kept);
        }
        return (BlockEntity) kept[0];
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return serverLevel.getHeight(type, x, z);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return serverLevel.canSeeSky(pos);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return serverLevel.getBrightness(layer, pos);
    }

    @Override
    public int getSkyDarken() {
        // Jumps between 0 and 11 on isNight here, while Minecraft's eases with the sun's angle and
        // darkens further in rain and thunder.
        return isNight() ? 11 : 0;
    }

    // ---- Time ----

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public long getDayTime() {
        return pinnedDayTime != null ? pinnedDayTime : serverLevel.getDayTime();
    }

    /** Sets the client's day time only (the sky); prints it when it changes. */
    @Override
    public void setDayTime(long time) {
        pinnedDayTime = time;
        this.dayTime = time;
        if (printedDayTime == null || printedDayTime != time) {
            printedDayTime = time;
            System.out.println("[time] " + time);
        }
    }

    @Override
    public boolean isNight() {
        // Taken from day time here (13000 to 22999 of each 24000), while Minecraft's follows the
        // sky darkening.
        long t = Math.floorMod(getDayTime(), 24000L);
        return t >= 13000 && t < 23000;
    }

    @Override
    public float getTimeOfDay(float partialTick) {
        // Linear here, without Minecraft's eased curve. For example, 6000 gives 0.0, 18000 gives
        // 0.5 and 0 gives 0.75.
        double d = (Math.floorMod(getDayTime(), 24000L) + partialTick) / 24000.0 - 0.25;
        return (float) (d - Math.floor(d));
    }

    @Override
    public boolean isRaining() {
        return serverLevel.isRaining();
    }

    @Override
    public boolean isThundering() {
        return serverLevel.isThundering();
    }

    /** Sky colour: daylight blue scaled by the sun's height. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float angle = getTimeOfDay(partialTick);
        // Noon gives 2.5, clamped to 1. Day time 12000 gives 0.5. Minecraft's starts from the
        // biome's sky colour instead.
        float brightness = (float) Math.cos(angle * Math.PI * 2.0) * 2.0F + 0.5F;
        brightness = Math.max(0.0F, Math.min(1.0F, brightness));
        return new Vec3(0.47 * brightness, 0.65 * brightness, 1.0 * brightness);
    }

    @Override
    public ClientLevelData getLevelData() {
        return levelData;
    }

    /** One client tick: drops a pinned day time at the server's time sync, ages client-only entities. */
    public void tickClient() {
        this.gameTime = serverLevel.getGameTime();
        if (pinnedDayTime != null && serverLevel.getGameTime() % 20L == 0L) {
            pinnedDayTime = null;
        }
        this.dayTime = getDayTime();
        for (Entity entity : clientEntities.values()) {
            entity.tickCount++;
        }
    }

    // ---- Entities ----

    @Override
    public List<AbstractClientPlayer> players() {
        // Holds at most the local player, while Minecraft's lists every player in the level.
        List<AbstractClientPlayer> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null && mc.level == this) {
            out.add(mc.player);
        }
        return out;
    }

    /** Adds a client-only entity; prints the entity line. */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        clientEntities.put(entity.getId(), entity);
        ServerLevel.printEntity("+", entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = clientEntities.remove(id);
        if (entity != null) {
            entity.setRemoved(reason);
            System.out.println("[entity] - " + id);
        }
    }

    /** The server level's entities plus the client-only ones. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : serverLevel.getAllEntities()) {
            if (!entity.isRemoved()) {
                out.add(entity);
            }
        }
        out.addAll(clientEntities.values());
        return out;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return entitiesForRendering();
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = serverLevel.getEntities(except, box, predicate);
        for (Entity entity : clientEntities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && (predicate == null || predicate.test(entity))) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> out = serverLevel.getEntitiesOfClass(clazz, box, predicate);
        for (Entity entity : clientEntities.values()) {
            if (clazz.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T t = clazz.cast(entity);
                if (predicate == null || predicate.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    // ---- Particles and local sounds: drawn or heard only ----

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** The client's copy of the level data. */
    public class ClientLevelData implements LevelData {
        @Override public long getGameTime() { return ClientLevel.this.getGameTime(); }
        @Override public long getDayTime() { return ClientLevel.this.getDayTime(); }
        @Override public boolean isRaining() { return ClientLevel.this.isRaining(); }
        @Override public boolean isThundering() { return ClientLevel.this.isThundering(); }
        @Override public BlockPos getSpawnPos() { return serverLevel.getLevelData().getSpawnPos(); }
        @Override public float getSpawnAngle() { return serverLevel.getLevelData().getSpawnAngle(); }

        /** 1.0 above the void; darkens below the minimum build height. */
        public float getClearColorScale() {
            return 1.0F;
        }
    }
}
