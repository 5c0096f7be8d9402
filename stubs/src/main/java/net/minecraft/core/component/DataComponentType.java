// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.core.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface DataComponentType<T> {
    boolean isTransient();

    /** Stand-in for the type's codec: the value's NBT form (as saved under "components" of an item stack). */
    Tag encodeValue(T value, HolderLookup.Provider registries);

    /** Stand-in for the type's codec: reads the NBT form written by {@link #encodeValue}. */
    T decodeValue(Tag tag, HolderLookup.Provider registries);
}
