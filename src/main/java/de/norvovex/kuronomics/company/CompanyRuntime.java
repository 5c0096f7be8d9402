/*
 * Runs the daily company payday clock for one server. start loads the config, reconciles
 * membership, initializes or catches up the cycle, and arms a timer. Each time the timer fires, it
 * hops onto the server thread via server.execute, settles the latest due occurrence, and
 * rescheduling follows even when settling fails. settle and debug both hand their result to
 * publish, which saves state, shows statements to online CEOs and directors, and sends bankruptcy
 * and failed-contract mail. A generation counter and a stopped flag, shared by reload, stop and
 * the queued task, make stale timers do nothing.
 */
package de.norvovex.kuronomics.company;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.payday.PaydayReport;
import de.norvovex.kuronomics.mailbox.MailboxDetail;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.util.PlayerNames;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Owns the company payday clock for a running server. */
public final class CompanyRuntime {
    /**
     * A WeakHashMap lets an entry disappear once its server is no longer referenced; get reads
     * this map only from the server thread.
     */
    private static final Map<MinecraftServer, CompanyRuntime> RUNTIMES = new WeakHashMap<>();

    private final MinecraftServer server;
    /**
     * This single daemon thread only waits for the due time; all ledger work is passed to the
     * server thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Kuronomy Company PayDay");
        thread.setDaemon(true);
        return thread;
    });
    private CompanyConfig config;
    private ScheduledFuture<?> trigger;
    /**
     * reload and stop increment this value, and each scheduled task runs only if the value it
     * captured is still current.
     */
    private long generation;
    private boolean stopped;
    /**
     * Only one debug confirmation is pending at a time; each call to requestDebug replaces the
     * previous one.
     */
    private UUID debugRequest;
    private UUID debugActor;
    private long debugExpires;

    private CompanyRuntime(MinecraftServer server, CompanyConfig config) {
        this.server = server;
        this.config = config;
    }

    public static CompanyRuntime get(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Company runtime off server thread");
        CompanyRuntime runtime = RUNTIMES.get(server);
        if (runtime == null) throw new IllegalStateException("Company economy is not loaded");
        return runtime;
    }

    public CompanyConfig config() { return config; }

    /**
     * Combines the given date with the configured payday time in the configured zone.
     */
    public static ZonedDateTime occurrence(LocalDate date, CompanyConfig current) {
        return ZonedDateTime.of(date, current.paydayTime(), current.zone());
    }

    /**
     * Returns the first occurrence strictly after now. With a payday at 18:00, now at 17:59 gives
     * today, while now at exactly 18:00 gives tomorrow.
     */
    public static ZonedDateTime next(Instant now, CompanyConfig current) {
        LocalDate today = now.atZone(current.zone()).toLocalDate();
        ZonedDateTime todayTime = occurrence(today, current);
        return todayTime.toInstant().isAfter(now) ? todayTime : occurrence(today.plusDays(1), current);
    }

    /**
     * Returns the most recent occurrence at or before now. With a payday at 18:00, now at 17:00
     * gives yesterday at 18:00, while now at 18:00 gives today.
     */
    public static ZonedDateTime latest(Instant now, CompanyConfig current) {
        LocalDate today = now.atZone(current.zone()).toLocalDate();
        ZonedDateTime todayTime = occurrence(today, current);
        return todayTime.toInstant().isAfter(now) ? occurrence(today.minusDays(1), current) : todayTime;
    }

    public static void start(MinecraftServer server) {
        CompanyConfig current = CompanyConfig.load();
        CompanyRuntime runtime = new CompanyRuntime(server, current);
        RUNTIMES.put(server, runtime);
        EconomyLedger ledger = EconomyLedger.get(server);
        // Using the latest occurrence at or before startup means a payday that passed while the
        // server was offline is handed to settle below.
        ZonedDateTime due = latest(Instant.now(), current);
        // Membership is reconciled and saved before the clock runs, and access is refreshed only
        // for the companies it changed.
        Set<UUID> changedCompanies = CompanyEmploymentPolicy.reconcile(ledger);
        if (!changedCompanies.isEmpty()) {
            for (UUID companyId : changedCompanies) CompanyAssetService.get(server).refreshMembershipAccess(companyId);
            FinancialPersistence.save(server);
        }
        ledger.companyDebtLimit(current.debtLimit());
        // A negative cycleDay means no cycle has been recorded yet. In that case the clock is set
        // to the due day and committed without running a payday, so a first start never pays for
        // the past.
        if (ledger.companies().cycleDay() < 0L) {
            CompanyBook.Editor editor = ledger.companies().edit();
            editor.cycleDay = due.toLocalDate().toEpochDay();
            ledger.commitOwners(UUID.randomUUID(), "company-clock-initialize|" + editor.cycleDay,
                    Map.of(), List.of(), editor.build(), Map.of());
            FinancialPersistence.save(server);
        } else {
            runtime.settle(due);
        }
        CompanyAssetService.get(server).recover();
        runtime.schedule();
    }

    /**
     * Both loads happen before any field changes, so if either throws, the old config and timer
     * stay in place. Bumping the generation also voids a task that cancel(false) can no longer
     * stop because it was already queued with server.execute.
     */
    public void reload() {
        CompanyConfig loaded = CompanyConfig.load();
        PaydayReport.reload();
        config = loaded;
        generation++;
        EconomyLedger.get(server).companyDebtLimit(config.debtLimit());
        if (trigger != null) trigger.cancel(false);
        schedule();
    }

    private void schedule() {
        if (stopped) return;
        Instant now = Instant.now();
        ZonedDateTime due = next(now, config);
        long observedGeneration = generation;
        // The delay is at least 1 ms; next always lies after now, so the timer targets the coming
        // occurrence.
        trigger = scheduler.schedule(() -> server.execute(() -> {
            if (stopped || observedGeneration != generation) return;
            // Settles the latest occurrence as of the moment the task runs. The finally block
            // reschedules even after a failure, so the clock keeps running.
            try { settle(latest(Instant.now(), config)); }
            catch (RuntimeException failure) {
                LogUtils.getLogger().error("Company PayDay refused; financial recovery/administrator review required", failure);
            } finally { schedule(); }
        }), Math.max(1L, Duration.between(now, due.toInstant()).toMillis()), TimeUnit.MILLISECONDS);
    }

    private void settle(ZonedDateTime scheduled) {
        // The writer check runs before the ledger is read; if it throws, nothing is processed or
        // published.
        FinancialWriter.check(server);
        EconomyLedger ledger = EconomyLedger.get(server);
        CompanyPaydayService.Result result = CompanyPaydayService.process(ledger, config,
                scheduled.toLocalDate().toEpochDay(), System.currentTimeMillis());
        publish(result);
    }

    /**
     * The confirmation expires confirmationSeconds after the request; for example, 30 seconds
     * gives now plus 30 000 ms.
     */
    public UUID requestDebug(UUID admin) {
        debugRequest = UUID.randomUUID();
        debugActor = admin;
        debugExpires = System.currentTimeMillis() + config.confirmationSeconds() * 1000L;
        return debugRequest;
    }

    /**
     * The request is accepted only from the same admin, with the most recent id, and before
     * expiry. debugRequest is cleared only after publish succeeds, so a failed run leaves the
     * confirmation usable until it expires.
     */
    public void debug(UUID admin, UUID request) {
        if (!Objects.equals(debugActor, admin) || !request.equals(debugRequest)
                || System.currentTimeMillis() > debugExpires) {
            throw new IllegalArgumentException("This payday confirmation has expired. Run /companyadmin dopayday again.");
        }
        FinancialWriter.check(server);
        EconomyLedger ledger = EconomyLedger.get(server);
        CompanyPaydayService.Result result = CompanyPaydayService.debug(ledger, config,
                Math.max(0L, ledger.companies().cycleDay()), System.currentTimeMillis(), request);
        publish(result);
        debugRequest = null;
    }

    /**
     * Uncommitted results publish nothing, and state is saved before any message or mail goes out.
     */
    private void publish(CompanyPaydayService.Result result) {
        if (!result.committed()) return;
        FinancialPersistence.save(server);
        EconomyLedger ledger = EconomyLedger.get(server);
        for (Map.Entry<UUID, Company.Statement> entry : result.statements().entrySet()) {
            Company company = ledger.companies().company(entry.getKey());
            Component message = null;
            // The statement component is built at most once per company, and only if a CEO or
            // director is online.
            for (Map.Entry<UUID, Company.Member> member : company.members().entrySet()) {
                if (member.getValue().rank() == Company.Rank.CEO || member.getValue().rank() == Company.Rank.DIRECTOR) {
                    ServerPlayer online = server.getPlayerList().getPlayer(member.getKey());
                    if (online != null) {
                        if (message == null) message = statement(server, company, entry.getValue());
                        online.sendSystemMessage(message);
                    }
                }
            }
            // Bankruptcy mail goes to the CEO, using a stable reference built from the company id.
            if (company.bankruptcy() != null) {
                Company.Bankruptcy failure = company.bankruptcy();
                ArrayList<MailboxDetail> mail = new ArrayList<>();
                mail.add(new MailboxDetail(MailboxDetail.Kind.WARNING, "Bankruptcy penalty charged to your account",
                        failure.penalty()));
                if (failure.bankLoanRemainder() > 0L) mail.add(new MailboxDetail(MailboxDetail.Kind.OUTGOING,
                        "Remaining company bank loan charged to your account", failure.bankLoanRemainder()));
                new MailboxService(server).system(company.ceo(), EconomyService.stableReference(
                        "company-bankruptcy-mail", company.id().toString()), "Company closed: " + company.name(), mail);
            }
        }
        CompanyAssetService.get(server).recover();
        MailboxService mailbox = new MailboxService(server);
        for (CompanyContract contract : result.failed()) if (contract.recipient().isPlayer()) {
            String who = PlayerNames.owner(server, contract.payer());
            mailbox.system(contract.recipient().id(), EconomyService.stableReference("company-failure-mail",
                            result.cycleDay() + ":" + contract.id()), "Company contract '" + contract.name() + "' cancelled: " + who,
                    List.of(new MailboxDetail(MailboxDetail.Kind.WARNING, "Payment could not be funded", contract.amount())));
        }
        // State is saved a second time only when one of the mail branches above could have sent
        // something.
        if (result.failed().stream().anyMatch(contract -> contract.recipient().isPlayer())
                || result.statements().keySet().stream()
                .anyMatch(id -> ledger.companies().company(id).bankruptcy() != null)) {
            FinancialPersistence.save(server);
        }
    }

    public static Component statement(MinecraftServer server, Company company, Company.Statement statement) {
        StringBuilder body = new StringBuilder("§7Old balance: §f" + Money.format(statement.opening()));
        // Sorts lines as incoming first, then OUTGOING, then non-outgoing Interest, then WARNING.
        // The sort is stable, so lines in the same group keep their order, and an OUTGOING line
        // labeled Interest sorts with the outgoing lines.
        List<Company.Line> orderedLines = PaydayReport.shopSales(statement.lines()).stream()
                .sorted(Comparator.comparingInt(line -> line.kind().equals("WARNING") ? 3
                        : line.kind().equals("OUTGOING") ? 1 : line.label().equals("Interest") ? 2 : 0))
                .toList();
        for (Company.Line line : orderedLines) {
            boolean warning = line.kind().equals("WARNING");
            boolean outgoing = line.kind().equals("OUTGOING");
            // "State contract '...'" is shown as "Bank contract '...'"
            String label = line.label().startsWith("State contract '")
                    ? "Bank" + line.label().substring(5) : line.label();
            body.append("\n").append(warning ? "§e! " : outgoing ? "§c-" : "§a+");
            if (warning) body.append(label)
                    .append(line.party() == null ? "" : " " + PlayerNames.owner(server, line.party()))
                    .append(": ").append(Money.format(line.amount()));
            else body.append(Money.format(line.amount())).append(" §7").append(label)
                    .append(line.party() == null ? "" : " " + PlayerNames.owner(server, line.party()));
        }
        // Balances are longs with two implied decimals. For example, opening 12050 and closing
        // 10000 give a change of -20.50, printed as "-$20,50" in German number format.
        BigDecimal change = BigDecimal.valueOf(statement.closing(), 2)
                .subtract(BigDecimal.valueOf(statement.opening(), 2));
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.GERMANY);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        body.append("\n\n§bNet change: ").append(change.signum() > 0 ? "+" : change.signum() < 0 ? "-" : "")
                .append("$").append(numberFormat.format(change.abs()));
        body.append("\n").append(statement.closing() < 0 ? "§c" : "§a").append("= New balance: ")
                .append(Money.format(statement.closing()));
        if (company.bankruptcy() != null) body.append("\n§cCompany bankrupt. Properties return to the Bank.");
        // Debug statements are titled with the cutoff date in the configured zone, regular ones
        // with the cycle day. The debug branch calls get(server), so it needs the server thread
        // and a loaded runtime.
        MutableComponent title = CompanyChat.card("Company Payday · " + company.name() + " · "
                + (statement.debug()
                ? Instant.ofEpochMilli(statement.cutoff()).atZone(get(server).config().zone()).toLocalDate()
                : LocalDate.ofEpochDay(statement.cycleDay())), body.toString());
        return CompanyChat.finish(title);
    }

    /**
     * Removing the runtime, setting stopped and bumping the generation make an already queued task
     * return early, and shutdownNow drops the pending timer. The company and asset services are
     * stopped even when no runtime was registered.
     */
    public static void stop(MinecraftServer server) {
        CompanyRuntime runtime = RUNTIMES.remove(server);
        if (runtime != null) {
            runtime.stopped = true;
            runtime.generation++;
            runtime.scheduler.shutdownNow();
        }
        CompanyService.stop(server);
        CompanyAssetService.stop(server);
    }
}
