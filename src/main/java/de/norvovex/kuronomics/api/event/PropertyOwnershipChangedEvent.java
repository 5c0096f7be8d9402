/*
 * Announces that ownership of a property, named by its string id, moved from one economic owner to
 * another, along with the acting and reference UUIDs. All five values are stored unchecked and
 * read back through plain accessors.
 */
package de.norvovex.kuronomics.api.event;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class PropertyOwnershipChangedEvent extends Event {
    private final UUID actor;
    private final UUID reference;
    private final String property;
    private final EconomicOwner before;
    private final EconomicOwner after;

    public PropertyOwnershipChangedEvent(
            UUID actor,
            UUID reference,
            String property,
            EconomicOwner before,
            EconomicOwner after
    ) {
        this.actor = actor;
        this.reference = reference;
        this.property = property;
        this.before = before;
        this.after = after;
    }

    public UUID actor() { return actor; }
    public UUID reference() { return reference; }
    public String property() { return property; }
    public EconomicOwner before() { return before; }
    public EconomicOwner after() { return after; }
}
