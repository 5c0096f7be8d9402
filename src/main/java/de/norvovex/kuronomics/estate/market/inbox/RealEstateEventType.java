package de.norvovex.kuronomics.estate.market.inbox;

/** Persisted Real Estate inbox event types. */
public enum RealEstateEventType {
    /**
     * Saved by name but sent by ordinal, so renaming breaks saves and reordering breaks clients.
     */
    PROPERTY_LISTED, PROPERTY_SOLD, PROPERTY_PURCHASED, LISTING_CANCELLED, LISTING_INVALIDATED,
    PROPERTY_TRANSFER_FAILED, PRICE_CHANGED
}
