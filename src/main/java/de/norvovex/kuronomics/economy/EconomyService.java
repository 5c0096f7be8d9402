/*
 * Turns economy operations such as deposits, withdrawals, transfers, shop and market sales,
 * reservations, checks, PayDay debits and admin adjustments into single commits on an
 * EconomyLedger. Most public methods follow one order: validate amount and account state, build a
 * pipe-joined fingerprint of the inputs, return false when the ledger already has the reference
 * recorded with that fingerprint, check spendable funds, derive new Account values, and pass them
 * with receipts, company-book edits or reservations to one ledger commit call. The boolean result
 * is that commit's outcome, and transfer events are queued only after a commit succeeded.
 * Overloads without a reference make a random UUID per call, so repeating them is never detected
 * as a replay.
 */
package de.norvovex.kuronomics.economy;

import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.event.EconomyTransactionEvent;
import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyAudit;
import de.norvovex.kuronomics.company.CompanyBook;
import de.norvovex.kuronomics.company.CompanyCredit;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.PaydayCharge;
import de.norvovex.kuronomics.economy.data.Receipt;
import de.norvovex.kuronomics.economy.data.RecurringPayment;
import de.norvovex.kuronomics.economy.data.Reservation;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.market.MarketBook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds no state besides the ledger; every balance read goes back to the ledger, so values
 * computed here are only as current as the ledger at the moment of the call.
 */
public final class EconomyService {
    /**
     * Fallback event source used by transferEvent when a category does not parse as a namespaced
     * id.
     */
    private static final ResourceLocation TRANSFER_REASON = ResourceLocation.fromNamespaceAndPath("kuronomics", "transfer");

    /**
     * Extends IllegalArgumentException, so callers that already catch IllegalArgumentException for
     * validation errors also catch a failed spending-capacity check.
     */
    public static final class InsufficientFundsException extends IllegalArgumentException {
        public InsufficientFundsException() { super("Insufficient spendable funds"); }
        public InsufficientFundsException(String message) { super(message); }
    }

    private final EconomyLedger ledger;

    public EconomyService(EconomyLedger ledger) { this.ledger = Objects.requireNonNull(ledger); }

    public Account account(UUID id) { return ledger.account(Objects.requireNonNull(id)); }
    public Account account(EconomicOwner owner) { return ledger.account(Objects.requireNonNull(owner)); }
    public long getBalance(EconomicOwner owner) { return account(owner).balance(); }
    /**
     * Available means balance minus reserved holds; e.g. balance 1000 with 300 reserved gives 700.
     * subtractExact throws ArithmeticException instead of wrapping on overflow.
     */
    public long getAvailableBalance(EconomicOwner owner) { return Math.subtractExact(getBalance(owner), ledger.reserved(owner)); }
    public long getReservedBalance(EconomicOwner owner) { return ledger.reserved(owner); }
    public long getBalance(UUID id) { return account(id).balance(); }
    public long getAvailableBalance(UUID id) { return Math.subtractExact(getBalance(id), ledger.reserved(id)); }
    public long getReservedBalance(UUID id) { return ledger.reserved(Objects.requireNonNull(id)); }
    public Optional<Reservation> getReservation(UUID reference) { return Optional.ofNullable(ledger.reservation(Objects.requireNonNull(reference))); }
    public Optional<PaydayCharge> getPaydayCharge(UUID reference) { return Optional.ofNullable(ledger.paydayCharge(Objects.requireNonNull(reference))); }
    public boolean isTransactionProcessed(UUID reference) { return ledger.hasTransaction(reference); }

    /**
     * Player-id variant: only the suspension flag is checked, and the stored suspension reason
     * goes into the exception message.
     */
    public void requireActive(UUID id) {
        Account account = account(id);
        if (account.suspended()) throw new IllegalArgumentException("Account suspended: " + account.suspensionReason());
    }

    /**
     * Owner variant: besides suspension, a company owner must exist in the company book with
     * status ACTIVE, otherwise the call throws.
     */
    public void requireActive(EconomicOwner owner) {
        if (account(owner).suspended()) throw new IllegalArgumentException("Account suspended");
        if (owner.isCompany()) {
            Company c = ledger.companies().company(owner.id());
            if (c == null || c.status() != Company.Status.ACTIVE) throw new IllegalArgumentException("Company is not active");
        }
    }

    /**
     * Credits the balance directly; a replay with the same reference and fingerprint returns false
     * before any account is read.
     */
    public boolean deposit(UUID id, long cents, UUID reference, String reason) {
        Money.positive(cents);
        String fingerprint = fingerprint("deposit", id, cents, reason);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        Account result = account(id).balance(Math.addExact(getBalance(id), cents));
        return ledger.commitTransaction(reference, fingerprint, Map.of(id, result), List.of(), List.of(), Set.of());
    }

    /**
     * The active check runs before the replay check, while the funds check runs after it, so a
     * recorded replay returns false even if the balance has since dropped.
     */
    public boolean withdraw(UUID id, long amount, UUID reference, String reason) {
        Money.positive(amount);
        requireActive(id);
        String fingerprint = fingerprint("withdraw", id, amount, reason);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        // Compares against available balance, so money held by reservations cannot be withdrawn.
        if (getAvailableBalance(id) < amount) throw new IllegalArgumentException("Your current balance is insufficient.");
        Account result = account(id).balance(Math.subtractExact(getBalance(id), amount));
        return ledger.commitTransaction(reference, fingerprint, Map.of(id, result), List.of(), List.of(), Set.of());
    }

    /**
     * Moves money from a player to the state; the payer update and the treasury change share one
     * map, so commitOwners writes both or neither.
     */
    public boolean collectState(UUID payer, long amount, UUID reference, String reason) {
        Money.positive(amount); requireActive(payer);
        String fingerprint = fingerprint("withdraw", payer, amount, reason);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        if (getAvailableBalance(payer) < amount) throw new IllegalArgumentException("Your current balance is insufficient.");
        Map<EconomicOwner, Account> updates = new HashMap<>();
        updates.put(EconomicOwner.player(payer), account(payer).balance(Math.subtractExact(getBalance(payer), amount)));
        // StateTreasury.stage receives the update map and a signed amount: +amount here, -amount
        // in payFromState.
        StateTreasury.stage(ledger, updates, amount);
        // The unchanged company book is passed through because commitOwners expects one.
        return ledger.commitOwners(reference, fingerprint, updates, List.of(), ledger.companies(), Map.of());
    }

    /**
     * Pays a player from the state with no funds check on the payer side; the recipient's balance
     * rises by amount and the treasury is staged with the negated amount.
     */
    public boolean payFromState(UUID recipient, long amount, UUID reference, String reason) {
        Money.positive(amount);
        String fingerprint = fingerprint("deposit", recipient, amount, reason);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        Map<EconomicOwner, Account> updates = new HashMap<>();
        updates.put(EconomicOwner.player(recipient), account(recipient).balance(Math.addExact(getBalance(recipient), amount)));
        StateTreasury.stage(ledger, updates, Math.negateExact(amount));
        return ledger.commitOwners(reference, fingerprint, updates, List.of(), ledger.companies(), Map.of());
    }

    /**
     * Immediate player transfer; delegates with deferred false and no description.
     */
    public boolean transfer(UUID payer, UUID receiver, long amount, boolean fee, UUID reference) {
        return transfer(payer, receiver, amount, fee, false, null, reference);
    }

    /**
     * Player-to-player transfer, optionally with a fee and optionally deferred to the receiver's
     * pending income.
     */
    public boolean transfer(UUID payer, UUID receiver, long amount, boolean fee,
            boolean deferred, String description, UUID reference) {
        Money.positive(amount);
        if (payer.equals(receiver)) throw new IllegalArgumentException("You cannot pay yourself");
        requireActive(payer);
        // The fee is added on top of the amount rather than taken from it; e.g. 1000 with a 5% fee
        // gives fee 50 and a payer debit of 1050, while the receiver still gets 1000.
        long transactionFee = fee ? Money.percent(amount, ledger.fee()) : 0L;
        long totalDebit = Math.addExact(amount, transactionFee);
        // A deferred transfer must carry a description, which becomes the receipt text; immediate
        // ones use the fixed descriptor "immediate".
        String descriptor = deferred ? Objects.requireNonNull(description) : "immediate";
        String fingerprint = fingerprint("transfer", payer, receiver, amount, transactionFee, descriptor);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        // The UUID variant always marks the transfer taxable and passes no audit, so only the fee
        // decides whether postTransfer takes its fast path.
        return postTransfer(EconomicOwner.player(payer), EconomicOwner.player(receiver), amount, totalDebit, deferred, descriptor, true, reference, fingerprint, null);
    }

    /**
     * Owner-level transfer used for company actions; the operation id of the ActionContext is the
     * idempotency reference, and a CompanyAudit is always built, so this path always goes through
     * the company book.
     */
    public boolean transfer(EconomicOwner payer, EconomicOwner receiver, long amount, boolean deferred,
            ActionContext action, String category, String association, boolean taxable) {
        // A player receiver is not checked for activity, while a company receiver must be active.
        Money.positive(amount); requireActive(payer); if (!receiver.isPlayer()) requireActive(receiver);
        if (payer.equals(receiver)) throw new IllegalArgumentException("You cannot pay the same account");
        String fingerprint = fingerprint("owned-transfer", payer, receiver, amount, deferred, action.actor(), category, association, taxable);
        if (ledger.transactionRecorded(action.operation(), fingerprint)) return false;
        return postTransfer(payer, receiver, amount, amount, deferred, category, taxable, action.operation(), fingerprint,
                CompanyAudit.of(action, payer, receiver, category, amount, association));
    }

    /**
     * Shared posting step: payerDebit may exceed amount, and the difference is the fee that goes
     * to the state treasury.
     */
    private boolean postTransfer(EconomicOwner payer, EconomicOwner receiver, long amount, long payerDebit,
            boolean deferred, String descriptor, boolean taxable, UUID reference, String fingerprint, CompanyAudit audit) {
        // spendingCapacity is the ledger's measure of what the payer may spend; failing it throws
        // InsufficientFundsException rather than returning false.
        if (ledger.spendingCapacity(payer) < payerDebit) throw new InsufficientFundsException();
        Account payerAccount = account(payer); Account receiverAccount = account(receiver);
        // Deferred transfers raise the receiver's pending income instead of the balance, so the
        // money only becomes spendable when that income is settled.
        Account receiverResult = deferred ? receiverAccount.pending(Math.addExact(receiverAccount.pendingIncome(), amount))
                : receiverAccount.balance(Math.addExact(receiverAccount.balance(), amount));
        // Player receivers of deferred money get a Receipt; deferred company receivers instead get
        // a CompanyCredit further down.
        List<Receipt> receipts = deferred && receiver.isPlayer()
                ? List.of(new Receipt(receiver.id(), descriptor, amount, taxable)) : List.of();
        // Plain player-to-player transfers without fee or audit skip the company book.
        if (audit == null && payer.isPlayer() && receiver.isPlayer() && payerDebit == amount) {
            boolean committed = ledger.commitTransaction(reference, fingerprint, Map.of(payer.id(), payerAccount.balance(Math.subtractExact(payerAccount.balance(), payerDebit)),
                    receiver.id(), receiverResult), List.of(), receipts, Set.of());
            // The event is queued only when the commit reports success, so replays and rejected
            // commits produce no event.
            if (committed) transferEvent(payer.id(), payer, receiver, amount, deferred, reference, descriptor, "");
            return committed;
        }
        // The editor collects company credits and audits, and build() yields the book committed
        // together with the account updates.
        CompanyBook.Editor companies = ledger.companies().edit();
        if (deferred && receiver.isCompany())
            companies.credit(receiver.id(), new CompanyCredit(payer, descriptor, audit == null ? "" : audit.asset(), amount, taxable));
        if (audit != null) companies.audit(audit);
        Map<EconomicOwner, Account> updates = new HashMap<>();
        updates.put(payer, payerAccount.balance(Math.subtractExact(payerAccount.balance(), payerDebit)));
        updates.put(receiver, receiverResult);
        // Stages the fee with the treasury; with no fee this is 0, e.g. debit 1050 minus amount
        // 1000 stages 50.
        StateTreasury.stage(ledger, updates, Math.subtractExact(payerDebit, amount));
        boolean committed = ledger.commitOwners(reference, fingerprint, updates, receipts, companies.build(), Map.of());
        // Audited transfers report the acting user and the audit's asset; unaudited ones report
        // the payer id and an empty detail.
        if (committed) transferEvent(audit == null ? payer.id() : audit.actor(), payer, receiver, amount, deferred,
                reference, descriptor, audit == null ? "" : audit.asset());
        return committed;
    }

    /**
     * Builds an EconomyTransactionEvent and hands it to notifyAfterCommit; the category doubles as
     * the event source when it contains a colon and parses, e.g. "shops:sale", while "Shop Sales"
     * falls back to TRANSFER_REASON.
     */
    public void transferEvent(UUID actor, EconomicOwner payer, EconomicOwner recipient, long amount,
                               boolean deferred, UUID reference, String category, String description) {
        ResourceLocation source = category.contains(":") ? ResourceLocation.tryParse(category) : null;
        if (source == null) source = TRANSFER_REASON;
        String message = description == null ? "" : description;
        // Caps the detail at 128 characters before sanitising.
        if (message.length() > 128) message = message.substring(0, 128);
        // Strip the separator and control characters from the event detail.
        for (int i = 0; i < message.length(); i++) if (message.charAt(i) == '|' || Character.isISOControl(message.charAt(i))) {
            message = message.replace('|', '/').replaceAll("[\\p{Cntrl}]", " ");
            break;
        }
        // Deferred transfers are reported with timing NEXT_PAYDAY, immediate ones with IMMEDIATE.
        ledger.notifyAfterCommit(new EconomyTransactionEvent(actor, payer, recipient, amount,
                deferred ? EconomyApi.Timing.NEXT_PAYDAY : EconomyApi.Timing.IMMEDIATE,
                new EconomyApi.Context(reference, source, message)));
    }

    /**
     * When buyer and owner differ this is a deferred, fee-free transfer described as "Shop Sales".
     */
    public boolean shopSale(UUID buyer, UUID owner, long amount, UUID reference) {
        if (!buyer.equals(owner)) return transfer(buyer, owner, amount, false, true, "Shop Sales", reference);
        // A purchase from one's own shop moves the amount from balance to pending income on the
        // same account, e.g. balance 1000 and pending 0 with amount 200 become balance 800 and
        // pending 200, and a receipt is written for the owner.
        Money.positive(amount); requireActive(buyer);
        String fingerprint = fingerprint("shop", buyer, owner, amount);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        if (getAvailableBalance(buyer) < amount) throw new IllegalArgumentException("Your current balance is insufficient.");
        Account current = account(buyer);
        Account after = current.balance(Math.subtractExact(current.balance(), amount))
                .pending(Math.addExact(current.pendingIncome(), amount));
        return ledger.commitTransaction(reference, fingerprint, Map.of(buyer, after),
                List.of(), List.of(new Receipt(owner, "Shop Sales", amount)), Set.of());
    }

    /**
     * Sells a market listing: the buyer pays the full amount at once, the seller's pending income
     * gets the net after marketplace tax, and the tax goes to the state balance.
     */
    public boolean fundedSale(UUID buyer, EconomicOwner seller, long amount, BigDecimal taxPercent,
            UUID reference, String descriptor, MarketBook bookAfter) {
        Money.positive(amount);
        // Built inline instead of with fingerprint(), but with the same pipe separator and
        // String.valueOf behaviour, so a null value reads as "null".
        String fingerprint = "funded-sale|" + buyer + "|" + seller + "|" + amount + "|" + taxPercent + "|" + descriptor;
        // The replay check precedes the activity and funds checks, so a recorded sale returns
        // false even if the buyer is later suspended or short of funds.
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        requireActive(buyer); if (seller.isCompany()) requireActive(seller);
        EconomicOwner buyerOwner = EconomicOwner.player(buyer);
        if (buyerOwner.equals(seller)) throw new IllegalArgumentException("You cannot buy your own listing.");
        if (getAvailableBalance(buyer) < amount) throw new IllegalArgumentException("Not enough money.");
        // Percent to basis points, rounded half up: 7.5 gives 750 and 2.345 gives 235;
        // intValueExact throws ArithmeticException if the result does not fit an int.
        int basisPoints = taxPercent.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
        MarketplaceTaxService.Breakdown tax = MarketplaceTaxService.calculate(MarketplaceTaxService.SourceType.GLOBAL_MARKET_SALE, amount,
                basisPoints);
        Map<EconomicOwner, Account> updates = new HashMap<>();
        updates.put(buyerOwner, account(buyerOwner).balance(Math.subtractExact(getBalance(buyerOwner), amount)));
        updates.put(seller, account(seller).pending(Math.addExact(account(seller).pendingIncome(), tax.net())));
        // The state account is only touched when tax is positive.
        if (tax.tax() > 0L) updates.put(EconomicOwner.STATE, account(EconomicOwner.STATE).balance(Math.addExact(getBalance(EconomicOwner.STATE), tax.tax())));
        CompanyBook.Editor companies = ledger.companies().edit();
        // Company sellers get a taxable credit only when the net is positive, but an audit entry
        // for every sale.
        if (seller.isCompany() && tax.net() > 0L) companies.credit(seller.id(), new CompanyCredit(buyerOwner, descriptor, "", tax.net(), true));
        if (seller.isCompany()) companies.audit(new CompanyAudit(reference, System.currentTimeMillis(), buyer, seller,
                buyerOwner, seller, "COMPANY_SHOP_SALE", amount, descriptor));
        // Player sellers get a marketplace receipt carrying the tax breakdown.
        List<Receipt> receipts = seller.isPlayer() ? List.of(Receipt.marketplace(seller.id(), descriptor, true, tax)) : List.of();
        // commitMarket also takes the market book after the sale, so listing state and money are
        // committed together.
        return ledger.commitMarket(reference, fingerprint, updates, receipts, companies.build(), bookAfter);
    }

    public boolean reserveFunds(UUID owner, long amount, UUID reference) {
        return reserveFunds(EconomicOwner.player(owner), amount, reference);
    }

    /**
     * An existing reservation with this reference is re-submitted without the capacity check, and
     * ledger.reserve decides the outcome; new ones must fit within spending capacity.
     */
    public boolean reserveFunds(EconomicOwner owner, long amount, UUID reference) {
        Money.positive(amount); requireActive(owner);
        Reservation existing = ledger.reservation(reference);
        if (existing != null) return ledger.reserve(new Reservation(reference, owner, amount, true));
        if (ledger.spendingCapacity(owner) < amount) throw new InsufficientFundsException();
        return ledger.reserve(new Reservation(reference, owner, amount, true));
    }

    /**
     * Releasing is entirely the ledger's decision; no activity or amount checks are made here.
     */
    public boolean releaseReservation(UUID owner, UUID reference) {
        return ledger.release(reference, owner);
    }

    public boolean releaseReservation(EconomicOwner owner, UUID reference) {
        return ledger.release(reference, owner);
    }

    /**
     * Creates a hold on behalf of an action: idempotency is keyed on the action's operation id,
     * while the reservation id is only part of the fingerprint.
     */
    public boolean reserveAuthorized(EconomicOwner owner, long amount, UUID reservation, ActionContext action,
            String reason, String description) {
        Money.positive(amount); requireActive(owner);
        String fingerprint = fingerprint("api-reserve", owner, amount, reservation, action.actor(),
                reason, description);
        if (ledger.transactionRecorded(action.operation(), fingerprint)) return false;
        if (ledger.spendingCapacity(owner) < amount) throw new InsufficientFundsException();
        CompanyBook.Editor companies = ledger.companies().edit();
        // Records the hold as an audit entry with the owner as both sides; prepareOwned commits it
        // together with the reservation.
        companies.audit(CompanyAudit.of(action, owner, owner, reason, amount, description));
        return ledger.prepareOwned(action.operation(), fingerprint,
                new Reservation(reservation, owner, amount, true), companies.build());
    }

    /**
     * Unlike the other authorised calls, this one has no replay check here; releaseOwned receives
     * the fingerprint and the operation id instead.
     */
    public boolean releaseAuthorized(EconomicOwner owner, UUID reservation, ActionContext action,
            String reason, String description) {
        String fingerprint = fingerprint("api-release", owner, reservation, action.actor(),
                reason, description);
        CompanyBook.Editor companies = ledger.companies().edit();
        // The audit amount is 0 because a release moves no money.
        companies.audit(CompanyAudit.of(action, owner, owner, reason, 0L, description));
        return ledger.releaseOwned(action.operation(), fingerprint, reservation, owner, companies.build());
    }

    /**
     * Captures the whole remaining hold in one step, immediately or deferred to the receiver's
     * pending income.
     */
    public boolean captureReserved(EconomicOwner payer, UUID reservation, EconomicOwner receiver,
            boolean deferred, ActionContext action, String category, String association) {
        requireActive(payer); if (!receiver.isPlayer()) requireActive(receiver);
        // Deferred captures to the state are refused, as is paying oneself, which also keeps the
        // Map.of below free of duplicate keys.
        if (payer.equals(receiver) || (deferred && receiver.equals(EconomicOwner.STATE)))
            throw new IllegalArgumentException("Invalid capture recipient/timing");
        // The hold is read before fingerprinting because its amount is part of the fingerprint.
        Reservation hold = ledger.reservation(reservation);
        if (hold == null || !hold.economicOwner().equals(payer))
            throw new IllegalArgumentException("Unknown hold");
        String fingerprint = fingerprint("full-capture", payer, reservation, receiver,
                hold.amount(), deferred, action.actor(), category, association);
        if (ledger.transactionRecorded(action.operation(), fingerprint)) return false;
        // Checked after the replay lookup, so repeating an already recorded capture returns false
        // even though the hold is no longer active.
        if (!hold.active()) throw new IllegalArgumentException("Hold is no longer active");
        long amount = hold.amount();
        Account payerAccount = account(payer); Account receiverAccount = account(receiver);
        Account receiverResult = deferred ? receiverAccount.pending(Math.addExact(receiverAccount.pendingIncome(), amount))
                : receiverAccount.balance(Math.addExact(receiverAccount.balance(), amount));
        CompanyBook.Editor companies = ledger.companies().edit();
        companies.audit(CompanyAudit.of(action, payer, receiver, category, amount, association));
        if (deferred && receiver.isCompany())
            companies.credit(receiver.id(), new CompanyCredit(payer, category, association, amount, true));
        List<Receipt> receipts = deferred && receiver.isPlayer()
                ? List.of(new Receipt(receiver.id(), category, amount, true)) : List.of();
        // captureOwned receives the reservation, payer, amount and the balance updates together,
        // so the hold and the balances are committed in the same call.
        boolean committed = ledger.captureOwned(action.operation(), fingerprint, reservation, payer, amount,
                Map.of(payer, payerAccount.balance(Math.subtractExact(payerAccount.balance(), amount)),
                        receiver, receiverResult), receipts, companies.build());
        if (committed) transferEvent(action.actor(), payer, receiver, amount, deferred,
                action.operation(), category, association);
        return committed;
    }

    /**
     * Captures part of a hold, always immediately, audited under the category "HOLD_CAPTURE".
     */
    public boolean capturePartial(EconomicOwner payer, UUID reservation, EconomicOwner receiver,
            long amount, ActionContext action, String reason) {
        Money.positive(amount);
        String fingerprint = fingerprint("partial-capture", payer, reservation, receiver,
                amount, action.actor(), reason);
        if (ledger.transactionRecorded(action.operation(), fingerprint)) return false;
        Reservation hold = ledger.reservation(reservation);
        // The amount may equal the hold but not exceed it; e.g. a hold of 500 accepts 1 to 500.
        if (hold == null || !hold.active() || !hold.economicOwner().equals(payer) || amount > hold.amount())
            throw new IllegalArgumentException("Invalid reservation capture");
        if (payer.equals(receiver)) throw new IllegalArgumentException("Cannot capture to the same account");
        // The receiver must be active even when it is a player, unlike in captureReserved.
        requireActive(receiver);
        Map<EconomicOwner, Account> updates = Map.of(
                payer, account(payer).balance(Math.subtractExact(getBalance(payer), amount)),
                receiver, account(receiver).balance(Math.addExact(getBalance(receiver), amount)));
        CompanyBook.Editor companies = ledger.companies().edit();
        companies.audit(CompanyAudit.of(action, payer, receiver, "HOLD_CAPTURE", amount, reason));
        return ledger.captureOwned(action.operation(), fingerprint, reservation, payer, amount, updates,
                List.of(), companies.build());
    }

    /**
     * Moves a reservation to a new reference and owner; the migration id is the operation key
     * passed to the ledger, and only the new owner must be active.
     */
    public boolean transitionReservation(UUID previousReference, UUID previousOwner,
                                         UUID nextReference, UUID nextOwner, long amount,
                                         UUID migrationId, String purpose) {
        Money.positive(amount);
        requireActive(nextOwner);
        String fingerprint = fingerprint("reservation-transition", previousReference, previousOwner,
                nextReference, nextOwner, amount, purpose);
        return ledger.transitionReservation(
                migrationId,
                fingerprint,
                previousReference,
                previousOwner,
                nextReference,
                nextOwner,
                amount
        );
    }

    /**
     * Links a PayDay charge to an auction reservation; the hold must be active, belong to the
     * payer and match the amount exactly, e.g. a 500 hold cannot back a 400 charge.
     */
    public boolean registerPaydayDebit(UUID id, UUID payer, long amount, UUID reservation,
                                       String description) {
        Money.positive(amount);
        Reservation active = ledger.reservation(reservation);
        if (active == null || !active.active() || !active.owner().equals(payer) || active.amount() != amount)
            throw new IllegalStateException("Auction reservation does not match its PayDay debit");
        return ledger.addPaydayCharge(new PaydayCharge(id, payer, amount, description,
                reservation, PaydayCharge.Status.ACTIVE, null));
    }

    /**
     * The fingerprint is passed to the ledger together with the migration id, and no checks are
     * made here.
     */
    public boolean cancelPaydayDebit(UUID charge, UUID holder, UUID reservation, UUID migrationId) {
        String fingerprint = fingerprint("cancel-payday-debit", charge, holder, reservation);
        return ledger.cancelPaydayCharge(charge, holder, reservation, migrationId, fingerprint);
    }

    public boolean pushIncome(UUID id, long amount, UUID reference, String description) {
        return pushIncome(id, amount, reference, description, true);
    }

    public boolean pushNonTaxableIncome(UUID id, long amount, UUID reference, String description) {
        return pushIncome(id, amount, reference, description, false);
    }

    /**
     * Adds marketplace proceeds as pending income and sends the tax part to the treasury.
     */
    public boolean pushMarketplaceIncome(UUID id, UUID reference, String description,
            MarketplaceTaxService.Breakdown tax) {
        Objects.requireNonNull(tax);
        Account account = account(id);
        String fingerprint = fingerprint("push-marketplace-income", id, tax.sourceType(),
                tax.gross(), tax.taxBasisPoints(), tax.tax(), tax.net(), description);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        // A zero net leaves the account as it is, but the receipt and the staged tax are still
        // committed.
        Account result = tax.net() == 0L ? account
                : account.pending(Math.addExact(account.pendingIncome(), tax.net()));
        Receipt receipt = Receipt.marketplace(id, description, tax.sourceType().generallyTaxable(), tax);
        Map<EconomicOwner, Account> updates = new HashMap<>();
        updates.put(EconomicOwner.player(id), result);
        StateTreasury.stage(ledger, updates, tax.tax());
        return ledger.commitOwners(reference, fingerprint, updates, List.of(receipt), ledger.companies(), Map.of());
    }

    /**
     * Taxable and non-taxable pushes use different fingerprint tags, so the same reference cannot
     * be recorded under both.
     */
    private boolean pushIncome(UUID id, long amount, UUID reference, String description, boolean taxable) {
        Money.positive(amount); Account account = account(id);
        String fingerprint = taxable
                ? fingerprint("push-income", id, amount, description)
                : fingerprint("push-income-non-taxable", id, amount, description);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        Account result = account.pending(Math.addExact(account.pendingIncome(), amount));
        return ledger.commitTransaction(reference, fingerprint, Map.of(id, result), List.of(), List.of(new Receipt(id, description, amount, taxable)), Set.of());
    }

    /**
     * Pays a registered PayDay charge at once; an already paid charge returns false, and a
     * cancelled or otherwise inactive one throws.
     */
    public boolean payReservedDebit(UUID id) {
        PaydayCharge debit = ledger.paydayCharge(id);
        if (debit == null) throw new IllegalArgumentException("Unknown reserved payment");
        if (debit.status() == PaydayCharge.Status.PAID) return false;
        else if (debit.status() != PaydayCharge.Status.ACTIVE) throw new IllegalArgumentException("Payment was cancelled");
        requireActive(debit.payer());
        // Tests that available balance is not negative, not that it covers the charge amount.
        if (getAvailableBalance(debit.payer()) < 0L) throw new IllegalArgumentException("Missing funds.");
        // The operation id is derived from the charge id, so every call for the same charge uses
        // the same reference.
        UUID operation = stableReference("auction-immediate-debit", id.toString());
        Account result = account(debit.payer()).balance(Math.subtractExact(getBalance(debit.payer()), debit.amount()));
        // The charge is marked paid inside the same commit as the balance change.
        return ledger.commitPayday(operation,
                fingerprint("auction-immediate-debit", id, debit.payer(), debit.amount()),
                Map.of(debit.payer(), result), List.of(), List.of(), Set.of(), List.of(debit.paid(operation)));
    }

    /**
     * Legacy capture by player ids; replay detection uses the caller's operation reference, while
     * the reservation reference names the hold.
     */
    public boolean captureReservation(UUID payer, UUID reference, UUID receiver, UUID operationReference) {
        Reservation reservation = ledger.reservation(reference);
        if (reservation == null) throw new IllegalArgumentException("Unknown reservation");
        String fingerprint = fingerprint("capture", payer, reference, receiver, reservation.amount());
        if (ledger.transactionRecorded(operationReference, fingerprint)) return false;
        if (!reservation.active()) throw new IllegalArgumentException("Reservation is no longer active");
        if (!reservation.owner().equals(payer)) throw new IllegalArgumentException("Reservation belongs to another account");
        Account payerAccount = account(payer);
        Map<UUID, Account> updates = new HashMap<>();
        updates.put(payer, payerAccount.balance(Math.subtractExact(payerAccount.balance(), reservation.amount())));
        // With a null receiver only the payer is debited and nobody is credited.
        if (receiver != null) {
            if (receiver.equals(payer)) throw new IllegalArgumentException("You cannot pay yourself");
            Account receiverAccount = account(receiver);
            updates.put(receiver, receiverAccount.balance(Math.addExact(receiverAccount.balance(), reservation.amount())));
        }
        return ledger.capture(operationReference, fingerprint, reference, payer, updates);
    }

    /**
     * Debits the payer by the check amount and lets the ledger record the check under the given
     * reference.
     */
    public boolean issueCheck(UUID payer, long amount, UUID reference) {
        Money.positive(amount); requireActive(payer);
        String fingerprint = fingerprint("check-issue", payer, amount, reference);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        if (getAvailableBalance(payer) < amount) throw new IllegalArgumentException("Your current balance is insufficient.");
        Account result = account(payer).balance(Math.subtractExact(getBalance(payer), amount));
        return ledger.issueCheck(reference, payer, amount, result, fingerprint);
    }

    /**
     * Issues a check with no payer, so no account is debited here.
     */
    public boolean issueCheck(long amount, UUID checkId) {
        Money.positive(amount);
        String fingerprint = fingerprint("check-issue-funded", amount, checkId);
        return ledger.issueCheck(checkId, amount, fingerprint);
    }

    /**
     * The operation id is derived from the check id, so each check maps to one redemption
     * operation, and the recipient is part of the fingerprint.
     */
    public boolean redeemCheck(UUID recipient, UUID checkId) {
        UUID operation = stableReference("check-redemption", checkId.toString());
        String fingerprint = fingerprint("check-redeem", recipient, checkId);
        if (ledger.transactionRecorded(operation, fingerprint)) return false;
        requireActive(recipient);
        long amount = ledger.checkValue(checkId);
        // A zero or negative value from the ledger means redeemed or unknown and is refused.
        if (amount <= 0L) throw new IllegalArgumentException("This check has already been redeemed or is invalid.");
        Account result = account(recipient).balance(Math.addExact(getBalance(recipient), amount));
        return ledger.redeemCheck(checkId, operation, recipient, result, fingerprint);
    }

    /**
     * Random reference: each call is a new adjustment and the boolean result is dropped.
     */
    public void adjust(UUID id, long amount) {
        adjust(id, amount, UUID.randomUUID(), "account adjustment");
    }

    /**
     * Signed change of the balance, e.g. -250 removes 250; zero is refused, and there is neither
     * an activity nor a funds check, so the balance can go negative.
     */
    public boolean adjust(UUID id, long amount, UUID reference, String reason) {
        if (amount == 0L) throw new IllegalArgumentException("Amount must not be zero");
        String fingerprint = fingerprint("adjust", id, amount, reason);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        Account result = account(id).balance(Math.addExact(getBalance(id), amount));
        return ledger.commitTransaction(reference, fingerprint, Map.of(id, result), List.of(), List.of(), Set.of());
    }

    public void set(UUID id, long cents) {
        set(id, cents, UUID.randomUUID(), "balance set");
    }

    /**
     * Sets the absolute balance instead of adding to it.
     */
    public boolean set(UUID id, long cents, UUID reference, String reason) {
        String fingerprint = fingerprint("set", id, cents, reason);
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        return ledger.commitTransaction(reference, fingerprint, Map.of(id, account(id).balance(cents)), List.of(), List.of(), Set.of());
    }

    /**
     * Applies a caller function to the current account; a null result throws before anything is
     * committed.
     */
    public void updateAccount(UUID id, UnaryOperator<Account> update) {
        Account replacement = Objects.requireNonNull(update.apply(account(id)));
        ledger.commitTransaction(UUID.randomUUID(), fingerprint("metadata", id, replacement), Map.of(id, replacement), List.of(), List.of(), Set.of());
    }

    public void replaceAccount(UUID id, Account replacement) {
        Objects.requireNonNull(replacement);
        // Same as updateAccount except that the id is also passed as the last commit argument,
        // which settle names pendingClaims.
        ledger.commitTransaction(UUID.randomUUID(), fingerprint("replace-account", id, replacement), Map.of(id, replacement), List.of(), List.of(), Set.of(id));
    }

    /**
     * Does nothing when the ledger already contains the id; otherwise a stable reference derived
     * from the id makes the import a single operation.
     */
    public void importAccount(UUID id, Account account) {
       if (ledger.contains(id)) return;
       UUID operation = stableReference("import-account", id.toString());
       ledger.commitTransaction(operation, fingerprint("import-account", id, account), Map.of(id, account), List.of(), List.of(), Set.of());
    }

    /**
     * Commits a batch the caller has already computed; only purpose and reference are
     * fingerprinted, so the update contents are not part of replay detection.
     */
    public boolean settle(UUID reference, String purpose, Map<UUID, Account> updates,
                          Collection<RecurringPayment> subscriptions, Collection<Receipt> receipts,
                          Set<UUID> pendingClaims) {
        String fingerprint = fingerprint("settlement", purpose, reference);
        return ledger.commitTransaction(reference, fingerprint, updates, subscriptions, receipts, pendingClaims);
    }

    /**
     * Like settle, but PayDay charges are committed in the same call.
     */
    public boolean settlePayday(UUID reference, String purpose, Map<UUID, Account> updates,
                                 Collection<RecurringPayment> subscriptions, Collection<Receipt> receipts,
                                 Set<UUID> pendingClaims, Collection<PaydayCharge> charges) {
        return ledger.commitPayday(reference, fingerprint("payday-settlement", purpose, reference), updates, subscriptions, receipts, pendingClaims, charges);
    }

    public void depositAll(Collection<UUID> ids, long amount, String reason) {
        depositAll(ids, amount, UUID.randomUUID(), reason);
    }

    /**
     * Credits the same amount to every id in one commit; an empty collection commits an empty
     * update map.
     */
    public boolean depositAll(Collection<UUID> ids, long amount, UUID reference, String reason) {
        Money.positive(amount);
        Map<UUID, Account> updates = new HashMap<>();
        ids.forEach(id -> updates.put(id, account(id).balance(Math.addExact(getBalance(id), amount))));
        // The TreeSet sorts the ids and drops duplicates, so the fingerprint does not depend on
        // iteration order; a duplicated id is credited once, since later puts overwrite earlier
        // ones.
        return ledger.commitTransaction(reference, fingerprint("batch-deposit", amount, reason, new TreeSet<>(ids)),
                updates, List.of(), List.of(), Set.of());
    }

    /**
     * Withdraw with a random reference under the reason "debit"; a shortfall still throws.
     */
    public void debit(UUID payer, long amount) {
        withdraw(payer, amount, UUID.randomUUID(), "debit");
    }

    /**
     * Deferred transfers made here get the description "Shop Sales" and a fresh reference.
     */
    public void transfer(UUID payer, UUID receiver, long amount, boolean fee, boolean deferred) {
        transfer(payer, receiver, amount, fee, deferred,
                deferred ? "Shop Sales" : null, UUID.randomUUID());
    }

    public void shopSale(UUID buyer, UUID owner, long amount) {
        shopSale(buyer, owner, amount, UUID.randomUUID());
    }

    /**
     * Name-based (version 3) UUID over "kuronomics:scope:key" in UTF-8, so the same scope and key
     * always give the same reference across calls and restarts.
     */
    public static UUID stableReference(String scope, String key) {
        return UUID.nameUUIDFromBytes(("kuronomics:" + scope + ":" + key)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins the parts with "|" using String.valueOf, so null becomes "null"; e.g. ("adjust", id,
     * -250, "x") gives "adjust|<id>|-250|x".
     */
    private static String fingerprint(Object... parts) {
        return String.join("|", Arrays.stream(parts).map(String::valueOf).toList());
    }
}
