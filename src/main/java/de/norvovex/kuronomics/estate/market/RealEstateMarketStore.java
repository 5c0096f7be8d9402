/*
 * Stores real-estate market listings and their purchase settlements as world saved data, and keeps
 * in-memory indexes for lookup by creation reference, by property (active listings only) and by
 * seller, plus a lazily sorted view of active listings. Listings enter through add and change
 * through replace, and each call updates the indexes and records closed listings with the
 * retention history. A settlement is registered with prepareSettlement and then advanced with
 * replaceSettlement. save writes a version 3 tag, and load rebuilds the store from it, rejecting
 * duplicates, mismatched settlements and retired IDs. pruneHistory drops eligible closed listings
 * together with their settlements and index entries.
 */
package de.norvovex.kuronomics.estate.market;

import de.norvovex.kuronomics.economy.data.FinancialHistory;
import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Extends FinancialSavedData, so each mutation must call setDirty for the change to be written
 * back by save.
 */
public final class RealEstateMarketStore extends FinancialSavedData {
    private static final String DATA_NAME = "kuronomics_real_estate_market";
    /**
     * Keyed by listing id in insertion order, and save writes listings in this same order.
     */
    private final Map<UUID, RealEstateListing> listings = new LinkedHashMap<>();
    /**
     * Maps each creation reference to its listing id, so one creation request can produce at most
     * one listing.
     */
    private final Map<UUID, UUID> byCreationReference = new HashMap<>();
    /**
     * Holds only ACTIVE listings; index enforces at most one active listing per property.
     */
    private final Map<String, UUID> activeByProperty = new HashMap<>();
    /**
     * Holds listings of every state. A seller's set is removed only when pruning empties it.
     */
    private final Map<UUID, LinkedHashSet<UUID>> bySeller = new HashMap<>();
    private final LinkedHashSet<UUID> active = new LinkedHashSet<>();
    /**
     * Cache for activeListings; null means it must be rebuilt. index clears it on every add or
     * replace.
     */
    private List<RealEstateListing> sortedActive;
    /**
     * Keyed by listing id, so each listing has at most one settlement.
     */
    private final Map<UUID, PurchaseSettlement> settlements = new LinkedHashMap<>();
    private final FinancialHistory historyRetention = new FinancialHistory();

    /**
     * A listing is pruned only if it is neither ACTIVE nor SETTLEMENT_PENDING, its id is not in
     * lockedOperations, and it has no settlement or one that is COMPLETED or FAILED. Choosing by
     * maximum and age is left to FinancialHistory.prune, which returns the number removed.
     */
    public int pruneHistory(int maximum, long ageMillis, long now, Set<UUID> lockedOperations) {
        int count = historyRetention.prune(listings, maximum, ageMillis, now,
                (id, listing) -> listing.state() != RealEstateListing.State.ACTIVE
                        && listing.state() != RealEstateListing.State.SETTLEMENT_PENDING
                        && !lockedOperations.contains(id)
                        && (settlements.get(id) == null
                        || settlements.get(id).state() == PurchaseState.COMPLETED
                        || settlements.get(id).state() == PurchaseState.FAILED),
                (id, listing) -> {
                    // Retires both the creation reference (with its fingerprint) and the listing
                    // id, so later add or byReference calls run into requireUnretired for them.
                    historyRetention.retire(listing.creationReference(), listing.creationFingerprint());
                    historyRetention.retire(id, "closed-listing");
                    settlements.remove(id);
                    // The active and per-property indexes need no cleanup here, because a closed
                    // listing is never in them.
                    byCreationReference.remove(listing.creationReference());
                    LinkedHashSet<UUID> seller = bySeller.get(listing.sellerId());
                    if (seller != null) {
                        seller.remove(id);
                        if (seller.isEmpty()) bySeller.remove(listing.sellerId());
                    }
                });
        // The store is marked for saving only when at least one listing was removed.
        if (count > 0) setDirty();
        return count;
    }

    enum PurchaseState {
        CREATED, PAYMENT_CAPTURED, PROPERTY_TRANSFERRED, SELLER_PAYOUT_QUEUED,
        ROLLBACK_PENDING, COMPLETED, FAILED
    }

    record PurchaseSettlement(UUID id, UUID requestId, UUID listingId, UUID sellerId, UUID buyerId,
                              long gross, long tax, long net, PurchaseState state, String failureReason,
                              long createdAt, long updatedAt) {
        /**
         * Checks the amounts: gross must be positive and tax plus net must equal it exactly, for
         * example gross 1000, tax 50 and net 950 pass while net 960 fails. addExact throws on
         * overflow instead of wrapping. The reason is stripped and limited to 256 characters, and
         * it must be non-blank exactly in ROLLBACK_PENDING and FAILED.
         */
        PurchaseSettlement {
            Objects.requireNonNull(id); Objects.requireNonNull(requestId);
            Objects.requireNonNull(listingId); Objects.requireNonNull(sellerId);
            Objects.requireNonNull(buyerId); Objects.requireNonNull(state);
            failureReason = Objects.requireNonNull(failureReason).strip();
            boolean failureState = state == PurchaseState.ROLLBACK_PENDING || state == PurchaseState.FAILED;
            if (gross <= 0 || tax < 0 || net < 0 || Math.addExact(tax, net) != gross
                    || createdAt < 0 || updatedAt < createdAt || failureReason.length() > 256
                    || failureState != !failureReason.isBlank()) {
                throw new IllegalArgumentException("Invalid real-estate purchase settlement");
            }
        }
        /**
         * Keeps the ids, amounts and createdAt and turns a null reason into "". The constructor
         * checks still apply, so moving to FAILED without a reason, or to COMPLETED with one,
         * throws.
         */
        PurchaseSettlement progress(PurchaseState next, String reason, long now) {
            return new PurchaseSettlement(id, requestId, listingId, sellerId, buyerId,
                    gross, tax, net, next, reason == null ? "" : reason, createdAt, now);
        }
    }

    /**
     * Throws unless called on the server thread. Otherwise it returns the overworld's stored
     * instance, which is loaded from disk or created empty on first use.
     */
    public static RealEstateMarketStore get(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Real-estate market accessed off server thread");
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RealEstateMarketStore::new, RealEstateMarketStore::load), DATA_NAME);
    }

    /**
     * Parses the saved file through load without installing it, and turns any read or validation
     * failure into an IllegalStateException. If no file exists, it returns without any check.
     */
    public static void validate(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
        if (!Files.exists(file)) return;
        try {
            // The accounter caps the NBT read at 32 MiB. The store's payload sits under the "data"
            // compound of the file.
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(32 * 1024 * 1024L));
            load(root.getCompound("data"), server.registryAccess());
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Real-estate market data is unreadable; restore a backup before starting this world", error);
        }
    }

    RealEstateListing listing(UUID id) { return listings.get(id); }

    /**
     * The retirement check runs before the lookup, so a retired reference never just yields null.
     */
    RealEstateListing byReference(UUID reference) {
        historyRetention.requireUnretired(reference);
        UUID id = byCreationReference.get(reference);
        return id == null ? null : listings.get(id);
    }

    RealEstateListing activeForProperty(String propertyId) {
        UUID id = activeByProperty.get(propertyId);
        return id == null ? null : listings.get(id);
    }

    /**
     * Orders listings newest createdAt first and breaks ties by id. The result is an unmodifiable
     * list from toList, and it is reused until index clears it.
     */
    List<RealEstateListing> activeListings() {
        if (sortedActive == null) {
            sortedActive = active.stream().map(listings::get).filter(Objects::nonNull)
                    .sorted(Comparator.comparingLong(RealEstateListing::createdAt).reversed()
                            .thenComparing(RealEstateListing::id))
                    .toList();
        }
        return sortedActive;
    }

    /**
     * Returns the seller's listings in the order they were indexed, closed ones included. An
     * unknown seller gives an empty list.
     */
    List<RealEstateListing> sellerListings(UUID seller) {
        return bySeller.getOrDefault(seller, new LinkedHashSet<>()).stream().map(listings::get)
                .filter(Objects::nonNull).toList();
    }

    PurchaseSettlement settlement(UUID listingId) { return settlements.get(listingId); }
    /**
     * Returns a snapshot, so callers cannot change the map through it.
     */
    Collection<PurchaseSettlement> settlements() { return List.copyOf(settlements.values()); }

    /**
     * Repeating the call with the same settlement id does nothing, and the stored version is kept
     * even if it has progressed. A different settlement id for the same listing throws.
     */
    void prepareSettlement(PurchaseSettlement settlement) {
        PurchaseSettlement existing = settlements.get(settlement.listingId());
        if (existing != null && !existing.id().equals(settlement.id())) {
            throw new IllegalStateException("Listing already has a purchase settlement");
        }
        if (existing == null) {
            settlements.put(settlement.listingId(), settlement);
            setDirty();
        }
    }

    /**
     * Only a settlement already registered under the same id and listing can be replaced. It is
     * stored as given, with no check that the state change is allowed.
     */
    void replaceSettlement(PurchaseSettlement settlement) {
        PurchaseSettlement existing = settlements.get(settlement.listingId());
        if (existing == null || !existing.id().equals(settlement.id())) {
            throw new IllegalStateException("Unknown purchase settlement");
        }
        settlements.put(settlement.listingId(), settlement);
        setDirty();
    }

    /**
     * Both the listing id and the creation reference must be unretired and unused before anything
     * is stored. A listing that is added already closed is recorded with the retention history
     * straight away.
     */
    void add(RealEstateListing listing) {
        historyRetention.requireUnretired(listing.id());
        historyRetention.requireUnretired(listing.creationReference());
        if (listings.containsKey(listing.id()))
            throw new IllegalArgumentException("Duplicate real-estate listing ID");
        if (byCreationReference.containsKey(listing.creationReference()))
            throw new IllegalArgumentException("Duplicate real-estate listing request");
        listings.put(listing.id(), listing);
        byCreationReference.put(listing.creationReference(), listing.id());
        index(listing);
        if (closed(listing)) historyRetention.record(listing.id());
        setDirty();
    }

    /**
     * The creation reference must match the stored listing. The old version is unindexed before
     * the new one is indexed, so a listing that leaves ACTIVE drops out of the active and
     * per-property indexes.
     */
    void replace(RealEstateListing listing) {
        RealEstateListing old = listings.get(listing.id());
        if (old == null || !old.creationReference().equals(listing.creationReference()))
            throw new IllegalArgumentException("Unknown real-estate listing");
        unindex(old);
        listings.put(listing.id(), listing);
        index(listing);
        setDirty();
        if (closed(listing)) historyRetention.record(listing.id());
    }

    /**
     * ACTIVE and SETTLEMENT_PENDING count as open; every other state counts as closed for
     * retention and pruning.
     */
    private static boolean closed(RealEstateListing listing) {
        return listing.state() != RealEstateListing.State.ACTIVE
                && listing.state() != RealEstateListing.State.SETTLEMENT_PENDING;
    }

    /**
     * Every listing is added to its seller's set, but only ACTIVE ones claim their property. A
     * second active listing id for the same property throws.
     */
    private void index(RealEstateListing listing) {
        sortedActive = null;
        bySeller.computeIfAbsent(listing.sellerId(), ignored -> new LinkedHashSet<>()).add(listing.id());
        if (listing.state() != RealEstateListing.State.ACTIVE) return;
        UUID duplicate = activeByProperty.putIfAbsent(listing.propertyId(), listing.id());
        if (duplicate != null && !duplicate.equals(listing.id()))
            throw new IllegalStateException("A property has multiple active market listings");
        active.add(listing.id());
    }

    /**
     * The two-argument remove frees the property only if it still maps to this listing id.
     */
    private void unindex(RealEstateListing listing) {
        if (listing.state() != RealEstateListing.State.ACTIVE) return;
        active.remove(listing.id());
        activeByProperty.remove(listing.propertyId(), listing.id());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Always writes version 3, which load is the only reader of.
        tag.putInt("version", 3);
        historyRetention.save(tag, "historyRetention");
        ListTag values = new ListTag();
        for (RealEstateListing listing : listings.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("id", listing.id());
            value.putUUID("reference", listing.creationReference());
            value.putString("fingerprint", listing.creationFingerprint());
            value.putString("property", listing.propertyId());
            value.putUUID("seller", listing.sellerId());
            value.putString("name", listing.listingName());
            value.putString("location", listing.location());
            value.putString("description", listing.description());
            value.putLong("price", listing.price());
            value.putString("propertyName", listing.propertyName());
            value.putString("dimension", listing.dimension());
            value.putLong("width", listing.width());
            value.putLong("length", listing.length());
            value.putInt("taxBasisPoints", listing.taxBasisPoints());
            value.putString("state", listing.state().name());
            value.putString("invalidReason", listing.invalidReason());
            value.putLong("revision", listing.revision());
            value.putLong("createdAt", listing.createdAt());
            value.putLong("updatedAt", listing.updatedAt());
            values.add(value);
        }
        tag.put("listings", values);
        ListTag purchaseTags = new ListTag();
        for (PurchaseSettlement settlement : settlements.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("id", settlement.id());
            value.putUUID("request", settlement.requestId());
            value.putUUID("listing", settlement.listingId());
            value.putUUID("seller", settlement.sellerId());
            value.putUUID("buyer", settlement.buyerId());
            value.putLong("gross", settlement.gross());
            value.putLong("tax", settlement.tax());
            value.putLong("net", settlement.net());
            value.putString("state", settlement.state().name());
            value.putString("failure", settlement.failureReason());
            value.putLong("createdAt", settlement.createdAt());
            value.putLong("updatedAt", settlement.updatedAt());
            purchaseTags.add(value);
        }
        tag.put("purchaseSettlements", purchaseTags);
        return tag;
    }

    /**
     * Accepts versions 1 to 3. Tag type 9 is a list and 10 a compound. Version 1 data has no
     * purchaseSettlements list and loads none.
     */
    public static RealEstateMarketStore load(CompoundTag tag, HolderLookup.Provider registries) {
        int version = tag.getInt("version");
        if (version < 1 || version > 3 || !tag.contains("listings", 9)
                || version >= 2 && !tag.contains("purchaseSettlements", 9)) {
            throw new IllegalStateException("Unsupported real-estate market data");
        }
        RealEstateMarketStore store = new RealEstateMarketStore();
        for (Tag raw : tag.getList("listings", 10)) {
            CompoundTag value = (CompoundTag) raw;
            try {
                RealEstateListing listing = new RealEstateListing(value.getUUID("id"), value.getUUID("reference"),
                        value.getString("fingerprint"), value.getString("property"), value.getUUID("seller"),
                        value.getString("name"), value.getString("location"), value.getString("description"),
                        value.getLong("price"), value.getString("propertyName"), value.getString("dimension"),
                        value.getLong("width"), value.getLong("length"), value.getInt("taxBasisPoints"),
                        RealEstateListing.State.valueOf(value.getString("state")), value.getString("invalidReason"),
                        value.getLong("revision"), value.getLong("createdAt"), value.getLong("updatedAt"));
                // putIfAbsent detects duplicate ids and duplicate creation references inside the
                // saved list.
                if (store.listings.putIfAbsent(listing.id(), listing) != null)
                    throw new IllegalStateException("Duplicate real-estate listing ID");
                if (store.byCreationReference.putIfAbsent(listing.creationReference(), listing.id()) != null)
                    throw new IllegalStateException("Duplicate real-estate listing request");
                // Rebuilds the derived indexes, which also rejects two ACTIVE listings for one
                // property.
                store.index(listing);
            } catch (RuntimeException error) {
                throw new IllegalStateException("Invalid real-estate listing", error);
            }
        }
        if (version >= 2) for (Tag raw : tag.getList("purchaseSettlements", 10)) {
            CompoundTag value = (CompoundTag) raw;
            try {
                PurchaseSettlement settlement = new PurchaseSettlement(value.getUUID("id"),
                        value.getUUID("request"), value.getUUID("listing"), value.getUUID("seller"),
                        value.getUUID("buyer"), value.getLong("gross"), value.getLong("tax"),
                        value.getLong("net"), PurchaseState.valueOf(value.getString("state")),
                        value.getString("failure"), value.getLong("createdAt"), value.getLong("updatedAt"));
                // A settlement must point at a loaded listing with the same seller, and only one
                // settlement is allowed per listing.
                RealEstateListing listing = store.listings.get(settlement.listingId());
                if (listing == null || !listing.sellerId().equals(settlement.sellerId())
                        || store.settlements.putIfAbsent(settlement.listingId(), settlement) != null) {
                    throw new IllegalStateException("Purchase settlement does not match its listing");
                }
            } catch (RuntimeException error) {
                throw new IllegalStateException("Invalid real-estate purchase settlement", error);
            }
        }
        // Passes the ids of closed listings and whether the tag carries version 3 history data.
        store.historyRetention.load(tag, "historyRetention", store.listings.values().stream()
                .filter(RealEstateMarketStore::closed).map(RealEstateListing::id).toList(), version >= 3);
        // No listing still stored may have a retired id or creation reference.
        for (RealEstateListing listing : store.listings.values()) {
            store.historyRetention.requireUnretired(listing.id());
            store.historyRetention.requireUnretired(listing.creationReference());
        }
        // Data older than version 3 is marked dirty so that it is rewritten in the current format.
        store.setDirty(tag.getInt("version") < 3);
        return store;
    }
}
