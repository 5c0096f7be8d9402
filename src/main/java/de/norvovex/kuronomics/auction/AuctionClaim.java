/*
 * Records one pending hand-over of an auctioned asset to an owner, with the reason and the time it
 * becomes ready. The compact constructor rejects null fields and a negative readyAt.
 */
package de.norvovex.kuronomics.auction;

import java.util.Objects;
import java.util.UUID;

public record AuctionClaim(
        UUID id,
        UUID auctionId,
        UUID ownerId,
        AuctionAsset asset,
        Reason reason,
        long readyAt
) {
    public enum Reason {
        PURCHASE,
        RETURN_NO_BIDS,
        RETURN_PAYMENT_TIMEOUT,
        RETURN_CANCELLED
    }

    public AuctionClaim {
        Objects.requireNonNull(id);
        Objects.requireNonNull(auctionId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(asset);
        Objects.requireNonNull(reason);
        if (readyAt < 0) {
            throw new IllegalArgumentException("Invalid auction claim timestamp");
        }
    }
}
