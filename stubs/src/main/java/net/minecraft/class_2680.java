// Stand-in for Minecraft 1.21.10's BlockState (intermediary class_2680): not the real thing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A block with its property values (only boolean properties exist here). */
public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2746, Boolean> props;

    class_2680(class_2248 block, Map<class_2746, Boolean> props) { this.block = block; this.props = props; }

    /** is(Block) */
    public boolean method_27852(class_2248 b) { return block == b; }
    /** isAir */
    public boolean method_26215() { return block == class_2246.field_10124; }
    /** getMapColor */
    public class_3620 method_26205(class_1937 level, class_2338 pos) { return block.mapColor; }
    /** getFluidState: the block's fluid, or water when waterlogged */
    public class_3610 method_26227() { return Boolean.TRUE.equals(props.get(class_2741.field_12508)) ? class_3610.WATER : block.fluid; }
    /** getCollisionShape */
    public class_265 method_26220(class_1937 level, class_2338 pos) { return block.solid ? class_265.BLOCK : class_265.EMPTY; }
    /** isSolidRender */
    public boolean method_26234(class_1937 level, class_2338 pos) { return block.solid; }
    /** hasProperty */
    public boolean method_28498(class_2746 p) { return props.containsKey(p); }

    /** getValue; throws when the state lacks the property, as vanilla does */
    public Boolean method_11654(class_2746 p) {
        Boolean v = props.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.name() + " as it does not exist in " + block);
        return v;
    }

    /** setValue */
    public class_2680 method_11657(class_2746 p, Boolean v) {
        method_11654(p);
        Map<class_2746, Boolean> m = new HashMap<>(props);
        m.put(p, v);
        // Each call builds a new state, so equal states are told apart only by equals here,
        // whereas vanilla returns one shared instance per property combination, so == works.
        return new class_2680(block, m);
    }

    @Override public boolean equals(Object o) { return o instanceof class_2680 s && s.block == block && s.props.equals(props); }
    @Override public int hashCode() { return block.hashCode() * 31 + props.hashCode(); }
    @Override public String toString() { return block + (props.isEmpty() ? "" : props.toString()); }
}
