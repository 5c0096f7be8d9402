/*
 * Describes one transfer in which the state is payer or recipient. The compact constructor rejects
 * a null payer, recipient or label, a non-positive amount, a blank label or one over 128
 * characters, and any movement where neither side is the state.
 */
package de.norvovex.kuronomics.economy.bank;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;
import java.util.UUID;

public record TreasuryMovement(EconomicOwner payer, EconomicOwner recipient, long amount, String label, UUID actor) {
    public TreasuryMovement {
        Objects.requireNonNull(payer);
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(label);
        if (amount <= 0 || label.isBlank() || label.length() > 128
                || !payer.equals(EconomicOwner.STATE) && !recipient.equals(EconomicOwner.STATE)) {
            throw new IllegalArgumentException("Invalid Treasury movement");
        }
    }

    /**
     * A positive stateDelta makes owner pay the state; -50 instead makes the state pay owner 50. A
     * zero delta gives amount 0 and is rejected, and the actor is always null.
     */
    public static TreasuryMovement payment(EconomicOwner owner, long stateDelta, String label) {
        return new TreasuryMovement(stateDelta > 0 ? owner : EconomicOwner.STATE,
                stateDelta > 0 ? EconomicOwner.STATE : owner, Math.abs(stateDelta), label, null);
    }
}
