/*
 * Announces that a contract was created, cancelled or left unfunded. It names the acting and
 * reference UUIDs and carries the contract itself, which is either a company contract or a
 * personal one, never both.
 */
package de.norvovex.kuronomics.api.event;

import de.norvovex.kuronomics.api.ContractApi;
import de.norvovex.kuronomics.company.CompanyContract;

import java.util.Optional;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class ContractChangedEvent extends Event {
    public enum Change { CREATED, CANCELLED, UNFUNDED }

    private final UUID actor;
    private final UUID reference;
    private final Change change;
    private final CompanyContract company;
    private final ContractApi.PersonalContract personal;

    public ContractChangedEvent(
            UUID actor,
            UUID reference,
            Change change,
            CompanyContract company,
            ContractApi.PersonalContract personal
    ) {
        // The test is true when both models are null or both are set, and either case is rejected.
        // This leaves each event carrying exactly one contract.
        if ((company == null) == (personal == null)) {
            throw new IllegalArgumentException("Choose exactly one contract model");
        }
        this.actor = actor;
        this.reference = reference;
        this.change = change;
        this.company = company;
        this.personal = personal;
    }

    public UUID actor() { return actor; }
    public UUID reference() { return reference; }
    public Change change() { return change; }
    /**
     * Exactly one of the two Optionals is present, so listeners tell the model apart by checking
     * which one it is.
     */
    public Optional<CompanyContract> company() { return Optional.ofNullable(company); }
    public Optional<ContractApi.PersonalContract> personal() { return Optional.ofNullable(personal); }
}
