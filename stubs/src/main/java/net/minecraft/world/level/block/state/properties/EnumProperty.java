// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.block.state.properties;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EnumProperty<T extends Enum<T> & net.minecraft.util.StringRepresentable> extends Property<T> {
    private final ImmutableSet<T> values;
    private final Map<String, T> names = new HashMap<>();

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = ImmutableSet.copyOf(values);
        for (T value : values) {
            String key = value.getSerializedName();
            if (names.containsKey(key)) throw new IllegalArgumentException("Multiple values have the same name '" + key + "'");
            names.put(key, value);
        }
    }

    public static <T extends Enum<T> & net.minecraft.util.StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override public Collection<T> getPossibleValues() { return values; }
    @Override public String getName(T value) { return value.getSerializedName(); }
    @Override public Optional<T> getValue(String name) { return Optional.ofNullable(names.get(name)); }
}
