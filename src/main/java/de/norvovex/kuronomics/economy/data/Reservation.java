/*
 * Holds a positive amount set aside under a reference for an economic owner, with an active flag.
 * The UUID constructor wraps a player id as the owner.
 */
package de.norvovex.kuronomics.economy.data;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.UUID;

public record Reservation(UUID reference, EconomicOwner economicOwner, long amount, boolean active) {

    public Reservation(UUID reference, UUID owner, long amount, boolean active) {
        this(reference, EconomicOwner.player(owner), amount, active);
    }

    public Reservation {
        if (reference == null || economicOwner == null || amount <= 0) {
            throw new IllegalArgumentException("Invalid reservation");
        }
    }

    public UUID owner() { return economicOwner.playerId(); }

    /**
     * Returns an inactive copy, or this same instance when it is already inactive.
     */
    public Reservation released() { return active ? new Reservation(reference, economicOwner, amount, false) : this; }
}
