/*
 * Keeps key-value pairs in 256 hash buckets, each either a shared immutable map or a private
 * HashMap this map may write to. A write copies only its own bucket, and only the first time that
 * bucket is touched since the last freeze. freeze seals those buckets and hands out a Frozen view
 * over a clone of the bucket array, so snapshots share every bucket that was not touched. The
 * changed set and the copied flag record which keys were written and whether any write happened
 * since construction. differences compares two maps and skips buckets that two Frozen snapshots
 * share by reference.
 */
package de.norvovex.kuronomics.company;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Copy-on-write map split into a fixed number of buckets.
 *
 * <p>Only touched buckets are copied on write, and {@link #freeze()} returns a snapshot that
 * shares unchanged buckets with earlier snapshots.</p>
 */
public final class SnapshotMap<K, V> extends AbstractMap<K, V> {
    /**
     * Must stay a power of two, since bucket() masks with PARTITIONS - 1.
     */
    private static final int PARTITIONS = 256;

    private final Map<K, V>[] buckets;
    /**
     * True for a bucket that is this map's own HashMap and has not yet been sealed into a
     * snapshot.
     */
    private final boolean[] writable = new boolean[PARTITIONS];
    /**
     * Holds keys passed to put or removed since construction. freeze does not clear it, and a key
     * stays even if its old value is restored.
     */
    private final Set<K> changed = new HashSet<>();
    /**
     * Kept up to date by put and remove rather than counted, and relies on values never being
     * null.
     */
    private int size;
    private boolean copied;
    /**
     * Snapshot that freeze returns as is while no write has happened.
     */
    private Map<K, V> original;

    public SnapshotMap() {
        buckets = new Map[PARTITIONS];
        Arrays.fill(buckets, Map.of());
        // Marked as copied so that freeze builds a new Frozen instead of looking for an original.
        copied = true;
    }

    public SnapshotMap(Map<K, V> base) {
        this();
        copied = false;
        original = base;
        if (base instanceof Frozen<K,V> frozen) {
            // Shares the frozen bucket pointers. All writable flags are false, so the first write
            // to a bucket copies it and the base snapshot stays untouched.
            System.arraycopy(frozen.buckets, 0, buckets, 0, PARTITIONS);
            size = frozen.size;
        } else {
            // Cleared while loading so that, for an empty base where copied stays false, freeze
            // builds a Frozen instead of returning the plain base map, which the entry iterator
            // could not cast to Frozen.
            original = null;
            base.forEach(this::put);
            original = freeze();
            // The loaded entries are not changes, so both the key set and the copied flag are
            // reset.
            changed.clear();
            copied = false;
        }
    }

    private static int bucket(Object key) {
        int h = Objects.requireNonNull(key).hashCode();
        // Folds the high 16 bits into the low ones before masking to 0..255. For a hash of
        // 0x00010000 the result is 0x00010001 & 255 = 1 rather than 0. A null key throws
        // NullPointerException.
        return (h ^ (h >>> 16)) & (PARTITIONS - 1);
    }

    boolean unchanged() {
        return !copied;
    }

    Set<K> changedKeys() {
        return Collections.unmodifiableSet(changed);
    }

    /** Returns the changed keys; for two frozen snapshots only divergent buckets are iterated. */
    public static <K, V> Set<K> differences(Map<K, V> before, Map<K, V> after) {
        Set<K> keys = new HashSet<>();
        if (before instanceof Frozen<K,V> a && after instanceof Frozen<K,V> b) {
            for (int i = 0; i < PARTITIONS; i++) {
                // Identical pointers mean the same immutable bucket, so its contents cannot
                // differ.
                if (a.buckets[i] == b.buckets[i]) continue;
                for (K key : a.buckets[i].keySet()) {
                    // Because values are never null, a key missing from the after bucket reads as
                    // null there and is counted as changed.
                    if (!Objects.equals(a.buckets[i].get(key), b.buckets[i].get(key))) keys.add(key);
                }
                for (K key : b.buckets[i].keySet()) {
                    if (!a.buckets[i].containsKey(key)) keys.add(key);
                }
            }
        } else {
            for (K key : before.keySet()) if (!Objects.equals(before.get(key), after.get(key))) keys.add(key);
            for (K key : after.keySet()) if (!before.containsKey(key)) keys.add(key);
        }
        return keys;
    }

    /** Copies only the touched bucket, never the complete map. */
    private Map<K, V> write(int bucket) {
        if (!writable[bucket]) {
            buckets[bucket] = new HashMap<>(buckets[bucket]);
            writable[bucket] = true;
        }
        // Set even when the bucket was already writable, so any write marks the map as changed
        // since construction.
        copied = true;
        return buckets[bucket];
    }

    /** Seals the touched buckets and returns an immutable snapshot sharing the bucket pointers. */
    public Map<K, V> freeze() {
        // With no writes since construction from a base, the base snapshot itself is returned.
        if (!copied && original != null) return original;
        for (int i = 0; i < PARTITIONS; i++) {
            if (writable[i]) {
                // Map.copyOf seals the bucket, and resetting the flag makes the next write copy it
                // again, so the snapshot keeps its contents.
                buckets[i] = Map.copyOf(buckets[i]);
                writable[i] = false;
            }
        }
        // The array is cloned so that later bucket replacements here do not reach the snapshot.
        return new Frozen<>(buckets.clone(), size);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public V get(Object key) {
        return buckets[bucket(key)].get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return buckets[bucket(key)].containsKey(key);
    }

    @Override
    public V put(K key, V value) {
        // Null values are rejected so that a null from the bucket always means the key was absent,
        // which the size update depends on.
        Objects.requireNonNull(value);
        V old = write(bucket(key)).put(key, value);
        changed.add(key);
        if (old == null) size++;
        return old;
    }

    @Override
    public V remove(Object key) {
        // Checked first, so removing a missing key neither copies a bucket nor marks the key
        // changed nor lowers size.
        if (!containsKey(key)) return null;
        V old = write(bucket(key)).remove(key);
        changed.add((K) key);
        size--;
        return old;
    }

    @Override
    public void clear() {
        // Removes each key through remove so that size and changed stay correct, and copying the
        // keys first keeps the loop off the live view.
        for (K key : new ArrayList<>(keySet())) remove(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                // Iterates a frozen snapshot, so puts and removes during the walk do not disturb
                // it. Freezing seals the touched buckets, so the next write copies its bucket
                // again.
                Map<K, V>[] snapshot = ((Frozen<K, V>) freeze()).buckets;
                return new Iterator<>() {
                    int nextBucket;
                    Iterator<Entry<K, V>> entries = Collections.emptyIterator();
                    K last;
                    boolean removable;

                    @Override
                    public boolean hasNext() {
                        while (!entries.hasNext() && nextBucket < PARTITIONS) entries = snapshot[nextBucket++].entrySet().iterator();
                        return entries.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        Entry<K, V> entry = entries.next();
                        last = entry.getKey();
                        removable = true;
                        return new SimpleEntry<>(entry) {
                            @Override
                            public V setValue(V value) {
                                // Writes through to the map first, so a null value throws before
                                // the returned entry changes.
                                V old = SnapshotMap.this.put(getKey(), value);
                                super.setValue(value);
                                return old;
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        // Allows one remove per call to next, as the Iterator contract requires.
                        if (!removable) throw new IllegalStateException();
                        SnapshotMap.this.remove(last);
                        removable = false;
                    }
                };
            }
        };
    }

    /** Immutable view of frozen bucket pointers; cannot silently become writable. */
    private static final class Frozen<K, V> extends AbstractMap<K, V> {
        final Map<K, V>[] buckets;
        final int size;

        /**
         * Stores the array as given, and freeze passes in a clone. The bucket maps come from
         * Map.copyOf or Map.of, and put inherited from AbstractMap throws
         * UnsupportedOperationException.
         */
        Frozen(Map<K, V>[] buckets, int size) {
            this.buckets = buckets;
            this.size = size;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public V get(Object key) {
            return buckets[SnapshotMap.bucket(key)].get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return buckets[SnapshotMap.bucket(key)].containsKey(key);
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            return new AbstractSet<>() {
                @Override public int size() { return size; }
                @Override public Iterator<Entry<K, V>> iterator() {
                    // Walks the buckets in index order, and flatMap passes over empty ones.
                    return Arrays.stream(buckets).flatMap(m -> m.entrySet().stream()).iterator();
                }
            };
        }
    }
}
