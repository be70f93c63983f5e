// Stand-in for Minecraft's Block: properties, default state, and the behaviour the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;

    private ResourceLocation id;
    public boolean air;
    /** Blocks movement. */
    public boolean solid = true;
    /** A full opaque cube (sturdy faces, solid render). */
    public boolean fullCube = true;
    public SoundType soundType = SoundType.STONE;
    public int lightEmission;
    public final Set<String> tags = new HashSet<>();
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block() {
        List<Property<?>> props = new ArrayList<>();
        createBlockStateDefinition(props);
        stateDefinition = new StateDefinition<>(this, props);
        defaultState = stateDefinition.any();
    }

    /** Subclasses add their properties here. */
    protected void createBlockStateDefinition(List<Property<?>> builder) {
    }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public ResourceLocation getId() { return id; }
    public void setId(ResourceLocation id) { this.id = id; }

    // Builder-style setters used by Blocks.
    public Block nonSolid() { solid = false; fullCube = false; return this; }
    public Block notFull() { fullCube = false; return this; }
    public Block sound(SoundType type) { soundType = type; return this; }
    public Block light(int level) { lightEmission = level; return this; }
    public Block tag(String... names) { for (String n : names) tags.add(n); return this; }

    /**
     * Membership comes only from the names added by tag(), matched against the tag's id as text,
     * such as "minecraft:logs"; Minecraft instead loads block tags from data packs.
     */
    public boolean isInTag(TagKey<Block> tag) { return tags.contains(tag.location().toString()); }

    public int getLightEmission(BlockState state) { return lightEmission; }
    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    public boolean isLiquidBlock() { return false; }
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** After a neighbour at {@code from} changed: the state this block should now have (air to break). */
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelReader level, BlockPos pos, BlockPos from) {
        return state;
    }

    /** Whether a block below/behind gives support for a torch, sign or door. */
    protected static boolean sturdy(LevelReader level, BlockPos pos) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
