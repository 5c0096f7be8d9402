/*
 * Carries one company change to listeners on the NeoForge event bus: the acting UUID, a reference
 * UUID, and the company before and after. The constructor stores each value as passed, with no
 * null checks.
 */
package de.norvovex.kuronomics.api.event;

import de.norvovex.kuronomics.company.Company;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class CompanyChangedEvent extends Event {
    private final UUID actor;
    private final UUID reference;
    private final Company before;
    private final Company after;

    public CompanyChangedEvent(UUID actor, UUID reference, Company before, Company after) {
        this.actor = actor;
        this.reference = reference;
        this.before = before;
        this.after = after;
    }

    public UUID actor() { return actor; }
    public UUID reference() { return reference; }
    public Company before() { return before; }
    public Company after() { return after; }
}
