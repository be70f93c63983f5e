// Stand-in for Minecraft's ServerLevel: the server's level; ticks time and entities, spawns mobs, keeps saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A simplified server level: it advances time, ticks entities, spawns a small fixed set of mobs,
 * tracks loaded chunks from players and tickets, and posts NeoForge events along these paths,
 * printing tagged lines to standard output.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Ticks between natural spawn rounds. */
    public static final int SPAWN_INTERVAL = 200;

    private final MinecraftServer server;
    private Path worldFolder;
    private DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    public BlockPos sharedSpawnPos = new BlockPos(0, SURFACE_Y + 1, 0);
    public float sharedSpawnAngle;
    public boolean spawnMobs = true;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder, int minBuildHeight, int height) {
        super(dimension, false, minBuildHeight, height);
        this.server = server;
        this.worldFolder = worldFolder;
        loadBlocks();
    }

    /** The blocks that differ from the generated world and what their block entities hold, kept in blocks.dat across restarts. */
    public void saveBlocks() {
        // Changed blocks go to one compressed blocks.dat per dimension, each state as its string
        // form, unlike Minecraft, which saves whole chunks in region files.
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<Long, net.minecraft.world.level.block.state.BlockState> e : changedBlocks.entrySet()) {
            net.minecraft.nbt.CompoundTag block = new net.minecraft.nbt.CompoundTag();
            block.putLong("pos", e.getKey());
            block.putString("state", e.getValue().toString());
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) {
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                be.saveAdditional(data, registryAccess());
                block.put("data", data);
            }
            list.add(block);
        }
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("blocks", list);
        try {
            java.nio.file.Files.createDirectories(getDimensionFolder());
            net.minecraft.nbt.NbtIo.writeCompressed(tag, getDimensionFolder().resolve("blocks.dat"));
        } catch (java.io.IOException e) {
            MinecraftServer.LOGGER.error("Could not save the blocks of {}", dimension().location(), e);
        }
    }

    private void loadBlocks() {
        Path file = getDimensionFolder().resolve("blocks.dat");
        if (!java.nio.file.Files.isRegularFile(file)) return;
        try {
            net.minecraft.nbt.ListTag list = net.minecraft.nbt.NbtIo.readCompressed(file,
                    net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getList("blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.nbt.CompoundTag block = (net.minecraft.nbt.CompoundTag) list.get(i);
                setBlock(BlockPos.of(block.getLong("pos")), new net.minecraft.commands.arguments.blocks.BlockStateArgument()
                        .parse(new com.mojang.brigadier.StringReader(block.getString("state"))),
                        net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
                BlockEntity be = blockEntities.get(block.getLong("pos"));
                if (be != null) be.loadAdditional(block.getCompound("data"), registryAccess());
            }
        } catch (java.io.IOException | com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            MinecraftServer.LOGGER.error("Could not load the blocks of {}", dimension().location(), e);
        }
    }

    @Override
    public ServerLevel getLevel() { return this; }
    @Override
    public MinecraftServer getServer() { return server; }
    @Override
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureTemplateManager getStructureManager() { return structureManager; }

    /** This dimension's folder: the world folder, or DIM-1 / DIM1 inside it for the nether and end. */
    public Path getDimensionFolder() {
        Path root = worldFolder != null ? worldFolder : server.getWorldPath(LevelResource.ROOT);
        if (dimension == NETHER) return root.resolve("DIM-1");
        if (dimension == END) return root.resolve("DIM1");
        return root;
    }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = new DimensionDataStorage(getDimensionFolder().resolve("data"), registryAccess());
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    public float getSharedSpawnAngle() { return sharedSpawnAngle; }

    @Override
    public void setDayTime(long time) {
        super.setDayTime(time);
        // Minecraft's ServerLevel prints nothing when the time is set.
        System.out.println("[time] " + time);
    }

    // ---- Block updates to the players in view ----

    /** The players whose view distance (in chunks) takes in the position. */
    private List<ServerPlayer> playersInView(BlockPos pos) {
        int r = server == null ? 0 : server.getPlayerList().getViewDistance();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player.connection != null && Math.abs((player.getBlockX() >> 4) - (pos.getX() >> 4)) <= r
                    && Math.abs((player.getBlockZ() >> 4) - (pos.getZ() >> 4)) <= r) out.add(player);
        }
        return out;
    }

    /** Sends a changed block, and a sign's text, to the players in view, as the chunk holder would. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        SignBlockEntity sign = getBlockEntity(pos) instanceof SignBlockEntity s ? s : null;
        for (ServerPlayer player : playersInView(pos)) {
            if (oldState != newState) player.connection.send(new ClientboundBlockUpdatePacket(pos, newState));
            if (sign != null) player.connection.send(ClientboundBlockEntityDataPacket.create(sign));
        }
    }

    /** Sends the signs in the player's view, as the chunks carry their block entities to a player who joins. */
    public void sendBlockEntities(ServerPlayer player) {
        for (BlockEntity be : blockEntities.values()) {
            if (be instanceof SignBlockEntity && playersInView(be.getBlockPos()).contains(player)) {
                player.connection.send(ClientboundBlockEntityDataPacket.create(be));
            }
        }
    }

    /** A block event (a chest's lid) goes to the players in view. */
    @Override
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        // Sent at once without running the block's triggerEvent, unlike Minecraft, which queues
        // block events, runs them in the level tick and sends only those the block accepts.
        for (ServerPlayer player : playersInView(pos)) player.connection.send(new ClientboundBlockEventPacket(pos, block, id, param));
    }

    // ---- Players and entities ----

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        if (server == null) return out;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this && !player.isRemoved()) out.add(player);
        }
        return out;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        if (entity != null) return entity;
        for (ServerPlayer player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(entities.values());
        for (ServerPlayer player : players()) if (!all.contains(player)) all.add(player);
        return all;
    }

    /** Posts EntityJoinLevelEvent; unless cancelled adds the entity and prints its [entity] line. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        addEntityToLists(entity);
        // Minecraft prints nothing when an entity is added.
        printEntity("+", entity);
        return true;
    }

    /** The entity line: "[entity] + type id at x y z" when it appears, "> ..." when it is moved (a teleport). */
    public static void printEntity(String change, Entity entity) {
        System.out.printf(Locale.ROOT, "[entity] %s %s %d at %.1f %.1f %.1f%n", change,
                EntityType.getKey(entity.getType()), entity.getId(), entity.getX(), entity.getY(), entity.getZ());
    }

    /** Takes an entity out of this level (a change of level); no line. */
    public void removeEntityFromLevel(Entity entity) {
        removeEntityFromLists(entity);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = super.getEntities(except, box, predicate);
        for (ServerPlayer player : players()) {
            if (player != except && !entities.containsKey(player.getId()) && player.getBoundingBox().intersects(box)
                    && (predicate == null || predicate.test(player))) {
                out.add(player);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> out = super.getEntitiesOfClass(clazz, box, predicate);
        for (ServerPlayer player : players()) {
            if (clazz.isInstance(player) && !entities.containsKey(player.getId()) && player.getBoundingBox().intersects(box)) {
                T t = clazz.cast(player);
                if (predicate == null || predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    // ---- Sounds ----

    /** Posts PlayLevelSoundEvent.AtPosition; unless cancelled sends the sound to the players around: one [sound] line. */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (sound == null) return;
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.direct(sound), source, volume, pitch);
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getSound() == null) return;
        // Only prints a line and sends no packet, unlike Minecraft, which sends a sound packet to
        // the players in range.
        printSound(event.getSound().value(), event.getSource(), x, y, z, event.getNewVolume(), event.getNewPitch());
    }

    public static void printSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
        System.out.printf(Locale.ROOT, "[sound] %s %s at %.1f %.1f %.1f %.2f %.2f%n",
                sound.getLocation(), source == null ? "master" : source.getName(), x, y, z, volume, pitch);
    }

    // ---- Ticking ----

    /** One level tick: time, natural spawning every 200 ticks, entity ticks, removal of removed entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time advances every tick whatever the daylight-cycle gamerule, and no weather, block
        // or chunk ticks run, unlike Minecraft.
        dayTime++;
        updateLoadedChunks();
        if (spawnMobs && gameTime % SPAWN_INTERVAL == 0) spawnNaturally();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() || entity instanceof ServerPlayer) continue;
            entity.tick();
        }
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() && !(entity instanceof ServerPlayer)) {
                removeEntityFromLists(entity);
                System.out.println("[entity] - " + entity.getId());
            }
        }
    }

    // ---- Chunks around players and tickets: load and unload events ----

    private Set<Long> loadedChunks = new HashSet<>();
    private final Set<Long> everLoaded = new HashSet<>();

    /** The chunks in view of a player or under a ticket count as loaded; posts ChunkEvent.Load/Unload on change. */
    public void updateLoadedChunks() {
        Set<Long> wanted = new HashSet<>();
        int r = server == null ? 10 : server.getPlayerList().getViewDistance();
        for (ServerPlayer player : players()) {
            addSquare(wanted, player.getBlockX() >> 4, player.getBlockZ() >> 4, r);
        }
        for (ServerChunkCache.Ticket ticket : chunkSource.tickets) {
            addSquare(wanted, ticket.pos().x, ticket.pos().z, ticket.radius());
        }
        for (long key : wanted) {
            if (!loadedChunks.contains(key)) {
                // Each event gets a fresh LevelChunk, not one the level keeps, and the new-chunk
                // flag is true only the first time a position loads in this run, whereas in
                // Minecraft it marks a freshly generated chunk.
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(this, new ChunkPos(key)), this, everLoaded.add(key)));
            }
        }
        for (long key : loadedChunks) {
            if (!wanted.contains(key)) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(this, new ChunkPos(key)), this));
        }
        loadedChunks = wanted;
    }

    private static void addSquare(Set<Long> out, int cx, int cz, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) out.add(ChunkPos.asLong(cx + dx, cz + dz));
        }
    }

    // ---- Natural spawning ----

    private static final EntityType<?>[] CREATURES = {EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN};
    private static final EntityType<?>[] MONSTERS = {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER};
    /** Most mobs of one kind (friendly or not) kept around each player. */
    public static final int MOB_CAP = 10;

    /** A few tries per player: a vanilla mob on the surface 24-48 blocks away, through the spawn events. */
    public void spawnNaturally() {
        // Only the overworld spawns, from four fixed creatures and four monsters, unlike
        // Minecraft's NaturalSpawner, which takes mob types from the biome's spawn lists.
        if (dimension != OVERWORLD) return;
        for (ServerPlayer player : players()) {
            for (int attempt = 0; attempt < 3; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double distance = 24 + random.nextDouble() * 24;
                int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
                int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
                int y = getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos pos = new BlockPos(x, y, z);
                boolean dark = getMaxLocalRawBrightness(pos) <= 7;
                EntityType<?>[] pool = dark ? MONSTERS : CREATURES;
                EntityType<?> type = pool[random.nextInt(pool.length)];
                if (countNear(player, type.getCategory().isFriendly()) >= MOB_CAP) continue;
                if (!dark && !getBlockState(pos.below()).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)) continue;
                trySpawn(type, x + 0.5, y, z + 0.5);
            }
        }
    }

    private int countNear(ServerPlayer player, boolean friendly) {
        int n = 0;
        for (Mob mob : getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(64))) {
            if (mob.getType().getCategory().isFriendly() == friendly) n++;
        }
        return n;
    }

    /** Creates the mob, posts PositionCheck and FinalizeSpawnEvent, and adds it unless refused. */
    public boolean trySpawn(EntityType<?> type, double x, double y, double z) {
        Entity created = type.create(this);
        if (!(created instanceof Mob mob)) return false;
        mob.moveTo(x, y, z, random.nextFloat() * 360.0F, 0.0F);
        if (!noCollision(mob, mob.getBoundingBox()) || containsAnyLiquid(mob.getBoundingBox())) return false;
        MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(mob, this, MobSpawnType.NATURAL);
        NeoForge.EVENT_BUS.post(check);
        if (check.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) return false;
        FinalizeSpawnEvent finalize = new FinalizeSpawnEvent(mob, this, x, y, z, MobSpawnType.NATURAL);
        NeoForge.EVENT_BUS.post(finalize);
        if (finalize.isSpawnCancelled() || finalize.isCanceled()) return false;
        mob.spawnType = MobSpawnType.NATURAL;
        return addFreshEntity(mob);
    }
}
