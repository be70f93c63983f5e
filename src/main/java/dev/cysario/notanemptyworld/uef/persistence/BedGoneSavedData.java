package dev.cysario.notanemptyworld.uef.persistence;

import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists minimal state for {@code bed_gone}: whether the event has fired and a
 * pending entry made of a player, a bed position and a dimension.
 *
 * <p>When {@link #PENDING_KEY} is present, the pending entry is saved and restored
 * on the next load.</p>
 */
public class BedGoneSavedData extends SavedData {

    /**
     * DATA_NAME is the key in the level's data storage; renaming it drops saved state from
     * existing worlds.
     */
    public static final String DATA_NAME     = "uef_bed_gone";
    private static final String FIRED_KEY    = "fired";
    private static final String PENDING_KEY  = "pending";
    private static final String PENDING_PLAYER_KEY    = "player";
    private static final String PENDING_POS_KEY       = "pos";
    private static final String PENDING_DIMENSION_KEY = "dimension";

    /**
     * The third Factory argument is null, so no data fixer type is supplied.
     */
    public static final SavedData.Factory<BedGoneSavedData> FACTORY =
            new SavedData.Factory<>(BedGoneSavedData::new, BedGoneSavedData::load, null);

    private boolean fired = false;

    // ── Pending state ────────────────────────────────────────────────────────

    private UUID pendingPlayer;
    /**
     * Stored as an immutable copy so a mutable position passed in cannot change it later.
     */
    private BlockPos pendingBedPos;
    private ResourceKey<Level> pendingDimension;

    // ── Accessor ─────────────────────────────────────────────────────────────

    public static BedGoneSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public boolean isFired() {
        return fired;
    }

    public void setFired(boolean value) {
        // setDirty runs only on a real change, so setting the same value again does not force a
        // save.
        if (this.fired != value) {
            this.fired = value;
            setDirty();
        }
    }

    // ── Pending accessors ─────────────────────────────────────────────────────

    public boolean isPending() {
        // Pending means all three fields are set; a partial restore from a damaged tag counts as
        // not pending.
        return pendingPlayer != null && pendingBedPos != null && pendingDimension != null;
    }

    public UUID getPendingPlayer() {
        return pendingPlayer;
    }

    public BlockPos getPendingBedPos() {
        return pendingBedPos;
    }

    public ResourceKey<Level> getPendingDimension() {
        return pendingDimension;
    }

    /**
     * Stores all three pending fields and marks the data dirty.
     * Does nothing if any argument is null.
     */
    public void setPending(UUID player, BlockPos bedPos, ResourceKey<Level> dimension) {
        // This is all or nothing. A null argument leaves the earlier pending entry as it was
        // instead of clearing it.
        if (player == null || bedPos == null || dimension == null) return;
        this.pendingPlayer    = player;
        this.pendingBedPos    = bedPos.immutable();
        this.pendingDimension = dimension;
        setDirty();
    }

    /**
     * Clears all three pending fields and marks the data dirty if anything was set.
     */
    public void clearPending() {
        // Returns early when nothing is set, so an empty clear does not mark the data dirty.
        if (pendingPlayer == null && pendingBedPos == null && pendingDimension == null) return;
        this.pendingPlayer = null;
        this.pendingBedPos = null;
        this.pendingDimension = null;
        setDirty();
    }

    // ── Testing support ──────────────────────────────────────────────────────

    /** Resets all state to defaults. Only for test use. */
    @VisibleForTesting
    public void resetForTesting() {
        this.fired = false;
        this.pendingPlayer = null;
        this.pendingBedPos = null;
        // No setDirty here, so the reset is not queued for saving.
        this.pendingDimension = null;
    }

    // ── NBT serialization ────────────────────────────────────────────────────

    public static BedGoneSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        BedGoneSavedData data = new BedGoneSavedData();
        // getBoolean returns false for a missing key, so older saves load as not fired.
        data.fired = tag.getBoolean(FIRED_KEY);

        // Pending state is stored as a nested compound.
        if (tag.contains(PENDING_KEY, 10)) {
            CompoundTag pending = tag.getCompound(PENDING_KEY);
            if (pending.hasUUID(PENDING_PLAYER_KEY)) {
                data.pendingPlayer = pending.getUUID(PENDING_PLAYER_KEY);
            }
            if (pending.contains(PENDING_POS_KEY, 4)) { // 4 = TAG_LONG
                // BlockPos.of reverses the asLong packing used in save.
                data.pendingBedPos = BlockPos.of(pending.getLong(PENDING_POS_KEY));
            }
            if (pending.contains(PENDING_DIMENSION_KEY, 8)) { // 8 = TAG_STRING
                ResourceLocation loc =
                        ResourceLocation.tryParse(
                                pending.getString(PENDING_DIMENSION_KEY));
                // An unparseable dimension string leaves the dimension null, so isPending reports
                // false.
                if (loc != null) {
                    data.pendingDimension = ResourceKey.create(Registries.DIMENSION, loc);
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean(FIRED_KEY, fired);
        // The pending compound is written only when complete, so a partial state is dropped on the
        // next save.
        if (isPending()) {
            CompoundTag pending = new CompoundTag();
            pending.putUUID(PENDING_PLAYER_KEY, pendingPlayer);
            pending.putLong(PENDING_POS_KEY, pendingBedPos.asLong());
            pending.putString(PENDING_DIMENSION_KEY, pendingDimension.location().toString());
            tag.put(PENDING_KEY, pending);
        }
        return tag;
    }
}
