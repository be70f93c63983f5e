// Stand-in for Minecraft's BlockState.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.isInTag(tag); }

    public Collection<Property<?>> getProperties() { return block.getStateDefinition().getProperties(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return block.getStateDefinition().canonical(copy);
    }

    public boolean isAir() { return block.air; }
    public SoundType getSoundType() { return block.soundType; }
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return block.soundType; }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public int getLightEmission() { return block.getLightEmission(this); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }
    /** Blocks movement (the game's "legacy solid"). */
    public boolean isSolid() { return block.solid; }
    public boolean blocksMotion() { return block.solid; }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return block.fullCube; }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.fullCube; }
    /**
     * Every face gives the block's fullCube flag here; the game checks the named face of the
     * block's support shape, so a bottom slab's down face counts as sturdy.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return block.fullCube; }
    public boolean canOcclude() { return block.fullCube; }

    /** A right-click with an empty hand (the launcher's "use"). */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(block.getId()));
        Collection<Property<?>> props = getProperties();
        if (!props.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Property<?> p : props) {
                if (!first) sb.append(',');
                first = false;
                sb.append(p.getName()).append('=').append(p.valueName(values.get(p)));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
