/*
 * Immutable inbox event whose compact constructor validates every field, so newly pushed events
 * and entries rebuilt from saved data pass the same checks.
 */
package de.norvovex.kuronomics.estate.market.inbox;

import java.util.UUID;

/**
 * Durable Real Estate event snapshot.  Historical names and amounts are copied at creation time.
 */
public record RealEstateInboxEntry(
        UUID id, RealEstateEventType type, long createdAt, UUID listingId, String listingName,
        Long amount, Long taxAmount, Long netAmount, UUID otherPlayer, String message) {

    public RealEstateInboxEntry {
        java.util.Objects.requireNonNull(id);
        java.util.Objects.requireNonNull(type);
        java.util.Objects.requireNonNull(listingId);
        // The name and message are stripped before the length checks, so surrounding whitespace
        // neither counts toward the 128 and 256 character limits nor lets a whitespace-only name
        // pass the blank test.
        listingName = java.util.Objects.requireNonNull(listingName).strip();
        message = java.util.Objects.requireNonNull(message).strip();
        if (createdAt < 0 || listingName.isBlank() || listingName.length() > 128 || message.length() > 256) {
            throw new IllegalArgumentException("Invalid Real Estate inbox event");
        }
        // The amount is not range-checked here; only tax and net must be non-negative when
        // present.
        if ((taxAmount != null && taxAmount < 0) || (netAmount != null && netAmount < 0)) {
            throw new IllegalArgumentException("Invalid Real Estate inbox amounts");
        }
    }
}
