// Stand-in for Minecraft's StateDefinition: a block's properties and its canonical states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final TreeMap<String, Property<?>> properties = new TreeMap<>();
    private final Map<List<Comparable<?>>, BlockState> states = new HashMap<>();

    public StateDefinition(O owner, Collection<Property<?>> props) {
        this.owner = owner;
        // A second property with the same name silently replaces the first here, while Minecraft's
        // StateDefinition.Builder rejects a duplicate name with an exception.
        for (Property<?> p : props) properties.put(p.getName(), p);
    }

    public Property<?> getProperty(String name) { return properties.get(name); }

    public Collection<Property<?>> getProperties() { return properties.values(); }

    /** The one state for these values (states are shared, so == works as in the game). */
    public BlockState canonical(Map<Property<?>, Comparable<?>> values) {
        List<Comparable<?>> key = new ArrayList<>();
        for (Property<?> p : properties.values()) key.add(values.get(p));
        return states.computeIfAbsent(key, k -> new BlockState((Block) owner, values));
    }

    public BlockState any() {
        Map<Property<?>, Comparable<?>> values = new HashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.getPossibleValues().iterator().next());
        return canonical(values);
    }
}
