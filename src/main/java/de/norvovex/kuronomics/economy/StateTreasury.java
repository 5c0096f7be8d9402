/*
 * Reads and changes the state treasury's account in the economy ledger, either by committing a new
 * balance directly or by staging a change into a batch of account updates.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** State balance helpers on the economy ledger. */
public final class StateTreasury {
    private StateTreasury() {}

    public static long balance(EconomyLedger ledger) {
        return ledger.account(EconomicOwner.STATE).balance();
    }

    public static void stage(EconomyLedger ledger, Map<EconomicOwner, Account> updates,
            long delta) {
        if (delta == 0) return;
        // Reuses an account already staged in the map so that several stages add up, e.g. staging
        // 50 and then -20 leaves the state 30 above its ledger balance.
        Account state = updates.get(EconomicOwner.STATE);
        if (state == null) state = ledger.account(EconomicOwner.STATE);
        updates.put(EconomicOwner.STATE, state.balance(Math.addExact(state.balance(), delta)));
    }

    public static void set(EconomyLedger ledger, long value) {
        // Each set commits under a fresh random id, with the new value in its description.
        ledger.commitOwners(UUID.randomUUID(), "treasury-admin-set|" + value, Map.of(
                EconomicOwner.STATE, ledger.account(EconomicOwner.STATE).balance(value)),
                List.of(), ledger.companies(), Map.of());
    }

    public static void add(EconomyLedger ledger, long amount) {
        Money.positive(amount);
        set(ledger, Math.addExact(balance(ledger), amount));
    }

    public static void remove(EconomyLedger ledger, long amount) {
        Money.positive(amount);
        // Removal is limited by the state's spending capacity, not by its raw balance.
        if (ledger.spendingCapacity(EconomicOwner.STATE) < amount)
            throw new IllegalArgumentException("Not enough Treasury funds.");
        set(ledger, Math.subtractExact(balance(ledger), amount));
    }
}
