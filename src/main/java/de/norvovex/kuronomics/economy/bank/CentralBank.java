/*
 * Runs central-bank actions for the server: it holds per-server BankConfig, maps bank jobs to
 * ranks, checks command access, resolves recipients and performs transfers and loans. configure
 * must run before config, access or any transaction, or they throw IllegalStateException. execute
 * and executeAsync share executeInternal. It validates on the server thread, skips references
 * already recorded, checks daily limits and funds, builds a new loan book, and commits balances,
 * treasury delta, activity and loans together through the ledger. Notification then writes mailbox
 * entries at once and returns the chat alerts as a Runnable, run after the save or after
 * settlement.
 */
package de.norvovex.kuronomics.economy.bank;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialSettlements;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.jobs.JobRegistry;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.mailbox.MailboxDetail;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.mailbox.MailboxStore;
import de.norvovex.kuronomics.menu.CentralBankMenu;
import de.norvovex.kuronomics.util.ModText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CentralBank {
    /**
     * Weak keys let a discarded server's settings be collected; stop also removes them explicitly.
     */
    private static final Map<MinecraftServer, BankConfig> SETTINGS = new WeakHashMap<>();
    public enum Kind { PAY, DEBIT, INVEST, LOAN }

    public record Access(String position, int rank) {
        /**
         * Rank 1 (banker) and rank 2 (chairman) have daily caps. Rank 3 (governor) and 4
         * (administrator) have none.
         */
        public boolean limited() { return rank < 3; }
    }

    private CentralBank() {
    }

    public static BankConfig config(MinecraftServer server) {
        BankConfig value = SETTINGS.get(server);
        if (value == null) throw new IllegalStateException("Bank settings not loaded.");
        return value;
    }

    /**
     * Ledger history is trimmed to the new limits only when the overworld exists. Open bank menus
     * are refreshed either way.
     */
    public static void configure(MinecraftServer server, BankConfig config) {
        SETTINGS.put(server, config);
        if (server.overworld() != null) {
            EconomyLedger.get(server).trimBankActivity(config.historyLimit());
            EconomyLedger.get(server).retainBankHistory(BankActivity.today(), config.historyDays(), config.maxHistoryAccountsPerCategory());
        }
        CentralBankMenu.refreshAll(server);
    }

    public static void reload(MinecraftServer server) {
        configure(server, BankConfig.load());
    }

    public static void stop(MinecraftServer server) {
        SETTINGS.remove(server);
        CentralBankMenu.stop(server);
    }

    public static int rank(String id) {
            // Unknown job ids map to rank 0, which access treats as no bank job.
            return switch (id) { case "banker" -> 1; case "bank_chairman" -> 2; case "central_bank_governor" -> 3; default -> 0; };
        }

    public static String job(int rank) {
            // Inverse of rank; ranks outside 1 to 3 give "unemployed".
            return switch (rank) { case 1 -> "banker"; case 2 -> "bank_chairman"; case 3 -> "central_bank_governor"; default -> "unemployed"; };
        }

    public static Access access(ServerPlayer player) {
        // The checks run in order: feature disabled, then permission level 3 (administrator, rank
        // 4), then the player's job.
        if (!config(player.server).enabled()) throw new IllegalArgumentException("Bank features are disabled.");
        if (player.hasPermissions(3)) return new Access("Administrator", 4);
        Account account = EconomyLedger.get(player.server).employment(player.getUUID());
        // A suspended account counts as having no job, so its holder loses bank access.
        JobRegistry.Job job = account == null || account.suspended() ? null : JobService.get(player.server).registry().jobs().get(account.job());
        int rank = job == null ? 0 : rank(job.id());
        if (rank == 0) throw new IllegalArgumentException("You need a bank job to do that.");
        return new Access(job.name(), rank);
    }

    public static Access require(ServerPlayer player, String command, int minimum) {
        Access access = access(player);
        // Each command must also be listed in the config, so one disabled command blocks every
        // rank, administrators included.
        if (!config(player.server).commands().contains(command))
            throw new IllegalArgumentException("This bank command is disabled.");
        if (access.rank() < minimum) throw new IllegalArgumentException("Your bank position cannot do that.");
        return access;
    }

    public static boolean can(CommandSourceStack source, String command, int minimum) {
        try {
            // Players go through the same rank checks as the real command.
            if (source.getEntity() instanceof ServerPlayer p) {
                require(p, command, minimum);
                return true;
            }
            // Non-player sources such as the console need permission level 3 and the command
            // enabled. The config errors become false.
            return source.hasPermission(3) && config(source.getServer()).enabled() && config(source.getServer()).commands().contains(command);
        } catch (IllegalArgumentException | IllegalStateException denied) {
            return false;
        }
    }

    public static void contracts(CommandSourceStack source) {
        if (!config(source.getServer()).enabled() || !config(source.getServer()).commands().contains("bankcontract"))
            throw new IllegalArgumentException("Bank contracts are disabled.");
        // Permission level 2 skips the rank check, but the feature and command must still be
        // enabled.
        if (source.hasPermission(2)) return;
        if (source.getEntity() instanceof ServerPlayer p) require(p, "bankcontract", 2);
        else throw new IllegalArgumentException("Bank Chairman permission required.");
    }

    public static boolean canContracts(CommandSourceStack source) {
        try { contracts(source); return true; } catch (RuntimeException denied) { return false; }
    }

    public static long today() { return BankActivity.today(); }

    public static long limit(MinecraftServer server, Access access) {
        // Ranks 3 and above return Long.MAX_VALUE, meaning no cap.
        return access.rank() == 1 ? config(server).bankerDailyLimit() : access.rank() == 2 ? config(server).chairmanDailyLimit() : Long.MAX_VALUE;
    }

    public static long remaining(ServerPlayer player, Access access) {
        return remaining(player, access, false);
    }

    public static long remaining(ServerPlayer player, Access access, boolean debit) {
        return access.limited()
                ? Math.max(0, limit(player.server, access) - EconomyLedger.get(player.server).bankActivity().used(player.getUUID(), today(), debit))
                : Long.MAX_VALUE;
    }

    public static String name(MinecraftServer server, EconomicOwner owner) {
        // Falls back in order: the state owner is named "Bank", then company name, online player
        // name, mailbox-known name, and finally the raw UUID.
        if (owner.equals(EconomicOwner.STATE)) return "Bank";
        if (owner.isCompany()) { Company c = EconomyLedger.get(server).companies().company(owner.id()); return c == null ? owner.id().toString() : c.name(); }
        ServerPlayer online = server.getPlayerList().getPlayer(owner.id());
        if (online != null) return online.getGameProfile().getName();
        String name = MailboxStore.get(server).knownName(owner.id());
        return name == null ? owner.id().toString() : name;
    }

    public static EconomicOwner resolve(MinecraftServer server, boolean company, String input) {
        String text = input.strip();
        if (text.isEmpty() || text.length() > 128) throw new IllegalArgumentException("Enter a recipient name or UUID.");
        // Text that parses as a UUID is looked up by id; any other text is looked up by name.
        UUID id = null; try { id = UUID.fromString(text); } catch (IllegalArgumentException ignored) {}
        EconomyLedger ledger = EconomyLedger.get(server);
        if (company) {
            Company c = id == null ? ledger.companies().named(text) : ledger.companies().company(id);
            // Closed or missing companies are rejected, so only active companies can receive bank
            // actions.
            if (c == null || c.status() != Company.Status.ACTIVE) throw new IllegalArgumentException("Company not found or closed.");
            return EconomicOwner.company(c.id());
        }
        if (id == null) {
            ServerPlayer online = server.getPlayerList().getPlayerByName(text);
            id = online == null ? MailboxStore.get(server).resolveKnown(text) : online.getUUID();
        }
        // Players qualify only if the ledger has an employment account for them, whether found
        // online or by known name.
        if (id == null || ledger.employment(id) == null) throw new IllegalArgumentException("Player not found. They need an existing account here.");
        return EconomicOwner.player(id);
    }

    public static boolean execute(ServerPlayer actor, Kind kind, EconomicOwner recipient, long amount, int periods, BigDecimal interest, UUID reference) {
        return executeInternal(actor, kind, recipient, amount, periods, interest, reference, true);
    }

    public static boolean executeAsync(ServerPlayer actor, Kind kind, EconomicOwner recipient, long amount, int periods,
                                       BigDecimal interest, UUID reference, Runnable success) {
        // Checked before anything is committed, so a full settlement queue refuses the action with
        // no side effects.
        FinancialSettlements.requireCapacity(actor.server);
        if (!executeInternal(actor, kind, recipient, amount, periods, interest, reference, false)) return false;
        // Reads the committed loan back from the ledger under the reference, which is the id
        // executeInternal gave it.
        BankLoans.Loan loan = kind == Kind.LOAN
                ? EconomyLedger.get(actor.server).bankLoans().forBorrower(recipient).get(reference) : null;
        Runnable notification = notification(actor, recipient, amount, kind, reference, loan);
        // The notification and success callback run only after settlement finishes. On failure the
        // actor is told the outcome is uncertain.
        FinancialSettlements.after(actor.server, () -> { notification.run(); success.run(); },
                failure -> actor.sendSystemMessage(Component.literal("Bank storage failed; completion is uncertain. Contact an administrator before retrying.")));
        return true;
    }

    private static boolean executeInternal(ServerPlayer actor, Kind kind, EconomicOwner recipient, long amount,
                                           int periods, BigDecimal interest, UUID reference, boolean synchronous) {
        if (!actor.server.isSameThread()) throw new IllegalStateException("Bank transaction off server thread.");
        FinancialWriter.check(actor.server);
        // The command name is the lowercased kind, for example "loan". Minimum ranks are 3 for
        // INVEST, 2 for LOAN and 1 for PAY and DEBIT.
        String command = kind.name().toLowerCase(Locale.ROOT); Access access = require(actor, command, kind == Kind.INVEST ? 3 : kind == Kind.LOAN ? 2 : 1);
        EconomyLedger ledger = EconomyLedger.get(actor.server); Money.positive(amount);
        String fingerprint = "bank-command|" + actor.getUUID() + "|" + kind + "|" + recipient + "|" + amount + "|" + periods + "|" + interest;
        // If the ledger already holds this reference with this fingerprint, the call returns false
        // before any change.
        if (ledger.transactionRecorded(reference, fingerprint)) return false;
        // No kind may target the state. INVEST needs a company, PAY and DEBIT need a player, and
        // LOAN takes either.
        if (recipient.equals(EconomicOwner.STATE) || (kind == Kind.INVEST && !recipient.isCompany()) || ((kind == Kind.PAY || kind == Kind.DEBIT) && !recipient.isPlayer())) throw new IllegalArgumentException("Invalid bank recipient.");
        EconomyService economy = new EconomyService(ledger); if (recipient.isCompany()) economy.requireActive(recipient); else if (ledger.employment(recipient.id()) == null) throw new IllegalArgumentException("Player account not found.");
        // Only PAY and DEBIT by ranks 1 and 2 count against the daily limit; loans and investments
        // never do.
        boolean debit = kind == Kind.DEBIT; long day = today(); boolean limited = access.limited() && (kind == Kind.PAY || debit);
        // For example, a limit of 5000 with 4200 used allows at most 800.
        if (limited && amount > Math.max(0L, limit(actor.server, access) - ledger.bankActivity().used(actor.getUUID(), day, debit)))
            throw new IllegalArgumentException("That exceeds your remaining daily " + (debit ? "debit" : "payment") + " limit.");
        // A debit draws on the recipient's available funds; every other kind draws on the
        // treasury.
        if (debit) { economy.requireActive(recipient); if (ledger.spendingCapacity(recipient) < amount) throw new EconomyService.InsufficientFundsException("The player has insufficient available funds."); } else if (ledger.spendingCapacity(EconomicOwner.STATE) < amount) throw new EconomyService.InsufficientFundsException("Not enough available Treasury funds.");
        BankLoans loans = ledger.bankLoans(); BankLoans.Loan loan = null;
        if (kind == Kind.LOAN) {
            // Removing trailing zeros first means a value like 5.000000000 passes the six-decimal
            // scale check.
            interest = interest == null ? null : interest.stripTrailingZeros();
            if (interest == null || interest.signum() < 0 || interest.scale() > 6
                    || interest.compareTo(BigDecimal.valueOf(Long.MAX_VALUE).multiply(BigDecimal.valueOf(100))) > 0 || periods <= 0)
                throw new IllegalArgumentException("Use positive loan periods and a nonnegative interest rate with up to six decimals.");
            long total = Math.addExact(amount, Money.percent(amount, interest));
            // Keeps the Loan constructor's paymentsLeft <= remaining rule. For example, a total of
            // 1100 over 12 periods gives instalments of 92.
            if (periods > total) throw new IllegalArgumentException("Each loan instalment must be at least one cent.");
            // The loan id is the transaction reference. The edited book is only a local value
            // until the commit below stores it.
            loan = new BankLoans.Loan(reference, amount, total, total, periods); BankLoans.Editor edit = loans.edit(); edit.add(recipient, loan); loans = edit.build();
        }
        // The exact arithmetic throws on overflow before the commit, so nothing is stored.
        Map<EconomicOwner, Account> updates = new HashMap<>(); Account account = ledger.account(recipient); updates.put(recipient, account.balance(debit ? Math.subtractExact(account.balance(), amount) : Math.addExact(account.balance(), amount)));
        // The treasury gains the amount on a debit and loses it on every other kind.
        StateTreasury.stage(ledger, updates, debit ? amount : Math.negateExact(amount));
        BankActivity activity = ledger.bankActivity().transferred(new BankActivity.Entry(reference, System.currentTimeMillis(), actor.getUUID(), recipient, amount, kind.name()), day, limited, config(actor.server).historyLimit());
        // A false commit leaves no event and no notification.
        if (!ledger.commitBankTransfer(reference, fingerprint, updates, activity, loans)) return false;
        economy.transferEvent(actor.getUUID(), debit ? recipient : EconomicOwner.STATE, debit ? EconomicOwner.STATE : recipient, amount, false, reference, "kuronomics:bank_" + command, "");
        // The notification, which writes mailbox entries, is built before the save. Chat alerts go
        // out only after the save returns.
        if (synchronous) { Runnable notification = notification(actor, recipient, amount, kind, reference, loan); FinancialPersistence.save(actor.server); notification.run(); }
        return true;
    }

    private static Runnable notification(ServerPlayer actor, EconomicOwner recipient, long amount,
                                         Kind kind, UUID reference, BankLoans.Loan loan) {
        // Chat alerts are deferred because the player messages must wait until persistence or
        // settlement is done.
        ArrayList<Runnable> alerts = new ArrayList<>();
        String employee = actor.getGameProfile().getName();
        String subject = switch (kind) { case PAY -> "Bank payment"; case DEBIT -> "Bank debit"; case INVEST -> "Bank investment"; case LOAN -> "Bank loan"; };
    // Debits show in red with a minus sign; other kinds show in green with a plus sign.
    String message = (kind == Kind.DEBIT ? "§c" : "§a") + subject + ": " + (kind == Kind.DEBIT ? "-" : "+") + Money.format(amount) + " §7(by " + employee + ").";
    if (loan != null) message += " §7Repayment: " + Money.format(loan.total()) + " over " + loan.paymentsLeft() + " paydays (~ " + Money.format(loan.instalment()) + " per payday).";
    String notice = message;
    try { MailboxService mailbox = new MailboxService(actor.server); EconomyLedger ledger = EconomyLedger.get(actor.server);
    // The balance is read after the commit, so the mail shows the post-transaction balance.
    if (recipient.isPlayer()) { long balance = ledger.account(recipient).balance(); if (loan != null) {
            mailbox.system(recipient.id(), reference, subject + " by " + employee, loanDetails(loan, balance));
            } else {
            // For a debit the player is the payer side; for other kinds the player is the payee
            // side and the new balance is attached.
            mailbox.payment(reference, kind == Kind.DEBIT ? recipient.id() : null, kind == Kind.DEBIT ? null : recipient.id(),
                    amount, kind == Kind.DEBIT ? balance : 0L, kind == Kind.DEBIT ? null : balance, subject + " by " + employee);
            }
        ServerPlayer player = actor.server.getPlayerList().getPlayer(recipient.id());
        if (player != null) alerts.add(() -> player.sendSystemMessage(ModText.legacy(notice)));
    } else { Company company = ledger.companies().company(recipient.id()); long balance = ledger.account(recipient).balance();
        List<MailboxDetail> details = loan == null ? List.of(new MailboxDetail(MailboxDetail.Kind.INCOMING, subject + " by " + employee, amount), new MailboxDetail(MailboxDetail.Kind.INFO, "Company balance", balance)) : loanDetails(loan, balance);
            mailbox.system(company.ceo(), reference, subject + ": " + company.name(), details);
        ServerPlayer ceo = actor.server.getPlayerList().getPlayer(company.ceo());
        if (ceo != null) alerts.add(() -> ceo.sendSystemMessage(ModText.legacy("§6" + company.name() + " §8· " + notice)));
    }
        } catch (RuntimeException failure) { LogUtils.getLogger().error("Bank transaction committed but its notification could not be staged", failure); }
        return () -> alerts.forEach(Runnable::run);
    }

    /**
     * All five lines use the loan as created, so the per-payday figure is the first, rounded-up
     * instalment.
     */
    private static List<MailboxDetail> loanDetails(BankLoans.Loan loan, long balance) {
        return List.of(new MailboxDetail(MailboxDetail.Kind.INCOMING, "Loan received", loan.principal()),
                new MailboxDetail(MailboxDetail.Kind.INFO, "Total to repay", loan.total()),
                new MailboxDetail(MailboxDetail.Kind.INFO, "Repay over " + loan.paymentsLeft() + " paydays", null),
                new MailboxDetail(MailboxDetail.Kind.OUTGOING, "~ Per payday", loan.instalment()),
                new MailboxDetail(MailboxDetail.Kind.INFO, "Current balance", balance));
    }
}
