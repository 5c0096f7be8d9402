/*
 * Describes which players get owner rights and which get member rights over a company's assets,
 * plus an optional purchase cost. desired works out these sets from the current ranks. The sets
 * are copied and kept disjoint, so no player can hold both roles.
 */
package de.norvovex.kuronomics.company;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record CompanyAccess(UUID company, Set<UUID> owners, Set<UUID> members, long purchaseCost) {
    public CompanyAccess(UUID company, Set<UUID> owners, Set<UUID> members) { this(company, owners, members, 0); }
    public CompanyAccess {
        Objects.requireNonNull(company);
        owners = Set.copyOf(owners);
        members = Set.copyOf(members);
        if (purchaseCost < 0 || !Collections.disjoint(owners, members)) {
            throw new IllegalArgumentException("Invalid Company domains");
        }
    }

    /**
     * CEO and DIRECTOR go to owners, and MANAGER and EMPLOYEE go to members. The purchase cost is
     * left at 0.
     */
    public static CompanyAccess desired(Company company) {
        Set<UUID> owners = new HashSet<>(), members = new HashSet<>();
        company.members().forEach((id, value) -> {
            if (value.rank() == Company.Rank.CEO || value.rank() == Company.Rank.DIRECTOR) owners.add(id);
            else members.add(id);
        });
        return new CompanyAccess(company.id(), owners, members);
    }

    public static CompanyAccess empty(UUID company) {
        return new CompanyAccess(company, Set.of(), Set.of());
    }
}
