/*
 * Holds one generation of marketplace state: listings by id, pending inventory transfers, and
 * three indexes derived from them, plus a catalog revision. The indexes are listings per seller,
 * the transfer each player is waiting on, and the listing each transfer locks. update and finish
 * each return a new MarketBook built from copies of the current maps, so a transfer added through
 * update is later removed through finish. save and the nested Encoder write the state to NBT under
 * version 1, and load reads that layout back, rebuilding the per-seller index and rejecting
 * duplicate or misplaced entries. validateIntents lets the caller check that every pending
 * transfer is backed by a committed transaction.
 */
package de.norvovex.kuronomics.market;

import de.norvovex.kuronomics.company.SnapshotMap;
import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class MarketBook {
    /**
     * Starting generation with no listings or transfers and catalog revision 0.
     */
    public static final MarketBook EMPTY = new MarketBook(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), 0);
    private final Map<UUID, MarketListing> listings;
    private final Map<UUID, MarketTransfer> transfers;
    /// Derived from listings while constructing an immutable ledger generation.
    private final Map<EconomicOwner, Set<UUID>> owners;
    /**
     * Maps a player UUID to the id of that player's pending transfer; update and load allow at
     * most one per player.
     */
    private final Map<UUID, UUID> players;
    /**
     * Maps a listing UUID to the id of the transfer holding it; a listing can be locked by only
     * one transfer at a time.
     */
    private final Map<UUID, UUID> locked;
    /**
     * Catalog revision, raised by one only when a listing is added or removed, not when an
     * existing listing is replaced; load rejects negative values.
     */
    private final long catalog;

    private MarketBook(Map<UUID, MarketListing> listings, Map<UUID, MarketTransfer> transfers, Map<EconomicOwner, Set<UUID>> owners,
                       Map<UUID, UUID> players, Map<UUID, UUID> locked, long catalog) {
        this.listings = listings;
        this.transfers = transfers;
        this.owners = owners;
        this.players = players;
        this.locked = locked;
        this.catalog = catalog;
    }

    public Map<UUID, MarketListing> listings() { return listings; }

    /**
     * Sellers without listings get an empty set rather than null.
     */
    public Set<UUID> owned(EconomicOwner owner) { return owners.getOrDefault(owner, Set.of()); }

    public MarketListing listing(UUID id) { return listings.get(id); }

    /**
     * Two lookups, player to transfer id and then transfer id to transfer; null when the player
     * has no pending transfer.
     */
    public MarketTransfer pending(UUID player) { UUID id = players.get(player); return id == null ? null : transfers.get(id); }

    public boolean locked(UUID listing) { return locked.containsKey(listing); }

    public long catalogRevision() { return catalog; }

    /**
     * Throws on the first transfer id the predicate rejects; with no pending transfers nothing is
     * tested.
     */
    public void validateIntents(Predicate<UUID> committed) {
        for (UUID id : transfers.keySet()) if (!committed.test(id)) throw new IllegalStateException("Market inventory intent has no committed transaction");
    }

    /**
     * Applies an optional listing change and an optional new transfer in one step: a null id skips
     * the listing part, a null next with an id removes that listing, and a null transfer adds
     * none.
     */
    public MarketBook update(UUID id, MarketListing next, MarketTransfer transfer) {
        SnapshotMap<UUID, MarketListing> entries = new SnapshotMap<>(listings);
        SnapshotMap<EconomicOwner, Set<UUID>> byOwner = new SnapshotMap<>(owners);
        long nextCatalog = catalog;
        if (id != null) {
            MarketListing before = listings.get(id);
            // A replacement must carry the same id and, if a listing already exists, the same
            // seller, the same item with components and the same createdAt; price, stock, revision
            // and search text may differ.
            if (next != null && (!id.equals(next.id()) || before != null && (!before.seller().equals(next.seller()) || !ItemStack.isSameItemSameComponents(before.item(), next.item()) || before.createdAt() != next.createdAt())))
                throw new IllegalArgumentException("A listing's owner and item cannot change");
            // The owner index and revision change only on insert or removal; for example catalog 7
            // becomes 8 when a new listing is added, and a later price change keeps 8.
            if (before == null && next != null || before != null && next == null) {
                EconomicOwner owner = before == null ? next.seller() : before.seller();
                // Mutable copy, since the stored per-seller sets come from Set.copyOf and cannot
                // be edited.
                Set<UUID> ids = new HashSet<>(owned(owner));
                if (next == null) ids.remove(id);
                else ids.add(id);
                // A seller with no listings left is dropped from the index, so owned falls back to
                // an empty set.
                if (ids.isEmpty()) byOwner.remove(owner);
                else byOwner.put(owner, Set.copyOf(ids));
                // incrementExact throws instead of wrapping past Long.MAX_VALUE.
                nextCatalog = Math.incrementExact(catalog);
            }
            if (next == null) entries.remove(id);
            else entries.put(id, next);
        }
        SnapshotMap<UUID, MarketTransfer> operations = new SnapshotMap<>(transfers);
        SnapshotMap<UUID, UUID> playerIndex = new SnapshotMap<>(players);
        SnapshotMap<UUID, UUID> locks = new SnapshotMap<>(locked);
        if (transfer != null) {
            // The transfer id, its player and its listing must all be free in this generation,
            // which keeps the three transfer maps one-to-one.
            if (transfers.containsKey(transfer.id()) || players.containsKey(transfer.player()) || locked.containsKey(transfer.listing()))
                throw new IllegalArgumentException("An inventory transfer is still pending");
            operations.put(transfer.id(), transfer);
            playerIndex.put(transfer.player(), transfer.id());
            locks.put(transfer.listing(), transfer.id());
        }
        return new MarketBook(entries.freeze(), operations.freeze(), byOwner.freeze(), playerIndex.freeze(), locks.freeze(), nextCatalog);
    }

    /**
     * Removes a transfer with its player and lock entries; listings, owners and catalog are
     * carried over unchanged.
     */
    public MarketBook finish(MarketTransfer transfer) {
        // Identity comparison: the argument must be the very object stored here, not merely an
        // equal one, and an unknown id fails because get returns null.
        if (transfers.get(transfer.id()) != transfer) throw new IllegalArgumentException("Transfer changed");
        SnapshotMap<UUID, MarketTransfer> ops = new SnapshotMap<>(transfers);
        SnapshotMap<UUID, UUID> playerIndex = new SnapshotMap<>(players), locks = new SnapshotMap<>(locked);
        ops.remove(transfer.id());
        playerIndex.remove(transfer.player());
        locks.remove(transfer.listing());
        return new MarketBook(listings, ops.freeze(), owners, playerIndex.freeze(), locks.freeze(), catalog);
    }

    /**
     * A fresh Encoder per call, so nothing from an earlier tree is shared with the result, and the
     * copy detaches it from the encoder.
     */
    public CompoundTag save(HolderLookup.Provider registries) { return new Encoder().encode(this, registries).copy(); }

    /// Produces checkpoint trees for successive immutable ledger commits. Listing storage
    /// is sharded by one byte of the UUID's hash; reusing unchanged shard objects
    /// keeps both encoding and retained memory proportional to changed listings.
    public static final class Encoder {
        /**
         * Last encoded book and its tree; the next encode diffs against previous and shares shards
         * from root.
         */
        private MarketBook previous;
        private CompoundTag root;

        /// Returns this encoder's retained snapshot. Callers must copy before storing or
        /// mutating it.
        public CompoundTag encode(MarketBook book, HolderLookup.Provider registries) {
            // Same book object as last time, so the retained tree is returned unchanged.
            if (book == previous) return root;
            CompoundTag next = new CompoundTag();
            next.putInt("version", 1);
            next.putLong("catalog", book.catalog);
            // Shallow copy of the previous listings tree, so unchanged shard compounds are shared
            // with the earlier root instead of being re-encoded.
            CompoundTag entries = previous == null ? new CompoundTag() : shallow(root.getCompound("listings"));
            // On the first call every listing counts as changed; afterwards only the ids returned
            // by SnapshotMap.differences between the last and current listings.
            Set<UUID> changed = previous == null ? book.listings.keySet() : SnapshotMap.differences(previous.listings, book.listings);
            Map<String, CompoundTag> buckets = new HashMap<>();
            for (UUID id : changed) {
                String key = bucket(id);
                // Each touched shard is shallow-copied once, then edited, leaving the shard object
                // inside the previous root untouched.
                CompoundTag group = buckets.computeIfAbsent(key, ignored -> shallow(entries.getCompound(key)));
                MarketListing listing = book.listing(id);
                // A changed id missing from the current book was removed, so its entry is deleted
                // from the shard.
                if (listing == null) group.remove(id.toString());
                else group.put(id.toString(), listing.save(registries));
            }
            buckets.forEach((key, value) -> {
                // Shards left empty are removed from the tree instead of being written empty.
                if (value.isEmpty()) entries.remove(key);
                else entries.put(key, value);
            });
            next.put("listings", entries);
            // Transfers are stored unsharded; reference equality with the last encoded transfers
            // map decides reuse, otherwise every transfer is re-encoded.
            if (previous != null && book.transfers == previous.transfers) {
                next.put("transfers", root.get("transfers"));
            } else {
                CompoundTag ops = new CompoundTag();
                book.transfers.forEach((id, transfer) -> ops.put(id.toString(), transfer.save(registries)));
                next.put("transfers", ops);
            }
            // Both are updated together, since the next call reads shards from root and diffs
            // against previous.
            previous = book;
            return root = next;
        }
    }

    /**
     * Throws IllegalStateException on a wrong version, missing or mistyped sections, a
     * non-compound bucket, a listing under the wrong key or shard, a duplicate listing, or a
     * transfer sharing a player or listing with another.
     */
    public static MarketBook load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.getInt("version") != 1 || !tag.contains("catalog", Tag.TAG_LONG) || !tag.contains("listings", Tag.TAG_COMPOUND) || !tag.contains("transfers", Tag.TAG_COMPOUND))
            throw new IllegalStateException("Invalid marketplace stock data");
        SnapshotMap<UUID, MarketListing> entries = new SnapshotMap<>();
        Map<EconomicOwner, Set<UUID>> owners = new HashMap<>();
        CompoundTag groups = tag.getCompound("listings");
        for (String key : groups.getAllKeys()) {
            if (!groups.contains(key, Tag.TAG_COMPOUND)) throw new IllegalStateException("Invalid marketplace listing bucket");
            for (String id : groups.getCompound(key).getAllKeys()) {
                MarketListing listing = MarketListing.load(groups.getCompound(key).getCompound(id), registries);
                // The key must equal the listing's own id and the shard must equal bucket(id),
                // matching the placement the Encoder writes.
                if (!listing.id().toString().equals(id) || !bucket(listing.id()).equals(key) || entries.putIfAbsent(listing.id(), listing) != null)
                    throw new IllegalStateException("Invalid listing identity");
                owners.computeIfAbsent(listing.seller(), ignored -> new HashSet<>()).add(listing.id());
            }
        }
        SnapshotMap<UUID, MarketTransfer> ops = new SnapshotMap<>();
        SnapshotMap<UUID, UUID> players = new SnapshotMap<>(), locked = new SnapshotMap<>();
        CompoundTag saved = tag.getCompound("transfers");
        for (String id : saved.getAllKeys()) {
            MarketTransfer transfer = MarketTransfer.load(saved.getCompound(id), registries);
            // putIfAbsent on the player and lock indexes enforces the same one transfer per player
            // and per listing rule as update.
            if (!transfer.id().toString().equals(id) || players.putIfAbsent(transfer.player(), transfer.id()) != null || locked.putIfAbsent(transfer.listing(), transfer.id()) != null)
                throw new IllegalStateException("Duplicate market inventory transfer");
            ops.put(transfer.id(), transfer);
        }
        // Per-seller sets are frozen with Set.copyOf, the same form update stores.
        Map<EconomicOwner, Set<UUID>> frozen = new HashMap<>();
        owners.forEach((owner, ids) -> frozen.put(owner, Set.copyOf(ids)));
        if (tag.getLong("catalog") < 0) throw new IllegalStateException("Invalid catalog revision");
        return new MarketBook(entries.freeze(), ops.freeze(), Map.copyOf(frozen), players.freeze(), locked.freeze(), tag.getLong("catalog"));
    }

    /**
     * Shard key: folds the high 16 bits of the UUID hash into the low bits and keeps 8, giving at
     * most 256 unpadded lowercase hex keys; for example h = 0x00010002 gives 0x00010003, masked to
     * 0x03, key "3".
     */
    private static String bucket(UUID id) { int h = id.hashCode(); return Integer.toHexString((h ^ (h >>> 16)) & 0xFF); }

    /**
     * Copies only top-level entries and shares the child tags, which is how the Encoder reuses
     * unchanged shards.
     */
    private static CompoundTag shallow(CompoundTag source) {
        CompoundTag copy = new CompoundTag();
        source.getAllKeys().forEach(key -> copy.put(key, source.get(key)));
        return copy;
    }
}
