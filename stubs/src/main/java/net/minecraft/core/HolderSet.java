// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    class Direct<T> implements HolderSet<T> {
        protected List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public int size() { return contents.size(); }
        @Override public Holder<T> get(int index) { return contents.get(index); }
        @Override public boolean contains(Holder<T> holder) { return contents.contains(holder); }
        @Override public java.util.Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    class Named<T> extends Direct<T> {
        private final TagKey<T> key;
        Named(TagKey<T> key) { super(List.of()); this.key = key; }
        public TagKey<T> key() { return key; }
        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
        @Override public boolean contains(Holder<T> holder) { return holder.is(key); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
