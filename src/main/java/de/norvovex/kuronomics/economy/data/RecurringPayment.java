/*
 * Describes a standing payment from a payer either to another player or, when receiver is null,
 * with the bank. Blank or over-128-character names, self-payments, zero amounts and Long.MIN_VALUE
 * are rejected.
 */
package de.norvovex.kuronomics.economy.data;

import java.util.UUID;

public record RecurringPayment(UUID payer, UUID receiver, long amount, String name) {

    public RecurringPayment {
        if (payer == null || name == null || name.isBlank() || name.length() > 128) throw new IllegalArgumentException("Invalid contract identity");
        // Only bank contracts may carry a negative amount; player contracts must be positive.
        if (receiver != null && (receiver.equals(payer) || amount <= 0)) throw new IllegalArgumentException("Invalid player contract");
        if (amount == 0 || amount == Long.MIN_VALUE) throw new IllegalArgumentException("Invalid contract amount");
    }

    public boolean bank() { return receiver == null; }
}
