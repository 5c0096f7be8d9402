/*
 * Reports a finished company payday on the event bus. It holds a reference UUID, the cycle day,
 * one statement per company UUID and a debug flag.
 */
package de.norvovex.kuronomics.api.event;

import de.norvovex.kuronomics.company.Company;

import java.util.Map;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class CompanyPaydayCompletedEvent extends Event {
    private final UUID reference;
    private final long cycleDay;
    private final Map<UUID, Company.Statement> statements;
    private final boolean debug;

    public CompanyPaydayCompletedEvent(UUID reference, long cycleDay, Map<UUID, Company.Statement> statements) {
        // The three-argument form is the non-debug case, so it delegates with debug set to false.
        this(reference, cycleDay, statements, false);
    }

    public CompanyPaydayCompletedEvent(
            UUID reference,
            long cycleDay,
            Map<UUID, Company.Statement> statements,
            boolean debug) {
        this.reference = reference;
        this.cycleDay = cycleDay;
        // Map.copyOf keeps an unmodifiable snapshot, so later edits to the caller's map are not
        // seen. It throws NullPointerException on a null map, key or value.
        this.statements = Map.copyOf(statements);
        this.debug = debug;
    }

    public UUID reference() { return reference; }
    public long cycleDay() { return cycleDay; }
    public Map<UUID, Company.Statement> statements() { return statements; }
    public boolean debug() { return debug; }
}
