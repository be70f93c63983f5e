/*
 * Estimates where each player's base is and tracks whether they are there. The respawn position is
 * preferred; without one, a per-chunk dwell score that decays over time picks the most-visited
 * chunk. Every 20 ticks of a server player, update samples dwell, resolves the anchor and then
 * computes inside/away, in that order: anchor resolution reads the dwell map just updated, and
 * inside/away reads the anchor just chosen. Per-player state lives in a singleton's concurrent map
 * keyed by UUID. Login creates the state and loads it from player NBT; logout and server stop save
 * it and drop it. Nearby storage and work blocks raise confidence through a throttled scan that
 * backs off after failures.
 */
package dev.cysario.notanemptyworld.uef.base;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.ServerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * Lightweight player-base tracker with confidence tiers:
 * - Bed (strong): respawn position, higher confidence once base blocks are found nearby
 * - Dwell (soft): most-dwelled chunk when no bed is set
 * Gated by ServerConfig.isBaseTrackingEnabled().
 *
 * Per-player state is kept in a concurrent map and persisted to player NBT on logout.
 */

@EventBusSubscriber(modid = "notanemptyworld")
public final class BaseTracker {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The only instance; the static event handlers route every call to it.
     */
    private static final BaseTracker INSTANCE = new BaseTracker();

    // Dwell sampling with exponential decay (favor recent behavior) - visible for testing
    public static final float DWELL_GAIN = 1.0F;
    /**
     * Each sample multiplies every score by this, so a chunk occupied on every sample approaches
     * DWELL_GAIN / (1 - DWELL_DECAY) = 1000.
     */
    public static final float DWELL_DECAY = 0.999F;
    /**
     * Upper bound on tracked chunks; sampleDwell evicts the lowest score when it is exceeded.
     */
    public static final int DWELL_MAX_CHUNKS = 64;
    public static final float CONF_BED = 0.90F;
    public static final float CONF_BED_UNVALIDATED = 0.5F;
    public static final float CONF_DWELL_VALIDATED = 0.7F;
    public static final float CONF_DWELL_UNVALIDATED = 0.4F;
    
    /**
     * Only CONF_BED (0.9) and CONF_DWELL_VALIDATED (0.7) reach this threshold, so an unvalidated
     * anchor (0.5 or 0.4) is never reported as confirmed by getConfirmedHome.
     */
    public static final float CONFIDENCE_CONFIRM_THRESHOLD = 0.65F;

    /**
     * Horizontal distance in blocks from the anchor's block centre; it is compared squared, as
     * 576.
     */
    public static final int BASE_HOME_RADIUS = 24;
    public static final int BASE_DWELL_PROMOTE_SECONDS = 300;
    public static final long VALIDATION_INTERVAL_TICKS = 200L;
    /**
     * Caps the backoff shift, so the validation interval grows at most to 200 << 5 = 6400 ticks.
     */
    public static final int VALIDATION_BACKOFF_MAX_SHIFT = 5;
    /**
     * Horizontal half-width of the scan box; together with the fixed ±4 vertical range this gives
     * 17 × 17 × 9 = 2601 positions.
     */
    public static final int BASE_VALIDATION_SCAN_RADIUS = 8;
    public static final int BASE_VALIDATION_MIN_BLOCKS = 2;

    // ===== NBT Persistence Constants =====
    public static final String NBT_KEY = "notanemptyworld:base";
    /**
     * Read as a fallback on load and removed on every save, so data under it migrates to NBT_KEY.
     */
    public static final String LEGACY_TWH_KEY = "theywerehere:base";
    /**
     * Name of the nested compound inside player persistent data that saveToPlayerNbt treats as the
     * canonical location.
     */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    // ===== Per-Player State =====
    private final Map<UUID, PlayerBaseState> playerStates = new ConcurrentHashMap<>();
    
    // Configuration overrides for testing (nullable = use constants)
    private Integer dwellPromoteSecondsOverride = null;
    /**
     * When non-null, these replace BASE_DWELL_PROMOTE_SECONDS and VALIDATION_INTERVAL_TICKS in
     * resolveAnchor and validateThrottled; clear() resets both to null.
     */
    private Long validationIntervalTicksOverride = null;

    private BaseTracker() {}

    public static BaseTracker getInstance() {
        return INSTANCE;
    }

    // ===== Player Lifecycle =====
    public void onPlayerJoin(ServerPlayer player) {
        if (player == null) return;
        PlayerBaseState state = playerStates.computeIfAbsent(player.getUUID(), k -> new PlayerBaseState());
        // With no level the join tick falls back to 0, which leaves lastInsideTick unseeded.
        long nowTick = player.serverLevel() != null ? player.serverLevel().getGameTime() : 0L;
        // Seeds only fresh state, so absence is counted from login rather than from tick 0; the
        // login handler calls loadFromPlayerNbt right after, which overwrites this when a saved
        // value exists.
        if (state.lastInsideTick == 0L) {
            state.lastInsideTick = nowTick;
        }
        state.lastSeenTick = nowTick;
    }

    public void onPlayerDisconnect(ServerPlayer player) {
        if (player == null) return;
        // State is saved before it is removed; a player with no entry writes nothing, so their
        // existing NBT is left untouched.
        PlayerBaseState state = playerStates.get(player.getUUID());
        if (state != null) {
            saveToPlayerNbt(player, state);
            playerStates.remove(player.getUUID());
        }
    }

    public void clear() {
        // Also drops the test overrides, so later runs use the constants again.
        playerStates.clear();
        dwellPromoteSecondsOverride = null;
        validationIntervalTicksOverride = null;
    }

    public void resetPlayer(UUID uuid) {
        if (uuid == null) return;
        // Only an existing entry is cleared and it stays in the map; lastSeenTick and pinning are
        // reset along with the rest except lastSeenTick, and NBT is not touched here.
        PlayerBaseState state = playerStates.get(uuid);
        if (state != null) {
            // Clear all base tracking data
            state.homePos = null;
            state.homeDim = null;
            state.confidence = 0.0F;
            state.validated = false;
            state.dwell.clear();
            state.dwellRep.clear();
            state.insideHome = false;
            state.lastInsideTick = 0L;
            state.lastValidationTick = 0L;
            state.validationFailures = 0;
            state.lastAbsenceTicks = 0L;
            state.returnedHomeTick = 0L;
            state.pinned = false;
            state.injectedAbsenceTicks = null;
        }
    }

    /**
     * Reset player by ServerPlayer object - clears in-memory state and NBT persistence.
     */
    public void resetPlayer(ServerPlayer player) {
        if (player == null) return;
        UUID uuid = player.getUUID();
        resetPlayer(uuid);
        
        // Also clear persisted NBT to ensure clean slate
        CompoundTag root = player.getPersistentData();
        // Type id 10 is the NBT compound tag, so a non-compound value under this name is left
        // alone.
        if (root.contains(PERSISTED_NBT_TAG, 10)) {
            CompoundTag persisted = root.getCompound(PERSISTED_NBT_TAG);
            persisted.remove(NBT_KEY);
            persisted.remove(LEGACY_TWH_KEY);
        }
        // Flattened copies at the root are removed as well, so loadFromPlayerNbt's fallback cannot
        // restore the old home.
        root.remove(NBT_KEY);
        root.remove(LEGACY_TWH_KEY);
    }

    // ===== Per-Player Tick Sampling =====
    public void update(ServerPlayer player) {
        // The config check comes before computeIfAbsent, so no state is created while tracking is
        // off, and lastSeenTick stops advancing.
        if (!ServerConfig.isBaseTrackingEnabled() || player == null) return;

        PlayerBaseState state = playerStates.computeIfAbsent(player.getUUID(), k -> new PlayerBaseState());
        ServerLevel level = player.serverLevel();
        // The state entry already exists at this point even if sampling is skipped.
        if (level == null) return;

        // Dimension ids are compared as strings such as "minecraft:overworld" throughout this
        // class and in NBT.
        String currentDim = level.dimension().location().toString();
        long nowTick = level.getGameTime();
        state.lastSeenTick = nowTick;

        // 1) Dwell sampling
        sampleDwell(state, player);

        // 2) Resolve anchor (bed preferred; else top dwell)
        resolveAnchor(state, player, level, currentDim, nowTick);

        // 3) Inside/away
        updateInsideAway(state, player, currentDim, nowTick);
    }

    private void sampleDwell(PlayerBaseState state, ServerPlayer player) {
        // Packs the chunk x and z into one long; the key carries no dimension, so equal
        // coordinates in different dimensions share one entry.
        long chunkKey = new ChunkPos(player.blockPosition()).toLong();

        // decay
        state.dwell.replaceAll((k, v) -> v * DWELL_DECAY);

        // gain
        float updated = state.dwell.getOrDefault(chunkKey, 0f) + DWELL_GAIN;
        state.dwell.put(chunkKey, updated);
        // Keeps the latest block position seen in this chunk; resolveAnchor uses it as the dwell
        // anchor.
        state.dwellRep.put(chunkKey, player.blockPosition().immutable());

        // bound maps
        while (state.dwell.size() > DWELL_MAX_CHUNKS) {
            Long weakest = null;
            float min = Float.MAX_VALUE;
            for (Map.Entry<Long, Float> e : state.dwell.entrySet()) {
                if (e.getValue() < min) {
                    min = e.getValue();
                    weakest = e.getKey();
                }
            }
            // Prevents an endless loop when no score is below Float.MAX_VALUE.
            if (weakest == null) break;
            state.dwell.remove(weakest);
            state.dwellRep.remove(weakest);
        }
    }

    private void resolveAnchor(PlayerBaseState state, ServerPlayer player, ServerLevel level, String currentDim,
            long nowTick) {
        // A pinned anchor is never re-resolved here, so its position and confidence stay until
        // unpinHome or a reset.
        if (state.pinned) return; // honor explicit confirmation; do not re-resolve
        BlockPos bed = player.getRespawnPosition();
        if (bed != null) {
            ResourceKey<Level> bedDimKey = player.getRespawnDimension();
            // Without a respawn dimension the bed is assumed to be in the player's current
            // dimension.
            String bedDim = bedDimKey != null ? bedDimKey.location().toString() : currentDim;

            // Compared before overwriting. A moved bed resets validation with lastValidationTick
            // 0, so the new spot is scanned on the next eligible sample instead of waiting out an
            // old backoff.
            boolean sameBed = bed.equals(state.homePos) && bedDim.equals(state.homeDim);
            state.homePos = bed;
            state.homeDim = bedDim;
            if (!sameBed) {
                state.validated = false;
                state.lastValidationTick = 0L;
                state.validationFailures = 0;
            }
            validateThrottled(state, level, currentDim, bed, nowTick);
            // Confidence is recomputed from the validated flag on every sample, so a value loaded
            // from NBT is replaced on the first update.
            state.confidence = state.validated ? CONF_BED : CONF_BED_UNVALIDATED;
            return;
        }

        // fallback: top dwell chunk
        long topChunk = 0L;
        float topVal = -1f;
        // Strict > keeps the first of equal scores in HashMap order. On an empty map topVal stays
        // -1 and the threshold check below returns.
        for (Map.Entry<Long, Float> e : state.dwell.entrySet()) {
            if (e.getValue() > topVal) {
                topVal = e.getValue();
                topChunk = e.getKey();
            }
        }

        int promoteSec = dwellPromoteSecondsOverride != null ? dwellPromoteSecondsOverride : BASE_DWELL_PROMOTE_SECONDS;
        // With a gain of 1 per 20-tick sample, continuous presence gives a score of (1 - 0.999^n)
        // / 0.001. Reaching 300 needs 0.999^n ≤ 0.7, about n = 357 samples or 7140 ticks.
        float promoteScore = Math.max(1, promoteSec) * DWELL_GAIN;
        // Returning here leaves the previous anchor and confidence in place, including ones set
        // earlier by the bed path.
        if (topVal < promoteScore) return;

        BlockPos candidate = state.dwellRep.get(topChunk);
        if (candidate == null) return;

        boolean homeChunk = state.homePos != null && new ChunkPos(state.homePos).toLong() == topChunk;
        // A top dwell chunk matching the home chunk while in another dimension is the old home.
        if (homeChunk && !currentDim.equals(state.homeDim)) return;
        // When the top chunk still holds the current anchor, homePos is kept rather than replaced
        // by the latest dwellRep position, so validation progress survives.
        boolean sameAnchor = homeChunk && currentDim.equals(state.homeDim);

        if (!sameAnchor) {
            state.homePos = candidate;
            state.homeDim = currentDim;
            state.validated = false;
            state.lastValidationTick = 0L;
            state.validationFailures = 0;
        }

        validateThrottled(state, level, currentDim, state.homePos, nowTick);
        state.confidence = state.validated ? CONF_DWELL_VALIDATED : CONF_DWELL_UNVALIDATED;
    }

    private void validateThrottled(PlayerBaseState state, ServerLevel level, String currentDim, BlockPos anchor,
            long nowTick) {
        // Once validated, no further scans run until an anchor change or reset clears the flag.
        if (state.validated) return;

        long baseInterval = validationIntervalTicksOverride != null
                ? validationIntervalTicksOverride
                : VALIDATION_INTERVAL_TICKS;
        // Backoff doubles per failure: 0 failures wait 200 ticks, 1 waits 400, 3 wait 1600, and 5
        // or more wait 6400. The capped shift keeps the long from overflowing.
        long interval = baseInterval << Math.min(state.validationFailures, VALIDATION_BACKOFF_MAX_SHIFT);
        if (nowTick - state.lastValidationTick < interval) return;

        try {
            // Scans only run in the anchor's dimension with its chunk loaded. These early returns
            // record neither time nor failure, so the check repeats on the next sample.
            if (!currentDim.equals(state.homeDim) || !level.hasChunkAt(anchor)) return;
        } catch (Throwable ignored) {
            return;
        }

        // The attempt time is set only after the checks above pass, and it starts the next backoff
        // window.
        state.lastValidationTick = nowTick;
        if (hasBaseBlocks(level, anchor)) {
            state.validated = true;
        } else {
            state.validationFailures++;
        }
    }

    /**
     * Scans a box of 17 × 17 × 9 blocks centred on the anchor, skips positions in unloaded chunks
     * and stops at the second match.
     */
    private boolean hasBaseBlocks(ServerLevel level, BlockPos center) {
        int r = BASE_VALIDATION_SCAN_RADIUS;
        int found = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -4; dy <= 4; dy++) {
                    mp.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.hasChunkAt(mp)) continue;
                    BlockState st = level.getBlockState(mp);
                    if (isBaseBlock(st)) {
                        found++;
                        if (found >= BASE_VALIDATION_MIN_BLOCKS) return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isBaseBlock(BlockState state) {
        if (state == null) return false;
        // Only these seven block types count; a null state counts as none.
        return state.is(Blocks.CHEST)
                || state.is(Blocks.TRAPPED_CHEST)
                || state.is(Blocks.BARREL)
                || state.is(Blocks.FURNACE)
                || state.is(Blocks.BLAST_FURNACE)
                || state.is(Blocks.SMOKER)
                || state.is(Blocks.CRAFTING_TABLE);
    }

    private void updateInsideAway(PlayerBaseState state, ServerPlayer player, String currentDim, long nowTick) {
        // Having no anchor, or being in another dimension, counts as away.
        if (state.homePos == null || state.homeDim == null || !state.homeDim.equals(currentDim)) {
            state.insideHome = false;
            return;
        }

        // Distance is measured to the block centre and ignores Y. For example, an offset of x 20
        // and z 14 gives 400 + 196 = 596 > 576, which is outside.
        double dx = player.getX() - (state.homePos.getX() + 0.5);
        double dz = player.getZ() - (state.homePos.getZ() + 0.5);
        boolean inside = (dx * dx + dz * dz) <= (BASE_HOME_RADIUS * (double) BASE_HOME_RADIUS);

        // An outside-to-inside transition records the completed absence. For example,
        // lastInsideTick 1000 and now 7000 give lastAbsenceTicks 6000. The > 0 check skips states
        // that were never seeded.
        if (!state.insideHome && inside && state.lastInsideTick > 0L) {
            state.lastAbsenceTicks = Math.max(0L, nowTick - state.lastInsideTick);
            state.returnedHomeTick = nowTick;
        }

        state.insideHome = inside;
        // Refreshed on every inside sample, so absence runs from the last sample seen inside, to
        // within 20 ticks.
        if (inside) state.lastInsideTick = nowTick;
    }

    // ===== Public API =====
    public Optional<BlockPos> getConfirmedHome(UUID uuid) {
        if (uuid == null) return Optional.empty();
        PlayerBaseState state = playerStates.get(uuid);
        if (state == null || state.homePos == null) return Optional.empty();
        // Pinned homes pass because setConfirmedHomeForTesting sets confidence 1.0.
        if (state.confidence < CONFIDENCE_CONFIRM_THRESHOLD) return Optional.empty();
        return Optional.of(state.homePos);
    }

    public String getHomeDimension(UUID uuid) {
        if (uuid == null) return null;
        PlayerBaseState state = playerStates.get(uuid);
        return state != null ? state.homeDim : null;
    }

    public float getConfidence(UUID uuid) {
        if (uuid == null) return 0f;
        PlayerBaseState state = playerStates.get(uuid);
        return state != null ? state.confidence : 0f;
    }

    public boolean isValidated(UUID uuid) {
        if (uuid == null) return false;
        PlayerBaseState state = playerStates.get(uuid);
        return state != null && state.validated;
    }

    public boolean isInsideHome(UUID uuid) {
        if (uuid == null) return false;
        PlayerBaseState state = playerStates.get(uuid);
        return state != null && state.insideHome;
    }

    /** How long player has been away (ticks). Returns 0 if inside home or no data. Supports test injection. */
    public long ticksAwayFromHome(UUID uuid) {
        if (uuid == null) return 0L;
        PlayerBaseState state = playerStates.get(uuid);
        // Injected ticks win even when the player is inside.
        if (state == null) return 0L;
        
        // Test injection takes priority
        if (state.injectedAbsenceTicks != null) {
            return state.injectedAbsenceTicks;
        }
        if (state.insideHome || state.lastInsideTick == 0L) return 0L;
        // Measured up to lastSeenTick, which only update and onPlayerJoin advance, so the value
        // lags by up to one sample and freezes while tracking is disabled; it is clamped to 0 when
        // lastInsideTick is later.
        return Math.max(0L, state.lastSeenTick - state.lastInsideTick);
    }
    
    /** 
     * Calculate ticks away with explicit server time (server-authoritative).
     * @param uuid Player UUID
     * @param currentTick Current server game time in ticks
     * @return Ticks player has been away, or 0 if inside home/no data
     */
    public long ticksAwayFromHome(UUID uuid, long currentTick) {
        if (uuid == null) return 0L;
        PlayerBaseState state = playerStates.get(uuid);
        if (state == null) return 0L;
        
        // Test injection takes priority
        if (state.injectedAbsenceTicks != null) {
            return state.injectedAbsenceTicks;
        }
        if (state.insideHome || state.lastInsideTick == 0L) return 0L;
        // Same rule as the one-argument overload, but measured against the caller's tick instead
        // of lastSeenTick.
        return Math.max(0L, currentTick - state.lastInsideTick);
    }

    public long millisAwayFromHome(UUID uuid) {
        // 50 ms per tick at the standard 20 ticks per second.
        return ticksAwayFromHome(uuid) * 50L;
    }

    /** Last recorded absence duration in ticks. Returns injected value when set. */
    public long getLastAbsenceTicks(UUID uuid) {
        if (uuid == null) return 0L;
        PlayerBaseState state = playerStates.get(uuid);
        if (state == null) return 0L;
        // Test injection takes priority
        if (state.injectedAbsenceTicks != null) {
            return state.injectedAbsenceTicks;
        }
        // Zero until a return home has been recorded by updateInsideAway or set by a test seam.
        return state.lastAbsenceTicks;
    }

    public long getReturnedHomeTick(UUID uuid) {
        if (uuid == null) return 0L;
        PlayerBaseState state = playerStates.get(uuid);
        // The tick of the most recent outside-to-inside transition, or 0 if none has been
        // recorded.
        return state != null ? state.returnedHomeTick : 0L;
    }
    
    /**
     * Get effective absence ticks.
     * Returns injected test value if set, otherwise calculated/last recorded.
     */
    public long getEffectiveAbsenceTicks(UUID uuid, long currentTick) {
        if (uuid == null) return 0L;
        PlayerBaseState state = playerStates.get(uuid);
        if (state == null) return 0L;
        
        // Test injection takes priority
        if (state.injectedAbsenceTicks != null) {
            return state.injectedAbsenceTicks;
        }
        
        // If currently away, return current absence calculation
        if (!state.insideHome) {
            return ticksAwayFromHome(uuid, currentTick);
        }
        
        // Otherwise return last recorded absence
        return state.lastAbsenceTicks;
    }

    public BaseDebugInfo getDebugInfo(UUID uuid) {
        if (uuid == null) return null;
        PlayerBaseState state = playerStates.get(uuid);
        if (state == null) return null;
        // Starts at 0, so an empty dwell map reports a top score of 0.
        float topScore = 0f;
        for (float v : state.dwell.values()) topScore = Math.max(topScore, v);
        // Uses the same rule as getConfirmedHome.
        boolean confirmed = state.homePos != null && state.confidence >= CONFIDENCE_CONFIRM_THRESHOLD;
        return new BaseDebugInfo(
                state.homePos,
                state.homeDim,
                state.confidence,
                state.validated,
                confirmed,
                state.insideHome,
                ticksAwayFromHome(uuid),
                state.dwell.size(),
                topScore,
                state.pinned);
    }

    // ===== NBT Save/Load =====
    public void saveToPlayerNbt(ServerPlayer player, PlayerBaseState state) {
        if (player == null || state == null) return;

        CompoundTag root = player.getPersistentData();
        // Only a complete anchor is written; otherwise every stored copy is erased so the old home
        // cannot reload.
        if (state.homePos != null && state.homeDim != null) {
            CompoundTag baseTag = new CompoundTag();
            baseTag.putInt("homeX", state.homePos.getX());
            baseTag.putInt("homeY", state.homePos.getY());
            baseTag.putInt("homeZ", state.homePos.getZ());
            baseTag.putString("homeDim", state.homeDim);
            baseTag.putFloat("confidence", state.confidence);
            baseTag.putBoolean("validated", state.validated);
            // Dwell scores, pinning and validation backoff are not written, so they start fresh
            // after each login.
            baseTag.putLong("lastInsideTick", state.lastInsideTick);
            baseTag.putLong("lastAbsenceTicks", state.lastAbsenceTicks);

            // getCompound yields an empty compound when the tag is absent, and the put below
            // attaches it to the root.
            CompoundTag forgeData = root.getCompound(PERSISTED_NBT_TAG);
            forgeData.put(NBT_KEY, baseTag);
            // Cleanup legacy namespace (TheyWereHere)
            forgeData.remove(LEGACY_TWH_KEY);
            root.put(PERSISTED_NBT_TAG, forgeData);

            // Drop flattened copies; PlayerPersisted is the canonical location
            root.remove(NBT_KEY);
            root.remove(LEGACY_TWH_KEY);
        } else {
            // If no home is set, remove data to ensure clean slate
            if (root.contains(PERSISTED_NBT_TAG, 10)) {
                CompoundTag forgeData = root.getCompound(PERSISTED_NBT_TAG);
                forgeData.remove(NBT_KEY);
                forgeData.remove(LEGACY_TWH_KEY);
            }
            root.remove(NBT_KEY);
            root.remove(LEGACY_TWH_KEY);
        }
    }

    public void loadFromPlayerNbt(ServerPlayer player) {
        if (player == null) return;

        CompoundTag root = player.getPersistentData();
        CompoundTag baseTag = null;

        // 1. Try Standard Location (PlayerPersisted) with Fallback
        if (root.contains(PERSISTED_NBT_TAG, 10)) {
            CompoundTag forgeData = root.getCompound(PERSISTED_NBT_TAG);
            if (forgeData.contains(NBT_KEY, 10)) {
                baseTag = forgeData.getCompound(NBT_KEY);
            } else if (forgeData.contains(LEGACY_TWH_KEY, 10)) {
                baseTag = forgeData.getCompound(LEGACY_TWH_KEY);
            }
        }

        // 2. Try Flattened Location (Root Persistent Data)
        if (baseTag == null) {
            if (root.contains(NBT_KEY, 10)) {
                baseTag = root.getCompound(NBT_KEY);
            } else if (root.contains(LEGACY_TWH_KEY, 10)) {
                baseTag = root.getCompound(LEGACY_TWH_KEY);
            }
        }
        
        if (baseTag == null) return;

        PlayerBaseState state = playerStates.computeIfAbsent(player.getUUID(), k -> new PlayerBaseState());
        state.homePos = new BlockPos(
                baseTag.getInt("homeX"),
                baseTag.getInt("homeY"),
                baseTag.getInt("homeZ"));
        state.homeDim = baseTag.getString("homeDim");
        // Clamps a stored confidence into 0 to 1; update recomputes it on the next sample anyway.
        state.confidence = Math.max(0f, Math.min(1f, baseTag.getFloat("confidence")));
        state.validated = baseTag.getBoolean("validated");
        
        // When the key is absent, the value seeded by onPlayerJoin is kept.
        if (baseTag.contains("lastInsideTick")) {
            state.lastInsideTick = baseTag.getLong("lastInsideTick");
        }
        if (baseTag.contains("lastAbsenceTicks")) {
            state.lastAbsenceTicks = baseTag.getLong("lastAbsenceTicks");
        }

        // 3. Normalization: Ensure data is saved to the standard location
        saveToPlayerNbt(player, state);

        // Falls back to the UUID, then to a literal, when the profile name is missing.
        String playerName = player.getGameProfile() != null && player.getGameProfile().getName() != null
                ? player.getGameProfile().getName()
                : (player.getUUID() != null ? player.getUUID().toString() : "unknown");
        LOGGER.debug(
                "BaseTracker: loaded home for {} at {} ({}), confidence={}",
                playerName,
                state.homePos,
                state.homeDim,
                state.confidence);
    }

    // ===== Per-Player State =====
    public static final class PlayerBaseState {

        /**
         * The anchor block. It comes from the bed, the dwell representative, NBT or a test seam,
         * and is null when there is no anchor.
         */
        public BlockPos homePos = null;
        
        public String homeDim = null;
        public float confidence = 0.0f;
        public boolean validated = false;
        public boolean pinned = false;              // Explicit confirm/pin flag
        public Long injectedAbsenceTicks = null;    // Test-only injection slot

        /**
         * Decaying per-chunk presence scores keyed by packed chunk position; they are kept in step
         * with dwellRep.
         */
        public final Map<Long, Float> dwell = new HashMap<>();
        public final Map<Long, BlockPos> dwellRep = new HashMap<>();

        public boolean insideHome = false;
        public long lastInsideTick = 0L;
        /**
         * Game time of the last update or join; the one-argument ticksAwayFromHome measures to it.
         */
        public long lastSeenTick = 0L;

        public long lastValidationTick = 0L;
        /**
         * Consecutive failed scans for the current anchor; it sets the backoff shift and resets
         * when the anchor moves.
         */
        public int validationFailures = 0;

        public long lastAbsenceTicks = 0L;
        public long returnedHomeTick = 0L;
    }

    /**
     * Read-only snapshot built by getDebugInfo; ticksAway uses the one-argument ticksAwayFromHome.
     */
    public record BaseDebugInfo(
            BlockPos homePos,
            String homeDim,
            float confidence,
            boolean validated,
            boolean confirmed,
            boolean insideHome,
            long ticksAway,
            int trackedChunks,
            float topDwellScore,
            boolean pinned) {
        
        /** Helper for display */
        @VisibleForTesting
        public long millisAway() {
            // 50 ms per tick, the same conversion as millisAwayFromHome.
            return ticksAway * 50L;
        }
    }

    // ===== Test Seams =====
    
    @VisibleForTesting
    public PlayerBaseState getPlayerStateForTesting(UUID uuid) {
        // Returns the live object, so changes made through it affect the tracker directly.
        return playerStates.get(uuid);
    }
    
    @VisibleForTesting
    public void putPlayerStateForTesting(UUID uuid, PlayerBaseState state) {
        // Null arguments are ignored rather than stored.
        if (uuid != null && state != null) {
            playerStates.put(uuid, state);
        }
    }
    
    /**
     * Set injected absence ticks for deterministic testing.
     * When set, getEffectiveAbsenceTicks() will return this value
     * instead of calculating from game time.
     */
    @VisibleForTesting
    public void setAbsenceTicksForTesting(UUID uuid, long ticks, long currentTick) {
        if (uuid == null) return;
        PlayerBaseState state = playerStates.computeIfAbsent(uuid, k -> new PlayerBaseState());
        // Zero or negative ticks clear the injection but still set the other fields. For example,
        // ticks 6000 at currentTick 10000 set lastInsideTick to 4000.
        state.injectedAbsenceTicks = ticks > 0 ? ticks : null;
        state.insideHome = false;
        // Also set lastInsideTick to match the injected absence
        state.lastInsideTick = currentTick - ticks;
        state.lastAbsenceTicks = ticks;
        state.lastSeenTick = currentTick;
    }
    
    @VisibleForTesting
    public void clearInjectedAbsenceForTesting(UUID uuid) {
        if (uuid == null) return;
        PlayerBaseState state = playerStates.get(uuid);
        if (state != null) {
            state.injectedAbsenceTicks = null;
        }
    }
    
    /**
     * Simulate player return home after absence.
     * This sets up state so that the next tick does NOT accumulate a huge absence.
     */
    @VisibleForTesting
    public void simulateHomeReturnForTesting(UUID uuid, long absenceTicks, long tick) {
        if (uuid == null) return;
        PlayerBaseState state = playerStates.computeIfAbsent(uuid, k -> new PlayerBaseState());
        state.lastAbsenceTicks = absenceTicks;
        state.returnedHomeTick = tick;
        // Marks the player inside with lastInsideTick at the return tick, so the next away period
        // counts from here.
        state.insideHome = true;
        state.lastInsideTick = tick;
        state.injectedAbsenceTicks = null; // Clear any injection
    }
    
    @VisibleForTesting
    public void setConfirmedHomeForTesting(UUID uuid, BlockPos pos, String dim) {
        if (uuid == null) return;
        PlayerBaseState state = playerStates.computeIfAbsent(uuid, k -> new PlayerBaseState());
        state.homePos = pos;
        state.homeDim = dim;
        state.confidence = 1.0f;
        state.validated = true;
        // Pinning stops resolveAnchor from replacing this anchor; inside/away tracking still runs
        // against it.
        state.pinned = true;
    }
    
    @VisibleForTesting
    public void setInsideHomeForTesting(UUID uuid, boolean inside) {
        if (uuid == null) return;
        PlayerBaseState state = playerStates.computeIfAbsent(uuid, k -> new PlayerBaseState());
        state.insideHome = inside;
    }

    public void unpinHome(UUID uuid) {
        if (uuid == null) return;
        PlayerBaseState state = playerStates.get(uuid);
        if (state != null) {
            // The next update re-resolves the anchor and recomputes confidence, which replaces the
            // pinned 1.0.
            state.pinned = false;
        }
    }

    public boolean isHomePinned(UUID uuid) {
        if (uuid == null) return false;
        PlayerBaseState state = playerStates.get(uuid);
        // Pinning is only set by setConfirmedHomeForTesting and cleared by unpinHome or
        // resetPlayer.
        return state != null && state.pinned;
    }

    // ===== Lifecycle Event Handlers =====
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Uses each player's own tickCount, so a player is sampled every 20 of their ticks and
        // samples are not aligned across players.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            INSTANCE.update(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Join runs first so it can seed lastInsideTick; the load then overwrites it with any
            // saved value.
            INSTANCE.onPlayerJoin(player);
            INSTANCE.loadFromPlayerNbt(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Saves and drops the player's entry.
            INSTANCE.onPlayerDisconnect(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Players are logged out only after this, so their state is saved here before it is cleared.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            INSTANCE.onPlayerDisconnect(player);
        }
        // Also resets the test overrides, so nothing carries into the next server start in the
        // same process.
        INSTANCE.clear();
    }
}
