/*
 * Models one auction as an immutable record. Every change, whether a bid or a state move, returns
 * a fresh copy with the revision raised by one, and the compact constructor rechecks each
 * invariant on that copy. The sale tax rate is kept as a basis-point snapshot and applied only
 * when saleBreakdown is called.
 */
package de.norvovex.kuronomics.auction;

import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record Auction(
        UUID id,
        UUID sellerId,
        AuctionAsset asset,
        long startingBid,
        long minimumIncrease,
        int saleTaxBasisPoints,
        UUID highestBidderId,
        long highestBid,
        long createdAt,
        long deadline,
        State state,
        Set<UUID> participants,
        long revision,
        long paymentDeadline
) {
    public enum State {
        ACTIVE,
        AWAITING_PAYMENT,
        COMPLETED,
        FAILED_NO_BIDS,
        FAILED_PAYMENT,
        FAILED_PAYMENT_TIMEOUT,
        FAILED_INVALID_ASSET,
        CANCELLED
    }

    public Auction {
        Objects.requireNonNull(id);
        Objects.requireNonNull(sellerId);
        Objects.requireNonNull(asset);
        Objects.requireNonNull(state);
        // Because the increase is at least one, the next minimum bid stays strictly above the
        // current highest bid.
        if (startingBid <= 0 || minimumIncrease <= 0) {
            throw new IllegalArgumentException("Auction prices must be positive");
        }
        // Basis points run from 0, meaning no tax, to 10,000, meaning the whole gross amount.
        if (saleTaxBasisPoints < 0 || saleTaxBasisPoints > 10_000) {
            throw new IllegalArgumentException("Invalid auction sale tax snapshot");
        }
        // The deadline must fall strictly after creation, while a payment deadline of 0 is
        // accepted.
        if (createdAt < 0 || deadline <= createdAt || revision < 0 || paymentDeadline < 0) {
            throw new IllegalArgumentException("Invalid auction timing or revision");
        }
        // With no bidder the highest bid must be 0. Once there is a bidder, the bid must reach at
        // least the starting price.
        if (highestBidderId == null && highestBid != 0) {
            throw new IllegalArgumentException("Bid without bidder");
        }
        if (highestBidderId != null && highestBid < startingBid) {
            throw new IllegalArgumentException("Invalid highest bid");
        }
        // A null participant set becomes empty. Set.copyOf makes the stored set unmodifiable and
        // rejects null members.
        participants = Set.copyOf(participants == null ? Set.of() : participants);
    }

    public Auction(
            UUID id,
            UUID sellerId,
            AuctionAsset asset,
            long startingBid,
            long minimumIncrease,
            UUID highestBidderId,
            long highestBid,
            long createdAt,
            long deadline,
            State state,
            Set<UUID> participants,
            long revision,
            long paymentDeadline
    ) {
        // Fills in a sale tax snapshot of 0 basis points for callers that pass no rate.
        this(
                id,
                sellerId,
                asset,
                startingBid,
                minimumIncrease,
                0,
                highestBidderId,
                highestBid,
                createdAt,
                deadline,
                state,
                participants,
                revision,
                paymentDeadline
        );
    }

    /**
     * Keeps the bidder, price and tax snapshot, and swaps in the new state and payment deadline.
     * Math.addExact throws ArithmeticException rather than wrapping the revision at
     * Long.MAX_VALUE.
     */
    public Auction state(State next, long paymentDeadline) {
        return new Auction(
                id,
                sellerId,
                asset,
                startingBid,
                minimumIncrease,
                saleTaxBasisPoints,
                highestBidderId,
                highestBid,
                createdAt,
                deadline,
                next,
                participants,
                Math.addExact(revision, 1L),
                paymentDeadline
        );
    }

    /**
     * For example, a starting bid of 100 with an increase of 10 gives 100 while nobody has bid,
     * and 160 once the highest bid is 150.
     */
    public long minimumNextBid() {
        return highestBidderId == null ? startingBid : Math.addExact(highestBid, minimumIncrease);
    }

    /**
     * Makes the bidder the highest bidder and adds them to participants; a repeat bidder is not
     * duplicated. The new record's constructor rejects an amount below the starting bid.
     */
    public Auction bid(UUID bidder, long amount) {
        Objects.requireNonNull(bidder);
        Set<UUID> joined = new LinkedHashSet<>(participants);
        joined.add(bidder);
        return new Auction(
                id,
                sellerId,
                asset,
                startingBid,
                minimumIncrease,
                saleTaxBasisPoints,
                bidder,
                amount,
                createdAt,
                deadline,
                state,
                joined,
                Math.addExact(revision, 1L),
                paymentDeadline
        );
    }

    /**
     * Passes the rate stored on this auction to the tax service's auction-sale calculation.
     */
    public MarketplaceTaxService.Breakdown saleBreakdown(long gross) {
        return MarketplaceTaxService.calculate(
                MarketplaceTaxService.SourceType.AUCTION_SALE,
                gross,
                saleTaxBasisPoints
        );
    }
}
