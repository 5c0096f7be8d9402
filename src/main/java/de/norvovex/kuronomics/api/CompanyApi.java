package de.norvovex.kuronomics.api;

import de.norvovex.kuronomics.company.Company;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Facade for company lookups, membership queries, and member management. */
public interface CompanyApi {

    /** Looks up a company by id. */
    Optional<Company> find(UUID id);
    /** Looks up a company by name. */
    Optional<Company> find(String name);
    /** Returns every company membership for the player. */
    Set<UUID> memberships(UUID player);
    /** Checks a typed permission for an actor within a company. */
    boolean hasPermission(UUID actor, UUID company, Permission permission);
    /** Changes the rank of a member. */
    OperationResult rank(ServerPlayer actor, UUID company, UUID target, Company.Rank rank, EconomyApi.Context context);
    /** Updates a member's salary amount. */
    OperationResult salary(ServerPlayer actor, UUID company, UUID target, long cents, EconomyApi.Context context);
    /** Removes a member from the company. */
    OperationResult remove(ServerPlayer actor, UUID company, UUID target, EconomyApi.Context context);

    /** Granular authorization checks. */
    enum Permission {
        /**
         * companyRank in EconomicConditions uses MEMBER as its membership test before reading the
         * member's rank. A true result for MEMBER must therefore mean the company exists and holds
         * an entry for that player.
         */
        MEMBER, STAFF, FINANCE, ASSET, LANDLORD, STATEMENT, SUCCESSION, CLOSE, COMMERCE
    }
}
