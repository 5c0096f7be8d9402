/*
 * Immutable record of a charge collected at a PayDay. A charge moves from ACTIVE to either PAID,
 * which records the paying PayDay's reference, or CANCELLED. The constructor strips the
 * description and rejects a non-positive amount, an empty description, or one longer than 128
 * characters. It also requires that paidByPayday is set exactly when the status is PAID.
 */
package de.norvovex.kuronomics.economy.data;

import java.util.Objects;
import java.util.UUID;

public record PaydayCharge(
        UUID reference,
        UUID payer,
        long amount,
        String description,
        UUID reservationReference,
        Status status,
        UUID paidByPayday
) {
    public PaydayCharge {
        Objects.requireNonNull(reference);
        Objects.requireNonNull(payer);
        Objects.requireNonNull(reservationReference);
        Objects.requireNonNull(status);
        description = Objects.requireNonNull(description).strip();
        if (amount <= 0 || description.isEmpty() || description.length() > 128) {
            throw new IllegalArgumentException("Invalid PayDay charge");
        }
        if (status == Status.PAID && paidByPayday == null
                || status != Status.PAID && paidByPayday != null) {
            throw new IllegalArgumentException("Invalid PayDay charge completion state");
        }
    }

    public enum Status { ACTIVE, PAID, CANCELLED }

    public PaydayCharge paid(UUID paydayReference) {
        // Paying again with the same PayDay reference returns this unchanged. A different
        // reference on a paid charge, or any cancelled charge, throws.
        if (status == Status.PAID && paidByPayday.equals(paydayReference)) return this;
        if (status != Status.ACTIVE) throw new IllegalStateException("PayDay charge is not active");
        return new PaydayCharge(
                reference, payer, amount, description, reservationReference, Status.PAID, paydayReference
        );
    }

    public PaydayCharge cancelled() {
        // An active charge becomes CANCELLED; repeating is a no-op, and a paid charge throws.
        if (status == Status.PAID) throw new IllegalStateException("PayDay charge is already paid");
        return status == Status.CANCELLED
                ? this
                : new PaydayCharge(
                        reference, payer, amount, description, reservationReference, Status.CANCELLED, null
                );
    }
}
