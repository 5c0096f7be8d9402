/*
 * Holds one sale listing of a property, with its text, price, footprint, tax rate, lifecycle state
 * and timestamps. The compact constructor rejects any values that break the field rules, so copies
 * from metadata() and transition() are checked again. Both copies add one to revision and set
 * updatedAt while keeping createdAt. Tax figures are not stored but recomputed through
 * MarketplaceTaxService.
 */
package de.norvovex.kuronomics.estate.market;

import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable seller snapshot of a property.
 */
public record RealEstateListing(UUID id, UUID creationReference, String creationFingerprint, String propertyId,
		UUID sellerId, String listingName, String location, String description, long price,
		String propertyName, String dimension, long width, long length, int taxBasisPoints,
		State state, String invalidReason, long revision,
		long createdAt, long updatedAt) {
	/**
	 * transition() accepts any target state; the record only checks that INVALIDATED carries a
	 * reason.
	 */
	public enum State { ACTIVE, SETTLEMENT_PENDING, SOLD, CANCELLED, INVALIDATED }

	/**
	 * Limits count String.length() characters.
	 */
	static final int NAME_LIMIT = 64, LOCATION_LIMIT = 128, DESCRIPTION_LIMIT = 512, REASON_LIMIT = 160;

	public RealEstateListing {
		Objects.requireNonNull(id);
		Objects.requireNonNull(creationReference);
		Objects.requireNonNull(sellerId);
		Objects.requireNonNull(state);
		Objects.requireNonNull(creationFingerprint); Objects.requireNonNull(propertyId); Objects.requireNonNull(listingName);
		Objects.requireNonNull(location); Objects.requireNonNull(description); Objects.requireNonNull(propertyName);
		Objects.requireNonNull(dimension); Objects.requireNonNull(invalidReason);
		// Description and invalidReason may be blank here, and taxBasisPoints runs from 0 to
		// 10000.
		if (creationFingerprint.isBlank() || propertyId.isBlank() || listingName.isBlank() || location.isBlank()
				|| propertyName.isBlank() || dimension.isBlank() || price <= 0 || width <= 0 || length <= 0
				|| taxBasisPoints < 0 || taxBasisPoints > 10000 || revision < 0 || createdAt < 0 || updatedAt < createdAt)
			throw new IllegalArgumentException("Invalid real-estate listing");
		if (listingName.length() > NAME_LIMIT || location.length() > LOCATION_LIMIT || description.length() > DESCRIPTION_LIMIT
				|| invalidReason.length() > REASON_LIMIT || propertyId.length() > 512
				|| propertyName.length() > 256 || dimension.length() > 256 || creationFingerprint.length() > 2048)
			throw new IllegalArgumentException("Real-estate listing text exceeds its storage limit");
		// Only these four text fields are scanned for control characters.
		if ((listingName + location + description + invalidReason).chars().anyMatch(Character::isISOControl))
			throw new IllegalArgumentException("Real-estate listing contains unsupported control characters");
		// Rejects dimensions whose area would overflow.
		Math.multiplyExact(width, length);
		if (state == State.INVALIDATED && invalidReason.isBlank()) throw new IllegalArgumentException("Invalidated listing requires a reason");
	}

	public long grossPrice() { return price; }
	/**
	 * Scale 2 turns basis points into a percent: 250 becomes 2.50.
	 */
	public BigDecimal taxRatePercent() { return BigDecimal.valueOf(taxBasisPoints, 2); }
	public long taxAmount() { return taxBreakdown().tax(); }
	public long sellerNetProceeds() { return taxBreakdown().net(); }
	public MarketplaceTaxService.Breakdown taxBreakdown() {
		return MarketplaceTaxService.calculate(MarketplaceTaxService.SourceType.REAL_ESTATE_SALE, price, taxBasisPoints);
	}

	/**
	 * Recomputed on each call; the constructor already ensured it cannot overflow.
	 */
	public long area() { return Math.multiplyExact(width, length); }

	/**
	 * The new text and price go through the same checks, and a now earlier than createdAt is
	 * rejected.
	 */
	RealEstateListing metadata(String nextName, String nextLocation, String nextDescription, long nextPrice, long now) {
		return new RealEstateListing(id, creationReference, creationFingerprint, propertyId, sellerId, nextName, nextLocation, nextDescription,
				nextPrice, propertyName, dimension, width, length, taxBasisPoints, state, invalidReason, Math.addExact(revision, 1), createdAt, now);
	}

	/**
	 * A blank reason is rejected only when next is INVALIDATED.
	 */
	RealEstateListing transition(State next, String reason, long now) {
		return new RealEstateListing(id, creationReference, creationFingerprint, propertyId, sellerId, listingName, location, description, price,
				propertyName, dimension, width, length, taxBasisPoints, next, reason, Math.addExact(revision, 1), createdAt, now);
	}
}
