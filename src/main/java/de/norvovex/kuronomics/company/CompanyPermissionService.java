/*
 * Decides whether a member may act on a company, based on their rank and the company's status.
 * allowed maps each capability to a rank test, and require turns a refusal into a
 * PermissionDeniedException. manageRank, fire and salary build on require for actions aimed at
 * another member; they return normally when the action is permitted and throw otherwise.
 * Non-members, and every member of a company that is not ACTIVE, are refused all capabilities,
 * MEMBER included.
 */
package de.norvovex.kuronomics.company;

import java.util.UUID;

/** Shared rank-based capability checks for company actions. */
public final class CompanyPermissionService {
    public enum Capability { MEMBER, STAFF, FINANCE, ASSET, LANDLORD, STATEMENT, SUCCESSION, CLOSE, COMMERCE }

    /**
     * Because this extends IllegalArgumentException, callers that catch IllegalArgumentException
     * also catch permission refusals.
     */
    public static final class PermissionDeniedException extends IllegalArgumentException {
        public PermissionDeniedException(String message) { super(message); }
    }

    public static boolean allowed(Company company, UUID actor, Capability action) {
        Company.Member actorMembership = company.members().get(actor);
        if (actorMembership == null || company.status() != Company.Status.ACTIVE) return false;
        Company.Rank actorRank = actorMembership.rank();
        return switch (action) {
            case MEMBER -> true;
            // These tests compare the declaration order of Company.Rank, so reordering that enum
            // changes which ranks pass STAFF, FINANCE, ASSET, LANDLORD and COMMERCE.
            case STAFF, FINANCE, ASSET, LANDLORD -> actorRank.ordinal() >= Company.Rank.DIRECTOR.ordinal();
            case STATEMENT -> actorRank == Company.Rank.CEO || actorRank == Company.Rank.DIRECTOR;
            case SUCCESSION, CLOSE -> actorRank == Company.Rank.CEO;
            case COMMERCE -> actorRank.ordinal() >= Company.Rank.MANAGER.ordinal();
        };
    }

    public static void require(Company company, UUID actor, Capability action) {
        if (!allowed(company, actor, action)) {
            throw new PermissionDeniedException("Your rank does not have access to this command.");
        }
    }

    /**
     * Passing require(STAFF) guarantees that the actor is a member of an ACTIVE company, so the
     * lookup of the actor's rank below cannot return null. The method then refuses self-targets,
     * targets ranked at or above the actor, CEO as the wanted rank, and any wanted rank at or
     * above the actor's.
     */
    public static void manageRank(Company company, UUID actor, UUID target, Company.Rank wanted) {
        require(company, actor, Capability.STAFF);
        Company.Rank actorRank = company.members().get(actor).rank();
        Company.Member targetMembership = company.members().get(target);
        // A target that is not yet a member may be assigned any rank below the actor's.
        if (actor.equals(target)
                || (targetMembership != null && targetMembership.rank().ordinal() >= actorRank.ordinal())
                || wanted == Company.Rank.CEO || wanted.ordinal() >= actorRank.ordinal()) {
            throw new PermissionDeniedException("You can only manage people below your rank. Use /company ceo to change the CEO.");
        }
    }

    /**
     * A MANAGER in an ACTIVE company may fire an EMPLOYEE without further checks. Everyone else
     * goes through manageRank with EMPLOYEE as the wanted rank, which needs STAFF and a target
     * ranked below the actor.
     */
    public static void fire(Company company, UUID actor, UUID target) {
        Company.Member actorRecord = company.members().get(actor);
        Company.Member targetRecord = company.members().get(target);
        if (company.status() == Company.Status.ACTIVE && actorRecord != null
                && actorRecord.rank() == Company.Rank.MANAGER && targetRecord != null
                && targetRecord.rank() == Company.Rank.EMPLOYEE) return;
        manageRank(company, actor, target, Company.Rank.EMPLOYEE);
    }

    /**
     * This uses the same MANAGER-over-EMPLOYEE shortcut as fire; any other pairing needs the
     * FINANCE capability.
     */
    public static void salary(Company company, UUID actor, UUID target) {
        Company.Member actorRecord = company.members().get(actor);
        Company.Member targetRecord = company.members().get(target);
        if (company.status() == Company.Status.ACTIVE && actorRecord != null
                && actorRecord.rank() == Company.Rank.MANAGER && targetRecord != null
                && targetRecord.rank() == Company.Rank.EMPLOYEE) return;
        require(company, actor, Capability.FINANCE);
    }

    private CompanyPermissionService() {
    }
}
