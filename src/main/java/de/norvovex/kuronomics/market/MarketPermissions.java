/*
 * Decides for which sellers a player may act on the market: a player seller only for themselves, a
 * company through CompanyPermissionService, where the senior flag selects the COMMERCE capability
 * instead of MEMBER.
 */
package de.norvovex.kuronomics.market;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyBook;
import de.norvovex.kuronomics.company.CompanyPermissionService;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MarketPermissions {
    public static boolean canCreate(Company c, UUID actor) { return c != null && CompanyPermissionService.allowed(c, actor, CompanyPermissionService.Capability.COMMERCE); }

    /**
     * Owners that are neither player nor company, and company ids with no company in the ledger,
     * yield false.
     */
    public static boolean allowed(EconomyLedger ledger, EconomicOwner owner, UUID actor, boolean senior) {
        if (owner.isPlayer()) return owner.id().equals(actor);
        if (!owner.isCompany()) return false;
        Company c = ledger.companies().company(owner.id());
        return senior ? canCreate(c, actor) : c != null && CompanyPermissionService.allowed(c, actor, CompanyPermissionService.Capability.MEMBER);
    }

    public static List<EconomicOwner> companies(ServerPlayer player, boolean senior) {
        EconomyLedger ledger = EconomyLedger.get(player.server);
        // Keeps the player's companies that pass allowed, sorted by company name ignoring case.
        return ledger.companies().memberships(player.getUUID()).stream().map(EconomicOwner::company).filter(owner -> allowed(ledger, owner, player.getUUID(), senior))
                .sorted(Comparator.comparing(owner -> ledger.companies().company(owner.id()).name(), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public static boolean isEmployee(ServerPlayer player) {
        CompanyBook book = EconomyLedger.get(player.server).companies();
        // True when the player holds EMPLOYEE rank in at least one of their companies.
        return book.memberships(player.getUUID()).stream().anyMatch(id -> book.company(id).members().get(player.getUUID()).rank() == Company.Rank.EMPLOYEE);
    }

    private MarketPermissions() {}
}
