/*
 * Tracks ids that may be dropped from a caller's detail map and remembers the ones dropped.
 * candidates keeps each id with its creation time in queue order, and ages counts candidates per
 * timestamp so the oldest is found directly. retired maps each pruned id to a SHA-256 digest of
 * its fingerprint, so a reused id is still detected. prune() removes entries in batches, save/load
 * round-trip both sets as long arrays, and copyForSave shares a frozen snapshot of the digests so
 * repeated saves can reuse earlier encodings.
 */
package de.norvovex.kuronomics.economy.data;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;

public final class FinancialHistory {
    /**
     * Caps how many queue entries one prune() call examines.
     */
    public static final int BATCH = 256;
    private final LinkedHashMap<UUID, Long> candidates = new LinkedHashMap<>();
    /**
     * Maps a timestamp to the number of candidates with it, so firstKey() is the oldest
     * candidate's time.
     */
    private final TreeMap<Long, Integer> ages = new TreeMap<>();
    private Map<UUID, byte[]> retired = new HashMap<>();
    /**
     * Cached snapshot of retired. It is cleared only when retire() adds a new id.
     */
    private GuardSnapshot frozenGuards;

    // Immutable view of retired digests; each record encodes as two UUID longs plus four SHA-256 longs
    private static final class GuardSnapshot {
        final Map<UUID, byte[]> records; private long[] encoded;
        GuardSnapshot(Map<UUID, byte[]> copy) { records = copy; }
        /**
         * Encodes once and caches the result. Each caller gets a clone, so the cache cannot be
         * altered. With 2 records the array holds 12 longs.
         */
        synchronized long[] bytes() {
            if (encoded == null) {
                encoded = new long[Math.multiplyExact(records.size(), 6)];
                int n = 0;
                for (var value : records.entrySet()) {
                    encoded[n++] = value.getKey().getMostSignificantBits();
                    encoded[n++] = value.getKey().getLeastSignificantBits();
                    ByteBuffer bytes = ByteBuffer.wrap(value.getValue());
                    for (int i = 0; i < 4; i++) encoded[n++] = bytes.getLong();
                }
            }
            return encoded.clone();
        }
    }

    private GuardSnapshot guards() {
        // Map.copyOf detaches the snapshot from later retire() calls. The same object is returned
        // until a new id is retired, which lets saveShared compare snapshots by identity.
        if (frozenGuards == null) frozenGuards = new GuardSnapshot(Map.copyOf(retired));
        return frozenGuards;
    }

    /**
     * The target shares the snapshot, and its retired map is the unmodifiable copy, so retire() on
     * the target throws UnsupportedOperationException. ages is not copied.
     */
    public void copyForSave(FinancialHistory target) {
        target.candidates.putAll(candidates); target.frozenGuards = guards();
        target.retired = target.frozenGuards.records;
    }

    public void record(UUID id) { record(id, System.currentTimeMillis()); }

    public void record(UUID id, long now) {
        // Only the first record of an id counts, and its original time is kept.
        if (candidates.putIfAbsent(id, now) == null) ages.merge(now, 1, Integer::sum);
    }

    private void removeAge(long age) {
        // Decrements the count and drops the key at zero, so firstKey() always names a live age.
        ages.computeIfPresent(age, (key, count) -> count == 1 ? null : count - 1);
    }

    public boolean contains(UUID id) {
        return retired.containsKey(id);
    }

    /**
     * Returns false when the id was never retired and true when the fingerprint digest matches. It
     * throws when the id was retired for a different fingerprint.
     */
    public boolean matches(UUID id, String fingerprint) {
        byte[] previous = retired.get(id);
        if (previous == null) return false;
        if (!MessageDigest.isEqual(previous, digest(fingerprint)))
            throw new IllegalArgumentException("Transaction reference was already used for another operation");
        return true;
    }

    public void requireUnretired(UUID id) {
        if (contains(id)) throw new IllegalArgumentException(
                "This request was already finalized; its history has expired.");
    }

    /**
     * Retiring again with the same fingerprint changes nothing. A different digest throws and
     * leaves the original in place.
     */
    public void retire(UUID id, String fingerprint) {
        byte[] hash = digest(fingerprint);
        byte[] previous = retired.putIfAbsent(id, hash);
        if (previous == null) frozenGuards = null;
        if (previous != null && !MessageDigest.isEqual(previous, hash))
            throw new IllegalStateException("Conflicting retired transaction");
    }

    /**
     * Does nothing while the queue is within maximum and its oldest entry is younger than
     * ageMillis; a future timestamp counts as young. Otherwise it takes entries off the head: ids
     * missing from details are dropped, over-limit or expired entries are removed if safe allows,
     * and the rest go back to the tail. Example: maximum 100, 130 fresh candidates, count 130. The
     * first 30 are removed, and the other 100 rotate once.
     */
    public <T> int prune(Map<UUID, T> details, int maximum, long ageMillis, long now,
                         BiPredicate<UUID, T> safe, BiConsumer<UUID, T> removed) {
        if (candidates.isEmpty()) return 0;
        long oldest = ages.firstKey();
        if (candidates.size() <= maximum && (now < oldest || now - oldest < ageMillis)) return 0;
        int changed = 0;
        int count = Math.min(BATCH, candidates.size());
        for (int i = 0; i < count; i++) {
            // A fresh iterator is needed each pass because the map changed, and the head is always
            // the next entry to examine.
            var iterator = candidates.entrySet().iterator();
            var entry = iterator.next();
            UUID id = entry.getKey(); long created = entry.getValue(); iterator.remove();
            T value = details.get(id);
            if (value == null) { removeAge(created); continue; }
            // Requiring now >= created means an entry with a future timestamp never expires by
            // age.
            boolean expired = now >= created && now - created >= ageMillis;
            if (candidates.size() + 1 > maximum || expired) {
                if (safe.test(id, value)) {
                    removed.accept(id, value); details.remove(id); removeAge(created); changed++; continue;
                }
            }
            // Kept entries rotate to the end of the queue
            candidates.put(id, created);
        }
        return changed;
    }

    public void save(CompoundTag root, String key) { saveShared(root, key, null, null); }
    /**
     * previous is the history written by the prior save together with its tag. The ages array (3
     * longs per candidate: UUID halves, then time) is reused when candidates are equal. The guards
     * array is reused when both share one snapshot object.
     */
    public void saveShared(CompoundTag root, String key, FinancialHistory previous, CompoundTag priorTag) {
        CompoundTag tag = new CompoundTag(); tag.putInt("version", 1);
        if (previous != null && candidates.equals(previous.candidates)) tag.put("ages", priorTag.get("ages"));
        else {
            long[] times = new long[Math.multiplyExact(candidates.size(), 3)];
            int n = 0;
            for (var e : candidates.entrySet()) {
                times[n++] = e.getKey().getMostSignificantBits(); times[n++] = e.getKey().getLeastSignificantBits();
                times[n++] = e.getValue();
            }
            tag.putLongArray("ages", times);
        }
        if (previous != null && guards() == previous.guards()) tag.put("guards", priorTag.get("guards"));
        else tag.putLongArray("guards", guards().bytes());
        root.put(key, tag);
    }

    /**
     * Adds the saved evidence, stamps each id in existing that is not yet a candidate with the
     * current time, and drops candidates no longer in existing. ages is then rebuilt from what
     * remains. A missing key fails only when required is true.
     */
    public void load(CompoundTag root, String key, Collection<UUID> existing, boolean required) {
        if (required && !root.contains(key, 10)) throw new IllegalStateException("Missing financial replay evidence: " + key);
        if (root.contains(key)) {
            CompoundTag tag = root.getCompound(key);
            // NBT type 12 is a long array.
            if (tag.getInt("version") != 1 || !tag.contains("ages", 12) || !tag.contains("guards", 12))
                throw new IllegalStateException("Invalid financial history data");
            long[] times = tag.getLongArray("ages"), guards = tag.getLongArray("guards");
            if (times.length % 3 != 0 || guards.length % 6 != 0)
                throw new IllegalStateException("Truncated financial history data");
            for (int n = 0; n < times.length; n += 3) {
                if (times[n + 2] < 0 || candidates.putIfAbsent(new UUID(times[n], times[n + 1]), times[n + 2]) != null)
                    throw new IllegalStateException("Invalid financial history age");
            }
            for (int n = 0; n < guards.length; n += 6) {
                ByteBuffer bytes = ByteBuffer.allocate(32);
                for (int i = 2; i < 6; i++) bytes.putLong(guards[n + i]);
                if (retired.putIfAbsent(new UUID(guards[n], guards[n + 1]), bytes.array()) != null)
                    throw new IllegalStateException("Duplicate financial replay evidence");
            }
        }
        long now = System.currentTimeMillis();
        for (UUID id : existing) {
            // An id cannot be both retained in details and retired.
            if (retired.containsKey(id)) throw new IllegalStateException("Financial record is both retained and retired");
            record(id, now);
        }
        // The HashSet gives constant-time lookups during retainAll.
        candidates.keySet().retainAll(new HashSet<>(existing)); ages.clear();
        candidates.values().forEach(value -> ages.merge(value, 1, Integer::sum));
    }

    private static byte[] digest(String value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
