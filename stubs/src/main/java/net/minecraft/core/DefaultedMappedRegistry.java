// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.core;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    private T defaultValue() { return super.get(defaultKey); }

    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public ResourceLocation getKey(T value) { ResourceLocation key = super.getKey(value); return key == null ? defaultKey : key; }
    @Override public int getId(@Nullable T value) { int id = super.getId(value); return id == -1 ? super.getId(defaultValue()) : id; }
    @Override public T byId(int id) { T value = super.byId(id); return value == null ? defaultValue() : value; }
    @Override public T get(@Nullable ResourceLocation name) { T value = super.get(name); return value == null ? defaultValue() : value; }
    @Override public T get(@Nullable ResourceKey<T> key) { T value = super.get(key); return value == null ? defaultValue() : value; }
    @Override public Optional<T> getOptional(@Nullable ResourceLocation name) { return Optional.ofNullable(super.get(name)); }
    @Override public Optional<T> getOptional(@Nullable ResourceKey<T> key) { return Optional.ofNullable(super.get(key)); }
}
