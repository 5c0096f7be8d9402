/*
 * Carries the acting player, the affected economic owner and an operation id. Owner and operation
 * are required, while player() also requires an actor and draws a random operation id.
 */
package de.norvovex.kuronomics.economy;

import java.util.Objects;
import java.util.UUID;

public record ActionContext(UUID actor, EconomicOwner owner, UUID operation) {
    public ActionContext {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(operation);
    }

    public static ActionContext player(UUID actor, EconomicOwner owner) {
        return new ActionContext(Objects.requireNonNull(actor), owner, UUID.randomUUID());
    }
}
