/*
 * Runs one company payday cycle against the economy ledger and commits every resulting balance
 * change in a single ledger call. Each active company gets a Budget built from its account. The
 * loop over the settlement order first credits buffered income, state interest, fixed payments and
 * state-paid contracts. It then deducts income tax, fixed charges, loan instalments, a debt fee,
 * state contracts, salaries and other contracts. Transfers are only collected in that loop and
 * applied afterwards, followed by tax adjustments, bankruptcy handling, statements and estate
 * access sync, with audit feeding both treasury movements and deferred company audit entries.
 */
package de.norvovex.kuronomics.company;

import de.norvovex.kuronomics.api.event.CompanyPaydayCompletedEvent;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.bank.BankLoans;
import de.norvovex.kuronomics.economy.bank.TreasuryMovement;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.Receipt;
import de.norvovex.kuronomics.economy.payday.PaydayReport;
import de.norvovex.kuronomics.estate.Estate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class CompanyPaydayService {
	/**
	 * Counters for one run: companies is the number of budgets (active companies), members counts
	 * every member visited including zero salaries, contracts counts state-paid, state and regular
	 * contracts processed, credits counts buffered credits, and commits is 1 only when the ledger
	 * accepted the commit.
	 */
	public record Metrics(int companies, int members, int contracts, int credits, int commits) {
	}

	/**
	 * committed is false both when the run was skipped and when the ledger refused the commit;
	 * failed holds cancelled contracts, and unpaidSalaries holds player ids whose salary debit was
	 * refused.
	 */
	public record Result(boolean committed, long cycleDay, Map<UUID, Company.Statement> statements,
	                     List<CompanyContract> failed, Set<UUID> unpaidSalaries, Metrics metrics) {
	}

	/**
	 * A payment queued during the budget loop and applied to accounts only after every company has
	 * been processed; association carries a contract id or fixed payment name, or is empty.
	 */
	private record Transfer(EconomicOwner payer, EconomicOwner recipient, long amount, String category,
	                        String association) {
	}

	/**
	 * Working copy of one active company's money for this cycle. balance is the book balance
	 * including released pending income; available is balance minus the ledger's reserved amount
	 * and is what debit checks against. Tax, loan instalments and the debt fee lower both fields
	 * directly without that check.
	 */
	private static final class Budget {
		final Company company;
		final Account original;
		final long released;
		final long limit;
		long balance;
		long available;
		long taxable;
		long openingTax;
		final PaydayReport lines = new PaydayReport();

		Budget(Company c, Account a, long reserved, long limit) {
			company = c;
			original = a;
			// Pending income is folded into balance here, and the buffered credits summed later
			// must match it exactly or the run aborts.
			released = a.pendingIncome();
			this.limit = limit;
			balance = Math.addExact(a.balance(), released);
			available = Math.subtractExact(balance, reserved);
		}

		/**
		 * Accepts a charge only if available stays at or above -limit. Example: available 100,
		 * limit 500, amount 550 gives capacity 600, so the debit succeeds and available becomes
		 * -450; amount 700 would be refused with nothing changed.
		 */
		boolean debit(long amount) {
			if (available < -limit)
				return false;
			// Saturates at Long.MAX_VALUE so a very large available plus limit does not throw from
			// addExact.
			long capacity = available > Long.MAX_VALUE - limit ? Long.MAX_VALUE : Math.addExact(available, limit);
			if (capacity < amount)
				return false;
			balance = Math.subtractExact(balance, amount);
			available = Math.subtractExact(available, amount);
			return true;
		}

		/**
		 * Income has no limit check and raises balance and available by the same amount, keeping
		 * the reserved gap between them.
		 */
		void income(long amount) {
			balance = Math.addExact(balance, amount);
			available = Math.addExact(available, amount);
		}
	}

	/**
	 * Settles companies in the iteration order of the company map's key set.
	 */
	public static Result process(EconomyLedger ledger, CompanyConfig config, long day, long cutoff) {
		return process(ledger, config, day, cutoff, ledger.companies().companies().keySet());
	}

	public static Result process(EconomyLedger ledger, CompanyConfig config, long day, long cutoff,
	                             Collection<UUID> order) {
		return process(ledger, config, day, cutoff, order, null);
	}

	/**
	 * Debug run over all companies that uses the request id as the commit reference, so a request
	 * already recorded in the ledger's transactions is skipped.
	 */
	public static Result debug(EconomyLedger ledger, CompanyConfig config, long day, long cutoff, UUID request) {
		return process(ledger, config, day, cutoff, ledger.companies().companies().keySet(),
				Objects.requireNonNull(request));
	}

	private static Result process(EconomyLedger ledger, CompanyConfig config, long day, long cutoff,
	                              Collection<UUID> order, UUID debug) {
		if (day < 0 || cutoff < 0)
			throw new IllegalArgumentException("Invalid Company PayDay cycle");
		var book = ledger.companies();
		// A regular run for a day at or before the last settled cycle returns an uncommitted empty
		// result instead of paying twice.
		if ((debug == null && day <= book.cycleDay()) || (debug != null && ledger.hasTransaction(debug))) {
			return new Result(false, day, Map.of(), List.of(), Set.of(), new Metrics(0, 0, 0, 0, 0));
		}
		// The order must name every company exactly once, inactive ones included; duplicates or a
		// different set abort before anything is staged.
		if (new HashSet<>(order).size() != order.size() || !new HashSet<>(order).equals(book.companies().keySet()))
			throw new IllegalArgumentException("Incomplete Company settlement order");

		// The regular reference is derived from the day alone, so repeating the same day yields
		// the same reference.
		UUID reference = debug == null ? EconomyService.stableReference("company-payday", Long.toString(day)) : debug;
		// No loan editor when there are no borrowers; loan steps are then skipped and the existing
		// loans are committed unchanged.
		var loanEdit = ledger.bankLoans().borrowers().isEmpty() ? null : ledger.bankLoans().edit();
		var edit = book.edit();
		var budgets = new HashMap<UUID, Budget>();
		var treasury = new ArrayList<TreasuryMovement>();
		var transfers = new ArrayList<Transfer>();
		var failed = new ArrayList<CompanyContract>();
		var unpaid = new HashSet<UUID>();
		int members = 0, contracts = 0, credits = 0;
		long stateExpense = 0;
		// Contracts the state pays, grouped by receiving company, so each company's loop step can
		// credit them as income.
		Map<UUID, List<CompanyContract>> stateIncome = new HashMap<>();
		for (var c : book.outgoing(EconomicOwner.STATE))
			stateIncome.computeIfAbsent(c.recipient().id(), ignored -> new ArrayList<>()).add(c);

		// Budgets exist only for active companies; every later step uses the budgets map to decide
		// who is settled.
		for (UUID id : order) {
			var c = book.company(id);
			if (c.status() != Company.Status.ACTIVE)
				continue;
			budgets.put(id, new Budget(c, ledger.account(EconomicOwner.company(id)), ledger.reserved(EconomicOwner.company(id)), config.debtLimit()));
		}
		for (UUID id : order) {
			var b = budgets.get(id);
			if (b == null)
				continue;
			EconomicOwner owner = EconomicOwner.company(id);
			long taxable = 0, described = 0;
			for (var credit : book.buffer(id).values()) {
				credits++;
				described = Math.addExact(described, credit.amount());
				if (credit.taxable())
					taxable = Math.addExact(taxable, credit.amount());
				b.lines.add(new Company.Line("INCOMING", credit.label() + " from", credit.amount(), credit.source()));
			}
			// Released pending income must be fully explained by the buffered credits; a mismatch
			// aborts the whole run.
			if (described != b.released)
				throw new IllegalStateException("Unfunded Company buffer");
			edit.buffers.remove(id);
			// Interest is based on the balance before pending income, capped at interestMaximum,
			// and counts as taxable.
			if (config.interestEnabled() && b.original.balance() >= config.interestMinimum()) {
				long interest = Math.min(Money.percent(b.original.balance(), config.interestPercent()), config.interestMaximum());
				if (interest > 0) {
					stateExpense = Math.addExact(stateExpense, interest);
					b.income(interest);
					taxable = Math.addExact(taxable, interest);
					b.lines.add(new Company.Line("INCOMING", "Interest", interest));
					audit(treasury, edit, reference, cutoff, owner, EconomicOwner.STATE, owner, "STATE_INTEREST", interest, "");
				}
			}
			// Positive fixed payments are income from the state and, unlike interest, are not
			// added to taxable.
			for (var p : config.fixedPayments()) {
				if (p.amount() > 0) {
					stateExpense = Math.addExact(stateExpense, p.amount());
					b.income(p.amount());
					b.lines.add(PaydayReport.Group.FIXED, new Company.Line("INCOMING", p.name(), p.amount()));
					audit(treasury, edit, reference, cutoff, owner, EconomicOwner.STATE, owner, "STATE_FIXED", p.amount(), p.name());
				}
			}
			for (CompanyContract c : stateIncome.getOrDefault(id, List.of())) {
				contracts++;
				stateExpense = Math.addExact(stateExpense, c.amount());
				b.income(c.amount());
				b.lines.add(new Company.Line("INCOMING", "Bank contract '" + c.name() + "'", c.amount()));
				audit(treasury, edit, reference, cutoff, owner, EconomicOwner.STATE, owner, "STATE_CONTRACT", c.amount(), c.id().toString());
			}
			b.taxable = taxable;
			// Opening tax covers only taxable buffered credits and interest; tax on contract money
			// from other companies is settled later as an adjustment. Tax is subtracted without a
			// debit check, so it can push available past the debt limit.
			long tax = config.incomeTax(taxable);
			b.openingTax = tax;
			if (tax > 0) {
				b.balance = Math.subtractExact(b.balance, tax);
				b.available = Math.subtractExact(b.available, tax);
				transfers.add(new Transfer(owner, EconomicOwner.STATE, tax, "COMPANY_TAX", ""));
				b.lines.add(new Company.Line("OUTGOING", "Income tax", tax));
			}
			// Negative fixed payments are charges; a refused one is only recorded as a warning and
			// audited, with no transfer.
			for (var p : config.fixedPayments()) {
				if (p.amount() < 0) {
					long amount = Math.negateExact(p.amount());
					if (b.debit(amount)) {
						transfers.add(new Transfer(owner, EconomicOwner.STATE, amount, "COMPANY_FIXED", p.name()));
						b.lines.add(PaydayReport.Group.FIXED, new Company.Line("OUTGOING", p.name(), amount));
					} else {
						b.lines.add(PaydayReport.Group.FIXED, new Company.Line("WARNING", "Unpaid fixed payment: " + p.name(), amount));
						audit(treasury, edit, reference, cutoff, owner, owner, EconomicOwner.STATE, "COMPANY_FIXED_FAILED", amount, p.name());
					}
				}
			}
			// Instalments are deducted even past the debt limit, and repay then updates the loan
			// editor for this owner.
			if (loanEdit != null && !loanEdit.loans(owner).isEmpty()) {
				for (var loan : loanEdit.loans(owner)) {
					long amount = loan.instalment();
					b.balance = Math.subtractExact(b.balance, amount);
					b.available = Math.subtractExact(b.available, amount);
					transfers.add(new Transfer(owner, EconomicOwner.STATE, amount, "BANK_LOAN", loan.id().toString()));
					b.lines.add(new Company.Line("OUTGOING", "Bank loan (" + (loan.paymentsLeft() - 1) + " left)", amount));
				}
				loanEdit.repay(owner);
			}
			// The fee is a percentage of the negative balance after tax, charges and instalments;
			// if Money.percent(1000, 5) is 50, a balance of -1000 with a 5 percent fee ends at
			// -1050.
			if (b.balance < 0) {
				long fee = Money.percent(Math.negateExact(b.balance), config.debtFeePercent());
				b.balance = Math.subtractExact(b.balance, fee);
				b.available = Math.subtractExact(b.available, fee);
				if (fee > 0) {
					transfers.add(new Transfer(owner, EconomicOwner.STATE, fee, "COMPANY_DEBT_FEE", ""));
					b.lines.add(new Company.Line("OUTGOING", "Debt fee", fee));
				}
			}
			// State contracts are paid before salaries and regular contracts; a refused one is
			// cancelled by removing it from the contract edit.
			for (var c : book.outgoing(owner)) {
				if (c.stateContract()) {
					contracts++;
					if (b.debit(c.amount())) {
						transfers.add(new Transfer(owner, EconomicOwner.STATE, c.amount(), "COMPANY_STATE_CONTRACT", c.id().toString()));
						b.lines.add(new Company.Line("OUTGOING", "Bank contract '" + c.name() + "'", c.amount()));
					} else {
						failed.add(c);
						edit.contracts.remove(c.id());
						b.lines.add(new Company.Line("WARNING", "Bank contract '" + c.name() + "' cancelled", c.amount()));
						audit(treasury, edit, reference, cutoff, owner, owner, EconomicOwner.STATE, "COMPANY_STATE_CONTRACT_FAILED", c.amount(), c.id().toString());
					}
				}
			}
			long salaryTotal = 0;
			// Members are settled in ascending player id order, so when money runs short the same
			// members go unpaid on every run.
			for (var member : b.company.members().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
				members++;
				long amount = member.getValue().salary();
				if (amount == 0)
					continue;
				EconomicOwner recipient = EconomicOwner.player(member.getKey());
				if (b.debit(amount)) {
					salaryTotal = Math.addExact(salaryTotal, amount);
					transfers.add(new Transfer(owner, recipient, amount, "COMPANY_SALARY", ""));
				} else {
					unpaid.add(member.getKey());
					b.lines.add(new Company.Line("WARNING", "Unpaid salary for", amount, recipient));
					audit(treasury, edit, reference, cutoff, owner, owner, recipient, "COMPANY_SALARY_FAILED", amount, "");
				}
			}
			if (salaryTotal > 0)
				b.lines.add(new Company.Line("OUTGOING", "Salaries", salaryTotal));
			// Regular contracts come last and only get what remains after salaries; a refused one
			// is cancelled and its company recipient is warned after the loop.
			for (var c : book.outgoing(owner)) {
				if (c.stateContract())
					continue;
				contracts++;
				if (b.debit(c.amount())) {
					transfers.add(new Transfer(owner, c.recipient(), c.amount(), "COMPANY_CONTRACT", c.id().toString()));
					b.lines.add(new Company.Line("OUTGOING", "Contract '" + c.name() + "' to", c.amount(), c.recipient()));
				} else {
					failed.add(c);
					edit.contracts.remove(c.id());
					b.lines.add(new Company.Line("WARNING", "Contract '" + c.name() + "' cancelled to", c.amount(), c.recipient()));
					audit(treasury, edit, reference, cutoff, owner, owner, c.recipient(), "COMPANY_CONTRACT_FAILED", c.amount(), c.id().toString());
				}
			}
		}

		// Money a company receives from another company's contract is credited only from here on,
		// after all debits, so it never funds that company's own payments in the same cycle.
		var updates = new HashMap<EconomicOwner, Account>();
		var receipts = new ArrayList<Receipt>();
		for (CompanyContract cancelled : failed) {
			if (cancelled.recipient().isCompany()) {
				var target = budgets.get(cancelled.recipient().id());
				if (target != null)
					target.lines.add(new Company.Line("WARNING", "Incoming contract '" + cancelled.name() + "' cancelled from", cancelled.amount(), cancelled.payer()));
			}
		}
		// Each settled account starts from its budget balance with pending income cleared, since
		// the released amount is already inside balance.
		budgets.forEach((id, b) -> updates.put(EconomicOwner.company(id), b.original.pending(0).balance(b.balance)));
		// The state's payouts for interest, fixed payments and state-paid contracts are staged as
		// one negative amount.
		StateTreasury.stage(ledger, updates, Math.negateExact(stateExpense));
		for (Transfer t : transfers) {
			EconomicOwner recipient = t.recipient();
			// Reads the already-updated account when present so several transfers to one recipient
			// accumulate.
			Account current = updates.getOrDefault(recipient, ledger.account(recipient));
			long credit = t.amount();
			if (recipient.isCompany()) {
				Budget target = budgets.get(recipient.id());
				// Contracts paying an inactive company abort the run here.
				if (target == null)
					throw new IllegalStateException("Inactive Company recipient");
				updates.put(recipient, current.balance(Math.addExact(current.balance(), credit)));
				target.taxable = Math.addExact(target.taxable, credit);
				target.lines.add(new Company.Line("INCOMING", contractLabel(book, t.association()) + " from", t.amount(), t.payer()));
			} else if (recipient.isPlayer()) {
				// Players are credited to pending income with a receipt rather than to their
				// balance.
				updates.put(recipient, current.pending(Math.addExact(current.pendingIncome(), credit)));
				String label = (t.category().equals("COMPANY_SALARY") ? "Company Salary: " : "Company " + contractLabel(book, t.association()) + ": ") + book.company(t.payer().id()).name();
				receipts.add(new Receipt(recipient.id(), label, credit));
			} else {
				updates.put(recipient, current.balance(Math.addExact(current.balance(), credit)));
			}
			audit(treasury, edit, reference, cutoff, t.payer(), t.payer(), recipient, t.category(), t.amount(), t.association());
		}
		for (var entry : budgets.entrySet()) {
			var b = entry.getValue();
			EconomicOwner owner = EconomicOwner.company(entry.getKey());
			// Recomputes tax on taxable income that now includes contract payments from other
			// companies; delta is the difference from the tax already taken. Opening tax 100 and
			// recomputed 130 charge 30 more; recomputed 80 refunds 20.
			long delta = Math.subtractExact(config.incomeTax(b.taxable), b.openingTax);
			if (delta == 0)
				continue;
			Account current = updates.get(owner);
			Account state = updates.getOrDefault(EconomicOwner.STATE, ledger.account(EconomicOwner.STATE));
			updates.put(owner, current.balance(Math.subtractExact(current.balance(), delta)));
			updates.put(EconomicOwner.STATE, state.balance(Math.addExact(state.balance(), delta)));
			b.lines.add(new Company.Line(delta > 0 ? "OUTGOING" : "INCOMING", delta > 0 ? "Income tax adjustment" : "Income tax refund", Math.abs(delta)));
			audit(treasury, edit, reference, cutoff, owner, delta > 0 ? owner : EconomicOwner.STATE, delta > 0 ? EconomicOwner.STATE : owner, "COMPANY_TAX_ADJUSTMENT", Math.abs(delta), "");
		}
		Set<UUID> bankrupt = new HashSet<>();
		for (var entry : budgets.entrySet()) {
			EconomicOwner owner = EconomicOwner.company(entry.getKey());
			Budget b = entry.getValue();
			long closing = updates.get(owner).balance();
			// Bankrupt when closing debt reaches debtLimit; the CEO is charged ceoPenaltyPercent
			// of it, and any loan balance discharged from the company is also charged to the CEO
			// and staged to the treasury.
			if (closing < 0 && Math.negateExact(closing) >= config.debtLimit()) {
				long debt = Math.negateExact(closing), penalty = Money.percent(debt, config.ceoPenaltyPercent());
				EconomicOwner ceo = EconomicOwner.player(b.company.ceo());
				Account personal = updates.getOrDefault(ceo, ledger.account(ceo));
				Account state = updates.getOrDefault(EconomicOwner.STATE, ledger.account(EconomicOwner.STATE));
				updates.put(ceo, personal.balance(Math.subtractExact(personal.balance(), penalty)));
				updates.put(EconomicOwner.STATE, state.balance(Math.addExact(state.balance(), penalty)));
				long remaining = loanEdit == null ? 0 : loanEdit.discharge(owner);
				if (remaining > 0) {
					var ceoAccount = updates.get(ceo);
					updates.put(ceo, ceoAccount.balance(Math.subtractExact(ceoAccount.balance(), remaining)));
					StateTreasury.stage(ledger, updates, remaining);
					b.lines.add(new Company.Line("WARNING", "Remaining bank loans charged to CEO", remaining, ceo));
					audit(treasury, edit, reference, cutoff, owner, ceo, EconomicOwner.STATE, "BANK_LOAN_CEO", remaining, "");
				}
				edit.companies.put(entry.getKey(), b.company.bankrupt(new Company.Bankruptcy(debt, penalty, cutoff, remaining)));
				bankrupt.add(entry.getKey());
				b.lines.add(new Company.Line("WARNING", "Bankrupt — CEO charged", penalty, ceo));
				audit(treasury, edit, reference, cutoff, owner, ceo, EconomicOwner.STATE, "COMPANY_BANKRUPTCY_PENALTY", penalty, "");
			}
		}
		if (!bankrupt.isEmpty()) {
			// Every contract where a bankrupt company pays or receives is dropped.
			edit.contracts.values().removeIf(c -> c.payer().isCompany() && bankrupt.contains(c.payer().id()) || c.recipient().isCompany() && bankrupt.contains(c.recipient().id()));
		}
		Map<UUID, Company.Statement> statements = new HashMap<>();
		budgets.forEach((id, b) -> {
			// Sorting by kind, label and party text gives a statement order independent of
			// insertion order.
			var lines = b.lines.companyLines().stream().sorted(Comparator.comparing(Company.Line::kind).thenComparing(Company.Line::label).thenComparing(l -> l.party() == null ? "" : l.party().toString())).toList();
			var s = new Company.Statement(day, cutoff, b.original.balance(), b.released, updates.get(EconomicOwner.company(id)).balance(), lines, debug != null);
			statements.put(id, s);
			edit.companies.put(id, edit.companies.get(id).statement(s));
		});
		// A debug run records its day only while no cycle day is set (negative); otherwise it
		// leaves the regular cycle day unchanged.
		if (debug == null || edit.cycleDay < 0)
			edit.cycleDay = day;
		// Non-bankrupt companies owning estates get a SYNC operation for each estate whose access
		// no longer matches the desired owner and member mapping, unless an operation for that
		// estate is already pending.
		for (var b : budgets.values()) {
			if (bankrupt.contains(b.company.id()))
				continue;
			var estates = ledger.estatesOwned(EconomicOwner.company(b.company.id()));
			if (estates.isEmpty())
				continue;
			var mapping = CompanyAccess.desired(b.company);
			for (var estate : estates) {
				if (bankrupt.contains(b.company.id()) || edit.operations.containsKey(estate.key()))
					continue;
				var previous = edit.access.get(estate.key());
				// An estate owned by a company must already have an access record, whose purchase
				// cost is carried into the desired record.
				if (previous == null)
					throw new IllegalStateException("Company property access evidence missing");
				var desired = new CompanyAccess(b.company.id(), mapping.owners(), mapping.members(), previous.purchaseCost());
				if (previous.equals(desired))
					continue;
				// The operation id is stable per day or debug request and estate, so a repeated
				// attempt produces the same id.
				UUID operation = EconomyService.stableReference("company-access-cycle", (debug == null ? Long.toString(day) : "debug:" + debug) + ":" + estate.key());
				edit.operations.put(estate.key(), new CompanyAssetOperation(operation, null, b.company.id(), estate.key(), CompanyAssetOperation.Kind.SYNC, estate.economicOwner(), 0, cutoff, previous, desired));
			}
		}
		// Accounts, receipts, company book, loans and treasury movements are committed together;
		// events fire only after a successful commit.
		boolean committed = ledger.commitOwnersLoans(reference, "company-payday|" + day + (debug == null ? "" : "|debug|" + debug), updates, receipts, edit.build(), loanEdit == null ? ledger.bankLoans() : loanEdit.build(), treasury);
		var immutableStatements = Map.copyOf(statements);
		if (committed) {
			ledger.notifyAfterCommit(new CompanyPaydayCompletedEvent(reference, day, immutableStatements, debug != null));
			for (CompanyContract contract : failed)
				ledger.notifyAfterCommit(new ContractChangedEvent(null, reference, ContractChangedEvent.Change.UNFUNDED, contract, null));
		}
		return new Result(committed, day, immutableStatements, List.copyOf(failed), Set.copyOf(unpaid), new Metrics(budgets.size(), members, contracts, credits, committed ? 1 : 0));
	}

	/**
	 * Used only for contract transfers, since salary transfers carry an empty association;
	 * association must parse as a UUID, and an unknown contract aborts the run.
	 */
	private static String contractLabel(CompanyBook book, String association) {
		CompanyContract c = book.contracts().get(UUID.fromString(association));
		if (c == null)
			throw new IllegalStateException("Missing Company contract payment evidence");
		return "Contract '" + c.name() + "'";
	}

	/**
	 * Adds a treasury movement only for positive, non-failed amounts with the state on one side,
	 * labelling named fixed payments by their name. Every call, failed ones included, defers a
	 * company audit entry whose id is derived from cycle, owner, parties, category and
	 * association.
	 */
	private static void audit(List<TreasuryMovement> treasury, CompanyBook.Editor edit, UUID cycle, long time, EconomicOwner owner, EconomicOwner payer, EconomicOwner recipient, String category, long amount, String association) {
		if (amount > 0 && !category.endsWith("_FAILED") && (payer.equals(EconomicOwner.STATE) || recipient.equals(EconomicOwner.STATE)))
			treasury.add(new TreasuryMovement(payer, recipient, amount, category.endsWith("FIXED") && !association.isBlank() ? "Fixed: " + association : category, null));
		edit.auditDeferred(() -> {
			UUID reference = EconomyService.stableReference("company-cycle-entry", cycle + ":" + owner + ":" + payer + ":" + recipient + ":" + category + ":" + association);
			return new CompanyAudit(reference, time, null, owner, payer, recipient, category, amount, association);
		});
	}

	private CompanyPaydayService() {
	}
}
