// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean isBound();
    boolean is(ResourceLocation location);
    boolean is(ResourceKey<T> key);
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();
    Kind kind();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public boolean is(ResourceLocation location) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.of(); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Kind kind() { return Kind.DIRECT; }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        protected Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        /**
         * This binds the value at once, while the game's createStandAlone takes an owner and a key
         * and leaves the value unbound until bindValue is called.
         */
        public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) { return new Reference<>(key, value); }

        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            // The game's message also names the owning registry after the key, while this one ends
            // at "from registry".
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }
        @Override public boolean isBound() { return value != null; }
        @Override public boolean is(ResourceLocation location) { return key.location().equals(location); }
        @Override public boolean is(ResourceKey<T> other) { return key == other || key.equals(other); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public Kind kind() { return Kind.REFERENCE; }
        void bindValue(T value) { this.value = value; }
        void bindTags(java.util.Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
