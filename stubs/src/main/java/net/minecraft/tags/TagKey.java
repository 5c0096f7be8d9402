// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.tags;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Interner<TagKey<?>> VALUES = Interners.newWeakInterner();

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.intern(new TagKey<>(registry, location));
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) { return registry.equals(registryKey); }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
