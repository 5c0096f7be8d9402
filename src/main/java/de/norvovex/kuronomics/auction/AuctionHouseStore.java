/*
 * Keeps the auction house's persistent state as one saved-data entry in the overworld: live
 * auctions, in-progress journals for item listings, property listings and bids, records of
 * completed actions, one settlement per auction, and result history windows. Each journal runs the
 * same cycle: prepare records an entry by reference and is idempotent, the plain setter stores its
 * progress flags, and complete turns a settled entry into a CompletedAction and removes it from
 * the journal. Every mutator calls setDirty so the world saves the change. Mutators that touch
 * auctions or history also clear the cached deadline and ordering values. save writes format
 * version 11, and load accepts versions 1 to 11, rejects the whole file if any entry is bad, and
 * marks older formats dirty so they are rewritten.
 */
package de.norvovex.kuronomics.auction;

import de.norvovex.kuronomics.economy.data.FinancialHistory;
import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The maps have no locking, and get refuses off-thread access, so every caller must obtain the
 * store through get while on the server thread.
 */
public final class AuctionHouseStore extends FinancialSavedData {
   /**
    * Name of the saved-data entry; validate builds the file path data/kuronomics_auctions.dat from
    * it, so the two must stay in step.
    */
   private static final String DATA_NAME = "kuronomics_auctions";
   /**
    * Live auctions keyed by auction id; insertion order is kept so save writes them in a stable
    * order.
    */
   private final Map<UUID, Auction> auctions = new LinkedHashMap();
   /**
    * Unsettled item-listing journal entries keyed by operation reference; settled ones move to
    * completedActions.
    */
   private final Map<UUID, Listing> listings = new LinkedHashMap();
   private final Map<UUID, PropertyListing> propertyListings = new LinkedHashMap();
   /**
    * Unsettled bid journal entries keyed by operation reference.
    */
   private final Map<UUID, Bid> bids = new LinkedHashMap();
   /**
    * Finished journal operations keyed by the reference they were prepared under, kept so a
    * repeated request with that reference can be recognised.
    */
   private final Map<UUID, CompletedAction> completedActions = new LinkedHashMap();
   /**
    * Tracks retired references for completedActions; pruneHistory retires pruned entries here and
    * every prepare checks it first.
    */
   private final FinancialHistory historyRetention = new FinancialHistory();
   /**
    * Keyed by auction id, not by settlement id, which limits each auction to one settlement at a
    * time.
    */
   private final Map<UUID, Settlement> settlements = new LinkedHashMap();
   /**
    * Result window per finished auction, keyed by auction id; trimHistory decides which of these
    * and their auctions to keep.
    */
   private final Map<UUID, HistoryWindow> history = new LinkedHashMap();
   /**
    * Filled only while load runs and cleared before load returns.
    */
   private final Set<UUID> expiredHistory = new LinkedHashSet();
   /**
    * Cached minimum deadline; -1 means stale and makes nextDeadline recompute it on the next read.
    */
   private long nextDeadline = -1L;
   /**
    * Same cache as nextDeadline, but covering only auctions whose asset is not a property.
    */
   private long nextItemDeadline = -1L;
   /**
    * Cached sorted view for auctions(); null means stale.
    */
   private List<Auction> orderedAuctions;

   /**
    * Returns how many completed actions were pruned, so the caller can report it; maximum,
    * ageMillis and now are passed through unchanged.
    */
   public int pruneHistory(int maximum, long ageMillis, long now) {
      // The first lambda lets an action be pruned only when its auction is gone from both auctions
      // and settlements, so records for a running or unsettled auction stay. The second lambda
      // retires the pruned reference together with its fingerprint.
      int count = historyRetention.prune(completedActions, maximum, ageMillis, now, (id, value) -> !auctions.containsKey(value.auctionId()) && !settlements.containsKey(value.auctionId()), (id, value) -> historyRetention.retire(id, value.fingerprint()));
      // The store is marked dirty only when something was removed, so an idle prune does not force
      // a save.
      if (count > 0) {
         setDirty();
      }

      return count;
   }

   /**
    * Gathers every financial reference id that the store still points at, for auctions,
    * settlements and pending bids. Because the result is a set, an id reached twice (for example,
    * a highest bidder who is also a participant) appears once.
    */
   public Set<UUID> financialReferences() {
      Set<UUID> result = new HashSet();

      for(Auction auction : auctions.values()) {
         // Each auction contributes its settlement reference whether or not a Settlement record
         // exists yet.
         result.add(AuctionHouseService.settlementReference(auction.id()));

         for(UUID player : auction.participants()) {
            result.add(AuctionHouseService.reservationReference(auction.id(), player));
         }

         // The highest bidder is added separately, so their reservation is covered even if they
         // are not in participants.
         if (auction.highestBidderId() != null) {
            result.add(AuctionHouseService.reservationReference(auction.id(), auction.highestBidderId()));
         }
      }

      for(Settlement value : settlements.values()) {
         result.add(value.id());
         // Settlements without a winner carry a null reservation, as the Settlement constructor
         // enforces, so only non-null ones are added.
         if (value.reservationReference() != null) {
            result.add(value.reservationReference());
         }
      }

      for(Bid value : bids.values()) {
         result.add(AuctionHouseService.reservationReference(value.auctionId(), value.bidderId()));
         // An unsettled bid may still need to release the outbid bidder's reservation, so that
         // bidder's reference is kept as well.
         if (value.previousBidderId() != null) {
            result.add(AuctionHouseService.reservationReference(value.auctionId(), value.previousBidderId()));
         }
      }

      return result;
   }

   /**
    * Returns the single store for the server, loading it from disk on first use or creating an
    * empty one if no data exists.
    */
   public static AuctionHouseStore get(MinecraftServer server) {
      // Checked first, because none of the maps or caches can be used safely from another thread.
      if (!server.isSameThread()) {
         throw new IllegalStateException("Auction house accessed off server thread");
      } else {
         return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(AuctionHouseStore::new, AuctionHouseStore::load), DATA_NAME);
      }
   }

   /**
    * Reads the saved file into a temporary store only to prove that it parses; the result is
    * discarded. A missing file is accepted, since a new world has none.
    */
   public static void validate(MinecraftServer server) {
      Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
      if (Files.exists(file)) {
         try {
            // 67108864 is the byte quota given to NbtAccounter, which is 64 MiB. The payload sits
            // under the "data" compound, which is where SavedData files keep their content.
            load(NbtIo.readCompressed(file, NbtAccounter.create(67108864L)).getCompound("data"), server.registryAccess());
         } catch (IOException | RuntimeException error) {
            // I/O errors and every parse failure thrown by load are turned into one
            // startup-blocking exception, with the cause attached.
            throw new IllegalStateException("Auction data is unreadable; restore a backup before starting this world", error);
         }
      }
   }

   Auction auction(UUID id) {
      return auctions.get(id);
   }

   /**
    * Returns the auctions sorted by deadline, with ties broken by id so the order is
    * deterministic. The list is immutable and cached until a mutator sets it to null. Example:
    * deadlines 200, 100 and 100 with ids B, C and A give A(100), C(100), B(200).
    */
   Collection<Auction> auctions() {
      if (orderedAuctions == null) {
         orderedAuctions = auctions.values().stream().sorted(Comparator.comparingLong(Auction::deadline).thenComparing(Auction::id)).toList();
      }

      return orderedAuctions;
   }

   Listing listing(UUID reference) {
      return listings.get(reference);
   }

   /**
    * The listing, bid, settlement and history accessors all return List.copyOf snapshots, so
    * callers may change the store while they iterate.
    */
   Collection<Listing> listings() {
      return List.copyOf(listings.values());
   }

   PropertyListing propertyListing(UUID reference) {
      return propertyListings.get(reference);
   }

   Collection<PropertyListing> propertyListings() {
      return List.copyOf(propertyListings.values());
   }

   Bid bid(UUID reference) {
      return bids.get(reference);
   }

   Collection<Bid> bids() {
      return List.copyOf(bids.values());
   }

   /**
    * The reference is checked against historyRetention before the lookup, so a retired reference
    * is not simply reported as absent.
    */
   CompletedAction completedAction(UUID reference) {
      historyRetention.requireUnretired(reference);
      return completedActions.get(reference);
   }

   Settlement settlement(UUID auctionId) {
      return settlements.get(auctionId);
   }

   Collection<Settlement> settlements() {
      return List.copyOf(settlements.values());
   }

   HistoryWindow history(UUID auctionId) {
      return history.get(auctionId);
   }

   Collection<HistoryWindow> history() {
      return List.copyOf(history.values());
   }

   /**
    * Lazily computes the earliest time at which a tick must act. For an ACTIVE auction that is its
    * bidding deadline; for AWAITING_PAYMENT it is its paymentDeadline; other states are ignored.
    * Example: one active auction ending at 500 and one awaiting payment due at 300 give 300. With
    * no such auction the result is Long.MAX_VALUE, which is also non-negative and is cached the
    * same way.
    */
   long nextDeadline() {
      if (nextDeadline < 0L) {
         nextDeadline = auctions.values().stream().filter((a) -> a.state() == Auction.State.ACTIVE || a.state() == Auction.State.AWAITING_PAYMENT).mapToLong((a) -> a.state() == Auction.State.ACTIVE ? a.deadline() : a.paymentDeadline()).min().orElse(Long.MAX_VALUE);
      }

      return nextDeadline;
   }

   /**
    * Same rule as nextDeadline, but auctions whose asset is a PropertyAsset are skipped. Example:
    * a property auction due at 100 and an item auction due at 400 give 400 here and 100 from
    * nextDeadline.
    */
   long nextDeadlineWithoutProperties() {
      if (nextItemDeadline < 0L) {
         nextItemDeadline = auctions.values().stream().filter((a) -> !(a.asset() instanceof AuctionAsset.PropertyAsset) && (a.state() == Auction.State.ACTIVE || a.state() == Auction.State.AWAITING_PAYMENT)).mapToLong((a) -> a.state() == Auction.State.ACTIVE ? a.deadline() : a.paymentDeadline()).min().orElse(Long.MAX_VALUE);
      }

      return nextItemDeadline;
   }

   /**
    * Records a new listing journal entry idempotently. Replaying the same reference with the same
    * fingerprint leaves the stored entry and its progress untouched. The same reference with a
    * different fingerprint throws, so one request id cannot start two different auctions.
    */
   void prepare(Listing listing) {
      historyRetention.requireUnretired(listing.reference());
      Listing old = listings.get(listing.reference());
      if (old != null && !old.fingerprint().equals(listing.fingerprint())) {
         throw new IllegalArgumentException("Listing reference was already used for another auction");
      } else {
         if (old == null) {
            listings.put(listing.reference(), listing);
            setDirty();
         }

      }
   }

   /**
    * Unlike prepare, this overwrites without comparing fingerprints, so it is the way to store a
    * progress update for a reference that was already prepared.
    */
   void listing(Listing listing) {
      listings.put(listing.reference(), listing);
      setDirty();
   }

   void prepare(PropertyListing listing) {
      historyRetention.requireUnretired(listing.reference());
      PropertyListing old = propertyListings.get(listing.reference());
      if (old != null && !old.fingerprint().equals(listing.fingerprint())) {
         throw new IllegalArgumentException("Listing reference was already used for another auction");
      } else {
         if (old == null) {
            propertyListings.put(listing.reference(), listing);
            setDirty();
         }

      }
   }

   void propertyListing(PropertyListing listing) {
      propertyListings.put(listing.reference(), listing);
      setDirty();
   }

   /**
    * Same idempotent rule as prepare(Listing), applied to bid references.
    */
   void prepare(Bid bid) {
      historyRetention.requireUnretired(bid.reference());
      Bid old = bids.get(bid.reference());
      if (old != null && !old.fingerprint().equals(bid.fingerprint())) {
         throw new IllegalArgumentException("Bid reference was already used for another auction operation");
      } else {
         if (old == null) {
            bids.put(bid.reference(), bid);
            setDirty();
         }

      }
   }

   void bid(Bid bid) {
      bids.put(bid.reference(), bid);
      setDirty();
   }

   /**
    * Only a settled listing may be completed. The CompletedAction is recorded before the journal
    * entry is removed, so if the record conflicts and throws, the unsettled journal entry is still
    * in place.
    */
   void complete(Listing listing) {
      if (!listing.settled()) {
         throw new IllegalArgumentException("Auction listing is not settled");
      } else {
         // The recorded amount is the listing fee, not the bid or sale amount.
         complete(listing.reference(), new CompletedAction(AuctionHouseStore.ActionType.ITEM_LISTING, listing.fingerprint(), listing.auctionId(), listing.sellerId(), listing.fee()));
         listings.remove(listing.reference());
         setDirty();
      }
   }

   void complete(PropertyListing listing) {
      if (!listing.settled()) {
         throw new IllegalArgumentException("Property auction listing is not settled");
      } else {
         complete(listing.reference(), new CompletedAction(AuctionHouseStore.ActionType.PROPERTY_LISTING, listing.fingerprint(), listing.auctionId(), listing.sellerId(), listing.fee()));
         propertyListings.remove(listing.reference());
         setDirty();
      }
   }

   void complete(Bid bid) {
      if (!bid.settled()) {
         throw new IllegalArgumentException("Auction bid is not settled");
      } else {
         // For bids, the recorded amount is the bid amount.
         complete(bid.reference(), new CompletedAction(AuctionHouseStore.ActionType.BID, bid.fingerprint(), bid.auctionId(), bid.bidderId(), bid.amount()));
         bids.remove(bid.reference());
         setDirty();
      }
   }

   /**
    * Shared by all three complete overloads and by load. An existing record equal to the new one
    * is accepted, which makes completion repeatable; a different record under the same reference
    * throws.
    */
   private void complete(UUID reference, CompletedAction value) {
      historyRetention.record(reference);
      CompletedAction old = completedActions.putIfAbsent(reference, value);
      if (old != null && !old.equals(value)) {
         throw new IllegalStateException("Conflicting completed auction action");
      }
   }

   /**
    * Inserts the auction's settlement once. A second call with the same settlement id is a no-op
    * even if other fields differ, because putIfAbsent keeps the stored value; use settlement() to
    * change it. A different id for the same auction throws.
    */
   void prepare(Settlement settlement) {
      Settlement old = settlements.putIfAbsent(settlement.auctionId(), settlement);
      if (old != null && !old.id().equals(settlement.id())) {
         throw new IllegalArgumentException("Auction already has another settlement");
      } else {
         if (old == null) {
            setDirty();
         }

      }
   }

   /**
    * Replaces a settlement that already exists; it refuses to create one, so prepare must run
    * first.
    */
   void settlement(Settlement settlement) {
      if (!settlements.containsKey(settlement.auctionId())) {
         throw new IllegalArgumentException("Unknown auction settlement");
      } else {
         settlements.put(settlement.auctionId(), settlement);
         setDirty();
      }
   }

   /**
    * Removes the auction's settlement. An auction with no settlement is ignored, and only a real
    * removal marks the store dirty.
    */
   void finishSettlement(UUID auctionId) {
      if (settlements.remove(auctionId) != null) {
         setDirty();
      }

   }

   /**
    * Adds an auction's result window once. An identical window is a no-op and a different one
    * throws. Ids listed in expiredHistory are silently ignored.
    */
   void history(HistoryWindow window) {
      if (!expiredHistory.contains(window.auctionId())) {
         HistoryWindow old = history.putIfAbsent(window.auctionId(), window);
         if (old != null && !old.equals(window)) {
            throw new IllegalArgumentException("Auction history already has another result window");
         } else {
            if (old == null) {
               // Clears every cache, so the next read recomputes the deadlines and the ordering.
               nextDeadline = -1L;
               nextItemDeadline = -1L;
               orderedAuctions = null;
               setDirty();
            }

         }
      }
   }

   Set<UUID> expireHistory(long now) {
      return Set.of();
   }

   /**
    * Keeps, for each player, only the maximumPerPlayer newest history windows of auctions they
    * sold or took part in. A window survives if it is among the newest for any one player. Windows
    * whose auction is missing have no player and are dropped. Example: with a maximum of 2 and a
    * player whose windows ended at 30, 20 and 10, the window ending at 10 is removed unless
    * another player keeps it or it still has a settlement. Values below 1 do nothing.
    */
   void trimHistory(int maximumPerPlayer) {
      if (maximumPerPlayer >= 1 && !history.isEmpty()) {
         Map<UUID, List<HistoryWindow>> perPlayer = new HashMap();

         for(HistoryWindow window : history.values()) {
            Auction auction = auctions.get(window.auctionId());
            if (auction != null) {
               perPlayer.computeIfAbsent(auction.sellerId(), (ignored) -> new ArrayList()).add(window);

               for(UUID participant : auction.participants()) {
                  perPlayer.computeIfAbsent(participant, (ignored) -> new ArrayList()).add(window);
               }
            }
         }

         Set<UUID> retained = new HashSet();
         // Newest first by endedAt; ties are broken by auction id, so the result does not depend
         // on map iteration order.
         Comparator<HistoryWindow> newest = Comparator.comparingLong(HistoryWindow::endedAt).reversed().thenComparing(HistoryWindow::auctionId);

         for(List<HistoryWindow> windows : perPlayer.values()) {
            windows.sort(newest);
            windows.stream().limit((long)maximumPerPlayer).map(HistoryWindow::auctionId).forEach(retained::add);
         }

         Set<UUID> removed = new HashSet(history.keySet());
         removed.removeAll(retained);
         // An auction with a settlement still open is never trimmed, whatever its age.
         removed.removeAll(settlements.keySet());
         if (!removed.isEmpty()) {
            // Trimming removes the auction record as well as its window, so a trimmed auction
            // disappears from auctions() and from every lookup.
            removed.forEach((id) -> {
               history.remove(id);
               auctions.remove(id);
               settlements.remove(id);
            });
            nextDeadline = -1L;
            nextItemDeadline = -1L;
            orderedAuctions = null;
            setDirty();
         }
      }
   }

   /**
    * Adding the same auction again is accepted when it is equal to the stored one, and the caches
    * are still cleared. A different auction under an existing id throws.
    */
   void create(Auction auction) {
      Auction old = auctions.putIfAbsent(auction.id(), auction);
      if (old != null && !old.equals(auction)) {
         throw new IllegalArgumentException("Duplicate auction ID");
      } else {
         nextDeadline = -1L;
         nextItemDeadline = -1L;
         orderedAuctions = null;
         setDirty();
      }
   }

   /**
    * Used for every state change to an auction. The id must already exist, and the deadline and
    * ordering caches are cleared because the deadline, state or payment deadline may have changed.
    */
   void replace(Auction auction) {
      if (!auctions.containsKey(auction.id())) {
         throw new IllegalArgumentException("Unknown auction");
      } else {
         auctions.put(auction.id(), auction);
         nextDeadline = -1L;
         nextItemDeadline = -1L;
         orderedAuctions = null;
         setDirty();
      }
   }

   @Override
   public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
      // Version 11 is the newest format that load accepts; raise both together when fields are
      // added.
      tag.putInt("version", 11);
      historyRetention.save(tag, "historyRetention");
      ListTag values = new ListTag();

      for(Auction auction : auctions.values()) {
         values.add(writeAuction(auction, registries));
      }

      tag.put("auctions", values);
      ListTag journal = new ListTag();

      // Only unsettled journal entries are here at save time, because complete removes settled
      // ones. load still accepts the settled flag and completes such entries.
      for(Listing listing : listings.values()) {
         CompoundTag value = new CompoundTag();
         value.putUUID("reference", listing.reference());
         value.putString("fingerprint", listing.fingerprint());
         value.putUUID("auction", listing.auctionId());
         value.putUUID("seller", listing.sellerId());
         value.put("item", listing.item().save(registries));
         value.putLong("startingBid", listing.startingBid());
         value.putLong("minimumIncrease", listing.minimumIncrease());
         value.putLong("fee", listing.fee());
         value.putInt("saleTaxBasisPoints", listing.saleTaxBasisPoints());
         value.putLong("createdAt", listing.createdAt());
         value.putLong("deadline", listing.deadline());
         value.putBoolean("feePaid", listing.feePaid());
         value.putBoolean("itemRemoved", listing.itemRemoved());
         value.putBoolean("auctionCreated", listing.auctionCreated());
         value.putBoolean("settled", listing.settled());
         journal.add(value);
      }

      tag.put("listings", journal);
      ListTag propertyJournal = new ListTag();

      for(PropertyListing listing : propertyListings.values()) {
         CompoundTag value = new CompoundTag();
         value.putUUID("reference", listing.reference());
         value.putString("fingerprint", listing.fingerprint());
         value.putUUID("auction", listing.auctionId());
         value.putUUID("seller", listing.sellerId());
         value.putString("property", listing.propertyId());
         value.putString("dimension", listing.dimension());
         value.putString("region", listing.region());
         value.putLong("startingBid", listing.startingBid());
         value.putLong("minimumIncrease", listing.minimumIncrease());
         value.putLong("fee", listing.fee());
         value.putInt("saleTaxBasisPoints", listing.saleTaxBasisPoints());
         value.putLong("createdAt", listing.createdAt());
         value.putLong("deadline", listing.deadline());
         value.putBoolean("propertyLocked", listing.propertyLocked());
         value.putBoolean("feePaid", listing.feePaid());
         value.putBoolean("auctionCreated", listing.auctionCreated());
         value.putBoolean("settled", listing.settled());
         propertyJournal.add(value);
      }

      tag.put("propertyListings", propertyJournal);
      ListTag bidTags = new ListTag();

      for(Bid bid : bids.values()) {
         CompoundTag value = new CompoundTag();
         value.putUUID("reference", bid.reference());
         value.putString("fingerprint", bid.fingerprint());
         value.putUUID("auction", bid.auctionId());
         value.putUUID("bidder", bid.bidderId());
         value.putLong("amount", bid.amount());
         value.putLong("expectedRevision", bid.expectedRevision());
         // Optional UUIDs are written only when present; load reads them back with hasUUID and
         // uses null otherwise.
         if (bid.previousBidderId() != null) {
            value.putUUID("previousBidder", bid.previousBidderId());
         }

         value.putLong("previousBid", bid.previousBid());
         value.putBoolean("reservationApplied", bid.reservationApplied());
         value.putBoolean("auctionApplied", bid.auctionApplied());
         value.putBoolean("notified", bid.notified());
         value.putBoolean("settled", bid.settled());
         value.putLong("createdAt", bid.createdAt());
         bidTags.add(value);
      }

      tag.put("bids", bidTags);
      ListTag completedActionTags = new ListTag();
      // Stored keyed by the original operation reference, so an entry can be matched again after a
      // reload.
      this.completedActions.forEach((reference, action) -> {
         CompoundTag value = new CompoundTag();
         value.putUUID("reference", reference);
         value.putString("type", action.type().name());
         value.putString("fingerprint", action.fingerprint());
         value.putUUID("auction", action.auctionId());
         value.putUUID("actor", action.actorId());
         value.putLong("amount", action.amount());
         completedActionTags.add(value);
      });
      tag.put("completedActions", completedActionTags);
      ListTag settlementTags = new ListTag();

      for(Settlement settlement : settlements.values()) {
         CompoundTag value = new CompoundTag();
         value.putUUID("id", settlement.id());
         value.putUUID("auction", settlement.auctionId());
         value.putUUID("seller", settlement.sellerId());
         if (settlement.winnerId() != null) {
            value.putUUID("winner", settlement.winnerId());
         }

         value.putLong("amount", settlement.amount());
         value.putInt("saleTaxBasisPoints", settlement.saleTaxBasisPoints());
         value.putLong("saleTax", settlement.saleTax());
         value.putLong("sellerNet", settlement.sellerNet());
         if (settlement.reservationReference() != null) {
            value.putUUID("reservation", settlement.reservationReference());
         }

         value.putString("state", settlement.state().name());
         value.putBoolean("chargeRegistered", settlement.chargeRegistered());
         value.putBoolean("sellerCredited", settlement.sellerCredited());
         value.putBoolean("claimPrepared", settlement.claimPrepared());
         value.putBoolean("sellerNotified", settlement.sellerNotified());
         value.putBoolean("winnerNotified", settlement.winnerNotified());
         value.putBoolean("awaitingSellerNotified", settlement.awaitingSellerNotified());
         value.putBoolean("awaitingWinnerNotified", settlement.awaitingWinnerNotified());
         value.putBoolean("returnNotified", settlement.returnNotified());
         value.putBoolean("claimNotified", settlement.claimNotified());
         value.putLong("createdAt", settlement.createdAt());
         settlementTags.add(value);
      }

      tag.put("settlements", settlementTags);
      ListTag historyTags = new ListTag();

      for(HistoryWindow window : history.values()) {
         CompoundTag value = new CompoundTag();
         value.putUUID("auction", window.auctionId());
         value.putLong("endedAt", window.endedAt());
         value.putLong("expiresAt", window.expiresAt());
         historyTags.add(value);
      }

      tag.put("history", historyTags);
      ListTag expiredHistoryTags = new ListTag();
      // Written as int-array UUID tags, which load reads with TAG_INT_ARRAY.
      expiredHistory.forEach((id) -> expiredHistoryTags.add(NbtUtils.createUUID(id)));
      tag.put("expiredHistory", expiredHistoryTags);
      return tag;
   }

   /**
    * Writes one auction. The asset type name picks which asset fields follow: an item stack for
    * ITEM, and property id, dimension and region for PROPERTY.
    */
   private static CompoundTag writeAuction(Auction auction, HolderLookup.Provider registries) {
      CompoundTag value = new CompoundTag();
      value.putUUID("id", auction.id());
      value.putUUID("seller", auction.sellerId());
      value.putString("assetType", auction.asset().type().name());
      if (auction.asset() instanceof AuctionAsset.ItemAsset item) {
         value.put("item", item.stack().save(registries));
      } else if (auction.asset() instanceof AuctionAsset.PropertyAsset property) {
         value.putString("property", property.propertyId());
         value.putString("dimension", property.dimension());
         value.putString("region", property.regionKey());
      }

      value.putLong("startingBid", auction.startingBid());
      value.putLong("minimumIncrease", auction.minimumIncrease());
      value.putInt("saleTaxBasisPoints", auction.saleTaxBasisPoints());
      if (auction.highestBidderId() != null) {
         value.putUUID("highestBidder", auction.highestBidderId());
      }

      value.putLong("highestBid", auction.highestBid());
      value.putLong("createdAt", auction.createdAt());
      value.putLong("deadline", auction.deadline());
      value.putString("state", auction.state().name());
      ListTag participants = new ListTag();

      for(UUID id : auction.participants()) {
         participants.add(NbtUtils.createUUID(id));
      }

      value.put("participants", participants);
      value.putLong("revision", auction.revision());
      value.putLong("paymentDeadline", auction.paymentDeadline());
      return value;
   }

   /**
    * Rebuilds the store from NBT. Every section is parsed entry by entry, and any RuntimeException
    * is rethrown with a section-specific message, so a single bad entry rejects the whole file
    * instead of silently dropping data.
    */
   public static AuctionHouseStore load(CompoundTag tag, HolderLookup.Provider registries) {
      int version = tag.getInt("version");
      // Each list is required only from the version that introduced it. Example: a version 4 tag
      // must have auctions, listings, bids and settlements, but history, expiredHistory,
      // propertyListings and completedActions are optional.
      if (version >= 1 && version <= 11 && tag.contains("auctions", Tag.TAG_LIST) && tag.contains("listings", Tag.TAG_LIST) && (version < 2 || tag.contains("bids", Tag.TAG_LIST)) && (version < 3 || tag.contains("settlements", Tag.TAG_LIST)) && (version < 5 || tag.contains("history", Tag.TAG_LIST)) && (version < 6 || tag.contains("expiredHistory", Tag.TAG_LIST)) && (version < 7 || tag.contains("propertyListings", Tag.TAG_LIST)) && (version < 8 || tag.contains("completedActions", Tag.TAG_LIST))) {
         AuctionHouseStore store = new AuctionHouseStore();

         for(Tag base : tag.getList("auctions", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag)base;

            try {
               AuctionAsset asset = switch (AuctionAsset.Type.valueOf(value.getString("assetType"))) {
                  case ITEM -> new AuctionAsset.ItemAsset(ItemStack.parse(registries, value.get("item")).orElseThrow());
                  // Before version 9 a property had no stored id, so one is derived as dimension +
                  // "|" + region; for example, dimension "a" with region "b" gives "a|b".
                  case PROPERTY -> new AuctionAsset.PropertyAsset(version >= 9 ? value.getString("property") : value.getString("dimension") + "|" + value.getString("region"), value.getString("dimension"), value.getString("region"));
                  default -> throw new MatchException(null, null);
               };
               Set<UUID> participants = new LinkedHashSet();

               for(Tag id : value.getList("participants", Tag.TAG_INT_ARRAY)) {
                  participants.add(NbtUtils.loadUUID(id));
               }

               // Before version 10 there was no sale tax, so saleTaxBasisPoints defaults to 0; a
               // missing highestBidder tag loads as null.
               Auction auction = new Auction(value.getUUID("id"), value.getUUID("seller"), asset, value.getLong("startingBid"), value.getLong("minimumIncrease"), version >= 10 ? value.getInt("saleTaxBasisPoints") : 0, value.hasUUID("highestBidder") ? value.getUUID("highestBidder") : null, value.getLong("highestBid"), value.getLong("createdAt"), value.getLong("deadline"), Auction.State.valueOf(value.getString("state")), participants, value.getLong("revision"), value.getLong("paymentDeadline"));
               // Duplicate auction ids in the file are an error here, unlike create, which
               // tolerates an equal repeat.
               if (store.auctions.putIfAbsent(auction.id(), auction) != null) {
                  throw new IllegalStateException("Duplicate auction");
               }
            } catch (RuntimeException error) {
               throw new IllegalStateException("Invalid auction entry", error);
            }
         }

         for(Tag base : tag.getList("listings", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag)base;

            try {
               Listing listing = new Listing(value.getUUID("reference"), value.getString("fingerprint"), value.getUUID("auction"), value.getUUID("seller"), ItemStack.parse(registries, value.get("item")).orElseThrow(), value.getLong("startingBid"), value.getLong("minimumIncrease"), value.getLong("fee"), version >= 10 ? value.getInt("saleTaxBasisPoints") : 0, value.getLong("createdAt"), value.getLong("deadline"), value.getBoolean("feePaid"), value.getBoolean("itemRemoved"), value.getBoolean("auctionCreated"), value.getBoolean("settled"));
               // A settled journal entry found on disk is converted into a CompletedAction instead
               // of being kept as pending.
               if (listing.settled()) {
                  store.complete(listing);
               } else if (store.listings.putIfAbsent(listing.reference(), listing) != null) {
                  throw new IllegalStateException("Duplicate listing transaction");
               }
            } catch (RuntimeException error) {
               throw new IllegalStateException("Invalid auction listing journal", error);
            }
         }

         if (version >= 7) {
            for(Tag base : tag.getList("propertyListings", Tag.TAG_COMPOUND)) {
               CompoundTag value = (CompoundTag)base;

               try {
                  PropertyListing listing = new PropertyListing(value.getUUID("reference"), value.getString("fingerprint"), value.getUUID("auction"), value.getUUID("seller"), value.getString("property"), value.getString("dimension"), value.getString("region"), value.getLong("startingBid"), value.getLong("minimumIncrease"), value.getLong("fee"), version >= 10 ? value.getInt("saleTaxBasisPoints") : 0, value.getLong("createdAt"), value.getLong("deadline"), value.getBoolean("propertyLocked"), value.getBoolean("feePaid"), value.getBoolean("auctionCreated"), value.getBoolean("settled"));
                  if (listing.settled()) {
                     store.complete(listing);
                  } else if (store.propertyListings.putIfAbsent(listing.reference(), listing) != null) {
                     throw new IllegalStateException("Duplicate property listing transaction");
                  }
               } catch (RuntimeException error) {
                  throw new IllegalStateException("Invalid property auction listing journal", error);
               }
            }
         }

         if (version >= 2) {
            for(Tag base : tag.getList("bids", Tag.TAG_COMPOUND)) {
               CompoundTag value = (CompoundTag)base;

               try {
                  Bid bid = new Bid(value.getUUID("reference"), value.getString("fingerprint"), value.getUUID("auction"), value.getUUID("bidder"), value.getLong("amount"), value.getLong("expectedRevision"), value.hasUUID("previousBidder") ? value.getUUID("previousBidder") : null, value.getLong("previousBid"), value.getBoolean("reservationApplied"), value.getBoolean("auctionApplied"), value.getBoolean("notified"), value.getBoolean("settled"), value.getLong("createdAt"));
                  if (bid.settled()) {
                     store.complete(bid);
                  } else if (store.bids.putIfAbsent(bid.reference(), bid) != null) {
                     throw new IllegalStateException("Duplicate auction bid transaction");
                  }
               } catch (RuntimeException error) {
                  throw new IllegalStateException("Invalid auction bid journal", error);
               }
            }
         }

         // Loaded after the journals, so a record that also came from a settled journal entry is
         // accepted only if both are equal.
         if (version >= 8) {
            for(Tag base : tag.getList("completedActions", Tag.TAG_COMPOUND)) {
               CompoundTag value = (CompoundTag)base;

               try {
                  UUID reference = value.getUUID("reference");
                  CompletedAction action = new CompletedAction(AuctionHouseStore.ActionType.valueOf(value.getString("type")), value.getString("fingerprint"), value.getUUID("auction"), value.getUUID("actor"), value.getLong("amount"));
                  CompletedAction old = store.completedActions.putIfAbsent(reference, action);
                  if (old != null && !old.equals(action)) {
                     throw new IllegalStateException("Duplicate completed auction action");
                  }
               } catch (RuntimeException error) {
                  throw new IllegalStateException("Invalid completed auction action", error);
               }
            }
         }

         if (version >= 3) {
            for(Tag base : tag.getList("settlements", Tag.TAG_COMPOUND)) {
               CompoundTag value = (CompoundTag)base;

               try {
                  long amount = value.getLong("amount");
                  // Before version 10, saleTax is 0 and sellerNet equals amount, which keeps the
                  // constructor's rule saleTax + sellerNet == amount. The notice flags added in
                  // versions 4 and 5 default to false in older data.
                  Settlement settlement = new Settlement(value.getUUID("id"), value.getUUID("auction"), value.getUUID("seller"), value.hasUUID("winner") ? value.getUUID("winner") : null, amount, version >= 10 ? value.getInt("saleTaxBasisPoints") : 0, version >= 10 ? value.getLong("saleTax") : 0L, version >= 10 ? value.getLong("sellerNet") : amount, value.hasUUID("reservation") ? value.getUUID("reservation") : null, SettlementState.valueOf(value.getString("state")), value.getBoolean("chargeRegistered"), value.getBoolean("sellerCredited"), value.getBoolean("claimPrepared"), value.getBoolean("sellerNotified"), value.getBoolean("winnerNotified"), version >= 4 && value.getBoolean("awaitingSellerNotified"), version >= 4 && value.getBoolean("awaitingWinnerNotified"), version >= 5 && value.getBoolean("returnNotified"), version >= 5 && value.getBoolean("claimNotified"), value.getLong("createdAt"));
                  if (store.settlements.putIfAbsent(settlement.auctionId(), settlement) != null) {
                     throw new IllegalStateException("Duplicate auction settlement");
                  }
               } catch (RuntimeException error) {
                  throw new IllegalStateException("Invalid auction settlement", error);
               }
            }
         }

         if (version >= 5) {
            for(Tag base : tag.getList("history", Tag.TAG_COMPOUND)) {
               CompoundTag value = (CompoundTag)base;

               try {
                  HistoryWindow window = new HistoryWindow(value.getUUID("auction"), value.getLong("endedAt"), value.getLong("expiresAt"));
                  // Auctions are loaded first so that each window can be checked against its
                  // auction. A window for a missing, still-active or awaiting-payment auction is
                  // rejected.
                  Auction auction = store.auctions.get(window.auctionId());
                  if (auction == null || auction.state() == Auction.State.ACTIVE || auction.state() == Auction.State.AWAITING_PAYMENT) {
                     throw new IllegalStateException("Auction history does not reference a completed auction");
                  }

                  if (store.history.putIfAbsent(window.auctionId(), window) != null) {
                     throw new IllegalStateException("Duplicate auction history");
                  }
               } catch (RuntimeException error) {
                  throw new IllegalStateException("Invalid auction history", error);
               }
            }
         }

         if (version >= 6) {
            for(Tag base : tag.getList("expiredHistory", Tag.TAG_INT_ARRAY)) {
               UUID id = NbtUtils.loadUUID(base);
               // An id may appear only once and may not also have a live history window.
               if (!store.expiredHistory.add(id) || store.history.containsKey(id)) {
                  throw new IllegalStateException("Duplicate expired auction history");
               }
            }
         }

         // Auctions listed as expired are dropped unless a settlement still needs them. The set is
         // then cleared, so it never survives past load.
         for(UUID id : List.copyOf(store.expiredHistory)) {
            if (!store.settlements.containsKey(id)) {
               store.auctions.remove(id);
            }
         }

         store.expiredHistory.clear();
         // The stored version is read again here; the final flag tells historyRetention whether
         // the data already uses the version 11 format.
         store.historyRetention.load(tag, "historyRetention", store.completedActions.keySet(), tag.getInt("version") >= 11);

         // Pending journal references must not collide with retired ones; the check runs after
         // historyRetention has loaded its data.
         for(UUID id : store.listings.keySet()) {
            store.historyRetention.requireUnretired(id);
         }

         for(UUID id : store.propertyListings.keySet()) {
            store.historyRetention.requireUnretired(id);
         }

         for(UUID id : store.bids.keySet()) {
            store.historyRetention.requireUnretired(id);
         }

         // Data older than version 11 is marked dirty so it is rewritten in the current format on
         // the next save, which overrides any setDirty done by complete during the load.
         store.setDirty(tag.getInt("version") < 11);
         return store;
      } else {
         throw new IllegalStateException("Unsupported auction data");
      }
   }

   /**
    * One step of a bid operation, with flags that record how far it has got. previousBidderId and
    * previousBid describe the bid that was outbid, if any.
    */
   record Bid(UUID reference, String fingerprint, UUID auctionId, UUID bidderId, long amount, long expectedRevision, UUID previousBidderId, long previousBid, boolean reservationApplied, boolean auctionApplied, boolean notified, boolean settled, long createdAt) {
      Bid {
         Objects.requireNonNull(reference);
         Objects.requireNonNull(fingerprint);
         Objects.requireNonNull(auctionId);
         Objects.requireNonNull(bidderId);
         // The amount must be positive and the other numbers non-negative. A previousBid other
         // than 0 requires a previous bidder, so "no previous bid" is always null with 0.
         if (amount > 0L && expectedRevision >= 0L && previousBid >= 0L && createdAt >= 0L) {
            if (previousBidderId == null && previousBid != 0L) {
               throw new IllegalArgumentException("Previous bid has no bidder");
            }
         } else {
            throw new IllegalArgumentException("Invalid auction bid journal entry");
         }
      }

      /**
       * Returns a copy with only the four progress flags replaced; the identity and amounts stay
       * fixed.
       */
      AuctionHouseStore.Bid progress(boolean reservation, boolean auction, boolean notice, boolean done) {
         return new AuctionHouseStore.Bid(this.reference, this.fingerprint, this.auctionId, this.bidderId, this.amount, this.expectedRevision, this.previousBidderId, this.previousBid, reservation, auction, notice, done, this.createdAt);
      }
   }

   enum ActionType {
      ITEM_LISTING,
      PROPERTY_LISTING,
      BID;
   }

   /**
    * A finished journal operation. The record's equals compares all five fields, and that
    * comparison is what lets a repeated completion pass while a conflicting one throws.
    */
   record CompletedAction(ActionType type, String fingerprint, UUID auctionId, UUID actorId, long amount) {
      CompletedAction {
         Objects.requireNonNull(type);
         Objects.requireNonNull(fingerprint);
         Objects.requireNonNull(auctionId);
         Objects.requireNonNull(actorId);
         // Blank fingerprints and negative amounts are rejected, but a zero amount, such as a
         // listing with no fee, is allowed.
         if (fingerprint.isBlank() || amount < 0L) {
            throw new IllegalArgumentException("Invalid completed auction action");
         }
      }
   }

   enum SettlementState {
      AWAITING_PAYMENT,
      PAYMENT_CAPTURED,
      COMPLETED,
      NO_BIDS,
      INVALID_ASSET,
      CANCELLED,
      TIMING_OUT,
      TIMED_OUT;
   }

   /**
    * expiresAt must be strictly after endedAt; for example, an endedAt of 100 needs an expiresAt
    * of at least 101.
    */
   record HistoryWindow(UUID auctionId, long endedAt, long expiresAt) {
      HistoryWindow {
         Objects.requireNonNull(auctionId);
         if (endedAt < 0L || expiresAt <= endedAt) {
            throw new IllegalArgumentException("Invalid auction history window");
         }
      }
   }

   /**
    * The payout split of a finished auction, plus flags for the steps and notices already done.
    */
   record Settlement(UUID id, UUID auctionId, UUID sellerId, UUID winnerId, long amount, int saleTaxBasisPoints, long saleTax, long sellerNet, UUID reservationReference, SettlementState state, boolean chargeRegistered, boolean sellerCredited, boolean claimPrepared, boolean sellerNotified, boolean winnerNotified, boolean awaitingSellerNotified, boolean awaitingWinnerNotified, boolean returnNotified, boolean claimNotified, long createdAt) {
      Settlement {
         Objects.requireNonNull(id);
         Objects.requireNonNull(auctionId);
         Objects.requireNonNull(sellerId);
         Objects.requireNonNull(state);
         // The basis points must lie between 0 and 10000, which is 0 to 100%. saleTax + sellerNet
         // must equal amount exactly, and an overflow in that sum throws ArithmeticException.
         // Example: an amount of 1000 with saleTax 50 needs a sellerNet of 950.
         if (amount >= 0L && saleTaxBasisPoints >= 0 && saleTaxBasisPoints <= 10000 && saleTax >= 0L && sellerNet >= 0L && Math.addExact(saleTax, sellerNet) == amount && createdAt >= 0L) {
            // Without a winner, both the amount and the reservation must be empty. With a winner,
            // the amount must be positive and a reservation must exist.
            if (winnerId == null && (amount != 0L || reservationReference != null) || winnerId != null && (amount <= 0L || reservationReference == null)) {
               throw new IllegalArgumentException("Invalid auction settlement winner data");
            }
         } else {
            throw new IllegalArgumentException("Invalid auction settlement");
         }
      }

      /**
       * Tax-free form: saleTaxBasisPoints and saleTax are 0 and sellerNet equals amount.
       */
      Settlement(UUID id, UUID auctionId, UUID sellerId, UUID winnerId, long amount, UUID reservationReference, SettlementState state, boolean chargeRegistered, boolean sellerCredited, boolean claimPrepared, boolean sellerNotified, boolean winnerNotified, boolean awaitingSellerNotified, boolean awaitingWinnerNotified, boolean returnNotified, boolean claimNotified, long createdAt) {
         this(id, auctionId, sellerId, winnerId, amount, 0, 0L, amount, reservationReference, state, chargeRegistered, sellerCredited, claimPrepared, sellerNotified, winnerNotified, awaitingSellerNotified, awaitingWinnerNotified, returnNotified, claimNotified, createdAt);
      }

      /**
       * Shorter form that keeps the current returnNotified and claimNotified values.
       */
      Settlement update(SettlementState next, boolean registered, boolean credited, boolean claim, boolean sellerNotice, boolean winnerNotice, boolean awaitingSellerNotice, boolean awaitingWinnerNotice) {
         return this.update(next, registered, credited, claim, sellerNotice, winnerNotice, awaitingSellerNotice, awaitingWinnerNotice, this.returnNotified, this.claimNotified);
      }

      /**
       * Returns a copy with the state and every flag replaced, while the ids, amounts and
       * createdAt are kept.
       */
      Settlement update(SettlementState next, boolean registered, boolean credited, boolean claim, boolean sellerNotice, boolean winnerNotice, boolean awaitingSellerNotice, boolean awaitingWinnerNotice, boolean returnNotice, boolean claimNotice) {
         return new Settlement(this.id, this.auctionId, this.sellerId, this.winnerId, this.amount, this.saleTaxBasisPoints, this.saleTax, this.sellerNet, this.reservationReference, next, registered, credited, claim, sellerNotice, winnerNotice, awaitingSellerNotice, awaitingWinnerNotice, returnNotice, claimNotice, this.createdAt);
      }
   }

   /**
    * Journal entry for putting an item stack up for auction; the flags mark which steps of the
    * listing have already been done.
    */
   record Listing(UUID reference, String fingerprint, UUID auctionId, UUID sellerId, ItemStack item, long startingBid, long minimumIncrease, long fee, int saleTaxBasisPoints, long createdAt, long deadline, boolean feePaid, boolean itemRemoved, boolean auctionCreated, boolean settled) {
      Listing {
         Objects.requireNonNull(reference);
         Objects.requireNonNull(fingerprint);
         Objects.requireNonNull(auctionId);
         Objects.requireNonNull(sellerId);
         // The listing is valid only with a non-empty item, positive starting bid and increment, a
         // non-negative fee, tax from 0 to 10000 basis points, and a deadline after createdAt.
         if (item != null && !item.isEmpty() && startingBid > 0L && minimumIncrease > 0L && fee >= 0L && saleTaxBasisPoints >= 0 && saleTaxBasisPoints <= 10000 && createdAt >= 0L && deadline > createdAt) {
            // The stack is copied on construction and again in item(), so no caller can change the
            // stored stack through a shared reference.
            item = item.copy();
         } else {
            throw new IllegalArgumentException("Invalid auction listing journal entry");
         }
      }

      public ItemStack item() {
         return this.item.copy();
      }

      /**
       * The stored stack passed here is copied once more by the constructor.
       */
      AuctionHouseStore.Listing progress(boolean paid, boolean removed, boolean created, boolean done) {
         return new AuctionHouseStore.Listing(this.reference, this.fingerprint, this.auctionId, this.sellerId, this.item, this.startingBid, this.minimumIncrease, this.fee, this.saleTaxBasisPoints, this.createdAt, this.deadline, paid, removed, created, done);
      }
   }

   record PropertyListing(UUID reference, String fingerprint, UUID auctionId, UUID sellerId, String propertyId, String dimension, String region, long startingBid, long minimumIncrease, long fee, int saleTaxBasisPoints, long createdAt, long deadline, boolean propertyLocked, boolean feePaid, boolean auctionCreated, boolean settled) {
      PropertyListing {
         Objects.requireNonNull(reference);
         Objects.requireNonNull(fingerprint);
         Objects.requireNonNull(auctionId);
         Objects.requireNonNull(sellerId);
         Objects.requireNonNull(propertyId);
         Objects.requireNonNull(dimension);
         Objects.requireNonNull(region);
         // The same numeric rules as Listing apply, and the property id, dimension and region must
         // not be blank.
         if (propertyId.isBlank() || dimension.isBlank() || region.isBlank() || startingBid <= 0L || minimumIncrease <= 0L || fee < 0L || saleTaxBasisPoints < 0 || saleTaxBasisPoints > 10000 || createdAt < 0L || deadline <= createdAt) {
            throw new IllegalArgumentException("Invalid property auction listing journal entry");
         }
      }

      /**
       * Returns a copy with only the four progress flags replaced.
       */
      PropertyListing progress(boolean locked, boolean paid, boolean created, boolean done) {
         return new PropertyListing(this.reference, this.fingerprint, this.auctionId, this.sellerId, this.propertyId, this.dimension, this.region, this.startingBid, this.minimumIncrease, this.fee, this.saleTaxBasisPoints, this.createdAt, this.deadline, locked, paid, created, done);
      }
   }
}
