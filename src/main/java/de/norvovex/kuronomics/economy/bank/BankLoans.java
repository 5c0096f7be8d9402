/*
 * Keeps each borrower's bank loans as immutable maps keyed by loan id and writes them to and from
 * NBT. Changes go through an Editor: it copies the book into a SnapshotMap, replaces a borrower's
 * whole inner map on every change, and freezes the result into a new BankLoans. The Encoder keeps
 * the last book and tag it produced and rewrites only the borrowers that SnapshotMap.differences
 * reports. Those borrowers sit in up to 256 hex-named bucket compounds. load reads that layout
 * back and rejects any borrower not stored under the bucket and key that bucket() and key() would
 * give it.
 */
package de.norvovex.kuronomics.economy.bank;

import de.norvovex.kuronomics.company.SnapshotMap;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record BankLoans(Map<EconomicOwner, Map<UUID, Loan>> borrowers) {
    /**
     * Amounts are in whole money units, as the instalment rounding and the one-cent check in
     * CentralBank show.
     */
    public record Loan(UUID id, long principal, long total, long remaining, int paymentsLeft) {
        public Loan {
            Objects.requireNonNull(id);
            // Requiring paymentsLeft <= remaining keeps every instalment at least one unit, and
            // remaining <= total stops a repaid loan from growing.
            if (principal <= 0 || total < principal || remaining <= 0
                    || remaining > total || paymentsLeft <= 0 || paymentsLeft > remaining) {
                throw new IllegalArgumentException("Invalid bank loan.");
            }
        }

        /**
         * Ceiling division, so the early payments carry the remainder. For example, remaining 100
         * over 3 payments gives 33 + 1 = 34; repay then leaves 66 over 2, which gives 33.
         */
        public long instalment() {
            return remaining / paymentsLeft + (remaining % paymentsLeft == 0 ? 0 : 1);
        }
    }

    public static final BankLoans EMPTY = new BankLoans(Map.of());

    /**
     * An unknown owner gets an empty map rather than null, so callers can iterate or call isEmpty
     * directly.
     */
    public Map<UUID, Loan> forBorrower(EconomicOwner owner) {
        return borrowers.getOrDefault(owner, Map.of());
    }

    public Editor edit() { return new Editor(this); }

    public static final class Editor {
        private final SnapshotMap<EconomicOwner, Map<UUID, Loan>> borrowers;

        public Editor(BankLoans book) {
            borrowers = new SnapshotMap<>(book.borrowers);
        }

        /**
         * A borrower with no entry yields an empty collection.
         */
        public Collection<Loan> loans(EconomicOwner owner) {
            return borrowers.getOrDefault(owner, Map.of()).values();
        }

        public void add(EconomicOwner owner, Loan loan) {
            // Copies the stored map because stored maps are immutable and may still be shared with
            // the BankLoans this editor came from.
            Map<UUID, Loan> map = new HashMap<>(borrowers.getOrDefault(owner, Map.of()));
            // A reused loan id throws before anything is written, so the editor is left unchanged.
            if (map.putIfAbsent(loan.id(), loan) != null) throw new IllegalArgumentException("Loan already exists.");
            borrowers.put(owner, Map.copyOf(map));
        }

        /**
         * Moves every loan of the owner forward by one payment. A loan on its last payment is
         * dropped instead of being rebuilt with zero payments, which the Loan constructor would
         * reject.
         */
        public void repay(EconomicOwner owner) {
            Map<UUID, Loan> remaining = new HashMap<>();
            for (Loan loan : loans(owner)) if (loan.paymentsLeft() > 1) remaining.put(loan.id(), new Loan(loan.id(), loan.principal(), loan.total(), loan.remaining() - loan.instalment(), loan.paymentsLeft() - 1));
            // Removes the owner when no loans remain, so the book never holds an empty inner map;
            // load treats such a map as corrupt.
            if (remaining.isEmpty()) borrowers.remove(owner); else borrowers.put(owner, Map.copyOf(remaining));
        }

        public long discharge(EconomicOwner owner) {
            long total = 0;
            // addExact throws ArithmeticException on overflow before the removal below, which
            // leaves the book untouched in that case.
            for (Loan loan : loans(owner)) total = Math.addExact(total, loan.remaining());
            borrowers.remove(owner);
            return total;
        }

        public BankLoans build() { return new BankLoans(borrowers.freeze()); }
    }

    /**
     * Builds the key for the owner's entry inside its bucket; load compares it to the stored key.
     */
    private static String key(EconomicOwner owner) { return owner.type().name() + ":" + owner.id(); }
    /**
     * XORs in a company flag and folds the high half into the low half, then keeps 8 bits. For
     * example, h = 0x12345678 gives 0x78 ^ 0x34 = 0x4c, so the bucket is "4c".
     */
    private static String bucket(EconomicOwner owner) { int h = owner.id().hashCode() ^ (owner.isCompany() ? 1 : 0); return Integer.toHexString((h ^ (h >>> 16)) & 0xff); }
    /**
     * Copies only the top-level key set. The child tags themselves are shared with the source.
     */
    private static CompoundTag shallow(CompoundTag source) { CompoundTag copy = new CompoundTag(); source.getAllKeys().forEach(k -> copy.put(k, source.get(k))); return copy; }

    public CompoundTag save() {
        // A fresh Encoder always does a full encode. copy() gives the caller a tree that no
        // encoder holds on to.
        return new Encoder().encode(this).copy();
    }

    /**
     * Stateful and meant to be fed successive books. A returned tag shares its untouched bucket
     * compounds with the tags returned later, so callers must not change it.
     */
    public static final class Encoder {
        private BankLoans previous;
        private CompoundTag tag;

        public CompoundTag encode(BankLoans next) {
            // Identity check: passing the same book again returns the cached tag without any work.
            if (previous == next) return tag;
            CompoundTag root = previous == null ? new CompoundTag() : shallow(tag);
            // The first call writes every borrower; later calls write only the borrowers whose
            // loan maps differ from the previous book.
            Set<EconomicOwner> changed = previous == null ? next.borrowers.keySet() : SnapshotMap.differences(previous.borrowers, next.borrowers);
            Map<String, CompoundTag> groups = new HashMap<>();
            for (EconomicOwner owner : changed) {
                // Each touched bucket is shallow-copied once per call, so the tag returned earlier
                // keeps its own version of that bucket.
                String bucket = bucket(owner); CompoundTag group = groups.computeIfAbsent(bucket, k -> shallow(root.getCompound(k)));
                // Borrowers missing from the new book are deleted from their bucket and are not
                // written as empty lists.
                if (next.forBorrower(owner).isEmpty()) { group.remove(key(owner)); continue; }
                CompoundTag entry = new CompoundTag(); entry.put("owner", owner.save()); ListTag loans = new ListTag();
                for (Loan loan : next.forBorrower(owner).values()) { CompoundTag n = new CompoundTag(); n.putUUID("id", loan.id()); n.putLong("principal", loan.principal()); n.putLong("total", loan.total()); n.putLong("remaining", loan.remaining()); n.putInt("payments", loan.paymentsLeft()); loans.add(n); }
                entry.put("loans", loans); group.put(key(owner), entry);
            }
            // A bucket left empty is removed from the root, so load never meets an empty bucket.
            groups.forEach((key, group) -> {
                if (group.isEmpty()) root.remove(key);
                else root.put(key, group);
            });
            previous = next;
            tag = root;
            return root;
        }
    }

    public static BankLoans load(CompoundTag root) {
        SnapshotMap<EconomicOwner, Map<UUID, Loan>> entries = new SnapshotMap<>();
        for (String bucket : root.getAllKeys()) {
            if (!root.contains(bucket, CompoundTag.TAG_COMPOUND)) throw new IllegalStateException("Invalid bank loan bucket.");
            CompoundTag group = root.getCompound(bucket);
            for (String key : group.getAllKeys()) {
                if (!group.contains(key, CompoundTag.TAG_COMPOUND)) throw new IllegalStateException("Invalid bank loan entry.");
                CompoundTag entry = group.getCompound(key);
                if (!entry.contains("owner", CompoundTag.TAG_COMPOUND) || !entry.contains("loans", CompoundTag.TAG_LIST)) throw new IllegalStateException("Missing bank loan data.");
                EconomicOwner owner = EconomicOwner.load(entry.getCompound("owner"));
                // Rejects the state owner, duplicate owners, and entries placed under a bucket or
                // key other than the one bucket() and key() compute for the owner.
                if (owner.equals(EconomicOwner.STATE) || !bucket(owner).equals(bucket) || !key(owner).equals(key) || entries.containsKey(owner)) throw new IllegalStateException("Invalid loan borrower.");
                Map<UUID, Loan> loans = new HashMap<>();
                // getList with TAG_COMPOUND yields only compound elements, which is why the cast
                // is done without a check. A list of another type comes back empty and is rejected
                // below as an empty borrower.
                for (Tag raw : entry.getList("loans", CompoundTag.TAG_COMPOUND)) { CompoundTag n = (CompoundTag) raw;
                        if (n.hasUUID("id") && n.contains("principal", CompoundTag.TAG_LONG) && n.contains("total", CompoundTag.TAG_LONG) && n.contains("remaining", CompoundTag.TAG_LONG) && n.contains("payments", CompoundTag.TAG_INT)) {
                            // Invalid amounts make the Loan constructor throw
                            // IllegalArgumentException, not IllegalStateException.
                            Loan loan = new Loan(n.getUUID("id"), n.getLong("principal"), n.getLong("total"), n.getLong("remaining"), n.getInt("payments"));
                            if (loans.putIfAbsent(loan.id(), loan) != null) throw new IllegalStateException("Duplicate bank loan.");
                        } else {
                            throw new IllegalStateException("Invalid bank loan fields.");
                        }
                }
                // Mirrors repay and encode, which never keep a borrower with no loans.
                if (loans.isEmpty()) throw new IllegalStateException("Empty loan borrower index.");
                entries.put(owner, Map.copyOf(loans));
            }
    }
        return new BankLoans(entries.freeze());
    }
}
