/*
 * Runs a player auction house for item stacks and land properties on a Minecraft server. It covers
 * listing, bidding, cancelling, ending auctions, settling payment and handing assets out as
 * claims. Each multi-step operation is staged in AuctionHouseStore under a caller-supplied
 * reference or a settlement id derived from the auction, then advanced one persisted flag at a
 * time with save() after each step, so a retry or a recover method resumes after the last finished
 * step instead of repeating money or inventory changes. Bids hold funds as EconomyService
 * reservations, won auctions are charged through PayDay debits, and players are told the outcome
 * through MailboxService. Every public instance method except canBid and bidBlockReason starts
 * with checkThread.
 */
package de.norvovex.kuronomics.auction;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.EconomyWorkCoordinator;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.PlayerPersistence;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.PaydayCharge;
import de.norvovex.kuronomics.economy.data.Reservation;
import de.norvovex.kuronomics.economy.payday.PaydayService;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.estate.PropertyService;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.mailbox.MailboxDetail;
import de.norvovex.kuronomics.mailbox.MailboxService;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the server, the store and a clock; everything that must survive a restart lives in
 * AuctionHouseStore, AuctionClaimStore, the economy ledger or the players' persistent data.
 */
public final class AuctionHouseService {
    /**
     * Caps both the list returned by history(UUID) and the stored history windows, which
     * recordHistory trims to this size after every insert.
     */
    public static final int MAX_HISTORY_ENTRIES = 32;
    /**
     * Key in the seller's persistent data for a compound of boolean flags, one per listing
     * reference string, set once the listed items were taken from that inventory; execute checks
     * it so a resumed listing never removes the items twice.
     */
    private static final String PLAYER_LISTINGS = "kuronomicsAuctionListings";
    /**
     * Key in the player's persistent data for a list of claim ids stored as UUID int-array tags,
     * marking claims whose items already went into that player's inventory.
     */
    private static final String PLAYER_CLAIMS = "kuronomicsAuctionClaims";

    /**
     * Null only when built from the store-only constructor; checkThread then enforces nothing and
     * propertyIntegrationAvailable reports false, so property auctions count as paused.
     */
    private final MinecraftServer server;
    private final AuctionHouseStore store;
    /**
     * Gives the current time in epoch milliseconds for deadlines, history times and claim
     * readiness; both non-injecting constructors use System.currentTimeMillis.
     */
    private final LongSupplier clock;

    /**
     * fee is the listing fee charged, balance the seller's balance after the call, and created is
     * false when the reference was replayed or a staged listing was resumed.
     */
    public record ListingResult(Auction auction, long fee, long balance, boolean created) {}
    /**
     * accepted is false when the reference matched a finished or staged bid; availableBalance is
     * read after the bid so it reflects the new reservation.
     */
    public record BidResult(Auction auction, long availableBalance, boolean accepted) {}
    /**
     * cancelled is false when the auction was already cancelled before this call, so repeating a
     * removal returns the stored auction without error.
     */
    public record CancellationResult(Auction auction, boolean cancelled) {}

    /**
     * The stack is copied when the record is built and again on every read, so neither the caller
     * nor later inventory changes can alter the stack held in the result; a missing claim yields
     * an empty stack with alreadyClaimed set.
     */
    public record ClaimResult(ItemStack item, boolean delivered, boolean alreadyClaimed) {
        public ClaimResult {
            item = item.copy();
        }

        @Override public ItemStack item() { return item.copy(); }
    }

    /**
     * When the claim no longer exists, claimProperty returns the fixed name "Property" with
     * delivered false and alreadyClaimed true.
     */
    public record PropertyClaimResult(String propertyName, boolean delivered, boolean alreadyClaimed) {}
    /**
     * Pairs an auction with its history window; recordHistory always writes Long.MAX_VALUE as
     * expiresAt.
     */
    public record History(Auction auction, long endedAt, long expiresAt) {}

    /**
     * Uses wall-clock time; the store is looked up from the server.
     */
    public AuctionHouseService(MinecraftServer server) {
        this(server, System::currentTimeMillis);
    }

    /**
     * Loads the server's AuctionHouseStore once; the clock is injectable so deadlines can be
     * driven from outside.
     */
    public AuctionHouseService(MinecraftServer server, LongSupplier clock) {
        this.server = Objects.requireNonNull(server);
        this.store = AuctionHouseStore.get(server);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Works with a store alone: without a server, thread checks are skipped and property auctions
     * stay paused because the integration counts as unavailable.
     */
    public AuctionHouseService(AuctionHouseStore store) {
        this.server = null;
        this.store = Objects.requireNonNull(store);
        this.clock = System::currentTimeMillis;
    }

    public Optional<Auction> find(UUID id) {
        checkThread();
        // Returns empty rather than throwing when the id is unknown; a null id throws.
        return Optional.ofNullable(store.auction(Objects.requireNonNull(id)));
    }

    public List<Auction> auctions() {
        checkThread();
        // ordered only makes an unmodifiable copy, so the order is whatever the store iterates in.
        return ordered(store.auctions().stream().toList());
    }

    public List<Auction> active() {
        checkThread();
        return ordered(store.auctions().stream().filter(a -> a.state() == Auction.State.ACTIVE).toList());
    }

    /**
     * Includes AWAITING_PAYMENT, so an auction that has ended with a winner still shows until its
     * payment is settled.
     */
    public List<Auction> marketListings() {
        checkThread();
        return ordered(store.auctions().stream()
                .filter(a -> a.state() == Auction.State.ACTIVE || a.state() == Auction.State.AWAITING_PAYMENT)
                .toList());
    }

    public List<Auction> bySeller(UUID seller) {
        checkThread();
        // Keeps every state but CANCELLED, so finished, failed and completed auctions of this
        // seller stay in the list.
        return ordered(store.auctions().stream()
                .filter(a -> a.sellerId().equals(seller) && a.state() != Auction.State.CANCELLED)
                .toList());
    }

    public List<Auction> byParticipant(UUID player) {
        checkThread();
        // An ended auction stays visible to its participants only while it still has a history
        // window.
        return ordered(store.auctions().stream()
                .filter(a -> a.participants().contains(player) && visibleListing(a))
                .toList());
    }

    public List<AuctionClaim> claims(UUID player) {
        checkThread();
        // Newest claim first by readyAt, with the claim id breaking ties so the order is stable
        // between calls.
        return AuctionClaimStore.get(server).claims(player).stream()
                .sorted(Comparator.comparingLong(AuctionClaim::readyAt).reversed()
                        .thenComparing(AuctionClaim::id))
                .toList();
    }

    public List<History> history(UUID player) {
        checkThread();
        // Builds entries from the stored history windows; a window whose auction is no longer in
        // the store maps to null and is filtered out, then only auctions this player sold or bid
        // on remain, newest end time first, at most MAX_HISTORY_ENTRIES.
        return store.history().stream()
                .map(window -> {
                    Auction auction = store.auction(window.auctionId());
                    return auction == null ? null
                            : new History(auction, window.endedAt(), window.expiresAt());
                })
                .filter(Objects::nonNull)
                .filter(result -> result.auction().sellerId().equals(player)
                        || result.auction().participants().contains(player))
                .sorted(Comparator.comparingLong(History::endedAt).reversed()
                        .thenComparing(h -> h.auction().id()))
                .limit(MAX_HISTORY_ENTRIES)
                .toList();
    }

    /**
     * Delivers an item claim into the player's inventory and retires the claim. A player marker
     * makes the delivery safe to repeat: the items go in at most once per claim id, and a later
     * call completes the claim without adding them again.
     */
    public ClaimResult claimItem(ServerPlayer player, UUID claimId) {
        checkThread();
        Objects.requireNonNull(player);
        Objects.requireNonNull(claimId);
        // A reference comparison: a player object from another server instance is rejected before
        // any store is touched.
        if (player.server != server) {
            throw new IllegalArgumentException("Player is not connected to this server.");
        }
        AuctionClaimStore claims = AuctionClaimStore.get(server);
        AuctionClaim claim = claims.claim(claimId);
        // A missing claim counts as already delivered; any marker still on the player from an
        // interrupted earlier call is removed here.
        if (claim == null) {
            clearPlayerClaimMarker(player, claimId);
            return new ClaimResult(ItemStack.EMPTY, false, true);
        }
        // Throws for another player's claim, so one player can never receive or retire someone
        // else's claim.
        if (!claim.ownerId().equals(player.getUUID())) {
            throw new IllegalArgumentException("This auction claim belongs to another player.");
        }
        if (claim.asset() instanceof AuctionAsset.ItemAsset item) {
            ItemStack stack = item.stack();
            // A marker means an earlier call already added these items but stopped before the
            // claim was completed, so the items are not added again.
            if (!hasPlayerClaimMarker(player, claim.id())) {
                // addItems throws after partly filling the inventory when space runs out, so
                // capacity is checked first and an overfull inventory leaves both the inventory
                // and the claim untouched.
                if (!hasCapacity(player.getInventory(), stack)) {
                    throw new IllegalArgumentException("Not enough inventory space for this claim.");
                }
                addItems(player.getInventory(), stack);
                markPlayerClaim(player, claim.id());
            }
            // Persist the inventory marker before mutating the shared claim ledger.
            PlayerPersistence.save(player);
            // The claim is completed and the store saved before the marker is cleared; clearing it
            // first would let a crash at that point deliver the items a second time.
            claims.complete(claim.id(), player.getUUID());
            save();
            clearPlayerClaimMarker(player, claim.id());
            return new ClaimResult(stack, true, false);
        }
        // Property claims are rejected here; claimProperty handles PropertyAsset claims.
        throw new IllegalArgumentException("Property claims are not available yet.");
    }

    /**
     * Transfers a won or returned property to the claim owner and retires the claim; unlike item
     * claims, no player marker is used.
     */
    public PropertyClaimResult claimProperty(ServerPlayer player, UUID claimId) {
        checkThread();
        Objects.requireNonNull(player);
        Objects.requireNonNull(claimId);
        if (player.server != server) {
            throw new IllegalArgumentException("Player is not connected to this server.");
        }
        AuctionClaimStore claims = AuctionClaimStore.get(server);
        AuctionClaim claim = claims.claim(claimId);
        // No marker exists for property claims, so a missing claim simply returns alreadyClaimed
        // with the fixed name.
        if (claim == null) {
            return new PropertyClaimResult("Property", false, true);
        }
        if (!claim.ownerId().equals(player.getUUID())) {
            throw new IllegalArgumentException("This auction claim belongs to another player.");
        }
        if (claim.asset() instanceof AuctionAsset.PropertyAsset property) {
            // The ownership transfer runs before the claim is completed; when it returns false the
            // method throws and the claim stays open for a retry.
            if (!new PropertyService(server).transferToBuyer(property.propertyId(), claim.auctionId(), player.getUUID())) {
                throw new IllegalStateException("Property ownership transfer could not be completed. The claim remains available.");
            }
            claims.complete(claim.id(), player.getUUID());
            save();
            // The display name is looked up after the transfer through a new PropertyService.
            return new PropertyClaimResult(new PropertyService(server).displayName(property.propertyId()), true, false);
        }
        throw new IllegalArgumentException("This is an item claim.");
    }

    /**
     * True exactly when bidBlockReason returns the empty string.
     */
    public boolean canBid(ServerPlayer player, Auction auction) {
        return bidBlockReason(player, auction).isEmpty();
    }

    /**
     * Returns a code for a bid UI: "OWN_AUCTION", "UNAVAILABLE", "ACCOUNT_UNAVAILABLE",
     * "MISSING_FUNDS", or the empty string when a bid at the minimum next amount would pass. It
     * does not call checkThread and catches every runtime exception after the seller check, so it
     * never throws for an active auction.
     */
    public String bidBlockReason(ServerPlayer player, Auction auction) {
        if (auction.sellerId().equals(player.getUUID())) return "OWN_AUCTION";
        try {
            // An auction past its deadline counts as unavailable even while its state is still
            // ACTIVE, because processExpired may not have run yet.
            if (auction.state() != Auction.State.ACTIVE || auction.deadline() <= clock.getAsLong()
                    || !validEscrow(auction)) return "UNAVAILABLE";
            long required = auction.minimumNextBid();
            EconomyService economy = economy();
            economy.requireActive(player.getUUID());
            long capacity = economy.getAvailableBalance(player.getUUID());
            // The current leader's own bid is added to capacity because bid moves that same
            // reservation to the new amount. Example: available 50, own leading bid 100, minimum
            // next bid 110, capacity 150, result "".
            if (player.getUUID().equals(auction.highestBidderId())) {
                capacity = Math.addExact(capacity, auction.highestBid());
            }
            return capacity >= required ? "" : "MISSING_FUNDS";
        } catch (IllegalArgumentException error) {
            return "ACCOUNT_UNAVAILABLE";
        } catch (RuntimeException error) {
            return "UNAVAILABLE";
        }
    }

    /**
     * Places a bid once per reference. A reference seen before is answered from the store
     * (finished) or resumed (staged) with accepted false. A new reference is checked against the
     * auction's revision, state, escrow and the bidder's funds, then staged and carried out by
     * executeBid.
     */
    public BidResult bid(ServerPlayer bidder,
                         UUID auctionId,
                         long amount,
                         long expectedRevision,
                         UUID reference) {
        checkThread();
        Objects.requireNonNull(bidder);
        Objects.requireNonNull(auctionId);
        Objects.requireNonNull(reference);
        if (bidder.server != server) {
            throw new IllegalArgumentException("Player is not connected to this server.");
        }
        // The fingerprint binds the reference to auction, bidder, amount and expected revision, so
        // reusing a reference with any other value is rejected.
        String fingerprint = bidFingerprint(auctionId, bidder.getUUID(), amount, expectedRevision);
        AuctionHouseStore.CompletedAction completed = store.completedAction(reference);
        // A finished bid only has its type and fingerprint checked; the current auction is
        // returned, which may already show later bids.
        if (completed != null) {
            requireCompleted(completed, AuctionHouseStore.ActionType.BID, fingerprint);
            Auction current = Optional.ofNullable(store.auction(completed.auctionId()))
                    .orElseThrow(() -> new IllegalStateException("Completed bid auction is missing."));
            return new BidResult(current, economy().getAvailableBalance(bidder.getUUID()), false);
        }
        AuctionHouseStore.Bid existing = store.bid(reference);
        // A staged but unfinished bid with the same fingerprint is driven to completion by
        // executeBid instead of being staged again.
        if (existing != null) {
            if (!existing.fingerprint().equals(fingerprint)) {
                throw new IllegalArgumentException("Bid reference was already used for another auction operation");
            }
            executeBid(existing);
            Auction current = Objects.requireNonNull(store.auction(existing.auctionId()));
            return new BidResult(current, economy().getAvailableBalance(bidder.getUUID()), false);
        }
        // A reference already used for a listing, any other finished action, or any ledger
        // transaction cannot start a bid.
        if (store.listing(reference) != null || store.propertyListing(reference) != null
                || store.completedAction(reference) != null
                || economy().isTransactionProcessed(reference)) {
            throw new IllegalArgumentException("Transaction reference was already used for another operation");
        }
        Auction auction = Optional.ofNullable(store.auction(auctionId))
                .orElseThrow(() -> new IllegalArgumentException("This auction no longer exists."));
        long now = clock.getAsLong();
        // A bid after the deadline first triggers processExpired so the ended auction is settled,
        // then the bid is refused.
        if (auction.deadline() <= now) {
            processExpired();
            throw new IllegalArgumentException("This auction has already ended.");
        }
        if (auction.state() != Auction.State.ACTIVE) {
            throw new IllegalArgumentException("This auction is no longer active.");
        }
        // Property bids need the property integration; without it the state is treated as
        // unavailable rather than as bad input.
        if (auction.asset() instanceof AuctionAsset.PropertyAsset && !propertyIntegrationAvailable()) {
            throw new IllegalStateException("WorldGuard is not installed or unavailable");
        }
        if (!validEscrow(auction)) {
            throw new IllegalArgumentException("This auction's property is no longer valid or escrowed.");
        }
        // Optimistic check: the client must bid against the revision it last saw, so a bid placed
        // after someone else's bid fails and must be reviewed.
        if (auction.revision() != expectedRevision) {
            throw new IllegalStateException("This auction changed. Review the latest bid and try again.");
        }
        if (auction.sellerId().equals(bidder.getUUID())) {
            throw new IllegalArgumentException("You cannot bid on your own auction.");
        }
        Money.positive(amount);
        long minimum = auction.minimumNextBid();
        if (amount < minimum) {
            throw new IllegalArgumentException("The minimum next bid is "
                    + Money.format(minimum) + ".");
        }
        EconomyService economy = economy();
        economy.requireActive(bidder.getUUID());
        // Before replacing the leader, their reservation must exist, be active, belong to them and
        // equal the recorded highest bid; otherwise moving it could release or hold the wrong
        // amount.
        UUID previousReservation = auction.highestBidderId() == null
                ? null : reservationReference(auction.id(), auction.highestBidderId());
        if (previousReservation != null) {
            Reservation hold = economy.getReservation(previousReservation)
                    .orElseThrow(() -> new IllegalStateException("The current bid reservation is missing."));
            if (!hold.active() || !hold.owner().equals(auction.highestBidderId())
                    || hold.amount() != auction.highestBid()) {
                throw new IllegalStateException("The current bid reservation is inconsistent.");
            }
        }
        // Same capacity rule as bidBlockReason: a bidder raising their own lead may count the
        // funds already held. Example: available 20, own lead 100, new amount 115, capacity 120,
        // accepted.
        long capacity = economy.getAvailableBalance(bidder.getUUID());
        if (bidder.getUUID().equals(auction.highestBidderId())) {
            capacity = Math.addExact(capacity, auction.highestBid());
        }
        if (capacity < amount) {
            throw new IllegalArgumentException("Missing funds.");
        }

        // Snapshots the previous leader and amount so executeBid can check and reverse-map the
        // auction state; the four false flags are reservationApplied, auctionApplied, notified and
        // settled.
        AuctionHouseStore.Bid bid = new AuctionHouseStore.Bid(
                reference,
                fingerprint,
                auction.id(),
                bidder.getUUID(),
                amount,
                expectedRevision,
                auction.highestBidderId(),
                auction.highestBid(),
                false,
                false,
                false,
                false,
                now);
        // The bid is persisted before any money moves, so a crash during executeBid leaves a
        // staged bid that recoverBids or a repeat call can finish.
        store.prepare(bid);
        save();
        executeBid(bid);
        Auction updated = Objects.requireNonNull(store.auction(auction.id()));
        return new BidResult(updated, economy.getAvailableBalance(bidder.getUUID()), true);
    }

    /** Removes only an unbid active listing and returns its escrowed asset. */
    public CancellationResult cancelAuction(ServerPlayer seller,
                                            UUID auctionId,
                                            long expectedRevision,
                                            UUID requestId) {
        checkThread();
        Objects.requireNonNull(seller);
        Objects.requireNonNull(auctionId);
        Objects.requireNonNull(requestId);
        if (seller.server != server) {
            throw new IllegalArgumentException("Player is not connected to this server.");
        }
        // requestId must be non-null; the revision check below is what guards against a stale
        // removal.
        Auction auction = Optional.ofNullable(store.auction(auctionId))
                .orElseThrow(() -> new IllegalArgumentException("This auction no longer exists."));
        if (!auction.sellerId().equals(seller.getUUID())) {
            throw new IllegalArgumentException("Only the seller may remove this auction.");
        }
        // Repeating a removal of an already cancelled auction returns it with cancelled false
        // instead of failing.
        if (auction.state() == Auction.State.CANCELLED) {
            return new CancellationResult(auction, false);
        }
        long now = clock.getAsLong();
        // A removal after the deadline settles the ended auction through processExpired and is
        // then refused.
        if (auction.deadline() <= now) {
            processExpired();
            throw new IllegalArgumentException("This auction has already ended.");
        }
        if (auction.state() != Auction.State.ACTIVE) {
            throw new IllegalArgumentException("Only active auctions can be removed.");
        }
        // Any sign of bidding blocks removal: a leader, a positive highest bid or any recorded
        // participant.
        if (auction.highestBidderId() != null || auction.highestBid() > 0L
                || !auction.participants().isEmpty()) {
            throw new IllegalArgumentException("Auctions with bids cannot be removed.");
        }
        if (auction.revision() != expectedRevision) {
            throw new IllegalStateException("This auction changed. Review it and try again.");
        }

        // The CANCELLED auction, its settlement and its history entry are persisted together
        // before finishCancelled runs, so a crash inside the return steps is resumed by
        // recoverSettlements.
        Auction cancelled = auction.state(Auction.State.CANCELLED, 0L);
        AuctionHouseStore.Settlement settlement = settlementFor(
                cancelled, AuctionHouseStore.SettlementState.CANCELLED);
        store.prepare(settlement);
        store.replace(cancelled);
        recordHistory(cancelled, now);
        save();
        finishCancelled(settlement);
        return new CancellationResult(cancelled, true);
    }

    /**
     * Carries a staged bid through four persisted steps: move the reservation, update the auction,
     * mail the outbid player, mark settled; then the bid is completed in the store. Each step is
     * skipped once its flag is set, so the method can be re-run after a crash at any point.
     */
    private void executeBid(AuctionHouseStore.Bid original) {
        // Re-reads the stored bid because the passed copy may hold stale flags from before a
        // restart.
        AuctionHouseStore.Bid bid = Objects.requireNonNull(store.bid(original.reference()));
        EconomyService economy = economy();
        UUID previousReference = bid.previousBidderId() == null ? null
                : reservationReference(bid.auctionId(), bid.previousBidderId());
        UUID nextReference = reservationReference(bid.auctionId(), bid.bidderId());
        // transitionReservation receives the previous and next reservation references, both owners
        // and the new amount, with the bid reference as its transaction id.
        if (!bid.reservationApplied()) {
            economy.transitionReservation(previousReference, bid.previousBidderId(),
                    nextReference, bid.bidderId(), bid.amount(), bid.reference(),
                    "auction bid " + bid.auctionId());
            save();
            bid = bid.progress(true, false, false, false);
            store.bid(bid);
            save();
        }
        // Uses the revision to tell whether the auction update already happened. At the expected
        // revision, the previous leader and amount must still match and the bid is applied. One
        // revision further with this bidder and amount on top counts as already applied. Example:
        // expected 4, stored revision 5 holding this bid means skip. Anything else throws.
        if (!bid.auctionApplied()) {
            Auction current = Optional.ofNullable(store.auction(bid.auctionId()))
                    .orElseThrow(() -> new IllegalStateException("Bid auction is missing."));
            if (current.revision() == bid.expectedRevision()) {
                if (!Objects.equals(current.highestBidderId(), bid.previousBidderId())
                        || current.highestBid() != bid.previousBid()) {
                    throw new IllegalStateException("Auction changed while applying a durable bid.");
                }
                store.replace(current.bid(bid.bidderId(), bid.amount()));
                save();
            } else if (current.revision() != Math.addExact(bid.expectedRevision(), 1L)
                    || !bid.bidderId().equals(current.highestBidderId())
                    || current.highestBid() != bid.amount()) {
                throw new IllegalStateException("Auction revision conflicts with a durable bid.");
            }
            bid = bid.progress(true, true, false, false);
            store.bid(bid);
            save();
        }
        // Only a different previous leader gets an outbid mail; a bidder raising their own lead is
        // not notified.
        if (!bid.notified()) {
            if (bid.previousBidderId() != null && !bid.previousBidderId().equals(bid.bidderId())) {
                Auction current = Objects.requireNonNull(store.auction(bid.auctionId()));
                new MailboxService(server).auctionOutbid(bid.reference(), bid.previousBidderId(),
                        bid.bidderId(), assetName(current.asset()), bid.previousBid(), bid.amount());
            }
            bid = bid.progress(true, true, true, false);
            store.bid(bid);
            save();
        }
        // The settled flag is persisted before store.complete, so recoverBids, which skips settled
        // bids, will not re-run a bid whose completion was interrupted.
        if (!bid.settled()) {
            bid = bid.progress(true, true, true, true);
            store.bid(bid);
            save();
        }
        store.complete(bid);
        save();
    }

    /**
     * Resumes every unsettled staged bid, for example after a restart; an exception from one bid
     * stops the loop.
     */
    public void recoverBids() {
        checkThread();
        for (AuctionHouseStore.Bid bid : store.bids()) {
            if (!bid.settled()) executeBid(bid);
        }
    }

    /**
     * Computed from the auction and bidder pair; bid, hasValidHighestBid, settlementFor and
     * releaseAuctionReservations all recompute it this way to find one bidder's hold on one
     * auction.
     */
    public static UUID reservationReference(UUID auctionId, UUID bidderId) {
        return EconomyService.stableReference("auction-reservation", auctionId + ":" + bidderId);
    }

    /**
     * Does not sort: returns an unmodifiable copy in the given order, and List.copyOf throws if an
     * element is null.
     */
    private static List<Auction> ordered(List<Auction> values) {
        return List.copyOf(values);
    }

    /**
     * Ended auctions stay visible while their history window exists.
     */
    private boolean visibleListing(Auction auction) {
        return auction.state() == Auction.State.ACTIVE
                || auction.state() == Auction.State.AWAITING_PAYMENT
                || store.history(auction.id()) != null;
    }

    /**
     * Lists an exact item stack once per reference. Replays return the stored auction; a staged
     * listing is resumed through execute. A new listing is validated, staged with a fee, tax rate
     * and deadline, then carried out by execute, which charges the fee, removes the items, creates
     * the auction and mails the seller.
     */
    public ListingResult createItemAuction(ServerPlayer seller,
                                           ItemStack exactStack,
                                           long startingBid,
                                           long minimumIncrease,
                                           int durationCycles,
                                           UUID reference) {
        checkThread();
        Objects.requireNonNull(seller);
        Objects.requireNonNull(reference);
        if (seller.server != server) {
            throw new IllegalArgumentException("Player is not connected to this server.");
        }
        // The fingerprint holds seller, prices and duration but not the item, so the stack is
        // compared separately on replay.
        String fingerprint = fingerprint(seller.getUUID(), startingBid, minimumIncrease, durationCycles);
        AuctionHouseStore.CompletedAction completed = store.completedAction(reference);
        if (completed != null) {
            requireCompleted(completed, AuctionHouseStore.ActionType.ITEM_LISTING, fingerprint);
            Auction auction = Optional.ofNullable(store.auction(completed.auctionId()))
                    .orElseThrow(() -> new IllegalStateException("Completed listing auction is missing."));
            // On replay a null or empty exactStack accepts whatever was listed; otherwise count
            // and item with components must match the escrowed stack.
            if (auction.asset() instanceof AuctionAsset.ItemAsset item
                    && (exactStack == null || exactStack.isEmpty()
                    || exactStack.getCount() == item.stack().getCount()
                    && ItemStack.isSameItemSameComponents(exactStack, item.stack()))) {
                return new ListingResult(auction, completed.amount(),
                        economy().getBalance(seller.getUUID()), false);
            }
            throw new IllegalArgumentException("Listing reference was already used for another item stack");
        }
        AuctionHouseStore.Listing existing = store.listing(reference);
        if (existing != null) {
            if (!existing.fingerprint().equals(fingerprint)) {
                throw new IllegalArgumentException("Listing reference was already used for another auction");
            }
            // A staged listing is resumed only when the offered stack, if any, equals the stored
            // one; the stored stack, not the new argument, is what execute removes.
            if (exactStack != null && !exactStack.isEmpty()
                    && (exactStack.getCount() != existing.item().getCount()
                    || !ItemStack.isSameItemSameComponents(exactStack, existing.item()))) {
                throw new IllegalArgumentException("Listing reference was already used for another item stack");
            }
            execute(seller, existing);
            Auction auction = Objects.requireNonNull(store.auction(existing.auctionId()));
            return new ListingResult(auction, existing.fee(),
                    economy().getBalance(seller.getUUID()), false);
        }
        if (store.propertyListing(reference) != null || store.completedAction(reference) != null) {
            throw new IllegalArgumentException("Listing reference was already used for another auction");
        }

        // Listing limit, prices and duration are checked before the inventory and balance, so
        // config or input errors surface without touching the player.
        requireListingCapacity(seller.getUUID());
        Money.positive(startingBid);
        Money.positive(minimumIncrease);
        int minimum = EconomyEvents.config().auctionMinDurationCycles();
        int maximum = EconomyEvents.config().auctionMaxDurationCycles();
        // A config with minimum above maximum would reject every duration, so it is reported as a
        // server fault instead of as bad input.
        if (minimum > maximum) {
            throw new IllegalStateException("Auction minimum duration exceeds its maximum duration in the config.");
        }
        if (durationCycles < minimum || durationCycles > maximum) {
            throw new IllegalArgumentException("Auction duration must be between "
                    + minimum + " and " + maximum + " cycles.");
        }
        if (exactStack == null || exactStack.isEmpty()) {
            throw new IllegalArgumentException("Select an item stack to sell.");
        }
        // The escrow is a copy so later changes to the caller's stack cannot change what gets
        // listed.
        ItemStack escrow = exactStack.copy();
        if (!hasExactItems(seller.getInventory(), escrow)) {
            throw new IllegalArgumentException("You no longer have the selected items.");
        }
        long fee = Money.legacy(EconomyEvents.config().auctionListingFee());
        if (fee < 0L) {
            throw new IllegalStateException("Auction fee cannot be negative.");
        }
        // The sale tax rate is fixed at listing time and stored with the auction, so config
        // changes do not affect running auctions.
        int saleTaxBasisPoints = MarketplaceTaxService.configuredBasisPoints(
                MarketplaceTaxService.SourceType.AUCTION_SALE);
        EconomyService economy = economy();
        economy.requireActive(seller.getUUID());
        if (economy.getAvailableBalance(seller.getUUID()) < fee) {
            throw new IllegalArgumentException("Your current balance is insufficient for the auction fee.");
        }
        // The reference doubles as the fee transaction id, so it is checked against the ledger
        // only when a fee will be charged.
        if (fee > 0L && economy.isTransactionProcessed(reference)) {
            throw new IllegalArgumentException("Transaction reference was already used for another financial operation");
        }

        long now = clock.getAsLong();
        // Deadline is now plus cycles times cycle length. Example: 60-minute cycles give 3,600,000
        // ms each; 3 cycles add 10,800,000 ms. Overflow throws ArithmeticException.
        long cycleMillis = Math.multiplyExact(EconomyEvents.config().auctionCycleMinutes(), 60_000L);
        long deadline = Math.addExact(now, Math.multiplyExact((long) durationCycles, cycleMillis));
        // feePaid starts true when the fee is zero, so execute skips the charge; itemRemoved,
        // auctionCreated and settled start false.
        AuctionHouseStore.Listing listing = new AuctionHouseStore.Listing(
                reference, fingerprint, UUID.randomUUID(), seller.getUUID(), escrow,
                startingBid, minimumIncrease, fee, saleTaxBasisPoints, now, deadline,
                fee == 0L, false, false, false);
        store.prepare(listing);
        save();
        execute(seller, listing);
        return new ListingResult(Objects.requireNonNull(store.auction(listing.auctionId())),
                fee, economy.getBalance(seller.getUUID()), true);
    }

    /**
     * Lists a property once per reference, following the same replay and staging rules as
     * createItemAuction; executeProperty then locks the property, charges the fee, creates the
     * auction and mails the seller.
     */
    public ListingResult createPropertyAuction(ServerPlayer seller,
                                               String propertyId,
                                               long startingBid,
                                               long minimumIncrease,
                                               int durationCycles,
                                               UUID reference) {
        checkThread();
        Objects.requireNonNull(seller);
        Objects.requireNonNull(propertyId);
        Objects.requireNonNull(reference);
        if (seller.server != server) {
            throw new IllegalArgumentException("Player is not connected to this server.");
        }
        // The fingerprint includes the property id, so a replay for another property is rejected
        // by requireCompleted.
        String fingerprint = propertyFingerprint(seller.getUUID(), propertyId,
                startingBid, minimumIncrease, durationCycles);
        AuctionHouseStore.CompletedAction completed = store.completedAction(reference);
        if (completed != null) {
            requireCompleted(completed, AuctionHouseStore.ActionType.PROPERTY_LISTING, fingerprint);
            Auction auction = Optional.ofNullable(store.auction(completed.auctionId()))
                    .orElseThrow(() -> new IllegalStateException("Completed listing auction is missing."));
            if (auction.asset() instanceof AuctionAsset.PropertyAsset property
                    && property.propertyId().equals(propertyId)) {
                return new ListingResult(auction, completed.amount(),
                        economy().getBalance(seller.getUUID()), false);
            }
            throw new IllegalArgumentException("Listing reference was already used for another property");
        }
        AuctionHouseStore.PropertyListing existing = store.propertyListing(reference);
        if (existing != null) {
            if (!existing.fingerprint().equals(fingerprint)) {
                throw new IllegalArgumentException("Listing reference was already used for another auction");
            }
            // A staged property listing is resumed; if the integration is unavailable,
            // executeProperty returns early and the auction lookup below fails.
            executeProperty(existing);
            Auction auction = Objects.requireNonNull(store.auction(existing.auctionId()));
            return new ListingResult(auction, existing.fee(),
                    economy().getBalance(seller.getUUID()), false);
        }
        // Unlike the item path, the ledger check runs whatever the fee is.
        if (store.listing(reference) != null || store.completedAction(reference) != null
                || economy().isTransactionProcessed(reference)) {
            throw new IllegalArgumentException("Transaction reference was already used for another operation");
        }

        requireListingCapacity(seller.getUUID());
        Money.positive(startingBid);
        Money.positive(minimumIncrease);
        int minimum = EconomyEvents.config().auctionMinDurationCycles();
        int maximum = EconomyEvents.config().auctionMaxDurationCycles();
        if (minimum > maximum) {
            throw new IllegalStateException("Auction minimum duration exceeds its maximum duration in the config.");
        }
        if (durationCycles < minimum || durationCycles > maximum) {
            throw new IllegalArgumentException("Auction duration must be between "
                    + minimum + " and " + maximum + " cycles.");
        }
        PropertyService properties = new PropertyService(server);
        // requireAuctionable supplies the Estate whose key, dimension and region are copied into
        // the staged listing.
        Estate estate = properties.requireAuctionable(seller.getUUID(), propertyId);
        long fee = Money.legacy(EconomyEvents.config().auctionListingFee());
        if (fee < 0L) {
            throw new IllegalStateException("Auction fee cannot be negative.");
        }
        int saleTaxBasisPoints = MarketplaceTaxService.configuredBasisPoints(
                MarketplaceTaxService.SourceType.AUCTION_SALE);
        EconomyService economy = economy();
        economy.requireActive(seller.getUUID());
        if (economy.getAvailableBalance(seller.getUUID()) < fee) {
            throw new IllegalArgumentException("Your current balance is insufficient for the auction fee.");
        }
        long now = clock.getAsLong();
        long cycleMillis = Math.multiplyExact(EconomyEvents.config().auctionCycleMinutes(), 60_000L);
        long deadline = Math.addExact(now, Math.multiplyExact((long) durationCycles, cycleMillis));
        UUID auctionId = UUID.randomUUID();
        // The four flags are propertyLocked, feePaid (true when the fee is zero), auctionCreated
        // and settled.
        AuctionHouseStore.PropertyListing listing = new AuctionHouseStore.PropertyListing(
                reference, fingerprint, auctionId, seller.getUUID(), estate.key(),
                estate.dimension(), estate.region(), startingBid, minimumIncrease,
                fee, saleTaxBasisPoints, now, deadline, false, fee == 0L, false, false);
        store.prepare(listing);
        save();
        executeProperty(listing);
        return new ListingResult(Objects.requireNonNull(store.auction(auctionId)),
                fee, economy.getBalance(seller.getUUID()), true);
    }

    /**
     * Counts only ACTIVE auctions of this seller; ended ones awaiting payment do not use a slot.
     * Example: with a limit of 3 and three active auctions, a fourth listing throws.
     */
    private void requireListingCapacity(UUID sellerId) {
        int maximum = EconomyEvents.config().auctionMaxActivePerPlayer();
        long active = store.auctions().stream()
                .filter(auction -> auction.sellerId().equals(sellerId)
                        && auction.state() == Auction.State.ACTIVE)
                .count();
        if (active >= maximum) {
            throw new IllegalStateException("You may have at most " + maximum
                    + " active auctions at once.");
        }
    }

    /**
     * Advances a staged property listing: lock, fee, auction, mail, complete, saving after each
     * step. The escrow is validated before the fee, so a seller is never charged for a property
     * that was not locked to this auction.
     */
    private void executeProperty(AuctionHouseStore.PropertyListing original) {
        AuctionHouseStore.PropertyListing listing = Objects.requireNonNull(
                store.propertyListing(original.reference()));
        PropertyService properties = new PropertyService(server);
        EconomyService economy = economy();
        // Returns without progress while the integration is down or the property awaits
        // registration; the listing stays staged for recoverPropertyListings.
        if (!properties.integrationAvailable() || properties.awaitingRegistration(listing.propertyId())) return;
        if (!listing.propertyLocked()) {
            properties.lockForAuction(listing.sellerId(), listing.propertyId(), listing.auctionId());
            listing = listing.progress(true, listing.feePaid(), listing.auctionCreated(), false);
            store.propertyListing(listing);
            save();
        }
        if (!listing.feePaid()) {
            if (!properties.isEscrowedForAuction(
                    listing.propertyId(), listing.auctionId(), listing.sellerId())) {
                throw new IllegalStateException(
                        "Property escrow could not be validated before the listing fee.");
            }
            // A false result from collectState is accepted when the reference already appears as
            // processed, covering a charge that went through before a crash.
            if (!economy.collectState(listing.sellerId(), listing.fee(), listing.reference(),
                    "Auction listing fee")
                    && !economy.isTransactionProcessed(listing.reference())) {
                throw new IllegalStateException("The auction listing fee could not be charged.");
            }
            listing = listing.progress(true, true, listing.auctionCreated(), false);
            store.propertyListing(listing);
            save();
        }
        // The auction is created ACTIVE with no bidder, a highest bid of 0, no participants and
        // zero for the last two values.
        if (!listing.auctionCreated()) {
            store.create(new Auction(listing.auctionId(), listing.sellerId(), new AuctionAsset
                    .PropertyAsset(listing.propertyId(), listing.dimension(), listing.region()),
                    listing.startingBid(), listing.minimumIncrease(), listing.saleTaxBasisPoints(),
                    null, 0L, listing.createdAt(), listing.deadline(), Auction.State.ACTIVE,
                    Set.of(), 0L, 0L));
            listing = listing.progress(true, true, true, false);
            store.propertyListing(listing);
            save();
        }
        // The withdrawal mail is sent only for a positive fee; the listing mail always goes out,
        // and both use the listing reference.
        if (!listing.settled()) {
            MailboxService mailbox = new MailboxService(server);
            if (listing.fee() > 0L) {
                mailbox.withdrawal(listing.sellerId(), listing.fee(),
                        economy.getBalance(listing.sellerId()),
                        listing.reference(), "Auction listing fee");
            }
            mailbox.system(listing.sellerId(), listing.reference(),
                    "Property auction listed: " + listing.region(),
                    List.of(new MailboxDetail(MailboxDetail.Kind.INFO,
                            "Starting bid", listing.startingBid())));
            listing = listing.progress(true, true, true, true);
            store.propertyListing(listing);
            save();
        }
        store.complete(listing);
        save();
    }

    /**
     * Does nothing while the property integration is unavailable; each failing listing is logged
     * and skipped so one bad listing does not block the others.
     */
    public void recoverPropertyListings() {
        checkThread();
        if (!propertyIntegrationAvailable()) return;
        for (AuctionHouseStore.PropertyListing listing : store.propertyListings()) {
            if (!listing.settled()) {
                try {
                    executeProperty(listing);
                } catch (RuntimeException error) {
                    LogUtils.getLogger().error(
                            "Property auction listing {} recovery is pending", listing.reference(), error);
                }
            }
        }
    }

    /**
     * Advances a staged item listing for its online seller: fee, item removal, auction, mail, then
     * completion. The items are taken from the seller's inventory, which is why this needs the
     * seller's ServerPlayer and why recovery runs per seller.
     */
    private void execute(ServerPlayer seller, AuctionHouseStore.Listing original) {
        AuctionHouseStore.Listing listing = store.listing(original.reference());
        EconomyService economy = economy();
        // Here the result of collectState is not checked; the fee step is marked done once the
        // call returns without an exception.
        if (!listing.feePaid()) {
            economy.collectState(listing.sellerId(), listing.fee(), listing.reference(),
                    "Auction listing fee");
            save();
            listing = listing.progress(true, listing.itemRemoved(), listing.auctionCreated(), false);
            store.listing(listing);
            save();
        }
        // The persistent marker records the removal on the player, so after a crash between
        // removal and saving the listing, the items are not removed a second time.
        if (!listing.itemRemoved()) {
            CompoundTag markers = seller.getPersistentData().getCompound(PLAYER_LISTINGS);
            if (!markers.getBoolean(listing.reference().toString())) {
                // When the items are missing, the listing stays staged with its fee already taken;
                // recover will retry once the seller has them again.
                if (!removeExactItems(seller.getInventory(), listing.item())) {
                    throw new IllegalStateException(
                            "The selected auction items are unavailable; the listing will recover when they are restored.");
                }
                markers.putBoolean(listing.reference().toString(), true);
                seller.getPersistentData().put(PLAYER_LISTINGS, markers);
            }
            // Persist the inventory marker before the listing records the item as removed.
            PlayerPersistence.save(seller);
            listing = listing.progress(true, true, listing.auctionCreated(), false);
            store.listing(listing);
            save();
        }
        // The auction gets the stored escrow stack, not whatever the seller currently holds.
        if (!listing.auctionCreated()) {
            store.create(new Auction(listing.auctionId(), listing.sellerId(),
                    new AuctionAsset.ItemAsset(listing.item()), listing.startingBid(),
                    listing.minimumIncrease(), listing.saleTaxBasisPoints(), null, 0L, listing.createdAt(),
                    listing.deadline(), Auction.State.ACTIVE, Set.of(), 0L, 0L));
            listing = listing.progress(true, true, true, false);
            store.listing(listing);
            save();
        }
        if (!listing.settled()) {
            MailboxService mailbox = new MailboxService(server);
            if (listing.fee() > 0L) {
                mailbox.withdrawal(listing.sellerId(), listing.fee(),
                        economy.getBalance(listing.sellerId()),
                        listing.reference(), "Auction listing fee");
            }
            mailbox.system(listing.sellerId(), listing.reference(),
                    "Auction listed: " + listing.item().getHoverName().getString(),
                    List.of(new MailboxDetail(MailboxDetail.Kind.INFO, "Starting bid", listing.startingBid())));
            listing = listing.progress(true, true, true, true);
            store.listing(listing);
            save();
            // The marker is cleared only after the listing is durably settled.
            clearPlayerListingMarker(seller, listing.reference());
        }
        store.complete(listing);
        save();
    }

    /** Recovers this seller's unsettled listings. */
    public void recover(ServerPlayer player) {
        checkThread();
        // Only this seller's listings are resumed because execute needs that player's inventory;
        // failures are logged so the rest still run.
        for (AuctionHouseStore.Listing listing : store.listings()) {
            if (!listing.settled() && listing.sellerId().equals(player.getUUID())) {
                try {
                    execute(player, listing);
                } catch (RuntimeException error) {
                    LogUtils.getLogger().error(
                            "Auction listing {} recovery is pending", listing.reference(), error);
                }
            }
        }
    }

    /**
     * Makes sure every auction in a post-bidding state has a settlement and drives each through
     * recoverSettlement, returning the ids that finished. Paused property auctions are skipped
     * entirely.
     */
    public Set<UUID> recoverSettlements() {
        checkThread();
        Set<UUID> changed = new LinkedHashSet<>();
        for (Auction auction : store.auctions()) {
            if (propertyPaused(auction)) continue;
            AuctionHouseStore.Settlement settlement = store.settlement(auction.id());
            // A settlement is created here only when one is missing for an auction already moved
            // to an ended state, for example after a crash between replacing the auction and
            // saving its settlement.
            if (settlement == null && (auction.state() == Auction.State.AWAITING_PAYMENT
                    || auction.state() == Auction.State.FAILED_NO_BIDS
                    || auction.state() == Auction.State.FAILED_INVALID_ASSET
                    || auction.state() == Auction.State.FAILED_PAYMENT_TIMEOUT
                    || auction.state() == Auction.State.CANCELLED)) {
                // FAILED_PAYMENT_TIMEOUT reaches the default branch and becomes TIMING_OUT, so the
                // timeout steps run again.
                AuctionHouseStore.SettlementState state = switch (auction.state()) {
                    case AWAITING_PAYMENT -> AuctionHouseStore.SettlementState.AWAITING_PAYMENT;
                    case FAILED_NO_BIDS -> AuctionHouseStore.SettlementState.NO_BIDS;
                    case FAILED_INVALID_ASSET -> AuctionHouseStore.SettlementState.INVALID_ASSET;
                    case CANCELLED -> AuctionHouseStore.SettlementState.CANCELLED;
                    default -> AuctionHouseStore.SettlementState.TIMING_OUT;
                };
                settlement = settlementFor(auction, state);
                store.prepare(settlement);
                save();
            }
            if (settlement != null && recoverSettlement(settlement)) changed.add(auction.id());
        }
        return Set.copyOf(changed);
    }

    /** Completes the settlements whose PayDay charges were paid. */
    public Set<UUID> onPayday(PaydayService.Result result) {
        checkThread();
        Objects.requireNonNull(result);
        Set<UUID> changed = new LinkedHashSet<>();
        // Matches each paid charge to the settlement whose id equals the charge reference;
        // settlement ids come from settlementReference, so only auction charges match.
        for (PaydayCharge paid : result.paidCharges()) {
            for (AuctionHouseStore.Settlement settlement : store.settlements()) {
                if (settlement.id().equals(paid.reference())
                        && completeSuccessfulSettlement(settlement)) {
                    changed.add(settlement.auctionId());
                }
            }
        }
        return Set.copyOf(changed);
    }

    /** Settles only the currently due active listings and payment deadlines. */
    public Set<UUID> processExpired() {
        checkThread();
        long now = clock.getAsLong();
        boolean propertiesAvailable = propertyIntegrationAvailable();
        // Skips all work, history expiry included, until the store's earliest deadline has passed;
        // while the property integration is down, the deadline that ignores property auctions is
        // used.
        if ((propertiesAvailable ? store.nextDeadline() : store.nextDeadlineWithoutProperties()) > now) {
            return Set.of();
        }
        // History windows that expired at this time are counted as changes too and saved right
        // away.
        Set<UUID> changed = new LinkedHashSet<>(store.expireHistory(now));
        if (!changed.isEmpty()) save();
        // The budget is compared against System.nanoTime, so EconomyWorkCoordinator.deadline is in
        // that time base.
        long stopAt = EconomyWorkCoordinator.deadline();
        for (Auction auction : store.auctions()) {
            // Bound the work per call; the remaining due auctions are handled on a later call.
            if (changed.size() >= 4 || (!changed.isEmpty() && System.nanoTime() >= stopAt)) {
                break;
            }
            // Property auctions wait while the integration is unavailable or the property awaits registration.
            if (propertyPaused(auction)) continue;
            // An active auction past its deadline is ended and settled at once.
            if (auction.state() == Auction.State.ACTIVE && auction.deadline() <= now) {
                changed.add(finishActive(auction, now).id());
                continue;
            }
            // An auction still waiting past its payment deadline gets its settlement created if
            // missing and then resolved; settleReservedPayment either collects payment or moves it
            // to TIMING_OUT.
            if (auction.state() == Auction.State.AWAITING_PAYMENT && auction.paymentDeadline() <= now) {
                AuctionHouseStore.Settlement settlement = store.settlement(auction.id());
                if (settlement == null) {
                    settlement = settlementFor(auction, AuctionHouseStore.SettlementState.AWAITING_PAYMENT);
                    store.prepare(settlement);
                    save();
                }
                recoverSettlement(settlement);
                changed.add(auction.id());
            }
        }
        return Set.copyOf(changed);
    }

    /** Ends an active auction immediately at its recorded bid state. */
    public Auction finishNow(UUID auctionId) {
        checkThread();
        Objects.requireNonNull(auctionId);
        Auction auction = Optional.ofNullable(store.auction(auctionId))
                .orElseThrow(() -> new IllegalArgumentException("This auction no longer exists."));
        if (auction.state() != Auction.State.ACTIVE) {
            throw new IllegalArgumentException("Only active auctions can be finished.");
        }
        if (auction.asset() instanceof AuctionAsset.PropertyAsset && !propertyIntegrationAvailable()) {
            throw new IllegalStateException("WorldGuard is not installed or unavailable");
        }
        // The auction's deadline is not checked, so an administrator can end it early; it is
        // settled at its current leader and bid.
        return finishActive(auction, clock.getAsLong());
    }

    /**
     * Picks the outcome in a fixed order: a property no longer escrowed fails as invalid, then no
     * valid held bid fails as no bids, otherwise it waits for payment with now as the payment
     * value. The choice and new state are saved before recoverSettlement acts on them.
     */
    private Auction finishActive(Auction auction, long now) {
        AuctionHouseStore.Settlement settlement;
        Auction next;
        if (!validEscrow(auction)) {
            settlement = settlementFor(auction, AuctionHouseStore.SettlementState.INVALID_ASSET);
            next = auction.state(Auction.State.FAILED_INVALID_ASSET, 0L);
        } else if (!hasValidHighestBid(auction)) {
            settlement = settlementFor(auction, AuctionHouseStore.SettlementState.NO_BIDS);
            next = auction.state(Auction.State.FAILED_NO_BIDS, 0L);
        } else {
            settlement = settlementFor(auction, AuctionHouseStore.SettlementState.AWAITING_PAYMENT);
            next = auction.state(Auction.State.AWAITING_PAYMENT, now);
        }
        store.prepare(settlement);
        store.replace(next);
        // History is recorded here only for failures; successful and timed-out auctions get it
        // later in their own settlement steps.
        if (next.state() == Auction.State.FAILED_NO_BIDS
                || next.state() == Auction.State.FAILED_INVALID_ASSET) {
            recordHistory(next, now);
        }
        save();
        recoverSettlement(settlement);
        return Objects.requireNonNull(store.auction(next.id()));
    }

    /**
     * Builds a fresh settlement with all progress flags false and id settlementReference(auction
     * id), so each auction has at most one settlement id. For NO_BIDS and INVALID_ASSET the
     * winner, amount, tax values and reservation reference are cleared; otherwise they come from
     * the leader and the tax breakdown of the highest bid.
     */
    private AuctionHouseStore.Settlement settlementFor(
            Auction auction,
            AuctionHouseStore.SettlementState state) {
        UUID winner = state == AuctionHouseStore.SettlementState.NO_BIDS
                || state == AuctionHouseStore.SettlementState.INVALID_ASSET
                ? null : auction.highestBidderId();
        MarketplaceTaxService.Breakdown tax =
                winner == null ? null : auction.saleBreakdown(auction.highestBid());
        return new AuctionHouseStore.Settlement(settlementReference(auction.id()),
                auction.id(), auction.sellerId(), winner,
                winner == null ? 0L : auction.highestBid(),
                winner == null ? 0 : tax.taxBasisPoints(),
                winner == null ? 0L : tax.tax(),
                winner == null ? 0L : tax.net(),
                winner == null ? null : reservationReference(auction.id(), winner),
                state, false, false, false, false, false, false, false, false,
                false, clock.getAsLong());
    }

    /**
     * A bid counts only if its reservation is present, active, owned by the leader and equal to
     * the recorded highest bid; any mismatch ends the auction as having no bids.
     */
    private boolean hasValidHighestBid(Auction auction) {
        if (auction.highestBidderId() == null || auction.highestBid() <= 0L) return false;
        Optional<Reservation> hold = economy().getReservation(
                reservationReference(auction.id(), auction.highestBidderId()));
        return hold.isPresent() && hold.get().active()
                && hold.get().owner().equals(auction.highestBidderId())
                && hold.get().amount() == auction.highestBid();
    }

    /**
     * Routes a settlement to the step method for its state; each returns true once it finished the
     * settlement, or false when it is paused or not yet paid.
     */
    private boolean recoverSettlement(AuctionHouseStore.Settlement settlement) {
        return switch (settlement.state()) {
            case AWAITING_PAYMENT -> {
                // A charge already PAID, for example by a PayDay run, skips straight to
                // completion.
                Optional<PaydayCharge> charge = economy().getPaydayCharge(settlement.id());
                yield charge.isPresent() && charge.get().status() == PaydayCharge.Status.PAID
                        ? completeSuccessfulSettlement(settlement) : settleReservedPayment(settlement);
            }
            case PAYMENT_CAPTURED, COMPLETED -> completeSuccessfulSettlement(settlement);
            case NO_BIDS -> finishNoBid(settlement);
            case INVALID_ASSET -> finishInvalidAsset(settlement);
            case CANCELLED -> finishCancelled(settlement);
            case TIMING_OUT, TIMED_OUT -> finishPaymentTimeout(settlement);
        };
    }

    /**
     * Tries to collect the winning bid. A property that lost its escrow turns into an
     * invalid-asset failure. Otherwise a PayDay debit is registered or checked against the
     * settlement, then paid from the reservation when the winner's account is not suspended and
     * its available balance is not negative. Failing that, the payment times out.
     */
    private boolean settleReservedPayment(AuctionHouseStore.Settlement original) {
        AuctionHouseStore.Settlement settlement = current(original);
        EconomyService economy = economy();
        Auction auction = requireAuction(settlement);
        // A paused property auction stays AWAITING_PAYMENT without any change until the
        // integration returns.
        if (propertyPaused(auction)) return false;
        if (!validEscrow(auction)) {
            settlement = settlement.update(AuctionHouseStore.SettlementState.INVALID_ASSET,
                    settlement.chargeRegistered(), false, settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            store.replace(auction.state(Auction.State.FAILED_INVALID_ASSET, 0L));
            save();
            return finishInvalidAsset(settlement);
        }
        // An existing charge must match the winner, amount and reservation exactly; a mismatch or
        // a CANCELLED charge throws instead of guessing.
        Optional<PaydayCharge> existing = economy.getPaydayCharge(settlement.id());
        if (existing.isEmpty()) {
            economy.registerPaydayDebit(settlement.id(), settlement.winnerId(), settlement.amount(),
                    settlement.reservationReference(), "Auction purchase: "
                            + assetName(requireAuction(settlement).asset()));
        } else {
            PaydayCharge charge = existing.get();
            if (!charge.payer().equals(settlement.winnerId())
                    || charge.amount() != settlement.amount()
                    || !charge.reservationReference().equals(settlement.reservationReference())) {
                throw new IllegalStateException("Auction settlement PayDay charge is inconsistent");
            }
            if (charge.status() == PaydayCharge.Status.PAID) return completeSuccessfulSettlement(settlement);
            if (charge.status() == PaydayCharge.Status.CANCELLED) {
                throw new IllegalStateException("Active auction payment was cancelled");
            }
        }
        if (!settlement.chargeRegistered()) {
            settlement = settlement.update(settlement.state(), true, settlement.sellerCredited(),
                    settlement.claimPrepared(), settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        if (!economy.account(settlement.winnerId()).suspended()
                && economy.getAvailableBalance(settlement.winnerId()) >= 0L) {
            economy.payReservedDebit(settlement.id());
            save();
            return completeSuccessfulSettlement(settlement);
        }
        // Moves to TIMING_OUT with sellerCredited false and chargeRegistered true before
        // finishPaymentTimeout cancels the charge.
        settlement = settlement.update(AuctionHouseStore.SettlementState.TIMING_OUT, true,
                false, settlement.claimPrepared(), settlement.sellerNotified(), settlement.winnerNotified(),
                settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified());
        store.settlement(settlement);
        save();
        return finishPaymentTimeout(settlement);
    }

    /**
     * Finishes a paid auction. It returns false unless the PayDay charge is PAID. It then records
     * the capture, queues the seller payout with tax, prepares and announces the winner's claim,
     * marks the auction COMPLETED with history, mails both sides and marks the settlement
     * COMPLETED. Every step is guarded by a flag or a ledger check, so re-running after a crash
     * repeats no payout, claim or mail.
     */
    private boolean completeSuccessfulSettlement(AuctionHouseStore.Settlement original) {
        AuctionHouseStore.Settlement settlement = current(original);
        EconomyService economy = economy();
        PaydayCharge charge = economy.getPaydayCharge(settlement.id()).orElse(null);
        if (charge == null || charge.status() != PaydayCharge.Status.PAID) return false;
        Auction auction = requireAuction(settlement);
        if (propertyPaused(auction)) return false;
        // A property that lost escrow after payment is refunded to the winner under a fixed
        // reference, but only if the seller credit was not yet processed; once the seller is paid,
        // the code throws for manual handling.
        if (!validEscrow(auction)) {
            if (economy.isTransactionProcessed(sellerCreditReference(settlement.id()))) {
                // The seller was already paid, so this case needs manual recovery.
                throw new IllegalStateException(
                        "Auction property changed after seller payout; administrator recovery required.");
            }
            UUID refund = EconomyService.stableReference(
                    "auction-invalid-asset-refund", settlement.id().toString());
            if (!economy.isTransactionProcessed(refund)) {
                economy.deposit(settlement.winnerId(), settlement.amount(), refund,
                        "Auction refund: property unavailable");
            }
            if (auction.state() != Auction.State.FAILED_INVALID_ASSET) {
                auction = auction.state(Auction.State.FAILED_INVALID_ASSET, 0L);
                store.replace(auction);
                recordHistory(auction, clock.getAsLong());
            }
            settlement = settlement.update(AuctionHouseStore.SettlementState.INVALID_ASSET, true,
                    false, settlement.claimPrepared(), settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
            return finishInvalidAsset(settlement);
        }
        if (settlement.state() != AuctionHouseStore.SettlementState.PAYMENT_CAPTURED
                && settlement.state() != AuctionHouseStore.SettlementState.COMPLETED) {
            settlement = settlement.update(AuctionHouseStore.SettlementState.PAYMENT_CAPTURED,
                    true, settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }

        // The payout reference is derived from the settlement id, so the ledger check prevents a
        // second payout even if the sellerCredited flag was not saved.
        UUID creditReference = sellerCreditReference(settlement.id());
        if (!economy.isTransactionProcessed(creditReference)) {
            MarketplaceTaxService.queuePayout(economy, settlement.sellerId(), creditReference,
                    new MarketplaceTaxService.Breakdown(MarketplaceTaxService.SourceType.AUCTION_SALE,
                    settlement.amount(), settlement.saleTaxBasisPoints(), settlement.saleTax(),
                    settlement.sellerNet()),
                    "Auction Sale: " + assetName(auction.asset()));
        }
        if (!settlement.sellerCredited()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    true, settlement.claimPrepared(), settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }

        AuctionClaimStore claims = AuctionClaimStore.get(server);
        // The claim id is derived from auction, winner and reason, so the existence check keeps a
        // re-run from adding a second claim.
        UUID claimId = claimReference(auction.id(), settlement.winnerId(), AuctionClaim.Reason.PURCHASE);
        if (claims.claim(claimId) == null) {
            claims.add(new AuctionClaim(claimId, auction.id(), settlement.winnerId(),
                    auction.asset(), AuctionClaim.Reason.PURCHASE, clock.getAsLong()));
        }
        if (!settlement.claimPrepared()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        // The 10-argument update sets returnNotified and claimNotified; here only claimNotified
        // becomes true.
        if (!settlement.claimNotified()) {
            new MailboxService(server).auctionClaimReady(claimId, settlement.winnerId(),
                    assetName(auction.asset()),
                    auction.asset() instanceof AuctionAsset.PropertyAsset
                            ? "Purchased property" : "Purchased item");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        }

        if (auction.state() != Auction.State.COMPLETED) {
            auction = auction.state(Auction.State.COMPLETED, 0L);
            store.replace(auction);
            recordHistory(auction, clock.getAsLong());
            save();
        } else if (store.history(auction.id()) == null) {
            recordHistory(auction, clock.getAsLong());
            save();
        }

        MailboxService mailbox = new MailboxService(server);
        String asset = assetName(auction.asset());
        if (!settlement.winnerNotified()) {
            mailbox.auctionPaymentCompleted(settlement.id(), settlement.winnerId(),
                    settlement.sellerId(), asset, settlement.amount());
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), true, settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        if (!settlement.sellerNotified()) {
            mailbox.auctionSold(settlement.id(), settlement.sellerId(), settlement.winnerId(),
                    asset, settlement.amount(), settlement.saleTax(), settlement.sellerNet());
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(), true,
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        // The final update forces sellerCredited and claimPrepared to true along with the
        // COMPLETED state before finishSettlement.
        if (settlement.state() != AuctionHouseStore.SettlementState.COMPLETED) {
            settlement = settlement.update(AuctionHouseStore.SettlementState.COMPLETED,
                    settlement.chargeRegistered(), true, true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        store.finishSettlement(auction.id());
        save();
        return true;
    }

    /**
     * Returns an auction that had no valid bid. History is recorded at the original deadline, any
     * leftover reservations are released, a property is unlocked, and an item gets a
     * RETURN_NO_BIDS claim for the seller. Mails follow: no-bids, returned, and claim-ready for
     * items only.
     */
    private boolean finishNoBid(AuctionHouseStore.Settlement original) {
        AuctionHouseStore.Settlement settlement = current(original);
        Auction auction = requireAuction(settlement);
        if (store.history(auction.id()) == null) {
            recordHistory(auction, auction.deadline());
            save();
        }
        releaseAuctionReservations(auction);
        UUID claimId = null;
        if (auction.asset() instanceof AuctionAsset.PropertyAsset property) {
            new PropertyService(server).unlockAfterFailedAuction(
                    settlement.sellerId(), property.propertyId(), auction.id());
        } else {
            AuctionClaimStore claims = AuctionClaimStore.get(server);
            claimId = claimReference(auction.id(), settlement.sellerId(), AuctionClaim.Reason.RETURN_NO_BIDS);
            if (claims.claim(claimId) == null) {
                claims.add(new AuctionClaim(claimId, auction.id(), settlement.sellerId(),
                        auction.asset(), AuctionClaim.Reason.RETURN_NO_BIDS, clock.getAsLong()));
            }
        }
        if (!settlement.claimPrepared()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        MailboxService mailbox = new MailboxService(server);
        String asset = assetName(auction.asset());
        if (!settlement.sellerNotified()) {
            mailbox.auctionNoBids(settlement.id(), settlement.sellerId(), asset);
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(), true,
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        if (!settlement.returnNotified()) {
            mailbox.auctionReturned(settlement.id(), settlement.sellerId(), asset,
                    "Returned because the auction received no bids");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    true, settlement.claimNotified());
            store.settlement(settlement);
            save();
        }
        // For property assets no claim exists, so claimNotified is still set true without a mail,
        // making the flags look the same for both asset kinds.
        if (!settlement.claimNotified() && claimId != null) {
            mailbox.auctionClaimReady(claimId, settlement.sellerId(), asset,
                    "Returned auction item");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        } else if (!settlement.claimNotified()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        }
        store.finishSettlement(auction.id());
        save();
        return true;
    }

    /**
     * Unwinds an auction whose property is no longer escrowed: cancels an active PayDay charge,
     * releases reservations, unlocks the property, mails the seller and, if there is a winner,
     * mails that the captured payment was refunded. No claim is created; claimPrepared is set only
     * so the flags are complete.
     */
    private boolean finishInvalidAsset(AuctionHouseStore.Settlement original) {
        AuctionHouseStore.Settlement settlement = current(original);
        Auction auction = requireAuction(settlement);
        PaydayCharge charge = economy().getPaydayCharge(settlement.id()).orElse(null);
        // Only an ACTIVE charge is cancelled; a PAID charge is refunded by
        // completeSuccessfulSettlement before this method runs.
        if (charge != null && charge.status() == PaydayCharge.Status.ACTIVE) {
            economy().cancelPaydayDebit(settlement.id(), settlement.winnerId(),
                    settlement.reservationReference(), EconomyService.stableReference(
                            "auction-invalid-charge", settlement.id().toString()));
        }
        releaseAuctionReservations(auction);
        if (auction.asset() instanceof AuctionAsset.PropertyAsset property) {
            new PropertyService(server).unlockAfterFailedAuction(
                    settlement.sellerId(), property.propertyId(), auction.id());
        }
        if (!settlement.claimPrepared()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        if (!settlement.sellerNotified()) {
            new MailboxService(server).auctionReturned(settlement.id(), settlement.sellerId(),
                    assetName(auction.asset()),
                    "Auction cancelled because the property is no longer valid");
            // The seller mail also sets returnNotified and claimNotified, because this outcome has
            // no separate return or claim mail.
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(), true,
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified(), true, true);
            store.settlement(settlement);
            save();
        }
        if (settlement.winnerId() != null && !settlement.winnerNotified()) {
            new MailboxService(server).system(settlement.winnerId(), settlement.id(),
                    "Auction cancelled: property unavailable",
                    List.of(new MailboxDetail(MailboxDetail.Kind.INCOMING,
                            "Captured payment was refunded", settlement.amount())));
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), true, settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified(), true, true);
            store.settlement(settlement);
            save();
        }
        store.finishSettlement(auction.id());
        save();
        return true;
    }

    /**
     * Returns the asset of an auction the seller removed: records history if missing, releases
     * reservations, unlocks a property or creates a RETURN_CANCELLED item claim, then mails the
     * seller and any winner and announces the claim. cancelAuction only allows removal without a
     * leader, so the settlement's winner there is null.
     */
    private boolean finishCancelled(AuctionHouseStore.Settlement original) {
        AuctionHouseStore.Settlement settlement = current(original);
        Auction auction = requireAuction(settlement);
        if (store.history(auction.id()) == null) {
            recordHistory(auction, clock.getAsLong());
            save();
        }
        releaseAuctionReservations(auction);
        UUID claimId = null;
        if (auction.asset() instanceof AuctionAsset.PropertyAsset property) {
            new PropertyService(server).unlockAfterFailedAuction(
                    settlement.sellerId(), property.propertyId(), auction.id());
        } else {
            AuctionClaimStore claims = AuctionClaimStore.get(server);
            claimId = claimReference(auction.id(), settlement.sellerId(),
                    AuctionClaim.Reason.RETURN_CANCELLED);
            if (claims.claim(claimId) == null) {
                claims.add(new AuctionClaim(claimId, auction.id(), settlement.sellerId(),
                        auction.asset(), AuctionClaim.Reason.RETURN_CANCELLED, clock.getAsLong()));
            }
        }
        if (!settlement.claimPrepared()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        MailboxService mailbox = new MailboxService(server);
        String asset = assetName(auction.asset());
        if (!settlement.sellerNotified()) {
            mailbox.auctionReturned(settlement.id(), settlement.sellerId(), asset,
                    "Returned after you removed the auction");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(), true,
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified(), true, settlement.claimNotified());
            store.settlement(settlement);
            save();
        }
        // The winner flag is set even when there is no winner, so a re-run does not check this
        // step again.
        if (!settlement.winnerNotified()) {
            if (settlement.winnerId() != null) {
                mailbox.system(settlement.winnerId(), settlement.id(),
                        "Auction removed: " + asset,
                        List.of(new MailboxDetail(MailboxDetail.Kind.INCOMING,
                                "Bid reservation released", settlement.amount())));
            }
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), true, settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified(), settlement.returnNotified(),
                    settlement.claimNotified());
            store.settlement(settlement);
            save();
        }
        if (!settlement.claimNotified() && claimId != null) {
            mailbox.auctionClaimReady(claimId, settlement.sellerId(), asset,
                    "Removed auction item");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        } else if (!settlement.claimNotified()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        }
        store.finishSettlement(auction.id());
        save();
        return true;
    }

    /**
     * Ends an auction whose winner did not pay. A PAID charge found late still completes the sale;
     * otherwise an active charge is cancelled or, without one, an active reservation is released.
     * The auction becomes FAILED_PAYMENT_TIMEOUT and the asset returns to the seller as an
     * unlocked property or a RETURN_PAYMENT_TIMEOUT claim.
     */
    private boolean finishPaymentTimeout(AuctionHouseStore.Settlement original) {
        AuctionHouseStore.Settlement settlement = current(original);
        EconomyService economy = economy();
        Optional<PaydayCharge> charge = economy.getPaydayCharge(settlement.id());
        if (charge.isPresent() && charge.get().status() == PaydayCharge.Status.PAID) {
            return completeSuccessfulSettlement(settlement);
        }
        if (charge.isPresent() && charge.get().status() == PaydayCharge.Status.ACTIVE) {
            economy.cancelPaydayDebit(settlement.id(), settlement.winnerId(),
                    settlement.reservationReference(), EconomyService.stableReference(
                            "auction-payment-timeout", settlement.id().toString()));
        } else {
            Optional<Reservation> hold = economy.getReservation(settlement.reservationReference());
            if (hold.isPresent() && hold.get().active()) {
                economy.releaseReservation(settlement.winnerId(), settlement.reservationReference());
            }
        }
        Auction auction = requireAuction(settlement);
        if (auction.state() != Auction.State.FAILED_PAYMENT_TIMEOUT) {
            // History uses the payment deadline as the end time when one is set, else the current
            // time; for example a payment deadline of 0 records now.
            long endedAt = auction.paymentDeadline() > 0L
                    ? auction.paymentDeadline() : clock.getAsLong();
            auction = auction.state(Auction.State.FAILED_PAYMENT_TIMEOUT, auction.paymentDeadline());
            store.replace(auction);
            recordHistory(auction, endedAt);
            save();
        } else if (store.history(auction.id()) == null) {
            recordHistory(auction, clock.getAsLong());
            save();
        }
        UUID claimId = null;
        if (auction.asset() instanceof AuctionAsset.PropertyAsset property) {
            new PropertyService(server).unlockAfterFailedAuction(
                    settlement.sellerId(), property.propertyId(), auction.id());
        } else {
            AuctionClaimStore claims = AuctionClaimStore.get(server);
            claimId = claimReference(auction.id(), settlement.sellerId(),
                    AuctionClaim.Reason.RETURN_PAYMENT_TIMEOUT);
            if (claims.claim(claimId) == null) {
                claims.add(new AuctionClaim(claimId, auction.id(), settlement.sellerId(),
                        auction.asset(), AuctionClaim.Reason.RETURN_PAYMENT_TIMEOUT, clock.getAsLong()));
            }
        }
        if (!settlement.claimPrepared()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        MailboxService mailbox = new MailboxService(server);
        String asset = assetName(auction.asset());
        // The winner mail passes winner then seller, while the seller mail later passes seller
        // then winner to the same auctionPaymentTimeout call.
        if (!settlement.winnerNotified()) {
            mailbox.auctionPaymentTimeout(settlement.id(), settlement.winnerId(),
                    settlement.sellerId(), asset, settlement.amount());
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), true, settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        if (!settlement.returnNotified()) {
            mailbox.auctionReturned(settlement.id(), settlement.sellerId(), asset,
                    "Returned because the winner could not pay");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    true, settlement.claimNotified());
            store.settlement(settlement);
            save();
        }
        if (!settlement.claimNotified() && claimId != null) {
            mailbox.auctionClaimReady(claimId, settlement.sellerId(), asset,
                    "Returned auction item");
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        } else if (!settlement.claimNotified()) {
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(),
                    settlement.sellerNotified(), settlement.winnerNotified(),
                    settlement.awaitingSellerNotified(), settlement.awaitingWinnerNotified(),
                    settlement.returnNotified(), true);
            store.settlement(settlement);
            save();
        }
        if (!settlement.sellerNotified()) {
            mailbox.auctionPaymentTimeout(settlement.id(), settlement.sellerId(),
                    settlement.winnerId(), asset, settlement.amount());
            settlement = settlement.update(settlement.state(), settlement.chargeRegistered(),
                    settlement.sellerCredited(), settlement.claimPrepared(), true,
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        // The final state is TIMED_OUT with sellerCredited false and claimPrepared true.
        if (settlement.state() != AuctionHouseStore.SettlementState.TIMED_OUT) {
            settlement = settlement.update(AuctionHouseStore.SettlementState.TIMED_OUT,
                    settlement.chargeRegistered(), false, true, settlement.sellerNotified(),
                    settlement.winnerNotified(), settlement.awaitingSellerNotified(),
                    settlement.awaitingWinnerNotified());
            store.settlement(settlement);
            save();
        }
        store.finishSettlement(auction.id());
        save();
        return true;
    }

    /**
     * Releases the active hold of every recorded participant, not only the leader, so any
     * reservation left by an interrupted bid transition is also freed.
     */
    private void releaseAuctionReservations(Auction auction) {
        EconomyService economy = economy();
        for (UUID participant : auction.participants()) {
            UUID reference = reservationReference(auction.id(), participant);
            Optional<Reservation> hold = economy.getReservation(reference);
            if (hold.isPresent() && hold.get().active()) {
                economy.releaseReservation(participant, reference);
            }
        }
    }

    /**
     * Re-reads the stored settlement so a stale copy passed in does not overwrite later flags;
     * throws when the stored settlement is missing or has another id.
     */
    private AuctionHouseStore.Settlement current(AuctionHouseStore.Settlement settlement) {
        AuctionHouseStore.Settlement current = store.settlement(settlement.auctionId());
        if (current != null && current.id().equals(settlement.id())) return current;
        throw new IllegalStateException("Auction settlement is missing");
    }

    /**
     * Writes at most one window per auction, with no expiry, and trims the store to
     * MAX_HISTORY_ENTRIES afterwards.
     */
    private void recordHistory(Auction auction, long endedAt) {
        if (store.history(auction.id()) != null) return;
        store.history(new AuctionHouseStore.HistoryWindow(
                auction.id(), endedAt, Long.MAX_VALUE));
        store.trimHistory(MAX_HISTORY_ENTRIES);
    }

    private Auction requireAuction(AuctionHouseStore.Settlement settlement) {
        Auction auction = store.auction(settlement.auctionId());
        if (auction == null) throw new IllegalStateException("Auction settlement has no auction");
        return auction;
    }

    /**
     * Derived from the auction id and used as the settlement id and the PayDay charge reference,
     * which lets onPayday and chargeUsable match charges back to auctions.
     */
    public static UUID settlementReference(UUID auctionId) {
        return EconomyService.stableReference("auction-settlement", auctionId.toString());
    }

    private static UUID sellerCreditReference(UUID settlementId) {
        return EconomyService.stableReference("auction-seller-credit", settlementId.toString());
    }

    /**
     * Including the reason keeps a purchase claim and a return claim for the same auction and
     * owner apart.
     */
    private static UUID claimReference(UUID auctionId, UUID owner, AuctionClaim.Reason reason) {
        return EconomyService.stableReference("auction-claim", auctionId + ":" + owner + ":" + reason);
    }

    /**
     * A new EconomyService is built over the server's ledger on every call; only the ledger holds
     * state.
     */
    private EconomyService economy() {
        return new EconomyService(EconomyLedger.get(server));
    }

    private void save() {
        FinancialPersistence.save(server);
    }

    /**
     * Only enforced when a server is present; the store-only constructor never throws here.
     */
    private void checkThread() {
        if (server != null && !server.isSameThread()) {
            throw new IllegalStateException("Auction house accessed off server thread");
        }
    }

    /**
     * Fields are joined with "|", giving for example "<seller uuid>|100|10|3" for starting bid
     * 100, increase 10 and 3 cycles.
     */
    private static String fingerprint(UUID seller, long starting, long increment, int cycles) {
        return String.join("|", seller.toString(), Long.toString(starting),
                Long.toString(increment), Integer.toString(cycles));
    }

    private static String propertyFingerprint(UUID seller,
                                              String property,
                                              long starting,
                                              long increment,
                                              int cycles) {
        return String.join("|", seller.toString(), property, Long.toString(starting),
                Long.toString(increment), Integer.toString(cycles));
    }

    private static String bidFingerprint(UUID auction, UUID bidder, long amount, long revision) {
        return String.join("|", auction.toString(), bidder.toString(),
                Long.toString(amount), Long.toString(revision));
    }

    /**
     * A finished action only matches when both the action type and the fingerprint agree, so a
     * reference from a listing can never replay as a bid.
     */
    private static void requireCompleted(
            AuctionHouseStore.CompletedAction completed,
            AuctionHouseStore.ActionType type,
            String fingerprint) {
        if (completed.type() != type || !completed.fingerprint().equals(fingerprint)) {
            throw new IllegalArgumentException(
                    "Transaction reference was already used for another auction operation");
        }
    }

    /**
     * Item names come from the stack's hover name, property names from PropertyService; any other
     * asset kind falls back to "Auction".
     */
    private String assetName(AuctionAsset asset) {
        if (asset instanceof AuctionAsset.ItemAsset item) {
            return item.stack().getHoverName().getString();
        }
        if (asset instanceof AuctionAsset.PropertyAsset property) {
            return new PropertyService(server).displayName(property.propertyId());
        }
        return "Auction";
    }

    /**
     * Item assets are always valid because the stack is already held in the auction; only
     * properties are checked against their escrow.
     */
    private boolean validEscrow(Auction auction) {
        if (auction.asset() instanceof AuctionAsset.PropertyAsset property) {
            return new PropertyService(server).isEscrowedForAuction(
                    property.propertyId(), auction.id(), auction.sellerId());
        }
        return true;
    }

    private boolean propertyIntegrationAvailable() {
        return server != null && new PropertyService(server).integrationAvailable();
    }

    /**
     * True when some settlement with this charge's reference still has an auction whose asset is
     * validly escrowed.
     */
    public boolean chargeUsable(PaydayCharge charge) {
        checkThread();
        return store.settlements().stream()
                .filter(s -> s.id().equals(charge.reference()))
                .anyMatch(s -> {
                    Auction auction = store.auction(s.auctionId());
                    return auction != null && validEscrow(auction);
                });
    }

    /**
     * Only property auctions can be paused: either the integration is unavailable, which is always
     * the case without a server, or the property awaits registration.
     */
    private boolean propertyPaused(Auction auction) {
        return auction.asset() instanceof AuctionAsset.PropertyAsset property
                && (!propertyIntegrationAvailable()
                || new PropertyService(server).awaitingRegistration(property.propertyId()));
    }

    /**
     * Scans only the main item list, summing matching stacks until the wanted count is reached.
     * Example: wanting 20 with matching stacks of 16 and 8 returns true on the second stack.
     */
    static boolean hasExactItems(Inventory inventory, ItemStack wanted) {
        int remaining = wanted.getCount();
        for (ItemStack stack : inventory.items) {
            if (ItemStack.isSameItemSameComponents(stack, wanted)) {
                remaining -= stack.getCount();
                if (remaining <= 0) return true;
            }
        }
        return false;
    }

    /**
     * Checks the full count first so it never removes only part of the items, then shrinks
     * matching stacks in slot order until the count is taken.
     */
    static boolean removeExactItems(Inventory inventory, ItemStack wanted) {
        if (!hasExactItems(inventory, wanted)) return false;
        int remaining = wanted.getCount();
        for (int i = 0; i < inventory.items.size() && remaining > 0; i++) {
            ItemStack stack = inventory.items.get(i);
            if (ItemStack.isSameItemSameComponents(stack, wanted)) {
                int remove = Math.min(remaining, stack.getCount());
                stack.shrink(remove);
                remaining -= remove;
            }
        }
        inventory.setChanged();
        return true;
    }

    /**
     * An empty slot adds a full stack of room and a matching stack adds its missing room, capped
     * by both the inventory's and the item's stack limit. Example: limit 64, want 100, a stack of
     * 60 gives 4, the first empty slot gives 64 (68 total), the second empty slot reaches 132 and
     * returns true.
     */
    static boolean hasCapacity(Inventory inventory, ItemStack wanted) {
        int remaining = wanted.getCount();
        int max = Math.min(inventory.getMaxStackSize(wanted), wanted.getMaxStackSize());
        for (ItemStack stack : inventory.items) {
            if (stack.isEmpty()) {
                remaining -= max;
            } else if (ItemStack.isSameItemSameComponents(stack, wanted)) {
                remaining -= Math.max(0, max - stack.getCount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * Tops up matching stacks first, then fills empty slots with copies of the wanted stack; it
     * throws if anything is left over, so callers check hasCapacity first.
     */
    static void addItems(Inventory inventory, ItemStack wanted) {
        int remaining = wanted.getCount();
        int max = Math.min(inventory.getMaxStackSize(wanted), wanted.getMaxStackSize());
        for (ItemStack stack : inventory.items) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, wanted) && remaining > 0) {
                int moved = Math.min(remaining, Math.max(0, max - stack.getCount()));
                stack.grow(moved);
                remaining -= moved;
            }
        }
        for (int i = 0; i < inventory.items.size() && remaining > 0; i++) {
            if (inventory.items.get(i).isEmpty()) {
                int moved = Math.min(remaining, max);
                inventory.items.set(i, wanted.copyWithCount(moved));
                remaining -= moved;
            }
        }
        if (remaining != 0) {
            throw new IllegalStateException("Inventory capacity changed while claiming the auction item");
        }
        inventory.setChanged();
    }

    /**
     * Matches claim ids stored as UUID int-array tags in the player's persistent data.
     */
    private static boolean hasPlayerClaimMarker(ServerPlayer player, UUID claimId) {
        for (Tag raw : player.getPersistentData().getList(PLAYER_CLAIMS, Tag.TAG_INT_ARRAY)) {
            if (claimId.equals(NbtUtils.loadUUID(raw))) return true;
        }
        return false;
    }

    /**
     * Adds the id only once, so a repeated delivery attempt does not grow the list.
     */
    private static void markPlayerClaim(ServerPlayer player, UUID claimId) {
        if (hasPlayerClaimMarker(player, claimId)) return;
        ListTag delivered = player.getPersistentData().getList(PLAYER_CLAIMS, Tag.TAG_INT_ARRAY);
        delivered.add(NbtUtils.createUUID(claimId));
        player.getPersistentData().put(PLAYER_CLAIMS, delivered);
    }

    /**
     * FinancialWriter.await is called before the marker is removed. The list key is dropped when
     * the last marker goes, and a missing marker returns early.
     */
    private void clearPlayerClaimMarker(ServerPlayer player, UUID claimId) {
        FinancialWriter.await(player.server);
        ListTag delivered = player.getPersistentData().getList(PLAYER_CLAIMS, Tag.TAG_INT_ARRAY);
        boolean removed = delivered.removeIf(raw -> claimId.equals(NbtUtils.loadUUID(raw)));
        if (!removed) return;
        if (delivered.isEmpty()) {
            player.getPersistentData().remove(PLAYER_CLAIMS);
        } else {
            player.getPersistentData().put(PLAYER_CLAIMS, delivered);
        }
    }

    /**
     * Waits on FinancialWriter as the claim marker does, then removes this reference's flag and
     * drops the whole compound once it is empty.
     */
    private void clearPlayerListingMarker(ServerPlayer player, UUID reference) {
        FinancialWriter.await(player.server);
        CompoundTag markers = player.getPersistentData().getCompound(PLAYER_LISTINGS);
        if (!markers.contains(reference.toString())) return;
        markers.remove(reference.toString());
        if (markers.isEmpty()) {
            player.getPersistentData().remove(PLAYER_LISTINGS);
        } else {
            player.getPersistentData().put(PLAYER_LISTINGS, markers);
        }
    }
}
