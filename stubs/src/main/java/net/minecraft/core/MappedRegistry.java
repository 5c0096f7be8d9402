// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private volatile Map<TagKey<T>, HolderSet.Named<T>> tags = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Registration is accepted at any time because this stub has no freeze, whereas the game's
     * registry throws on registration once it is frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Objects.requireNonNull(entryKey);
        Objects.requireNonNull(value);
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> holder = byKey.computeIfAbsent(entryKey, k -> Holder.Reference.createStandAlone(k, null));
        holder.bindValue(value);
        toId.put(value, byId.size());
        byId.add(holder);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.putIfAbsent(from, to);
    }

    public ResourceLocation resolve(ResourceLocation name) {
        ResourceLocation current = name;
        for (int i = 0; i <= aliases.size() && !byLocation.containsKey(current) && aliases.containsKey(current); i++) current = aliases.get(current);
        return current;
    }

    private ResourceKey<T> resolve(ResourceKey<T> entryKey) {
        ResourceLocation target = resolve(entryKey.location());
        return target.equals(entryKey.location()) ? entryKey : ResourceKey.create(key, target);
    }

    @Override @Nullable public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(@Nullable T value) { Integer id = value == null ? null : toId.get(value); return id == null ? -1 : id; }
    @Override @Nullable public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byId.size(); }

    @Override @Nullable public T get(@Nullable ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = entryKey == null ? null : byKey.get(resolve(entryKey));
        return holder == null || !holder.isBound() ? null : holder.value();
    }

    @Override @Nullable public T get(@Nullable ResourceLocation name) {
        Holder.Reference<T> holder = name == null ? null : byLocation.get(resolve(name));
        return holder == null ? null : holder.value();
    }

    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() {
        return byId.stream().map(Holder.Reference::key).collect(Collectors.toUnmodifiableSet());
    }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byId) map.put(holder.key(), holder.value());
        return Collections.unmodifiableSet(map.entrySet());
    }
    @Override public boolean containsKey(ResourceLocation name) { return byLocation.containsKey(resolve(name)); }
    @Override public boolean containsKey(ResourceKey<T> entryKey) { Holder.Reference<T> h = byKey.get(resolve(entryKey)); return h != null && h.isBound(); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = byKey.get(resolve(entryKey));
        return holder != null && holder.isBound() ? Optional.of(holder) : Optional.empty();
    }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) { return Optional.ofNullable(byLocation.get(resolve(location))); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return List.copyOf(byId).stream(); }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }

    /** Replaces all tags of this registry, e.g. with the ones a server loaded from its data packs. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> tagMap) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        byId.forEach(holder -> byHolder.put(holder, new ArrayList<>()));
        Map<TagKey<T>, HolderSet.Named<T>> named = new IdentityHashMap<>();
        tagMap.forEach((tag, holders) -> {
            for (Holder<T> holder : holders) {
                if (!(holder instanceof Holder.Reference<T> reference) || byHolder.get(reference) == null)
                    throw new IllegalStateException("Can't create named set " + tag + " containing value " + holder + " from outside registry " + this);
                byHolder.get(reference).add(tag);
            }
            HolderSet.Named<T> set = new HolderSet.Named<>(tag);
            set.bind(holders);
            named.put(tag, set);
        });
        byHolder.forEach(Holder.Reference::bindTags);
        tags = named;
    }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return getHolder(entryKey); }
        };
    }

    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).toList().iterator(); }
    @Override public String toString() { return "Registry[" + key + "]"; }
}
