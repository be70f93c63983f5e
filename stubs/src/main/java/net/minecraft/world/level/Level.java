// Stand-in for Minecraft's Level: a flat world's blocks, block entities, entities, time and light.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_end"));

    /** The grass top of the flat world, whatever the minimum build height. */
    public static final int SURFACE_Y = 63;
    /** The overworld generator's bottom: a dimension type with a lower min_y leaves the bedrock here. */
    public static final int OVERWORLD_FLOOR_Y = -64;

    protected final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    public int minBuildHeight;
    public int height;
    public final RandomSource random = RandomSource.create();
    public long gameTime;
    public long dayTime;
    public boolean raining;
    public boolean thundering;

    // Blocks that differ from the generated flat world, by BlockPos.asLong.
    protected final Map<Long, BlockState> changedBlocks = new HashMap<>();
    // Highest changed y per column (x, z packed), so heights and sky scans start there.
    protected final Map<Long, Integer> columnTop = new HashMap<>();
    protected final Set<Long> lightSources = new HashSet<>();
    protected final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override
    public boolean isClientSide() { return isClientSide; }
    @Override
    public RandomSource getRandom() { return random; }
    /**
     * Always null in this stub, whereas a Minecraft server-side level returns its server, so code
     * that asks for one gets nothing here.
     */
    @Override
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    @Override
    public int getMinBuildHeight() { return minBuildHeight; }
    @Override
    public int getHeight() { return height; }

    /** The bedrock floor's y: the overworld's stays at -64 when its min_y is lowered, others at the minimum. */
    public int floorY() {
        return OVERWORLD.equals(dimension) ? Math.max(minBuildHeight, OVERWORLD_FLOOR_Y) : minBuildHeight;
    }

    // ---- Blocks ----

    /** The flat world: bedrock floor, stone, three dirt, grass at y 63, air above (and below a lowered floor). */
    public BlockState generatedState(int y) {
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        if (y < floorY()) return Blocks.AIR.defaultBlockState();
        if (y == floorY()) return Blocks.BEDROCK.defaultBlockState();
        if (y < SURFACE_Y - 3) return Blocks.STONE.defaultBlockState();
        if (y < SURFACE_Y) return Blocks.DIRT.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changedBlocks.get(pos.asLong());
        return state != null ? state : generatedState(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state == generatedState(pos.getY())) changedBlocks.remove(key);
        else changedBlocks.put(key, state);
        if (!state.isAir()) columnTop.merge(columnKey(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (state.getLightEmission() > 0) lightSources.add(key);
        else lightSources.remove(key);

        // Unlike in Minecraft, the old block's onRemove and the new block's onPlace are never
        // called, and only the block entities are swapped.
        BlockEntity be = blockEntities.get(key);
        if (old.getBlock() != state.getBlock() || be == null) {
            if (be != null) {
                be.setRemoved();
                blockEntities.remove(key);
            }
            BlockEntity created = state.getBlock().newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
            }
        } else {
            be.setBlockState(state);
        }
        onBlockChanged(pos, old, state, flags);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);

        // Neighbours only get updateShape here, whereas Minecraft also sends them neighborChanged
        // updates when UPDATE_NEIGHBORS is set.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                BlockState neighbour = getBlockState(neighbourPos);
                BlockState updated = neighbour.getBlock().updateShape(neighbour, direction.getOpposite(), state, this, neighbourPos, pos);
                if (updated != neighbour) setBlock(neighbourPos, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
        return true;
    }

    /** Called after every block change (the client level prints here). */
    protected void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        // dropBlock is ignored, so nothing drops, whereas Minecraft drops the block's loot when it
        // is true and shows break particles through a level event.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                (state.getSoundType().getVolume() + 1.0F) / 2.0F, state.getSoundType().getPitch() * 0.8F);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** Pushes the block (and a sign's text) to the clients: the server level sends it, the client level shows it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** A block event (chest lid, note block): only animates on clients. */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
    }

    // ---- Chunks ----

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX) < 1875000 && Math.abs(chunkZ) < 1875000;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    // ---- Heights and light ----

    protected static long columnKey(int x, int z) { return ChunkPos.asLong(x, z); }

    /** The highest y worth scanning from in this column. */
    protected int scanTop(int x, int z) {
        Integer top = columnTop.get(columnKey(x, z));
        int y = Math.max(top == null ? SURFACE_Y : top, SURFACE_Y);
        return Math.min(y, getMaxBuildHeight() - 1);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = scanTop(x, z); y >= minBuildHeight; y--) {
            if (type.isOpaque(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return minBuildHeight;
    }

    protected boolean blocksSkyLight(BlockState state) { return state.canOcclude() || !state.getFluidState().isEmpty(); }

    /** No light-blocking block above this position. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        for (int y = scanTop(pos.getX(), pos.getZ()); y > pos.getY(); y--) {
            if (blocksSkyLight(getBlockState(new BlockPos(pos.getX(), y, pos.getZ())))) return false;
        }
        return true;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is either 15 or 0 here, whereas Minecraft spreads it sideways under overhangs,
        // so shaded spots beside open sky get values in between.
        if (layer == LightLayer.SKY) {
            if (blocksSkyLight(getBlockState(pos)) && getBlockState(pos).canOcclude()) return 0;
            return canSeeSky(pos) ? 15 : 0;
        }
        // Block light fades by one for each block of Manhattan distance from every source,
        // straight through walls, whereas Minecraft's light engine spreads it around opaque
        // blocks; for example, a source of 14 that is three blocks away gives 11.
        int best = getBlockState(pos).getLightEmission();
        for (long key : lightSources) {
            BlockPos source = BlockPos.of(key);
            int d = Math.abs(source.getX() - pos.getX()) + Math.abs(source.getY() - pos.getY()) + Math.abs(source.getZ() - pos.getZ());
            best = Math.max(best, getBlockState(source).getLightEmission() - d);
        }
        return Mth.clamp(best, 0, 15);
    }

    /** How much the sky light is dimmed now (0 by day, 11 at night). */
    public int getSkyDarken() { return isNight() ? 11 : 0; }

    @Override
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }

    /** Light level 0-15 as a brightness 0-1 (the usual light curve). */
    public float getLightLevelDependentMagicValue(BlockPos pos) {
        float f = getMaxLocalRawBrightness(pos) / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    // ---- Collisions ----

    @Override
    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : cellsIn(box)) {
            if (!getBlockState(pos).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    @Override
    public boolean noCollision(Entity entity, AABB box) {
        // Only solid cells count, each as a whole cube, whereas Minecraft tests each block's
        // collision shape as well as entity shapes and the world border.
        for (BlockPos pos : cellsIn(box)) {
            if (getBlockState(pos).isSolid()) return false;
        }
        return true;
    }

    protected static Iterable<BlockPos> cellsIn(AABB box) {
        return BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.ceil(box.maxX) - 1, Mth.ceil(box.maxY) - 1, Mth.ceil(box.maxZ) - 1);
    }

    // ---- Time and weather ----

    public long getGameTime() { return gameTime; }
    @Override
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public void setGameTime(long time) { gameTime = time; }
    /**
     * Night is the fixed span from 13000 to 22999 of each 24000-tick day, whereas Minecraft
     * derives day and night from the sky darkening, which rain also changes.
     */
    public boolean isNight() { long t = Math.floorMod(dayTime, 24000L); return t >= 13000 && t < 23000; }
    public boolean isDay() { return !isNight(); }
    /** Fraction of the day, 0 at sunrise+6h (noon) ... as the sun angle: 0.25 is sunset-ish. */
    public float getTimeOfDay(float partialTick) {
        double d = (Math.floorMod(dayTime, 24000L) + partialTick) / 24000.0 - 0.25;
        return (float) (d - Math.floor(d));
    }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public boolean isRainingAt(BlockPos pos) {
        // The biome is ignored, so snowy or dry places count as raining too, whereas Minecraft
        // also requires the biome's precipitation at pos to be rain.
        return raining && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    public LevelData getLevelData() {
        Level level = this;
        return new LevelData() {
            public long getGameTime() { return level.gameTime; }
            public long getDayTime() { return level.dayTime; }
            public boolean isRaining() { return level.raining; }
            public boolean isThundering() { return level.thundering; }
            public BlockPos getSpawnPos() { return new BlockPos(0, SURFACE_Y + 1, 0); }
            public float getSpawnAngle() { return 0.0F; }
        };
    }

    // ---- Entities ----

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    /** Adds the entity to this level's lists (no event, no line). */
    public void addEntityToLists(Entity entity) {
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }

    public void removeEntityFromLists(Entity entity) {
        entities.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID());
    }

    public boolean addFreshEntity(Entity entity) {
        // Always succeeds and posts no event, whereas NeoForge's server level fires
        // EntityJoinLevelEvent, which can refuse the entity.
        addEntityToLists(entity);
        return true;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && (predicate == null || predicate.test(entity))) {
                out.add(entity);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (clazz.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T t = clazz.cast(entity);
                if (predicate == null || predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }

    // ---- Sounds ----

    /** Plays a sound at a position for the players around; the server level prints the [sound] line. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** Particles are only drawn: nothing to do. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
