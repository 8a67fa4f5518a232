// Stand-in for Minecraft's BlockState: property values, one shared instance per combination as in the game.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private static final Map<Map<Property<?>, Object>, BlockState> STATES = new HashMap<>();

    private final Map<Property<?>, Object> values;

    private BlockState(Map<Property<?>, Object> values) {
        this.values = values;
    }

    public static BlockState of(Map<Property<?>, Object> values) {
        return STATES.computeIfAbsent(Map.copyOf(values), BlockState::new);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        T value = (T) values.get(property);
        if (value == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist");
        return value;
    }

    /**
     * Adds a property the state does not have, and accepts any value, where the game throws for
     * both.
     */
    public <T> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(property, value);
        return of(changed);
    }
}
