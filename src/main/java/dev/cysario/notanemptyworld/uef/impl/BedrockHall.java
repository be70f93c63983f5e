package dev.cysario.notanemptyworld.uef.impl;

import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.world.BedrockFloorPlacement;

import java.util.Comparator;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * THE BEDROCK HALL — a room placed once from a structure template at the bottom
 * of the Overworld, with helpers to send players there and back home again.
 */
public final class BedrockHall {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The hall's center column; every coordinate below is derived from it. */
    public static final int CENTER_X = 2123, CENTER_Z = 2321;

    /**
     * The room's footprint and height: an 11×11 pad, 3 high.
     */
    public static final int SIZE_X = 11, SIZE_Z = 11, HEIGHT = 3;
    /**
     * Offset of the center inside the 11-wide footprint, so local X/Z 0..10 map to
     * CENTER-5..CENTER+5; e.g. CORNER_X = 2123 - 5 = 2118.
     */
    public static final int LOCAL_CENTER = 5;

    /**
     * The room's minimum world X/Z.
     */
    public static final int CORNER_X = CENTER_X - LOCAL_CENTER, CORNER_Z = CENTER_Z - LOCAL_CENTER;

    /**
     * The template in {@code data/notanemptyworld/structure/}. A missing template
     * leaves the hall absent.
     */
    public static final ResourceLocation STRUCTURE_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "bedrock_hall");

    /**
     * The arrival spot as LOCAL offsets inside the room (from the min corner and
     * the floor at world min build height).
     */
    public static final int ARRIVAL_LOCAL_X = LOCAL_CENTER, ARRIVAL_LOCAL_Y = 1, ARRIVAL_LOCAL_Z = 1;

    /** Arrival yaw: facing south (+Z), into the room. */
    public static final float ARRIVAL_YAW = 0F, ARRIVAL_PITCH = 0F;

    /**
     * Region ticket that keeps the hall's chunks loaded around a teleport.
     */
    private static final TicketType<ChunkPos> PRELOAD_TICKET = TicketType.create("bedrock_hall_preload", Comparator.comparingLong(ChunkPos::toLong));

    private BedrockHall() {
    }

    /**
     * The block a player arrives on in the hall, one above the world floor.
     */
    public static BlockPos arrivalBlock(ServerLevel overworld) {
        // Same as localToWorld(ARRIVAL_LOCAL_X, ARRIVAL_LOCAL_Y, ARRIVAL_LOCAL_Z), since CORNER_X
        // + LOCAL_CENTER is CENTER_X; the Y is the floor plus one.
        return new BlockPos(CENTER_X, overworld.getMinBuildHeight() + ARRIVAL_LOCAL_Y, CORNER_Z + ARRIVAL_LOCAL_Z);
    }

    /** A point inside the room given in LOCAL offsets from its min corner and floor. */
    public static BlockPos localToWorld(ServerLevel overworld, int localX, int localY, int localZ) {
        return new BlockPos(CORNER_X + localX, overworld.getMinBuildHeight() + localY, CORNER_Z + localZ);
    }

    /** The arrival spot as a teleport target: block center on X and Z, the block's bottom on Y. */
    public static Vec3 arrivalPosition(ServerLevel overworld) {
        BlockPos block = arrivalBlock(overworld);
        return new Vec3(block.getX() + 0.5, block.getY(), block.getZ() + 0.5);
    }

    /**
     * Probes the column at the hall's center for the natural bedrock floor,
     * leaving room for the hall's height above min build height.
     */
    public static OptionalInt naturalBedrockFloorBottom(ServerLevel overworld) {
        if (overworld == null) return OptionalInt.empty();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(CENTER_X, overworld.getMinBuildHeight(), CENTER_Z);
        // The mutable position is reused for every probe, so only X and Z stay fixed while the
        // predicate rewrites Y.
        return naturalBedrockFloorBottom(overworld.getMinBuildHeight(), overworld.getMaxBuildHeight(), y -> {
            pos.setY(y);
            return overworld.getBlockState(pos).is(Blocks.BEDROCK);
        });
    }

    public static OptionalInt naturalBedrockFloorBottom(int minBuildHeight, int maxBuildHeight, IntPredicate isBedrockAt) {
        // Searching starts HEIGHT above min build height, so any floor found leaves at least the
        // room's three layers below it.
        return BedrockFloorPlacement.findBedrockFloorBottom(minBuildHeight + HEIGHT, maxBuildHeight, isBedrockAt);
    }

    /**
     * Whether the world can host the hall: always once it is placed, otherwise
     * only if a natural bedrock floor leaves room for its height.
     */
    public static boolean hasRoom(ServerLevel overworld) {
        if (isHallPlaced(overworld)) return true;
        OptionalInt floor = naturalBedrockFloorBottom(overworld);
        // Re-checks the height margin on the probed floor before reporting room.
        return floor.isPresent() && overworld.getMinBuildHeight() + HEIGHT <= floor.getAsInt();
    }

    /**
     * Places the room into the world if it isn't there yet and records that in the
     * world-shared state. When the template is missing or places nothing, returns
     * {@code false} and leaves {@code bedrockHallPlaced} unset. Entities in the
     * template are ignored.
     *
     * @return whether the hall exists in the world after this call.
     */
    public static boolean placeIfNeeded(ServerLevel overworld, EventDirectorSavedData data) {
        // The caller's data is checked first so a recorded placement costs no world lookup.
        if (data.isBedrockHallPlaced()) return true;
        if (overworld == null) return false;
        // The world-wide record is the one isHallPlaced and isProtected read; a per-caller record
        // alone would not protect the room.
        EventDirectorSavedData world = EventDirectorManager.worldData(overworld);
        if (world.isBedrockHallPlaced()) {
            // Already placed per the world-wide record; mirror it into this data.
            data.setBedrockHallPlaced(true);
            return true;
        }
        Optional<StructureTemplate> template = overworld.getStructureManager().get(STRUCTURE_ID);
        if (template.isEmpty()) {
            LOGGER.error("UEF: bedrock hall template '{}' is missing; the door cannot lead anywhere", STRUCTURE_ID);
            return false;
        }
        // The template is placed with its min corner on the world floor, matching
        // CORNER_X/CORNER_Z and the Y used by localToWorld.
        BlockPos origin = new BlockPos(CORNER_X, overworld.getMinBuildHeight(), CORNER_Z);
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
        boolean placed = template.get().placeInWorld(overworld, origin, origin, settings, overworld.getRandom(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (!placed) {
            LOGGER.error("UEF: bedrock hall template '{}' placed no blocks at {}", STRUCTURE_ID, origin);
            return false;
        }
        // Both records are set only after a successful placement, so a missing or empty template
        // is retried on the next call.
        data.setBedrockHallPlaced(true);
        world.setBedrockHallPlaced(true);
        // This scan of every template cell runs only with debug logging, so normal placement pays
        // nothing for it.
        if (DebugLog.isEnabled()) {
            Vec3i size = template.get().getSize();
            int blocks = 0;
            // The size is exclusive, so one is subtracted to get the inclusive far corner; an
            // 11×3×11 template spans origin to origin+(10,2,10).
            BlockPos max = origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
            for (BlockPos p : BlockPos.betweenClosed(origin, max))
                if (!overworld.getBlockState(p).isAir()) {
                    DebugLog.worldChange(overworld, null, "place bedrock_hall", p, "allow_world_changes=" + ServerConfig.allowWorldChanges());
                    blocks++;
                }
            DebugLog.log("WORLD", "bedrock_hall placed " + blocks + " block(s) at " + origin);
        }
        LOGGER.info("UEF: placed the bedrock hall at X {}, Z {}, floor Y {}", CORNER_X, CORNER_Z, overworld.getMinBuildHeight());
        return true;
    }

    /**
     * Adds the preload ticket on the hall's chunk.
     */
    public static void preloadDestination(ServerLevel overworld) {
        ChunkPos center = destinationChunk();
        // Level 0 with the center chunk as key; release must pass the identical key and level, or
        // the ticket stays.
        overworld.getChunkSource().addRegionTicket(PRELOAD_TICKET, center, 0, center);
    }

    /** Removes the preload ticket. */
    public static void releaseDestination(ServerLevel overworld) {
        ChunkPos center = destinationChunk();
        overworld.getChunkSource().removeRegionTicket(PRELOAD_TICKET, center, 0, center);
    }

    /** The chunk holding the hall's center. */
    public static ChunkPos destinationChunk() {
        // Shifting by 4 is floor division by 16, so 2123 and 2321 land in chunks 132 and 145.
        return new ChunkPos(CENTER_X >> 4, CENTER_Z >> 4);
    }

    /** Remembers where the player stands so they can be sent back later. */
    public static void saveReturnPoint(EventDirectorSavedData data, ServerPlayer player) {
        data.setPlayerReturnPoint(player.getUUID(), new EventDirectorSavedData.ReturnPoint(player.level().dimension().location(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
    }

    /**
     * The player's respawn point if one is set and its dimension exists, otherwise
     * the Overworld's shared spawn; without a server, the player's current position.
     */
    public static EventDirectorSavedData.ReturnPoint spawnPoint(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null)
            return new EventDirectorSavedData.ReturnPoint(Level.OVERWORLD.location(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        BlockPos respawnPosition = player.getRespawnPosition();
        if (respawnPosition != null) {
            ServerLevel respawnLevel = server.getLevel(player.getRespawnDimension());
            if (respawnLevel != null) {
                // Adds 0.5 to stand on the block center; pitch is reset to level.
                return new EventDirectorSavedData.ReturnPoint(respawnLevel.dimension().location(), respawnPosition.getX() + 0.5, respawnPosition.getY(), respawnPosition.getZ() + 0.5, player.getRespawnAngle(), 0F);
            }
        }
        ServerLevel overworld = server.overworld();
        BlockPos shared = overworld.getSharedSpawnPos();
        return new EventDirectorSavedData.ReturnPoint(overworld.dimension().location(), shared.getX() + 0.5, shared.getY(), shared.getZ() + 0.5, overworld.getSharedSpawnAngle(), 0F);
    }

    /**
     * The saved return point if there is one; otherwise runs the warning and
     * falls back to the spawn point.
     */
    public static EventDirectorSavedData.ReturnPoint chooseReturnTarget(EventDirectorSavedData.ReturnPoint saved, EventDirectorSavedData.ReturnPoint spawn, Runnable warnNoSavedPoint) {
        if (saved != null) return saved;
        warnNoSavedPoint.run();
        return spawn;
    }

    /**
     * Sends the player to their saved return point, clearing it, or to their spawn
     * point with a logged warning if none was saved. Returns whether a saved return
     * point existed.
     */
    public static boolean returnHome(ServerLevel overworld, ServerPlayer player, EventDirectorSavedData data) {
        boolean savedPlace = data.hasPlayerReturnPoint(player.getUUID());
        // Read before clearing; hasPlayerReturnPoint is taken separately so the result reflects
        // the stored entry, not the fallback.
        EventDirectorSavedData.ReturnPoint saved = data.getPlayerReturnPoint(player.getUUID());
        EventDirectorSavedData.ReturnPoint target = chooseReturnTarget(saved, spawnPoint(player), () -> LOGGER.warn("UEF: no saved return point for {}; sending them to their spawn point instead", player.getGameProfile().getName()));
        // Cleared before teleporting, so a second call goes to the spawn point with a warning.
        data.clearPlayerReturnPoint(player.getUUID());
        teleport(player, target);
        return savedPlace;
    }

    /** Teleports to a recorded point, resetting fall distance before and after. */
    public static void teleport(ServerPlayer player, EventDirectorSavedData.ReturnPoint target) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, target.dimension());
        ServerLevel targetLevel = server.getLevel(dimension);
        if (targetLevel == null) targetLevel = server.overworld(); // unknown dimension: fall back to the Overworld
        // Reset on both sides of the move so a fall in progress cannot deal damage on arrival.
        player.fallDistance = 0F;
        player.teleportTo(targetLevel, target.x(), target.y(), target.z(), target.yaw(), target.pitch());
        player.fallDistance = 0F;
    }

    /**
     * Whether a block position lies within the placed hall's footprint, at or
     * above the world floor, in the Overworld.
     */
    public static boolean isProtected(ServerLevel overworld, BlockPos pos) {
        if (overworld == null || pos == null || overworld.dimension() != Level.OVERWORLD) return false;
        if (!isHallPlaced(overworld)) return false;
        // Half-open on X and Z, covering exactly SIZE_X by SIZE_Z blocks; there is no upper Y
        // bound, so the whole column above the footprint counts.
        return pos.getX() >= CORNER_X && pos.getX() < CORNER_X + SIZE_X && pos.getZ() >= CORNER_Z && pos.getZ() < CORNER_Z + SIZE_Z && pos.getY() >= overworld.getMinBuildHeight();
    }

    /**
     * Whether a position is within the room's footprint in the Overworld, at or
     * above the world floor.
     */
    public static boolean isInsideHall(ServerLevel overworld, Vec3 position) {
        if (overworld == null || position == null || overworld.dimension() != Level.OVERWORLD)
            return false;
        // Unlike isProtected, this does not require the hall to be placed.
        return position.x >= CORNER_X && position.x < CORNER_X + SIZE_X && position.z >= CORNER_Z && position.z < CORNER_Z + SIZE_Z && position.y >= overworld.getMinBuildHeight();
    }

    /**
     * Whether the world-wide record says the hall has been placed.
     */
    public static boolean isHallPlaced(ServerLevel overworld) {
        if (overworld == null) return false;
        return EventDirectorManager.worldData(overworld).isBedrockHallPlaced();
    }
}
