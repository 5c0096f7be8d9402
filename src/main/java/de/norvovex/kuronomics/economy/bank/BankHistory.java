/*
 * Keeps a rolling record of bank payments per category, in memory and as NBT. Each category holds
 * an immutable Bucket that sums payments per day and per (day, counterparty) account. Accounts
 * beyond a size cap are folded, oldest first, into per-day omitted totals, so day totals stay
 * complete while detail is lost. Every public query first calls retained, which drops days outside
 * the window ending at today and reuses unchanged buckets, so their cached views survive. Encoder
 * writes only the categories, account partitions and orders that changed since its last call, and
 * load checks that the stored data adds up.
 */
package de.norvovex.kuronomics.economy.bank;

import de.norvovex.kuronomics.company.SnapshotMap;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class BankHistory {
    /**
     * The defaults are used by EMPTY and legacy; the MAX bounds are enforced by both retained and
     * load.
     */
    public static final int DEFAULT_DAYS = 7;
    public static final int DEFAULT_ACCOUNTS = 2048;
    public static final int MAX_DAYS = 30;
    public static final int MAX_ACCOUNTS = 10000;

    /**
     * Sums of amounts with a payment count; all three parts are non-negative.
     */
    public record Totals(BigInteger incoming, BigInteger outgoing, long payments) {
        public static final Totals ZERO = new Totals(BigInteger.ZERO, BigInteger.ZERO, 0);

        public Totals {
            incoming = Objects.requireNonNull(incoming);
            outgoing = Objects.requireNonNull(outgoing);
            if (incoming.signum() < 0 || outgoing.signum() < 0 || payments < 0) {
                throw new IllegalArgumentException("Invalid bank history totals");
            }
        }

        public BigInteger net() { return incoming.subtract(outgoing); }

        /**
         * payments uses addExact, so an overflowing count throws ArithmeticException instead of
         * wrapping; the BigInteger amounts cannot overflow.
         */
        public Totals plus(Totals other) {
            return new Totals(
                    incoming.add(other.incoming),
                    outgoing.add(other.outgoing),
                    Math.addExact(payments, other.payments)
            );
        }

        /**
         * One entry adds its amount to exactly one side, chosen by incoming(), and counts as one
         * payment.
         */
        static Totals entry(BankActivity.Entry e) {
            BigInteger amount = BigInteger.valueOf(e.amount());
            return new Totals(
                    e.incoming() ? amount : BigInteger.ZERO,
                    e.incoming() ? BigInteger.ZERO : amount,
                    1
            );
        }
    }

    /**
     * Identifies one counterparty on one local day; the same owner on two days gives two keys.
     */
    public record Key(long day, EconomicOwner owner) {
        public Key { Objects.requireNonNull(owner); }
    }

    public record Account(Totals totals, long lastAt) {
        public Account { Objects.requireNonNull(totals); if (lastAt < 0) throw new IllegalArgumentException("Invalid bank history time"); }
    }

    /**
     * archived is true only for the synthetic row that view builds from the omitted totals.
     */
    public record Row(EconomicOwner owner, Totals totals, long lastAt, boolean archived) {}
    public record View(Totals totals, List<Row> rows) {}

    /**
     * Invariant: for each day, totals equals the sum of the accounts of that day plus omitted;
     * order lists every account key once, oldest insertion first.
     */
    private static final class Bucket {
        static final Bucket EMPTY = new Bucket(Map.of(), List.of(), Map.of(), Map.of());
        final Map<Key, Account> accounts;
        final List<Key> order;
        final Map<Long, Totals> totals;
        final Map<Long, Totals> omitted;
        /**
         * Per-bucket view cache, reset by view when the day changes; the bucket's data never
         * changes, so only the day can invalidate it.
         */
        private long cachedDay = Long.MIN_VALUE;
        private View todayView;
        private View windowView;

        Bucket(Map<Key, Account> accounts, List<Key> order, Map<Long, Totals> totals, Map<Long, Totals> omitted) {
            this.accounts = accounts;
            this.order = order;
            this.totals = totals;
            this.omitted = omitted;
        }

        /**
         * Returns a new bucket and leaves this one unchanged; maximum caps the number of accounts.
         */
        Bucket add(BankActivity.Entry e, long day, int maximum) {
            // The account is keyed by the counterparty: the payer for incoming entries and the
            // recipient otherwise.
            EconomicOwner owner = e.incoming() ? e.payer() : e.recipient();
            Key key = new Key(day, owner);
            Totals amount = Totals.entry(e);
            Account prior = accounts.get(key);
            SnapshotMap<Key, Account> rows = new SnapshotMap<>(accounts);
            HashMap<Long, Totals> days = new HashMap<>(totals);
            Map<Long, Totals> overflow = omitted;
            days.merge(day, amount, Totals::plus);
            // An existing account keeps the same order list instance, so Encoder's identity check
            // can reuse the stored order tag.
            List<Key> nextOrder = order;
            if (prior == null) {
                ArrayList<Key> keys = new ArrayList<>(order);
                // When full, the oldest account is folded into the omitted totals of its day
                if (keys.size() >= maximum) {
                    // Example with maximum 2, order [A, B] and new key C: A is removed, its totals
                    // merge into omitted for A's day, and the order becomes [B, C].
                    Key oldest = keys.removeFirst();
                    Account removed = rows.remove(oldest);
                    HashMap<Long, Totals> edit = new HashMap<>(omitted);
                    edit.merge(oldest.day(), removed.totals(), Totals::plus);
                    overflow = Map.copyOf(edit);
                }
                keys.add(key);
                nextOrder = List.copyOf(keys);
            }
            // A repeat payment adds to the existing totals, and lastAt keeps the latest time even
            // when entries arrive out of time order.
            rows.put(key, new Account(
                    prior == null ? amount : prior.totals().plus(amount),
                    prior == null ? e.time() : Math.max(e.time(), prior.lastAt())
            ));
            return new Bucket(rows.freeze(), nextOrder, Map.copyOf(days), overflow);
        }

        /**
         * Keeps only days in [minimum, today] and at most maximum accounts; overflow is folded
         * into omitted exactly as in add.
         */
        Bucket retain(long minimum, long today, int maximum) {
            // Returns the same instance when nothing would change; the day check looks at totals
            // alone, which by the invariant covers the days of accounts and omitted.
            if (accounts.size() <= maximum && totals.keySet().stream().allMatch(day -> day >= minimum && day <= today)) return this;
            SnapshotMap<Key, Account> rows = new SnapshotMap<>();
            ArrayList<Key> keys = new ArrayList<>();
            HashMap<Long, Totals> days = new HashMap<>();
            HashMap<Long, Totals> overflow = new HashMap<>();
            totals.forEach((day, t) -> { if (day >= minimum && day <= today) days.put(day, t); });
            omitted.forEach((day, t) -> { if (day >= minimum && day <= today) overflow.put(day, t); });
            for (Key key : order) {
                if (key.day() >= minimum && key.day() <= today) {
                    rows.put(key, accounts.get(key));
                    keys.add(key);
                }
            }
            // Trimming happens after the day filter, so a lowered account limit evicts the oldest
            // surviving keys first.
            while (keys.size() > maximum) {
                Key key = keys.removeFirst();
                overflow.merge(key.day(), rows.remove(key).totals(), Totals::plus);
            }
            return new Bucket(rows.freeze(), List.copyOf(keys), Map.copyOf(days), Map.copyOf(overflow));
        }

        /**
         * With window false only today is summed; with window true every stored day is summed,
         * because retain already dropped days outside the window.
         */
        View view(long today, boolean window) {
            // Cached views are only valid for the day they were built on
            if (cachedDay != today) { cachedDay = today; todayView = null; windowView = null; }
            View cached = window ? windowView : todayView;
            if (cached != null) return cached;
            HashMap<EconomicOwner, Account> grouped = new HashMap<>();
            Totals sum = Totals.ZERO;
            Totals archive = Totals.ZERO;
            for (Map.Entry<Long, Totals> day : totals.entrySet()) {
                if (!window && day.getKey() != today) continue;
                sum = sum.plus(day.getValue());
            }
            for (Map.Entry<Long, Totals> day : omitted.entrySet()) {
                if (!window && day.getKey() != today) continue;
                archive = archive.plus(day.getValue());
            }
            // Rows for one owner on different days merge into a single row with combined totals
            // and the latest lastAt.
            accounts.forEach((key, a) -> {
                if (window || key.day() == today) grouped.merge(key.owner(), a, (one, two) -> new Account(
                        one.totals().plus(two.totals()), Math.max(one.lastAt(), two.lastAt())));
            });
            ArrayList<Row> rows = new ArrayList<>();
            grouped.forEach((owner, a) -> rows.add(new Row(owner, a.totals(), a.lastAt(), false)));
            // Rows are sorted by volume (incoming plus outgoing) from largest to smallest; ties
            // fall back to the owner's string form, so the order is deterministic.
            rows.sort(Comparator.comparing((Row r) -> r.totals().incoming().add(r.totals().outgoing())).reversed()
                    .thenComparing(r -> r.owner().toString()));
            // Evicted accounts appear as one archived STATE row at the end, outside the sort; the
            // view total already includes them through totals.
            if (archive.payments() > 0) rows.add(new Row(EconomicOwner.STATE, archive, 0, true));
            View result = new View(sum, List.copyOf(rows));
            if (window) windowView = result; else todayView = result;
            return result;
        }
    }

    /**
     * throughDay is Long.MIN_VALUE, so the first retained call never takes the fast path;
     * partialBefore 0 makes partial always false.
     */
    public static final BankHistory EMPTY = new BankHistory(Map.of(), Long.MIN_VALUE, DEFAULT_DAYS, DEFAULT_ACCOUNTS, 0);
    private final Map<BankCategory, Bucket> categories;
    /**
     * The day this history was last retained through; Long.MIN_VALUE means not yet retained.
     */
    private final long throughDay;
    /**
     * An epoch-millisecond time before which data may be incomplete; 0 means no such limit.
     */
    private final long partialBefore;
    private final int days;
    private final int maximum;

    private BankHistory(Map<BankCategory, Bucket> categories, long throughDay, int days, int maximum, long partialBefore) {
        this.categories = categories;
        this.throughDay = throughDay;
        this.days = days;
        this.maximum = maximum;
        this.partialBefore = partialBefore;
    }

    public int days() { return days; }
    public int maximum() { return maximum; }
    /**
     * Example with days 7 and today 100: in window mode the history is partial if partialBefore
     * falls on day 94 or later; in today mode, only if it falls on day 100 or later.
     */
    public boolean partial(long today, boolean window) { return partialBefore > 0 && day(partialBefore) >= (window ? today - days + 1 : today); }

    /**
     * Converts epoch milliseconds to an epoch-day number in the JVM's default time zone, so day
     * boundaries follow the server's local midnight.
     */
    public static long day(long time) { return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay(); }

    /**
     * Returns a history trimmed to keepDays days ending at today, with at most keepAccounts
     * accounts per category.
     */
    public BankHistory retained(long today, int keepDays, int keepAccounts) {
        if (keepDays < 1 || keepDays > MAX_DAYS || keepAccounts < 1 || keepAccounts > MAX_ACCOUNTS) throw new IllegalArgumentException("Invalid bank history retention");
        // The fast path returns this only if the history was already retained for this day with
        // the same limits.
        if (throughDay == today && days == keepDays && maximum == keepAccounts) return this;
        EnumMap<BankCategory, Bucket> result = new EnumMap<>(BankCategory.class);
        categories.forEach((category, bucket) -> {
            Bucket retained = bucket.retain(today - keepDays + 1L, today, keepAccounts);
            // Categories left with no day totals are dropped entirely rather than kept as empty
            // buckets.
            if (!retained.totals.isEmpty()) result.put(category, retained);
        });
        return new BankHistory(Collections.unmodifiableMap(result), today, keepDays, keepAccounts, partialBefore);
    }

    /**
     * Retains first, so an add on a new day also ages out old days.
     */
    public BankHistory add(BankActivity.Entry entry, long today) {
        BankHistory current = retained(today, days, maximum);
        long entryDay = day(entry.time());
        // Entries dated before the window or after today are ignored, but the retained history is
        // still returned.
        if (entryDay < today - days + 1 || entryDay > today) return current;
        BankCategory category = BankCategory.classify(entry);
        EnumMap<BankCategory, Bucket> result = new EnumMap<>(BankCategory.class);
        result.putAll(current.categories);
        result.put(category, current.categories.getOrDefault(category, Bucket.EMPTY).add(entry, entryDay, maximum));
        return new BankHistory(Collections.unmodifiableMap(result), today, days, maximum, partialBefore);
    }

    /**
     * The retained copy is thrown away, yet an unchanged bucket is the same object, so its view
     * cache carries over between calls.
     */
    public View view(BankCategory category, long today, boolean window) {
        BankHistory current = retained(today, days, maximum);
        return current.categories.getOrDefault(category, Bucket.EMPTY).view(today, window);
    }

    /**
     * Counts stored (day, owner) accounts without retaining first, so stale days still count and
     * an owner active on two days counts twice.
     */
    public int groups(BankCategory category) { return categories.getOrDefault(category, Bucket.EMPTY).accounts.size(); }
    /**
     * True when evicted payments exist for today or, in window mode, for any retained day.
     */
    public boolean compacted(BankCategory category, long today, boolean window) {
        return retained(today, days, maximum).categories.getOrDefault(category, Bucket.EMPTY).omitted.entrySet().stream()
                .anyMatch(entry -> (window || entry.getKey() == today) && entry.getValue().payments() > 0);
    }

    /**
     * Sums the day totals, which include evicted accounts, so the result matches View.totals for
     * the same arguments.
     */
    public Totals summary(BankCategory category, long today, boolean window) {
        Totals result = Totals.ZERO;
        BankHistory current = retained(today, days, maximum);
        for (Map.Entry<Long, Totals> entry : current.categories.getOrDefault(category, Bucket.EMPTY).totals.entrySet()) {
            if (!window && entry.getKey() != today) continue;
            result = result.plus(entry.getValue());
        }
        return result;
    }

    // Reuses tags from the previous encoding for categories, partitions and orders that did not change
    public static final class Encoder {
        /**
         * The last encoded history and its tag; later calls reuse parts of this tag wherever the
         * buckets are the same objects.
         */
        private BankHistory previous;
        private CompoundTag tag;

        public CompoundTag encode(BankHistory next) {
            // Returns the very same tag object as before, so callers must not modify it.
            if (previous == next) return this.tag;
            CompoundTag root = new CompoundTag();
            root.putInt("version", 1);
            root.putInt("days", next.days);
            root.putInt("maximum", next.maximum);
            root.putLong("partialBefore", next.partialBefore);
            CompoundTag cats = new CompoundTag();
            for (Map.Entry<BankCategory, Bucket> entry : next.categories.entrySet()) {
                String name = entry.getKey().name();
                Bucket bucket = entry.getValue();
                Bucket old = previous == null ? null : previous.categories.get(entry.getKey());
                // When previous exists but lacks this category, the lookup yields an empty
                // compound, and old is null anyway.
                CompoundTag prior = previous == null ? new CompoundTag() : tag.getCompound("categories").getCompound(name);
                // Reference equality suffices because buckets are immutable; an unchanged category
                // reuses its whole prior subtree.
                if (bucket == old) { cats.put(name, prior); continue; }
                CompoundTag n = new CompoundTag();
                n.put("totals", saveDays(bucket.totals));
                n.put("omitted", saveDays(bucket.omitted));
                // Copies the accounts compound one level deep, so edits below never change the
                // previous tag while the untouched partitions stay shared.
                CompoundTag rows = old == null ? new CompoundTag() : shallow(prior.getCompound("accounts"));
                // Only keys whose accounts differ between the old and new bucket are rewritten.
                Set<Key> changed = old == null ? bucket.accounts.keySet() : SnapshotMap.differences(old.accounts, bucket.accounts);
                Map<String, CompoundTag> partitions = new HashMap<>();
                for (Key key : changed) {
                    // Accounts are spread over at most 256 partitions by hash
                    String partition = Integer.toHexString((key.hashCode() ^ (key.hashCode() >>> 16)) & 0xFF);
                    CompoundTag group = partitions.computeIfAbsent(partition, part -> shallow(rows.getCompound(part)));
                    String id = key.day() + ":" + key.owner();
                    Account a = bucket.accounts.get(key);
                    // A key missing from the new bucket was evicted or aged out, so its entry is
                    // deleted from the partition.
                    if (a == null) group.remove(id);
                    else {
                        CompoundTag value = saveTotals(a.totals());
                        value.putLong("day", key.day());
                        value.put("owner", key.owner().save());
                        value.putLong("lastAt", a.lastAt());
                        group.put(id, value);
                    }
                }
                partitions.forEach((partitionId, partitionTag) -> {
                    // Partitions emptied by removals are dropped, so the accounts compound never
                    // keeps empty groups.
                    if (partitionTag.isEmpty()) rows.remove(partitionId);
                    else rows.put(partitionId, partitionTag);
                });
                n.put("accounts", rows);
                // The order tag is reused only when the list is the same instance, which add keeps
                // when no key was added or evicted.
                if (old != null && old.order == bucket.order) n.put("order", prior.get("order"));
                else {
                    ListTag order = new ListTag();
                    for (Key key : bucket.order) {
                        CompoundTag k = new CompoundTag();
                        k.putLong("day", key.day());
                        k.put("owner", key.owner().save());
                        order.add(k);
                    }
                    n.put("order", order);
                }
                cats.put(name, n);
            }
            root.put("categories", cats);
            previous = next;
            tag = root;
            return root;
        }
    }

    /**
     * Copies the entries of the top level only; the child tags are shared, not duplicated.
     */
    private static CompoundTag shallow(CompoundTag tag) {
        CompoundTag result = new CompoundTag();
        tag.getAllKeys().forEach(key -> result.put(key, tag.get(key)));
        return result;
    }

    private static CompoundTag saveTotals(Totals totals) {
        CompoundTag n = new CompoundTag();
        n.putString("in", totals.incoming().toString());
        n.putString("out", totals.outgoing().toString());
        n.putLong("count", totals.payments());
        return n;
    }

    /**
     * Amounts must be 1 to 64 decimal digits with no sign, and count must be stored as a long tag;
     * a negative count is still rejected by the Totals constructor.
     */
    private static Totals loadTotals(CompoundTag n) {
        String in = n.getString("in"), out = n.getString("out");
        if (!in.matches("[0-9]{1,64}") || !out.matches("[0-9]{1,64}") || !n.contains("count", Tag.TAG_LONG))
            throw new IllegalStateException("Invalid bank history totals");
        return new Totals(new BigInteger(in), new BigInteger(out), n.getLong("count"));
    }

    private static CompoundTag saveDays(Map<Long, Totals> days) {
        CompoundTag result = new CompoundTag();
        days.forEach((day, t) -> result.put(day.toString(), saveTotals(t)));
        return result;
    }

    private static Map<Long, Totals> loadDays(CompoundTag n) {
        // More than MAX_DAYS day entries are rejected; a day key that is not a number makes
        // parseLong throw NumberFormatException.
        if (n.size() > MAX_DAYS) throw new IllegalStateException("Bank history day limit exceeded");
        HashMap<Long, Totals> result = new HashMap<>();
        for (String day : n.getAllKeys()) result.put(Long.parseLong(day), loadTotals(n.getCompound(day)));
        return Map.copyOf(result);
    }

    /**
     * A fresh Encoder has no previous state, so every category is fully written; the result is
     * copied so the caller gets a tag of its own.
     */
    public CompoundTag save() { return new Encoder().encode(this).copy(); }

    /**
     * Rebuilds each bucket and rejects any data that breaks the bucket invariants before retaining
     * it for the current day.
     */
    public static BankHistory load(CompoundTag tag) {
        if (tag.getInt("version") != 1) throw new IllegalStateException("Unsupported bank history version");
        int days = tag.getInt("days"), maximum = tag.getInt("maximum");
        if (days < 1 || days > MAX_DAYS || maximum < 1 || maximum > MAX_ACCOUNTS) throw new IllegalStateException("Invalid bank history bounds");
        EnumMap<BankCategory, Bucket> result = new EnumMap<>(BankCategory.class);
        CompoundTag cats = tag.getCompound("categories");
        for (String name : cats.getAllKeys()) {
            BankCategory category = BankCategory.valueOf(name);
            CompoundTag n = cats.getCompound(name);
            SnapshotMap<Key, Account> rows = new SnapshotMap<>();
            CompoundTag partitions = n.getCompound("accounts");
            // Loading rejects more than 256 partitions, the most that the hash-based partition
            // names can produce.
            if (partitions.size() > 256) throw new IllegalStateException("Bank history partition limit exceeded");
            for (String partition : partitions.getAllKeys()) for (String id : partitions.getCompound(partition).getAllKeys()) {
                CompoundTag a = partitions.getCompound(partition).getCompound(id);
                Key key = new Key(a.getLong("day"), EconomicOwner.load(a.getCompound("owner")));
                // Each account's id must match its day and owner, keys must be unique across
                // partitions, and the account count may not exceed maximum.
                if (!id.equals(key.day() + ":" + key.owner()) || rows.put(key, new Account(loadTotals(a), a.getLong("lastAt"))) != null || rows.size() > maximum)
                    throw new IllegalStateException("Invalid bank history account");
            }
            ArrayList<Key> order = new ArrayList<>();
            HashSet<Key> seen = new HashSet<>();
            for (Tag raw : n.getList("order", Tag.TAG_COMPOUND)) {
                CompoundTag k = (CompoundTag)raw;
                Key key = new Key(k.getLong("day"), EconomicOwner.load(k.getCompound("owner")));
                // Every order key must name a loaded account and appear once; with the size check
                // below, order is a permutation of the accounts.
                if (!rows.containsKey(key) || !seen.add(key)) throw new IllegalStateException("Invalid bank history order");
                order.add(key);
            }
            if (order.size() != rows.size()) throw new IllegalStateException("Missing bank history order");
            Map<Long, Totals> totals = loadDays(n.getCompound("totals"));
            Map<Long, Totals> omitted = loadDays(n.getCompound("omitted"));
            // Per-day totals must equal the stored accounts plus the omitted remainder
            HashMap<Long, Totals> checked = new HashMap<>(omitted);
            rows.forEach((rowKey, row) -> checked.merge(rowKey.day(), row.totals(), Totals::plus));
            if (!checked.equals(totals)) throw new IllegalStateException("Bank history account totals do not reconcile");
            result.put(category, new Bucket(rows.freeze(), List.copyOf(order), totals, omitted));
        }
        // throughDay Long.MIN_VALUE forces the trailing retained call to filter against today
        // instead of returning early.
        return new BankHistory(
                Collections.unmodifiableMap(result),
                Long.MIN_VALUE,
                days,
                maximum,
                tag.getLong("partialBefore")
        ).retained(BankActivity.today(), days, maximum);
    }

    /**
     * Builds a history from a plain entry list with default limits, marked partial up to the
     * moment of the call.
     */
    static BankHistory legacy(List<BankActivity.Entry> recent) {
        BankHistory result = new BankHistory(
                Map.of(),
                Long.MIN_VALUE,
                DEFAULT_DAYS,
                DEFAULT_ACCOUNTS,
                System.currentTimeMillis()
        );
        // Entries are added from the end of the list toward the start, so account eviction order
        // follows that direction; each add reads today again.
        for (int i = recent.size() - 1; i >= 0; i--) result = result.add(recent.get(i), BankActivity.today());
        return result;
    }
}
