/*
 * Removes conflicting memberships so that each non-CEO player stays employed in at most one
 * non-closed company, and no company leader stays an ordinary member elsewhere. Companies are
 * visited oldest first, so the earliest employment wins. Each removal is audited and logged. Every
 * changed company goes into one editor and is saved in a single commit, and the ids of the changed
 * companies are returned.
 */
package de.norvovex.kuronomics.company;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CompanyEmploymentPolicy {
    public static Set<UUID> reconcile(EconomyLedger ledger) {
        // Ties on createdAt are broken by id, so the order, and therefore which employment
        // survives, stays the same from run to run.
        List<Company> companies = ledger.companies().companies().values().stream()
                .filter(company -> company.status() != Company.Status.CLOSED)
                .sorted(Comparator.comparingLong(Company::createdAt).thenComparing(Company::id))
                .toList();
        // Leaders are gathered before the loop, so a CEO is removed as an ordinary member even
        // from companies visited before their own.
        Set<UUID> leaders = new HashSet<>();
        companies.forEach(company -> leaders.add(company.ceo()));
        Map<UUID, UUID> employed = new HashMap<>();
        Set<UUID> changed = new HashSet<>();
        CompanyBook.Editor edit = ledger.companies().edit();
        // One timestamp is shared by every audit entry of this run.
        long now = System.currentTimeMillis();
        for (Company company : companies) {
            // Removals go to a copy so the map being iterated is never modified.
            Map<UUID, Company.Member> retained = new HashMap<>(company.members());
            for (Map.Entry<UUID, Company.Member> member : company.members().entrySet()) {
                UUID player = member.getKey();
                // CEOs keep their role; any other member keeps only their oldest employment.
                if (member.getValue().rank() != Company.Rank.CEO && (leaders.contains(player) || employed.putIfAbsent(player, company.id()) != null)) {
                    retained.remove(player);
                    changed.add(company.id());
                    EconomicOwner companyAccount = EconomicOwner.company(company.id());
                    edit.audit(new CompanyAudit(UUID.randomUUID(), now, null, companyAccount, companyAccount, EconomicOwner.player(player), "COMPANY_EMPLOYMENT_RECONCILED", 0, ""));
                    LogUtils.getLogger().warn("Company membership upgrade: removed conflicting employment player={} company={}; CEO roles or oldest employment retained", player, company.id());
                }
            }
            // A company is rewritten only when at least one member was dropped.
            if (retained.size() != company.members().size())
                edit.companies.put(company.id(), company.membership(retained, company.ceo()));
        }
        // A run with no conflicts commits nothing.
        if (!changed.isEmpty()) {
            ledger.commitOwners(UUID.randomUUID(), "company-employment-upgrade", Map.of(), List.of(), edit.build(), Map.of());
        }
        return Set.copyOf(changed);
    }

    private CompanyEmploymentPolicy() {
    }
}
