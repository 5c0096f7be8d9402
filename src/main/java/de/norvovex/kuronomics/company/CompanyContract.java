/*
 * A payment agreement between two economic owners, with a name, a positive amount, a status, a
 * creator and a creation time. The constructor normalizes the name and allows only payments from a
 * company, or to a company from a player or the state.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.Objects;
import java.util.UUID;

public record CompanyContract(UUID id, EconomicOwner payer, EconomicOwner recipient,
                              String name, long amount, Status status,
                              UUID createdBy, long createdAt) {
    public enum Status {ACTIVE, CANCELLED}

    /**
     * Example: a player paying a player is rejected, and so is a company paying itself, because
     * payer equals recipient.
     */
    public CompanyContract {
        Objects.requireNonNull(id);
        Objects.requireNonNull(payer);
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(status);
        Objects.requireNonNull(createdBy);
        name = displayName(name);
        if (amount <= 0 || payer.equals(recipient) ||
                createdAt < 0 ||
                !(payer.isCompany()
                        || (payer.isPlayer() || payer.equals(EconomicOwner.STATE)) && recipient.isCompany()))
            throw new IllegalArgumentException("Invalid Company contract");
    }

    public boolean stateContract() {
        return payer.equals(EconomicOwner.STATE) || recipient.equals(EconomicOwner.STATE);
    }

    /**
     * Trims the name, then requires 1 to 128 characters with no control characters or '§'. "Shop
     * Sale" and any name starting with "Rent:", such as "rent: plot 4", are reserved, ignoring
     * case.
     */
    public static String displayName(String name) {
        Objects.requireNonNull(name);
        name = name.trim();
        if (name.isBlank() || name.length() > 128 || name.chars().anyMatch(character -> Character.isISOControl(character) || character == '§'))
            throw new IllegalArgumentException("Choose a contract name with 1–128 characters.");
        if (name.equalsIgnoreCase("Shop Sale") || name.regionMatches(true, 0, "Rent:", 0, 5))
            throw new IllegalArgumentException("That name is reserved for shops or rent.");
        return name;
    }

    /**
     * The result, "Contract " plus the UUID, also satisfies displayName.
     */
    public static String legacyName(UUID id) {
        return "Contract " + id;
    }
}
