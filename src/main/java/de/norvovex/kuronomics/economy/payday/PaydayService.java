/*
 * Settles one player's payday against an EconomyLedger in a single pass, using a running balance
 * and a running available balance. It first credits interest, deferred income, job salary, bank
 * contracts and fixed payments, then deducts income tax and loan instalments. After that it pays
 * personal contracts, company contracts, auction charges and rents, which are checked against the
 * running available balance. State money is summed into stateDelta and also logged as treasury
 * movements, while money for other players or companies is staged as account updates. Everything
 * is written by one commitPaydayLoans call; evictions are queued and events scheduled only
 * afterwards, and the collected report becomes the returned Result.
 */
package de.norvovex.kuronomics.economy.payday;

import de.norvovex.kuronomics.api.ContractApi;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;
import de.norvovex.kuronomics.api.event.PlayerPaydayCompletedEvent;
import de.norvovex.kuronomics.company.CompanyBook;
import de.norvovex.kuronomics.company.CompanyChat;
import de.norvovex.kuronomics.company.CompanyContract;
import de.norvovex.kuronomics.company.CompanyPlayerPayments;
import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.bank.BankLoans;
import de.norvovex.kuronomics.economy.bank.TreasuryMovement;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.PaydayCharge;
import de.norvovex.kuronomics.economy.data.Receipt;
import de.norvovex.kuronomics.economy.data.RecurringPayment;
import de.norvovex.kuronomics.economy.data.Reservation;
import de.norvovex.kuronomics.estate.Estate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class PaydayService {

    /**
     * Skips zero deltas and cuts labels to 128 characters; a positive delta is money the player
     * hands to the state (tax, loans, rent), and a negative one is money the state pays out
     * (interest, salary).
     */
    private static void treasury(List<TreasuryMovement> movements, UUID player, long delta, String label) {
        if (delta != 0L) {
            movements.add(TreasuryMovement.payment(EconomicOwner.player(player), delta,
                    label.length() > 128 ? label.substring(0, 128) : label));
        }
    }

    /**
     * One report entry; amount is null for warnings that carry no figure.
     */
    public record Item(Kind kind, String label, Long amount) {
        public enum Kind { INCOMING, OUTGOING, WARNING, INFO }
    }
    /**
     * Interest is only paid when the balance is at least minimum, and the credited amount is
     * capped at maximum.
     */
    public record Interest(boolean enabled, BigDecimal percent, long minimum, long maximum) {}
    /**
     * opening is the account balance before payday and closing is the computed balance after it;
     * reference is the payday reference used for the commit and events.
     */
    public record Result(long opening, long closing, List<String> lines, List<RecurringPayment> cancelled,
                         List<Item> items, List<RentWarning> rentWarnings,
                         List<Receipt> received, List<PaydayCharge> paidCharges, List<PaydayCharge> failedCharges,
                         UUID reference) {}
    public record RentWarning(String estate, long amount) {}

    private PaydayService() {}

    /**
     * Throws IllegalArgumentException when the account's payday sequence differs from
     * expectedSequence; any overflow in the exact arithmetic throws ArithmeticException before
     * anything is committed.
     */
    public static Result process(EconomyLedger ledger, UUID player, long expectedSequence,
                                 EconomyConfig config, Interest interest, Predicate<Estate> rentUsable,
                                 Predicate<PaydayCharge> chargeUsable) {
        EconomyService economy = new EconomyService(ledger);
        Account original = economy.account(player);
        if (original.paydaySequence() != expectedSequence) throw new IllegalArgumentException("Payday already processed");
        // Built from the player and sequence, so a repeated call for the same sequence yields the
        // same reference.
        UUID reference = EconomyService.stableReference("payday", player + ":" + expectedSequence);

        // balance becomes the stored closing balance, and available drives every affordability
        // check; they diverge only for auction charges, which lower balance but not available.
        long balance = original.balance();
        long available = economy.getAvailableBalance(player);
        long taxable = 0L;
        long stateDelta = 0L;
        PaydayReport report = new PaydayReport();
        List<TreasuryMovement> treasury = new ArrayList<>();

        if (interest.enabled() && balance >= interest.minimum()) {
            // If the percentage comes to 300 and maximum is 250, 250 is credited; interest is
            // taxable and is paid by the state, so stateDelta falls.
            long amount = Math.min(Money.percent(balance, interest.percent()), interest.maximum());
            balance = Math.addExact(balance, amount);
            available = Math.addExact(available, amount);
            taxable = Math.addExact(taxable, amount);
            stateDelta = Math.subtractExact(stateDelta, amount);
            treasury(treasury, player, -amount, "Interest");
            report(report, PaydayReport.Group.INTEREST, Item.Kind.INCOMING, "Interest", amount);
        }

        long nonTaxablePending = ledger.nonTaxablePending(player);
        // Non-taxable income must lie between zero and the pending income, otherwise the whole
        // payday aborts.
        if (nonTaxablePending < 0L || nonTaxablePending > original.pendingIncome()) {
            throw new IllegalStateException("Invalid non-taxable PayDay income");
        }
        balance = Math.addExact(balance, original.pendingIncome());
        available = Math.addExact(available, original.pendingIncome());
        // The full pending income is credited, but only the taxable part counts for tax: with
        // 1,000 pending and 300 non-taxable, taxable grows by 700.
        taxable = Math.addExact(taxable, Math.subtractExact(original.pendingIncome(), nonTaxablePending));
        // described sums the income explained by receipts; the receipt loops only add report lines
        // and never touch the balance.
        long described = 0L;
        for (Receipt receipt : ledger.marketplaceReceipts(player)) {
            described = Math.addExact(described, receipt.amount());
            String source = switch (receipt.sourceType()) {
                case AUCTION_SALE -> "Auction Sale";
                case REAL_ESTATE_SALE -> "Real Estate Sale";
                case GLOBAL_MARKET_SALE -> "Marketplace Sale";
            };
            // Each marketplace receipt appears three times, but only the net payout is INCOMING;
            // gross and withheld tax are INFO lines.
            report(report, salesGroup(receipt), Item.Kind.INFO, source + " gross", receipt.grossAmount());
            report(report, PaydayReport.Group.SALES_TAX, Item.Kind.INFO, source + " sales tax withheld", receipt.marketplaceTax());
            report(report, salesGroup(receipt), Item.Kind.INCOMING, source + " net payout", receipt.netAmount());
        }
        for (var receipt : ledger.receipts(player).entrySet()) {
            described = Math.addExact(described, receipt.getValue());
            // Keys made of upper-case words joined by underscores, such as "ABC_DEF", are
            // relabelled through CompanyChat.category; any other key is shown verbatim.
            report(report, PaydayReport.category(receipt.getKey()), Item.Kind.INCOMING,
                    receipt.getKey().matches("[A-Z]+(?:_[A-Z]+)+") ? CompanyChat.category(receipt.getKey()) : receipt.getKey(), receipt.getValue());
        }
        // Any pending income not covered by receipts is shown as a lump; if receipts exceed it,
        // nothing is added.
        if (original.pendingIncome() > described) {
            report(report, PaydayReport.Group.OTHER, Item.Kind.INCOMING, "Other deferred income", original.pendingIncome() - described);
        }
        long salary = ledger.jobs().salary(original);
        balance = Math.addExact(balance, salary);
        available = Math.addExact(available, salary);
        taxable = Math.addExact(taxable, salary);
        stateDelta = Math.subtractExact(stateDelta, salary);
        treasury(treasury, player, -salary, "Job salary");
        // The report line appears only for a positive salary; zero is also skipped by treasury.
        if(salary > 0) report(report, PaydayReport.Group.SALARIES, Item.Kind.INCOMING, "Job Salary", salary);

        List<RecurringPayment> cancelled = new ArrayList<>();
        List<RecurringPayment> contracts = ledger.contracts(player);
        // First pass covers only bank contracts this player pays. A negative amount is a charge to
        // the state and is cancelled when available is below its size, e.g. amount -500 with
        // available 400; positive amounts are always credited from the state.
        for (RecurringPayment payment : contracts) {
            if (!payment.bank() || !payment.payer().equals(player)) continue;
            if (payment.amount() < 0 && available < Math.negateExact(payment.amount())) {
                cancelled.add(payment);
                report(report, PaydayReport.Group.BANK_CONTRACTS, Item.Kind.WARNING, "Cancelled " + payment.name() + " (insufficient funds)", null);
                continue;
            }
            balance = Math.addExact(balance, payment.amount());
            available = Math.addExact(available, payment.amount());
            // Subtracting the signed amount makes a -500 charge raise stateDelta by 500.
            stateDelta = Math.subtractExact(stateDelta, payment.amount());
            treasury(treasury, player, -payment.amount(), "Bank contract: " + payment.name());
            report(report, PaydayReport.Group.BANK_CONTRACTS, payment.amount() > 0 ? Item.Kind.INCOMING : Item.Kind.OUTGOING, payment.name(), magnitude(payment.amount()));
        }
        // Configured fixed payments are applied without any affordability check and can push
        // available below zero.
        for (EconomyConfig.FixedPayment payment : config.fixedPayments()) {
            balance = Math.addExact(balance, payment.amount());
            available = Math.addExact(available, payment.amount());
            stateDelta = Math.subtractExact(stateDelta, payment.amount());
            treasury(treasury, player, -payment.amount(), payment.name());
            report(report, PaydayReport.Group.FIXED, payment.amount() > 0 ? Item.Kind.INCOMING : Item.Kind.OUTGOING, payment.name(), magnitude(payment.amount()));
        }
        // Tax is based only on interest, taxable pending income and salary; bank contracts and
        // fixed payments are not part of taxable.
        long tax = config.tax().calculate(taxable);
        balance = Math.subtractExact(balance, tax);
        available = Math.subtractExact(available, tax);
        stateDelta = Math.addExact(stateDelta, tax);
        treasury(treasury, player, tax, "Income tax");
        if(tax > 0) report(report, PaydayReport.Group.TAXES, Item.Kind.OUTGOING, "Tax", tax);
        BankLoans nextLoans = ledger.bankLoans();
        Map<UUID, BankLoans.Loan> loans = nextLoans.forBorrower(EconomicOwner.player(player));
        if (!loans.isEmpty()) {
            // Instalments are taken without an affordability check; the label shows paymentsLeft
            // minus one, the count after this instalment.
            for (BankLoans.Loan loan : loans.values()) {
                long amount = loan.instalment();
                balance = Math.subtractExact(balance, amount);
                available = Math.subtractExact(available, amount);
                stateDelta = Math.addExact(stateDelta, amount);
                treasury(treasury, player, amount, "Loan repayment");
                report(report, PaydayReport.Group.BANK_CONTRACTS, Item.Kind.OUTGOING, "Bank loan (" + (loan.paymentsLeft() - 1) + " left)", amount);
            }
            // The repaid loan book is kept in nextLoans and only takes effect through the final
            // commit.
            BankLoans.Editor edit = nextLoans.edit();
            edit.repay(EconomicOwner.player(player));
            nextLoans = edit.build();
        }

        // Personal updates are keyed by player UUID and merged into companyUpdates, the single map
        // passed to the commit.
        Map<UUID, Account> updates = new HashMap<>();
        Map<EconomicOwner, Account> companyUpdates = new HashMap<>();
        CompanyBook.Editor companyBook = ledger.companies().edit();
        List<Receipt> received = new ArrayList<>();
        // Second pass covers non-bank contracts this player pays; the amount is compared directly
        // with available, and unaffordable ones are cancelled.
        for (RecurringPayment payment : contracts) {
            if (payment.bank() || !payment.payer().equals(player)) continue;
            if (available < payment.amount()) {
                cancelled.add(payment);
                report(report, PaydayReport.Group.CONTRACTS, Item.Kind.WARNING, "Cancelled " + payment.name() + " (insufficient funds)", null);
                continue;
            }
            // Reading from updates first lets several payments to the same receiver accumulate
            // instead of overwriting each other; the receiver gets pending income, not balance.
            Account receiver = updates.getOrDefault(payment.receiver(), economy.account(payment.receiver()));
            updates.put(payment.receiver(), receiver.pending(Math.addExact(receiver.pendingIncome(), payment.amount())));
            received.add(new Receipt(payment.receiver(), "Contract '" + payment.name() + "' from " + player, payment.amount()));
            balance = Math.subtractExact(balance, payment.amount());
            available = Math.subtractExact(available, payment.amount());
            report(report, PaydayReport.Group.CONTRACTS, Item.Kind.OUTGOING, payment.name(), payment.amount());
        }
        // Company contracts are settled against the available balance at this point; the helper
        // writes into companyUpdates and companyBook, and its debit is then taken from both
        // running totals.
        CompanyPlayerPayments.Result companyContracts = CompanyPlayerPayments.contracts(ledger, player, available,
                reference, companyUpdates, companyBook);
        balance = Math.subtractExact(balance, companyContracts.debit()); available = Math.subtractExact(available, companyContracts.debit());
        // Each paid or failed company contract looks up the recipient company's name for its
        // label.
        for (CompanyContract contract : companyContracts.paid()) report(report, PaydayReport.Group.CONTRACTS, Item.Kind.OUTGOING, "Company contract '" + contract.name() + "': " + ledger.companies().company(contract.recipient().id()).name(), contract.amount());
        for (CompanyContract contract : companyContracts.failed()) report(report, PaydayReport.Group.CONTRACTS, Item.Kind.WARNING, "Company contract '" + contract.name() + "' cancelled (insufficient funds): " + ledger.companies().company(contract.recipient().id()).name(), null);
        // A charge is paid only against a matching active reservation held by this player.
        List<PaydayCharge> paidCharges = new ArrayList<>();
        List<PaydayCharge> failedCharges = new ArrayList<>();
        // A charge that fails chargeUsable gets a warning only and lands in neither paidCharges
        // nor failedCharges.
        for (PaydayCharge charge : ledger.paydayCharges(player)) {
            if (!chargeUsable.test(charge)) {
                report(report, PaydayReport.Group.AUCTION_PAYMENTS, Item.Kind.WARNING, "Auction asset unavailable", charge.amount());
                continue;
            }
            Reservation hold = ledger.reservation(charge.reservationReference());
            boolean validHold = hold != null && hold.active() && hold.owner().equals(player) && hold.amount() == charge.amount();
            boolean affordable = false;
            // The held amount is added back to available for the check; since it must equal the
            // charge, this holds whenever available is at least zero, and an overflowing sum
            // leaves the charge unaffordable.
            if (validHold) try {
                affordable = Math.addExact(available, hold.amount()) >= charge.amount();
            } catch (ArithmeticException ignored) {
            }
            if (!validHold || !affordable) {
                failedCharges.add(charge);
                report(report, PaydayReport.Group.AUCTION_PAYMENTS, Item.Kind.WARNING, "Auction payment pending: " + charge.description(), charge.amount());
                continue;
            }
            // Only balance is reduced here; available is left unchanged.
            balance = Math.subtractExact(balance, charge.amount());
            PaydayCharge paid = charge.paid(reference);
            paidCharges.add(paid);
            report(report, PaydayReport.Group.AUCTION_PAYMENTS, Item.Kind.OUTGOING, charge.description(), charge.amount());
        }

        List<String> evictions = new ArrayList<>();
        List<RentWarning> rentWarnings = new ArrayList<>();
        Set<String> pendingEvictions = ledger.evictions();
        // Rents are paid in the ledger's tenant order, so an earlier rent can leave too little
        // available for a later one.
        for (Estate estate : ledger.estatesForTenant(player)) {
            if (!rentUsable.test(estate)) {
                report(report, PaydayReport.Group.RENTS, Item.Kind.WARNING, "Property unavailable: " + estate.region(), null);
                continue;
            }
            // An estate already queued for eviction is skipped silently, with no rent and no
            // warning.
            if (pendingEvictions.contains(estate.key())) continue;
            if (available < estate.rent()) {
                // Unpaid rent queues an eviction after the commit and returns a RentWarning for
                // the caller.
                evictions.add(estate.key());
                rentWarnings.add(new RentWarning(estate.region(), estate.rent()));
                report(report, PaydayReport.Group.RENTS, Item.Kind.WARNING, "Rent unpaid: " + estate.region(), estate.rent());
                continue;
            }
            balance = Math.subtractExact(balance, estate.rent());
            available = Math.subtractExact(available, estate.rent());
            report(report, PaydayReport.Group.RENTS, Item.Kind.OUTGOING, "Rent " + estate.region(), estate.rent());
            // Paid rent goes to the owning company through fund, to a player owner as pending
            // income, or, with no owner, to the state treasury.
            if (estate.economicOwner().isCompany()) {
                CompanyPlayerPayments.fund(ledger, EconomicOwner.player(player), estate.economicOwner().id(), estate.rent(), "Rent " + estate.region(), estate.key(), reference, companyUpdates,
                        companyBook);
            } else if (estate.owner() != null) {
                Account owner = updates.getOrDefault(estate.owner(), economy.account(estate.owner()));
                updates.put(estate.owner(), owner.pending(Math.addExact(owner.pendingIncome(), estate.rent())));
                // A receipt is only written for a positive rent.
                if (estate.rent() > 0L) received.add(new Receipt(estate.owner(), "Rent " + estate.region() + " from " + player, estate.rent()));
            } else {
                stateDelta = Math.addExact(stateDelta, estate.rent());
                treasury(treasury, player, estate.rent(), "State rent: " + estate.region());
            }
        }

        Account paid = original.paid(balance);
        // When the account's job is not a key in the jobs map, its job and task earnings are
        // copied from the original account onto the paid account.
        if (!ledger.jobs().jobs().containsKey(original.job()))
            paid = paid.earnings(original.jobEarnings(), original.taskEarnings());
        updates.put(player, paid);
        // Personal updates join the company map so one commit writes all accounts, companies
        // included.
        companyUpdates.putAll(EconomyLedger.personalUpdates(updates));
        // The state treasury's change is staged into the same map before the commit.
        StateTreasury.stage(ledger, companyUpdates, stateDelta);
        // The settlement key combines player, sequence and reference, and the commit also carries
        // cancelled contracts, receipts, paid charges, the company book, loans and treasury
        // movements.
        ledger.commitPaydayLoans(reference,
                "payday-settlement|payday:" + player + ":" + expectedSequence + "|" + reference, companyUpdates, cancelled, received, Set.of(player),
                paidCharges, companyBook.build(), nextLoans, treasury);
        // Evictions are queued only after the commit returns; if it throws, nothing is queued and
        // no events are scheduled.
        evictions.forEach(ledger::queueEviction);
        ledger.notifyAfterCommit(new PlayerPaydayCompletedEvent(player, reference, expectedSequence, original.balance(), balance));
        for (CompanyContract contract : companyContracts.failed())
            ledger.notifyAfterCommit(new ContractChangedEvent(null, reference, ContractChangedEvent.Change.UNFUNDED, contract, null));
        // Cancelled contracts are reported as parties and a positive amount: a bank credit runs
        // from the state to the player, a bank charge from the player to the state, and any other
        // contract from the player to its receiver.
        for (RecurringPayment payment : cancelled) {
            EconomicOwner ownerParty = EconomicOwner.player(payment.payer());
            ContractApi.PersonalContract contract = new ContractApi.PersonalContract(
                    payment.bank() && payment.amount() > 0L ? EconomicOwner.STATE : ownerParty,
                    payment.bank() ? (payment.amount() > 0L ? ownerParty : EconomicOwner.STATE)
                            : EconomicOwner.player(payment.receiver()), Math.abs(payment.amount()), payment.name());
            ledger.notifyAfterCommit(new ContractChangedEvent(null, reference, ContractChangedEvent.Change.UNFUNDED, null, contract));
        }

        List<PaydayReport.Entry> entries = report.entries();
        List<Item> items = entries.stream().map(e -> new Item(e.kind(), e.label(), e.amount())).toList();
        // Prefixes are "! " for warnings, "+ " for incoming, "- " for outgoing and none for INFO,
        // and a formatted amount follows when present; an outgoing Tax of 120 becomes "- Tax: "
        // plus Money.format(120).
        List<String> lines = entries.stream().map(e -> (e.kind() == Item.Kind.WARNING ? "! " : e.kind() == Item.Kind.INFO ? "" : e.kind() == Item.Kind.OUTGOING ? "- " : "+ ") + e.label() + (e.amount() == null ? "" : ": " + Money.format(e.amount()))).toList();
        // closing is the computed balance, which matches the balance stored on the player's
        // account.
        return new Result(original.balance(), balance, lines, List.copyOf(cancelled), List.copyOf(items), List.copyOf(rentWarnings), List.copyOf(received), List.copyOf(paidCharges), List.copyOf(failedCharges), reference);
    }

    /**
     * Two overloads let nullable Long amounts and primitive long amounts both call report without
     * casts; a primitive argument picks the long version.
     */
    private static void report(PaydayReport report, PaydayReport.Group group, Item.Kind kind, String label, Long amount) { report.add(group, kind, label, amount, null); }
    private static void report(PaydayReport report, PaydayReport.Group group, Item.Kind kind, String label, long amount) { report.add(group, kind, label, amount, null); }
    /**
     * Maps a marketplace receipt's source type to its report group, the same three cases as the
     * label switch in process.
     */
    private static PaydayReport.Group salesGroup(Receipt receipt) {
        return switch (receipt.sourceType()) {
            case AUCTION_SALE -> PaydayReport.Group.AUCTION_SALES;
            case REAL_ESTATE_SALE -> PaydayReport.Group.PROPERTY_SALES;
            case GLOBAL_MARKET_SALE -> PaydayReport.Group.MARKET_SALES;
        };
    }
    /**
     * Report amounts stay positive because direction is carried by Kind; negateExact throws for
     * Long.MIN_VALUE.
     */
    private static long magnitude(long amount) { return amount < 0 ? Math.negateExact(amount) : amount; }
}
