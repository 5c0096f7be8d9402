/*
 * Moves a player's money into companies during a payment cycle. contracts walks the player's
 * outgoing company contracts against a spending limit and funds those that fit. fund records each
 * credit in three places: as pending income in the caller's account batch, as a CompanyCredit, and
 * as an audit entry on the shared editor. Nothing is committed here; the caller owns pendingBatch
 * and editor and must commit them itself.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Outbound company funding from a player's payments. */
public final class CompanyPlayerPayments {
    /**
     * debit is the sum of all funded contract amounts, and paid and failed are immutable copies of
     * the two lists.
     */
    public record Result(long debit, List<CompanyContract> paid, List<CompanyContract> failed) {
    }

    public static Result contracts(
            EconomyLedger ledger,
            UUID playerId,
            long availableAfterObligations,
            UUID cycleReference,
            Map<EconomicOwner, Account> pendingBatch,
            CompanyBook.Editor editor
    ) {
        // remaining only drops by the amounts of funded contracts, and contracts are checked in
        // the order outgoing returns them. For example, with remaining 100 and contracts of 80, 50
        // and 20: the 80 is paid (20 left), the 50 fails, and the 20 is still paid.
        long remaining = availableAfterObligations;
        long debit = 0L;
        List<CompanyContract> paid = new ArrayList<>();
        List<CompanyContract> failed = new ArrayList<>();
        for (CompanyContract contract : ledger.companies().outgoing(EconomicOwner.player(playerId))) {
            if (remaining < contract.amount()) {
                // An unaffordable contract is removed from the editor's contracts rather than
                // merely skipped. Its audit reference is derived from the cycle reference and the
                // contract id, so repeating the same cycle yields the same reference.
                editor.contracts.remove(contract.id());
                failed.add(contract);
                editor.audit(new CompanyAudit(EconomyService.stableReference("company-contract-failed",
                        cycleReference + ":" + contract.id()), System.currentTimeMillis(), null, contract.payer(),
                        contract.payer(), contract.recipient(), "COMPANY_CONTRACT_FAILED", contract.amount(),
                        contract.id().toString()));
            } else {
                fund(ledger, contract.payer(), contract.recipient().id(), contract.amount(), "Contract",
                        contract.id().toString(), "Contract '" + contract.name() + "'", cycleReference,
                        pendingBatch, editor);
                // subtractExact and addExact throw ArithmeticException on overflow instead of
                // wrapping around.
                remaining = Math.subtractExact(remaining, contract.amount());
                debit = Math.addExact(debit, contract.amount());
                paid.add(contract);
            }
        }
        return new Result(debit, List.copyOf(paid), List.copyOf(failed));
    }

    /**
     * This public overload derives the credit label from the kind via CompanyChat.category.
     */
    public static void fund(EconomyLedger ledger, EconomicOwner source, UUID company, long amount,
            String kind, String associatedId, UUID cycleReference,
            Map<EconomicOwner, Account> pendingBatch, CompanyBook.Editor editor) {
        fund(ledger, source, company, amount, kind, associatedId, CompanyChat.category(kind), cycleReference, pendingBatch, editor);
    }

    private static void fund(EconomyLedger ledger, EconomicOwner source, UUID company, long amount, String kind,
            String associatedId, String label, UUID cycleReference,
            Map<EconomicOwner, Account> pendingBatch, CompanyBook.Editor editor) {
        // A zero amount returns before the recipient check, so it records nothing and never
        // throws, even for an inactive company.
        if (amount == 0) return;
        EconomicOwner owner = EconomicOwner.company(company);
        Company target = ledger.companies().company(company);
        if (target == null || target.status() != Company.Status.ACTIVE) {
            throw new IllegalArgumentException("Company recipient is not active");
        }
        // Starts from the batch's account when one exists, so several credits to one company
        // accumulate; for example, pending 500 already in the batch plus a fund of 200 gives 700.
        Account pending = pendingBatch.getOrDefault(owner, ledger.account(owner));
        pendingBatch.put(owner, pending.pending(Math.addExact(pending.pendingIncome(), amount)));
        editor.credit(company, new CompanyCredit(source, kind, associatedId, label, amount, true));
        editor.audit(new CompanyAudit(EconomyService.stableReference("company-player-credit",
                cycleReference + ":" + kind + ":" + associatedId), System.currentTimeMillis(), null,
                source, source, owner, kind, amount, associatedId));
    }

    private CompanyPlayerPayments() {
    }
}
