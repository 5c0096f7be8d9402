// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable private Holder<R> holder;

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        bind(true);
        return (T) holder.value();
    }

    @Override public T value() { return get(); }

    @SuppressWarnings("unchecked")
    @Nullable protected Registry<R> getRegistry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    }

    protected final void bind(boolean throwOnMissingRegistry) {
        if (holder != null) return;
        Registry<R> registry = getRegistry();
        if (registry != null) holder = registry.getHolder(key).orElse(null);
        else if (throwOnMissingRegistry) throw new IllegalStateException("Registry not present for " + this + ": " + key.registry());
        if (holder == null && throwOnMissingRegistry) throw new NullPointerException("Trying to access unbound value: " + key);
    }

    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }

    @Override public boolean isBound() { bind(false); return holder != null && holder.isBound(); }
    @Override public boolean is(ResourceLocation id) { return id.equals(key.location()); }
    @Override public boolean is(ResourceKey<R> resourceKey) { return resourceKey.equals(key); }
    @Override public boolean is(TagKey<R> tag) { bind(false); return holder != null && holder.is(tag); }
    @Override public Stream<TagKey<R>> tags() { bind(false); return holder != null ? holder.tags() : Stream.empty(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public Holder.Kind kind() { return Holder.Kind.REFERENCE; }

    @Override public boolean equals(Object other) { return this == other || other instanceof Holder<?> h && h.kind() == Holder.Kind.REFERENCE && h.unwrapKey().equals(unwrapKey()); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
