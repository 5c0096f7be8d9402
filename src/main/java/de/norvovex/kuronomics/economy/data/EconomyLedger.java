/*
 * Holds the server's whole economy state as one Minecraft SavedData: player accounts, accounts for
 * non-player owners, holds, PayDay charges, pending receipts, checks, recurring contracts,
 * estates, bank loans, bank activity and the market book. Each commit-style method first checks
 * its transaction reference and fingerprint so a replay returns false. It then validates, applies
 * the change and records the reference, so an operation takes effect at most once. Saving copies
 * the state into a detached snapshot ledger, and SnapshotEncoder encodes it, reusing sub-tags from
 * the previous save where a section is unchanged. Loading checks the data version and each
 * section, then rebuilds the derived indexes: reserved totals, active holds and charges, and the
 * estate lookups.
 */
package de.norvovex.kuronomics.economy.data;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyAccess;
import de.norvovex.kuronomics.company.CompanyAssetOperation;
import de.norvovex.kuronomics.company.CompanyAudit;
import de.norvovex.kuronomics.company.CompanyBook;
import de.norvovex.kuronomics.company.CompanyCredit;
import de.norvovex.kuronomics.economy.EconomicEventQueue;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialUpdate;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.bank.BankActivity;
import de.norvovex.kuronomics.economy.bank.BankLoans;
import de.norvovex.kuronomics.economy.bank.TreasuryMovement;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.jobs.JobIds;
import de.norvovex.kuronomics.jobs.JobRegistry;
import de.norvovex.kuronomics.market.MarketBook;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.Event;

public final class EconomyLedger extends FinancialSavedData {
    /**
     * Stays null until attach runs. While it is null, mutation checks, event queuing and dispatch
     * all do nothing, so the snapshot ledgers built by save and the ledger being built by load run
     * without a queue.
     */
    private EconomicEventQueue events;

    /**
     * The check only runs once a queue is attached. This lets load replay receipts and contracts
     * through the normal mutation paths on a fresh ledger.
     */
    private void checkMutation() {
        if (events != null) {
            EconomicEventQueue.checkMutation();
        }
    }

    /**
     * Creates the queue at most once per instance. Every return path of get calls this, so
     * repeated lookups of the stored ledger share one queue.
     */
    private EconomyLedger attach(MinecraftServer server) {
        if (events == null) {
            events = new EconomicEventQueue(server);
        }
        return this;
    }

    /**
     * On a detached ledger the event is dropped, not held for later.
     */
    public void notifyAfterCommit(Event event) {
        if (events != null) {
            events.add(event);
        }
    }

    /**
     * Hands queued events to the queue's own dispatch. It does nothing when no queue has been
     * attached.
     */
    public void dispatchDurableEvents() {
        if (events != null) {
            events.dispatch();
        }
    }

    /**
     * Keeps the snapshot ledger, its data tag and the wrapped root tag from the last encode. The
     * next encode can then reuse unchanged sections and describe the new root as an update against
     * the old one.
     */
    private static final class SnapshotEncoder {
        private EconomyLedger previous;
        private CompoundTag tag;
        private CompoundTag root;
        private final CompanyBook.SnapshotEncoder companies = new CompanyBook.SnapshotEncoder();
        private final BankLoans.Encoder loans = new BankLoans.Encoder();
        private final MarketBook.Encoder market = new MarketBook.Encoder();
        private final Map<UUID, CompoundTag> accounts = new HashMap<>();
        private final BankActivity.Encoder bank = new BankActivity.Encoder();

        /**
         * Synchronized so the three cached fields are always read and replaced together. On the
         * first call previous is null, so every section is written in full.
         */
        synchronized FinancialUpdate encode(EconomyLedger ledger, HolderLookup.Provider registries) {
            CompoundTag next = ledger.save(new CompoundTag(), registries, previous, tag, companies,
                    accounts, loans);
            // Market and bank activity are encoded here by their own encoders. For bankActivity
            // this replaces the empty placeholder that the private save writes when the activity
            // changed since the previous snapshot.
            next.put("market", market.encode(ledger.market, registries));
            next.put("bankActivity", bank.encode(ledger.bankActivity));
            // Wraps the section tags under "data" and stamps the current data version. get reads
            // the same "data" layout when it migrates the older file.
            CompoundTag snapshot = new CompoundTag();
            snapshot.put("data", next);
            NbtUtils.addCurrentDataVersion(snapshot);
            // The update is computed against the root from the previous call. The cache is
            // replaced only afterwards, so an exception thrown earlier leaves the last good state
            // as the base for the next attempt.
            FinancialUpdate update = FinancialUpdate.between(root, snapshot);
            previous = ledger;
            tag = next;
            root = snapshot;
            return update;
        }
    }

    /**
     * One encoder per ledger, so the cached tags follow this instance from one save to the next.
     */
    private final SnapshotEncoder snapshotEncoder = new SnapshotEncoder();

    /**
     * Player accounts keyed by player UUID. Non-player owners such as companies and the state live
     * in ownedAccounts. account(EconomicOwner) routes each owner to the right map.
     */
    private final Map<UUID, Account> accounts = new HashMap<>();
    private final Map<EconomicOwner, Account> ownedAccounts = new HashMap<>();
    /**
     * Both books are swapped by reference on commit. Save compares references and contents against
     * the previous snapshot to decide what to re-encode.
     */
    private CompanyBook companies = CompanyBook.EMPTY;
    private MarketBook market = MarketBook.EMPTY;

    public MarketBook market() {
        return market;
    }

    /**
     * The null check on the next book runs before anything is applied, so a null book fails with
     * no state change. The market is replaced only when commitOwners reports a new transaction,
     * not a replay.
     */
    public boolean commitMarket(UUID reference, String fingerprint, Map<EconomicOwner, Account> updates,
                                Collection<Receipt> receipts, CompanyBook companies, MarketBook next) {
        MarketBook committed = Objects.requireNonNull(next);
        if (!commitOwners(reference, fingerprint, updates, receipts, companies, Map.of())) {
            return false;
        }
        market = committed;
        return true;
    }

    private BankActivity bankActivity = BankActivity.EMPTY;

    public BankActivity bankActivity() {
        return bankActivity;
    }

    /**
     * Default cap passed to BankActivity.transferred for each treasury leg. Save does not write
     * it, so after a load it is back to 25 until trimBankActivity runs.
     */
    private int bankHistoryLimit = 25;

    /**
     * Dirtiness is decided by reference identity. A trim that returns the same BankActivity
     * instance counts as no change.
     */
    public void trimBankActivity(int maximum) {
        bankHistoryLimit = maximum;
        BankActivity trimmed = bankActivity.trim(maximum);
        if (trimmed != bankActivity) {
            bankActivity = trimmed;
            setDirty();
        }
    }

    /**
     * Uses the same identity test as trimBankActivity. Only a new BankActivity instance from
     * retain marks the ledger dirty.
     */
    public void retainBankHistory(long today, int days, int maximum) {
        BankActivity next = bankActivity.retain(today, days, maximum);
        if (next != bankActivity) {
            bankActivity = next;
            setDirty();
        }
    }

    /**
     * commitOwners also sets bankActivity from treasuryActivity. Assigning the caller's activity
     * afterwards makes the supplied history win. The current companies book is passed, so company
     * state is left as it is.
     */
    public boolean commitBankTransfer(UUID reference, String fingerprint,
                                      Map<EconomicOwner, Account> updates, BankActivity activity) {
        BankActivity committed = Objects.requireNonNull(activity);
        if (!commitOwners(reference, fingerprint, updates, List.of(), companies, Map.of())) {
            return false;
        }
        bankActivity = committed;
        return true;
    }

    private BankLoans bankLoans = BankLoans.EMPTY;

    public BankLoans bankLoans() {
        return bankLoans;
    }

    /**
     * treasuryDay of -1 means no day has been recorded yet. treasuryOpening is the state balance
     * just before the first change to that balance on treasuryDay.
     */
    private long treasuryDay = -1;
    private long treasuryOpening;

    /**
     * Until the state balance has changed today, the opening equals the current balance. For
     * example, if the recorded day is yesterday, today's opening is whatever the state account
     * holds now.
     */
    public long treasuryDayOpening() {
        return treasuryDay == BankActivity.today() ? treasuryOpening : account(EconomicOwner.STATE).balance();
    }

    /**
     * Loans are null-checked before delegating, and the loan book is replaced only when the inner
     * transfer commit is new.
     */
    public boolean commitBankTransfer(UUID reference, String fingerprint,
                                      Map<EconomicOwner, Account> updates, BankActivity activity,
                                      BankLoans loans) {
        BankLoans committed = Objects.requireNonNull(loans);
        if (!commitBankTransfer(reference, fingerprint, updates, activity)) {
            return false;
        }
        bankLoans = committed;
        return true;
    }

    /**
     * Passing null movements makes treasuryActivity derive the treasury legs from the state
     * balance change itself.
     */
    public boolean commitOwnersLoans(UUID reference, String fingerprint,
                                     Map<EconomicOwner, Account> updates,
                                     Collection<Receipt> receipts, CompanyBook nextCompanies,
                                     BankLoans loans) {
        return commitOwnersLoans(reference, fingerprint, updates, receipts, nextCompanies, loans,
                null);
    }

    /**
     * Supplied movements must add up exactly to the state balance change, or treasuryActivity
     * throws before anything is applied. The loan book is replaced only after a successful commit.
     */
    public boolean commitOwnersLoans(UUID reference, String fingerprint,
                                     Map<EconomicOwner, Account> updates,
                                     Collection<Receipt> receipts, CompanyBook nextCompanies,
                                     BankLoans loans, List<TreasuryMovement> movements) {
        BankLoans committed = Objects.requireNonNull(loans);
        if (!commitOwners(reference, fingerprint, updates, receipts, nextCompanies, Map.of(),
                movements)) {
            return false;
        }
        bankLoans = committed;
        return true;
    }

    /**
     * Delegates with null movements, so the treasury legs are derived from the state balance
     * change.
     */
    public boolean commitPaydayLoans(UUID reference, String fingerprint,
                                     Map<EconomicOwner, Account> updates,
                                     Collection<RecurringPayment> completed, Collection<Receipt> receipts,
                                     Set<UUID> settledMarketplaceRecipients,
                                     Collection<PaydayCharge> successfulCharges, CompanyBook nextCompanies,
                                     BankLoans loans) {
        return commitPaydayLoans(reference, fingerprint, updates, completed, receipts,
                settledMarketplaceRecipients, successfulCharges, nextCompanies, loans, null);
    }

    /**
     * Same flow as commitPaydayOwners, followed by the loan book swap. A replayed reference leaves
     * the loans untouched.
     */
    public boolean commitPaydayLoans(UUID reference, String fingerprint,
                                     Map<EconomicOwner, Account> updates,
                                     Collection<RecurringPayment> completed, Collection<Receipt> receipts,
                                     Set<UUID> settledMarketplaceRecipients,
                                     Collection<PaydayCharge> successfulCharges, CompanyBook nextCompanies,
                                     BankLoans loans, List<TreasuryMovement> movements) {
        BankLoans committed = Objects.requireNonNull(loans);
        if (!commitPaydayOwners(reference, fingerprint, updates, completed, receipts,
                settledMarketplaceRecipients, successfulCharges, nextCompanies, movements)) {
            return false;
        }
        bankLoans = committed;
        return true;
    }

    /**
     * Extra spending room granted to company owners in spendingCapacity. Save does not write it,
     * so a loaded ledger starts again at 1,000,000 until the setter runs.
     */
    private long companyDebtLimit = 1_000_000;
    /**
     * Set by load when the stored companies tag has version 1. It is cleared by
     * companyAccessUpgraded and is not written back by save.
     */
    private boolean legacyCompanyAccess;

    public boolean legacyCompanyAccess() {
        return legacyCompanyAccess;
    }

    public void companyAccessUpgraded() {
        legacyCompanyAccess = false;
    }

    public void companyDebtLimit(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative debt limit");
        }
        companyDebtLimit = value;
    }

    /**
     * Capacity is balance minus the total of active holds. Companies also get companyDebtLimit,
     * clamped to Long.MAX_VALUE instead of overflowing. For example, a company with balance 500,
     * holds of 200 and the default limit gets 1,000,300. A player with the same numbers gets 300.
     */
    public long spendingCapacity(EconomicOwner owner) {
        long available = Math.subtractExact(account(owner).balance(), reserved(owner));
        if (!owner.isCompany()) {
            return available;
        }
        return available > Long.MAX_VALUE - companyDebtLimit
                ? Long.MAX_VALUE : Math.addExact(available, companyDebtLimit);
    }

    /**
     * Contracts grouped by payer, and checks mapping claim id to face value.
     */
    private final Map<UUID, List<RecurringPayment>> contracts = new HashMap<>();
    private final Map<UUID, Long> checks = new HashMap<>();
    /**
     * reservations keeps every hold, active or released. reservedTotals and activeReservations
     * index only active holds. putReservation keeps them in step, and load rebuilds them. A zero
     * total is never stored.
     */
    private final Map<UUID, Reservation> reservations = new HashMap<>();
    private final Map<EconomicOwner, Long> reservedTotals = new HashMap<>();
    private final Map<EconomicOwner, Map<UUID, Reservation>> activeReservations = new HashMap<>();
    /**
     * ACTIVE PayDay charges per payer in insertion order, maintained by putCharge and rebuilt by
     * load.
     */
    private final Map<UUID, LinkedHashMap<UUID, PaydayCharge>> activeCharges = new HashMap<>();
    /**
     * transactions maps each live reference to its fingerprint. The three FinancialHistory
     * instances remember references that were pruned or retired, so they cannot be reused.
     */
    private final Map<UUID, String> transactions = new HashMap<>();
    private final FinancialHistory transactionHistory = new FinancialHistory();
    private final FinancialHistory retiredHolds = new FinancialHistory();
    private final FinancialHistory retiredCharges = new FinancialHistory();

    /**
     * Removes closed charges first, then closed holds, so holds of the charges just removed can go
     * too. A hold survives if its reference is proven or any remaining charge points at it. Each
     * removed reference is retired, so reserve and addPaydayCharge will refuse it later. ACTIVE
     * charges and active holds are never touched.
     */
    public int pruneClosedAtStartup(Set<UUID> provenReferences) {
        int removed = 0;
        var chargeIterator = paydayCharges.entrySet().iterator();
        while (chargeIterator.hasNext()) {
            var entry = chargeIterator.next();
            PaydayCharge charge = entry.getValue();
            if (charge.status() != PaydayCharge.Status.ACTIVE
                    && !provenReferences.contains(entry.getKey())) {
                retiredCharges.retire(entry.getKey(), "closed-charge");
                chargeIterator.remove();
                removed++;
            }
        }
        Set<UUID> protectedHolds = new HashSet<>(provenReferences);
        paydayCharges.values()
                .forEach(charge -> protectedHolds.add(charge.reservationReference()));
        var holdIterator = reservations.entrySet().iterator();
        while (holdIterator.hasNext()) {
            var entry = holdIterator.next();
            if (!entry.getValue().active() && !protectedHolds.contains(entry.getKey())) {
                retiredHolds.retire(entry.getKey(), "closed-hold");
                holdIterator.remove();
                removed++;
            }
        }
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /**
     * Writes both the live map and the history, so hasTransaction and transactionRecorded still
     * know the reference after the live entry is pruned.
     */
    private void recordTransaction(UUID reference, String fingerprint) {
        transactions.put(reference, fingerprint);
        transactionHistory.record(reference);
    }

    /**
     * Recognises fingerprints of the form
     * payday-settlement|payday:<player>:<sequence>|<reference>. Such a reference counts as already
     * settled once the player's PayDay sequence is past that sequence and the reference is the
     * stable one derived from player and sequence. Any malformed UUID or number is caught here and
     * yields false.
     */
    private boolean pastPayday(UUID reference, String fingerprint) {
        if (!fingerprint.startsWith("payday-settlement|payday:")) {
            return false;
        }
        try {
            String[] envelope = fingerprint.split("\\|", -1);
            if (envelope.length != 3 || !envelope[2].equals(reference.toString())) {
                return false;
            }
            String[] values = envelope[1].split(":", -1);
            if (values.length != 3) {
                return false;
            }
            UUID player = UUID.fromString(values[1]);
            long sequence = Long.parseLong(values[2]);
            return sequence >= 0 && account(player).paydaySequence() > sequence
                    && reference.equals(EconomyService.stableReference(
                    "payday", player + ":" + sequence));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Every pruned entry is eligible. The callback retires a pruned reference into the history
     * only when pastPayday cannot prove it from the account sequence, because transactionRecorded
     * still rejects those references through that check.
     */
    public int pruneHistory(int maximum, long ttlMillis, long nowMillis) {
        int removed = transactionHistory.prune(transactions, maximum, ttlMillis, nowMillis,
                (reference, fingerprint) -> true,
                (reference, fingerprint) -> {
                    if (!pastPayday(reference, fingerprint)) {
                        transactionHistory.retire(reference, fingerprint);
                    }
                });
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /**
     * Insertion-ordered so iteration over charges, including in save, follows the order they were
     * added.
     */
    private final Map<UUID, PaydayCharge> paydayCharges = new LinkedHashMap<>();
    /**
     * Non-marketplace receipts per recipient, keyed by grouped description with summed amounts.
     * Marketplace receipts are kept as a list per recipient. nonTaxablePending holds the part of
     * pending income that is not taxable.
     */
    private final Map<UUID, Map<String, Long>> receipts = new HashMap<>();
    private final Map<UUID, List<Receipt>> marketplaceReceipts = new HashMap<>();
    private final Map<UUID, Long> nonTaxablePending = new HashMap<>();
    /**
     * estates is the primary map by key. The three maps after it are lookup indexes derived from
     * it and are never saved.
     */
    private final Map<String, Estate> estates = new HashMap<>();
    private final Map<UUID, List<Estate>> tenantEstates = new HashMap<>();
    private final Map<EconomicOwner, Map<String, Estate>> ownerEstates = new HashMap<>();
    /**
     * Keyed by dimension + "|" + lowercased region, so region lookups ignore case but dimension
     * lookups do not. Two estates on the same key leave only the most recently indexed one.
     */
    private final Map<String, Estate> regionEstates = new HashMap<>();

    /**
     * Builds the same key as indexTenants and estate, so the region casing passed in does not
     * matter.
     */
    public Estate estateByRegion(String dimension, String region) {
        return regionEstates.get(dimension + "|" + region.toLowerCase(Locale.ROOT));
    }

    private final Set<String> evictions = new HashSet<>();
    /**
     * Last tick at which each online player was observed. accountVersions counts changes per
     * player and is not saved. sampledTick is the latest server tick sample and is valid once
     * tickSampled is true.
     */
    private final Map<UUID, Integer> observedTicks = new HashMap<>();
    private final Map<UUID, Long> accountVersions = new HashMap<>();
    private int sampledTick;
    private boolean tickSampled;

    /**
     * Percentage fee. The setter rejects values outside 0 to 100, including when load applies the
     * stored value.
     */
    private BigDecimal fee = new BigDecimal("2");

    private boolean paydayEnabled = true;
    private boolean imported;

    /**
     * Must run on the server thread. Order: the stored ledger if present; otherwise a one-time
     * migration from kuronomy_economy.dat in the world data folder; otherwise a new empty ledger.
     * The migration reads at most 256 MiB of NBT, registers the result under the current id and
     * marks it dirty so it is written under that id. A read or load failure stops startup with an
     * IllegalStateException.
     */
    public static EconomyLedger get(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Economy accessed off server thread");
        }
        var factory = new SavedData.Factory<>(EconomyLedger::new, EconomyLedger::load);
        var storage = server.overworld().getDataStorage();
        String id = "kuronomics_economy";
        EconomyLedger existing = storage.get(factory, id);
        if (existing != null) {
            return existing.attach(server);
        }
        Path legacy = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("kuronomy_economy.dat");
        if (Files.exists(legacy)) {
            try {
                CompoundTag root = NbtIo.readCompressed(legacy, NbtAccounter.create(256L * 1024 * 1024));
                EconomyLedger ledger = load(root.getCompound("data"), server.registryAccess());
                storage.set(id, ledger);
                ledger.setDirty();
                return ledger.attach(server);
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("Cannot migrate legacy economy ledger", exception);
            }
        }
        return storage.computeIfAbsent(factory, id).attach(server);
    }

    private JobRegistry jobs = JobRegistry.EMPTY;

    public JobRegistry jobs() {
        return jobs;
    }

    public void jobs(JobRegistry registry) {
        jobs = registry;
    }

    /**
     * Returns stored accounts as they are, without the live play ticks that account(UUID) adds for
     * online players.
     */
    public Map<UUID, Account> employmentAccounts() {
        return Map.copyOf(accounts);
    }

    public Account employment(UUID player) {
        return accounts.get(player);
    }

    /**
     * Replaces the whole account and bumps its version through changed. The caller must pass a
     * complete account.
     */
    public void taskEarnings(UUID player, Account value) {
        checkMutation();
        accounts.put(player, value);
        changed(player);
        setDirty();
    }

    /**
     * Each key in the compound becomes a task id with its long counter.
     */
    private static Map<String, Long> readTaskEarnings(CompoundTag tag) {
        Map<String, Long> result = new HashMap<>();
        for (String key : tag.getAllKeys()) {
            result.put(key, tag.getLong(key));
        }
        return result;
    }

    public boolean contains(UUID id) {
        return accounts.containsKey(id);
    }

    /**
     * The first join ever seeds the tick baseline. An empty account is created only while PayDay
     * is enabled, and only for a player without one.
     */
    public void joined(UUID id, int tick) {
        if (!tickSampled) {
            sampledTick = tick;
            tickSampled = true;
        }
        if (paydayEnabled && accounts.putIfAbsent(id, Account.empty()) == null) {
            setDirty();
        }
        observedTicks.put(id, tick);
    }

    /**
     * Marks the ledger dirty when players are online, because save folds their live ticks into the
     * written accounts through account(UUID).
     */
    public void sampleTick(int tick) {
        sampledTick = tick;
        tickSampled = true;
        if (paydayEnabled && !observedTicks.isEmpty()) {
            setDirty();
        }
    }

    /**
     * Elapsed ticks since previous, read as an unsigned 32-bit difference so counter wraparound
     * still counts forward. For example, previous Integer.MAX_VALUE and sample Integer.MIN_VALUE
     * give 1. A previous tick ahead of the sample, such as 100 against 90, gives a huge value and
     * is treated as 0.
     */
    private long sampledElapsed(int previous) {
        if (!tickSampled) {
            return 0;
        }
        long elapsed = Integer.toUnsignedLong(sampledTick - previous);
        return elapsed > Integer.MAX_VALUE ? 0 : elapsed;
    }

    /**
     * Leaving removes the player's baseline and otherwise moves it to tick. The ticks since the
     * old baseline are added permanently to the stored account, so account(UUID) does not count
     * them again. A first observation has no previous tick and adds nothing.
     */
    public void observe(UUID id, int tick, boolean leaving) {
        Integer previous = leaving ? observedTicks.remove(id) : observedTicks.put(id, tick);
        if (previous != null && paydayEnabled) {
            long elapsed = Integer.toUnsignedLong(tick - previous);
            Account current = accounts.getOrDefault(id, Account.empty());
            accounts.put(id, current.ticks(Math.addExact(current.playTicks(), elapsed)));
            setDirty();
        }
    }

    public Collection<Estate> estates() {
        return List.copyOf(estates.values());
    }

    /**
     * Tests the region index, which holds one entry per distinct dimension and region key.
     */
    public boolean hasEstates() {
        return !regionEstates.isEmpty();
    }

    public Estate estateByKey(String key) {
        return estates.get(key);
    }

    /**
     * Tenant lists are stored immutable, so they are returned without copying.
     */
    public List<Estate> estatesForTenant(UUID tenant) {
        return tenantEstates.getOrDefault(tenant, List.of());
    }

    /**
     * Rebuilds the region and tenant indexes from estates. The owner index is filled separately by
     * load.
     */
    private void indexTenants() {
        regionEstates.clear();
        for (Estate estate : estates.values()) {
            regionEstates.put(estate.dimension() + "|"
                    + estate.region().toLowerCase(Locale.ROOT), estate);
        }
        Map<UUID, List<Estate>> grouped = new HashMap<>();
        for (Estate estate : estates.values()) {
            if (estate.tenant() != null) {
                grouped.computeIfAbsent(estate.tenant(), ignored -> new ArrayList<>()).add(estate);
            }
        }
        tenantEstates.clear();
        grouped.forEach((tenant, values) -> tenantEstates.put(tenant, List.copyOf(values)));
    }

    public List<Estate> estatesOwned(EconomicOwner owner) {
        return List.copyOf(ownerEstates.getOrDefault(owner, Map.of()).values());
    }

    /**
     * The old entry is unindexed before the new one is added, so a changed owner, region or tenant
     * leaves no stale lookup. Tenant lists are rebuilt as immutable copies.
     */
    public void estate(Estate value) {
        checkMutation();
        Estate previous = estates.put(value.key(), value);
        if (previous != null) {
            unindexEstate(previous);
        }
        ownerEstates.computeIfAbsent(value.economicOwner(), ignored -> new HashMap<>())
                .put(value.key(), value);
        regionEstates.put(value.dimension() + "|"
                + value.region().toLowerCase(Locale.ROOT), value);
        if (value.tenant() != null) {
            List<Estate> updated = new ArrayList<>(tenantEstates.getOrDefault(value.tenant(), List.of()));
            updated.add(value);
            tenantEstates.put(value.tenant(), List.copyOf(updated));
        }
        setDirty();
    }

    /**
     * A throwaway map makes removal harmless when the owner has no index entry. Owner maps that
     * become empty are left in place. A tenant whose list ends up empty is dropped from the index.
     */
    private void unindexEstate(Estate estate) {
        ownerEstates.getOrDefault(estate.economicOwner(), new HashMap<>()).remove(estate.key());
        regionEstates.remove(estate.dimension() + "|"
                + estate.region().toLowerCase(Locale.ROOT));
        if (estate.tenant() != null) {
            List<Estate> value = tenantEstates.getOrDefault(estate.tenant(), List.of()).stream()
                    .filter(item -> !item.key().equals(estate.key()))
                    .toList();
            if (value.isEmpty()) {
                tenantEstates.remove(estate.tenant());
            } else {
                tenantEstates.put(estate.tenant(), value);
            }
        }
    }

    /**
     * Marks the ledger dirty even when the key was unknown.
     */
    public void removeEstate(String key) {
        Estate removed = estates.remove(key);
        if (removed != null) {
            unindexEstate(removed);
        }
        setDirty();
    }

    public Set<String> evictions() {
        return Set.copyOf(evictions);
    }

    public boolean evictionPending(String key) {
        return evictions.contains(key);
    }

    public void queueEviction(String key) {
        evictions.add(key);
        setDirty();
    }

    public void clearEviction(String key) {
        evictions.remove(key);
        setDirty();
    }

    /**
     * For online players with PayDay enabled, ticks since the last observation are added on read
     * without being stored. For example, stored 1,000 ticks, observed at tick 200 and sampled at
     * 260 gives 1,060. When PayDay is off the stored value is returned.
     */
    public Account account(UUID id) {
        Account stored = accounts.getOrDefault(id, Account.empty());
        Integer previous = observedTicks.get(id);
        if (paydayEnabled && previous != null) {
            long elapsed = sampledElapsed(previous);
            return elapsed == 0
                    ? stored
                    : stored.ticks(Math.addExact(stored.playTicks(), elapsed));
        }
        return stored;
    }

    public long reserved(UUID id) {
        return reserved(EconomicOwner.player(id));
    }

    /**
     * Sum of the owner's active holds, or 0 when it has none.
     */
    public long reserved(EconomicOwner owner) {
        return reservedTotals.getOrDefault(owner, 0L);
    }

    /**
     * Players go through account(UUID) and so include live ticks. Other owners without an account
     * get an empty one, which is not stored.
     */
    public Account account(EconomicOwner owner) {
        return owner.isPlayer()
                ? account(owner.id())
                : ownedAccounts.getOrDefault(owner, Account.empty());
    }

    public CompanyBook companies() {
        return companies;
    }

    /**
     * A hold key may never move to another owner. The owner's total drops by the old amount if the
     * old hold was active and rises by the new amount if the new one is active. For example, total
     * 500 including active hold A of 200 becomes 300 when A is released, or 450 when A becomes
     * 150. The active index is cleared for the key and re-added only for an active hold.
     */
    private void putReservation(UUID key, Reservation reservation) {
        Reservation previous = reservations.get(key);
        if (previous != null && !previous.economicOwner().equals(reservation.economicOwner())) {
            throw new IllegalStateException("Reservation owner changed");
        }
        long total = reserved(reservation.economicOwner());
        if (previous != null && previous.active()) {
            total = Math.subtractExact(total, previous.amount());
        }
        if (reservation.active()) {
            total = Math.addExact(total, reservation.amount());
        }
        reservations.put(key, reservation);
        Map<UUID, Reservation> active = activeReservations.get(reservation.economicOwner());
        if (active != null) {
            active.remove(key);
            if (active.isEmpty()) {
                activeReservations.remove(reservation.economicOwner());
            }
        }
        if (reservation.active()) {
            activeReservations.computeIfAbsent(reservation.economicOwner(), ignored -> new HashMap<>())
                    .put(key, reservation);
        }
        if (total == 0) {
            reservedTotals.remove(reservation.economicOwner());
        } else {
            reservedTotals.put(reservation.economicOwner(), total);
        }
    }

    /**
     * The old charge leaves its payer's active index first, so a charge that changes status or
     * payer is indexed only under its new state.
     */
    private void putCharge(UUID key, PaydayCharge charge) {
        PaydayCharge previous = paydayCharges.put(key, charge);
        if (previous != null) {
            LinkedHashMap<UUID, PaydayCharge> values = activeCharges.get(previous.payer());
            if (values != null) {
                values.remove(key);
                if (values.isEmpty()) {
                    activeCharges.remove(previous.payer());
                }
            }
        }
        if (charge.status() == PaydayCharge.Status.ACTIVE) {
            activeCharges.computeIfAbsent(charge.payer(), ignored -> new LinkedHashMap<>()).put(key, charge);
        }
    }

    public Reservation reservation(UUID reference) {
        return reservations.get(reference);
    }

    public Collection<Reservation> reservations() {
        return List.copyOf(reservations.values());
    }

    public Collection<Reservation> activeReservations(EconomicOwner owner) {
        return List.copyOf(activeReservations.getOrDefault(owner, Map.of()).values());
    }

    public PaydayCharge paydayCharge(UUID reference) {
        return paydayCharges.get(reference);
    }

    /**
     * Only ACTIVE charges for the payer, in the order they were added.
     */
    public List<PaydayCharge> paydayCharges(UUID payer) {
        LinkedHashMap<UUID, PaydayCharge> values = activeCharges.get(payer);
        return values == null ? List.of() : List.copyOf(values.values());
    }
    public Collection<PaydayCharge> paydayCharges() {
        return List.copyOf(paydayCharges.values());
    }
    /**
     * The history is included, so a pruned reference still counts as used.
     */
    public boolean hasTransaction(UUID reference) {
        return transactions.containsKey(Objects.requireNonNull(reference))
                || transactionHistory.contains(reference);
    }

    /**
     * Three outcomes. A matching live record returns true, and callers treat that as a replay. A
     * live record with another fingerprint throws. Otherwise the result comes from the PayDay
     * sequence check or the history, and false means the operation is new.
     */
    public boolean transactionRecorded(UUID reference, String fingerprint) {
        String previous = transactions.get(Objects.requireNonNull(reference));
        if (previous == null) {
            return pastPayday(reference, fingerprint)
                    || transactionHistory.matches(reference, fingerprint);
        }
        if (!previous.equals(fingerprint)) {
            throw new IllegalArgumentException("Transaction reference was already used for another operation");
        }
        return true;
    }

    /**
     * Starts at 0 and rises by one on each change. It is not saved, so it restarts after a load.
     */
    public long accountVersion(UUID player) {
        return accountVersions.getOrDefault(player, 0L);
    }

    /**
     * Moving the baseline to sampledTick stops ticks up to the sample from being added again on
     * read. An update built from account(UUID) already carries those ticks.
     */
    private void changed(UUID player) {
        accountVersions.put(player, accountVersions.getOrDefault(player, 0L) + 1);
        Integer previous = observedTicks.get(player);
        if (previous != null && sampledElapsed(previous) > 0) {
            observedTicks.put(player, sampledTick);
        }
    }

    public Map<String, Long> receipts(UUID id) {
        return Map.copyOf(receipts.getOrDefault(id, Map.of()));
    }

    public List<Receipt> marketplaceReceipts(UUID id) {
        return List.copyOf(marketplaceReceipts.getOrDefault(id, List.of()));
    }

    public long nonTaxablePending(UUID id) {
        return nonTaxablePending.getOrDefault(id, 0L);
    }

    /**
     * Used by load to replay stored receipts through the same checks as live settlements.
     */
    private void commit(Map<UUID, Account> updates, Collection<RecurringPayment> deleted,
                        Collection<Receipt> settled, Set<UUID> paydays) {
        apply(updates, deleted, settled, paydays);
    }

    /**
     * Builds the next receipt state for every recipient touched. A recipient in paydays starts
     * empty, and any other starts from its current receipts. Totals are then checked against
     * pending income. Nothing is changed until every check passes, so an exception leaves the
     * ledger as it was.
     */
    private void apply(Map<UUID, Account> updates, Collection<RecurringPayment> deleted,
                       Collection<Receipt> settled, Set<UUID> paydays) {
        checkMutation();
        Map<UUID, Map<String, Long>> nextReceipts = new HashMap<>();
        Map<UUID, List<Receipt>> nextMarketplace = new HashMap<>();
        Map<UUID, Long> nextNonTaxable = new HashMap<>();
        for (Receipt settlement : settled) {
            if (settlement.marketplace()) {
                // The working list for a recipient is created once, from the current list unless
                // that recipient's PayDay is being settled.
                List<Receipt> marketplaceReceipts = nextMarketplace.computeIfAbsent(
                        settlement.recipient(), id -> new ArrayList<>(
                                paydays.contains(id)
                                        ? List.of()
                                        : marketplaceReceipts(id)
                        ));
                // Only global market sales merge into an existing entry with the same taxable flag
                // and description. Every other marketplace receipt is appended.
                int aggregate = -1;
                if (settlement.sourceType() == MarketplaceTaxService.SourceType.GLOBAL_MARKET_SALE) {
                    for (int index = 0; index < marketplaceReceipts.size(); index++) {
                        Receipt existing = marketplaceReceipts.get(index);
                        if (existing.sourceType() == settlement.sourceType()
                                && existing.taxable() == settlement.taxable()
                                && existing.description().equals(settlement.description())) {
                            aggregate = index;
                            break;
                        }
                    }
                }
                if (aggregate < 0) {
                    marketplaceReceipts.add(settlement);
                } else {
                    Receipt old = marketplaceReceipts.get(aggregate);
                    // Merging sums amount, gross, tax and net with overflow checks. For example,
                    // an existing sale of 40 plus a new one of 30 becomes one receipt of 70.
                    marketplaceReceipts.set(aggregate, new Receipt(settlement.recipient(),
                            settlement.description(),
                            Math.addExact(old.amount(), settlement.amount()),
                            settlement.taxable(), settlement.sourceType(),
                            Math.addExact(old.grossAmount(), settlement.grossAmount()),
                            Math.addExact(old.marketplaceTax(), settlement.marketplaceTax()),
                            Math.addExact(old.netAmount(), settlement.netAmount())));
                }
            } else {
                // Non-marketplace receipts are summed under their grouped description. For
                // example, 40 already under a description plus 30 more becomes 70.
                Map<String, Long> grouped = nextReceipts.computeIfAbsent(settlement.recipient(),
                        id -> new LinkedHashMap<>(paydays.contains(id) ? Map.of() : receipts(id)));
                grouped.merge(Receipt.groupedDescription(settlement.description()),
                        settlement.amount(), Math::addExact);
            }
            if (!settlement.taxable()) {
                nextNonTaxable.merge(settlement.recipient(), settlement.amount(), Math::addExact);
            }
        }
        // Recipients who received non-taxable settlements keep their earlier non-taxable pending
        // amount, unless their PayDay is being settled, which resets it.
        Set<UUID> collectors = new HashSet<>(nextReceipts.keySet());
        collectors.addAll(nextMarketplace.keySet());
        for (UUID id : collectors) {
            if (!paydays.contains(id) && nonTaxablePending.containsKey(id)) {
                nextNonTaxable.merge(id, nonTaxablePending.get(id), Math::addExact);
            }
        }
        for (UUID id : collectors) {
            long pending = 0;
            for (long amount : nextReceipts.getOrDefault(id, receipts(id)).values()) {
                pending = Math.addExact(pending, amount);
            }
            for (Receipt marketplace
                    : nextMarketplace.getOrDefault(id, marketplaceReceipts(id))) {
                pending = Math.addExact(pending, marketplace.amount());
            }
            // A recipient's summed receipts may not exceed the pending income of its updated
            // account, or of its current account when it has no update. For example, receipts
            // totalling 70 need pending income of at least 70.
            if (pending > updates.getOrDefault(id, account(id)).pendingIncome()) {
                throw new IllegalArgumentException("Receipt exceeds pending credit");
            }
            if (nextNonTaxable.getOrDefault(id, 0L) > pending) {
                throw new IllegalArgumentException("Non-taxable credit exceeds pending receipts");
            }
        }
        // Settled PayDay recipients are cleared before the new state is written, so a recipient in
        // both sets ends with only this batch's receipts.
        paydays.forEach(id -> {
            receipts.remove(id);
            marketplaceReceipts.remove(id);
            nonTaxablePending.remove(id);
        });
        nextReceipts.forEach((id, grouped) -> receipts.put(id, Map.copyOf(grouped)));
        nextMarketplace.forEach((id, values) -> marketplaceReceipts.put(id, List.copyOf(values)));
        // A non-taxable total of zero is removed, so the map holds only nonzero amounts.
        nextNonTaxable.forEach((id, amount) -> {
            if (amount == 0) {
                nonTaxablePending.remove(id);
            } else {
                nonTaxablePending.put(id, amount);
            }
        });
        // Account writes bump versions and reset tick baselines. Deleted contracts are removed
        // last.
        accounts.putAll(updates);
        updates.keySet().forEach(this::changed);
        deleted.forEach(this::removeContract);
        setDirty();
    }

    /**
     * A null fingerprint is rejected before the lookup. A replay returns false without applying
     * anything.
     */
    public boolean commitTransaction(UUID reference, String fingerprint, Map<UUID, Account> updates,
                                     Collection<RecurringPayment> deleted, Collection<Receipt> settled,
                                     Set<UUID> paydays) {
        Objects.requireNonNull(fingerprint);
        if (transactionRecorded(reference, fingerprint)) {
            return false;
        }
        apply(updates, deleted, settled, paydays);
        recordTransaction(reference, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Wraps player-keyed updates in player owners for the owner-based commit paths.
     */
    public static Map<EconomicOwner, Account> personalUpdates(Map<UUID, Account> updates) {
        Map<EconomicOwner, Account> result = new HashMap<>();
        updates.forEach((id, account) -> result.put(EconomicOwner.player(id), account));
        return result;
    }

    /**
     * Non-player accounts may not carry play ticks, job earnings or task earnings. A company
     * account must belong to a company in the next book. Its pending income must equal the sum of
     * its buffered credits, for example credits of 300 and 200 need pending income of 500. That
     * sum is checked unless the account object is new, the pending amount is unchanged and the
     * buffer map is the same reference.
     */
    private void validateOwners(Map<EconomicOwner, Account> updates, CompanyBook nextCompanies) {
        updates.forEach((owner, account) -> {
            if (!owner.isPlayer() && (account.playTicks() != 0
                    || account.jobEarnings() != 0 || !account.taskEarnings().isEmpty())) {
                throw new IllegalArgumentException("Invalid non-player financial account");
            }
            if (owner.isCompany()) {
                if (nextCompanies.company(owner.id()) == null) {
                    throw new IllegalArgumentException("Unknown Company account");
                }
                Account currentCompanyAccount = ownedAccounts.get(owner);
                if (currentCompanyAccount == null
                        || currentCompanyAccount == account
                        || currentCompanyAccount.pendingIncome() != account.pendingIncome()
                        || nextCompanies.buffer(owner.id()) != companies.buffer(owner.id())) {
                    long credits = 0L;
                    for (CompanyCredit credit
                            : nextCompanies.buffer(owner.id()).values()) {
                        credits = Math.addExact(credits, credit.amount());
                    }
                    if (credits != account.pendingIncome()) {
                        throw new IllegalArgumentException(
                                "Company buffer does not match funded income");
                    }
                }
            }
        });
    }

    /**
     * Validation and the treasury history are computed before anything is written.
     * treasuryActivity also reads the current state balance, which writing ownedAccounts would
     * change. Player updates go through apply, which can still throw before changing anything.
     * Owned accounts, the companies book and the treasury fields are set only after that.
     */
    private void applyOwners(Map<EconomicOwner, Account> updates, Collection<RecurringPayment> deleted,
                             Collection<Receipt> settled, Set<UUID> paydays, CompanyBook nextCompanies, UUID transaction,
                             String action, List<TreasuryMovement> movements) {
        validateOwners(updates, nextCompanies);
        Map<UUID, Account> personal = new HashMap<>();
        Account nextTreasury = updates.get(EconomicOwner.STATE);
        long nextTreasuryDay = treasuryDay;
        long nextTreasuryOpening = treasuryOpening;
        // The first change to the state balance on a new day records the pre-change balance as
        // that day's opening.
        if (nextTreasury != null && nextTreasury.balance()
                != account(EconomicOwner.STATE).balance()) {
            long current = BankActivity.today();
            if (nextTreasuryDay != current) {
                nextTreasuryDay = current;
                nextTreasuryOpening = account(EconomicOwner.STATE).balance();
            }
        }
        BankActivity nextBankActivity = treasuryActivity(transaction, action, updates,
                nextCompanies, settled, movements);
        updates.forEach((owner, account) -> {
            if (owner.isPlayer()) {
                personal.put(owner.id(), account);
            }
        });
        apply(personal, deleted, settled, paydays);
        updates.forEach((owner, account) -> {
            if (!owner.isPlayer()) {
                ownedAccounts.put(owner, account);
            }
        });
        companies = nextCompanies;
        treasuryDay = nextTreasuryDay;
        treasuryOpening = nextTreasuryOpening;
        bankActivity = nextBankActivity;
    }

    /**
     * Turns a change in the state account's balance into BankActivity entries. It uses the
     * caller's movements, or derives one counterparty and label from the audit trail, receipts and
     * action string. Actions starting with "bank-command|" and updates without a state account or
     * movements leave the activity unchanged. The change is computed in BigInteger so huge balance
     * swings cannot overflow.
     */
    private BankActivity treasuryActivity(UUID transaction, String action,
                                          Map<EconomicOwner, Account> updates,
                                          CompanyBook nextCompanies, Collection<Receipt> settled,
                                          List<TreasuryMovement> supplied) {
        Account next = updates.get(EconomicOwner.STATE);
        if ((next == null && supplied == null) || action.startsWith("bank-command|")) {
            return bankActivity;
        }
        BigInteger change = BigInteger.valueOf(next == null
                ? account(EconomicOwner.STATE).balance() : next.balance())
                .subtract(BigInteger.valueOf(account(EconomicOwner.STATE).balance()));
        List<TreasuryMovement> movements = supplied;
        if (movements == null) {
            if (change.signum() == 0) {
                return bankActivity;
            }
            EconomicOwner counterparty = EconomicOwner.STATE;
            UUID actorId = null;
            String audited = null;
            // Audit entries are searched newest first, and only when the next book carries a
            // different audit list. The latest entry for this transaction that has the state on
            // one side supplies the counterparty, the actor and the label.
            for (int i = nextCompanies.audit() == companies.audit()
                    ? -1 : nextCompanies.audit().size() - 1; i >= 0; i--) {
                CompanyAudit audit = nextCompanies.audit().get(i);
                if (audit.operation().equals(transaction)
                        && (audit.payer().equals(EconomicOwner.STATE)
                        || audit.recipient().equals(EconomicOwner.STATE))) {
                    counterparty = audit.payer().equals(EconomicOwner.STATE)
                            ? audit.recipient() : audit.payer();
                    actorId = audit.actor();
                    audited = audit.category().equals("COMPANY_CLOSING")
                            ? "Company closing tax" : audit.category();
                    break;
                }
            }
            // A "transfer|" action names the player counterparty in its second field, which
            // overrides the audit choice.
            if (action.startsWith("transfer|")) {
                String[] parts = action.split("\\|", 3);
                counterparty = EconomicOwner.player(UUID.fromString(parts[1]));
            }
            for (Receipt settlement : settled) {
                if (settlement.marketplace() && settlement.marketplaceTax() > 0) {
                    counterparty = EconomicOwner.player(settlement.recipient());
                    break;
                }
            }
            // A funded sale that settles no receipts takes the shop sale recipient from the audit
            // as its counterparty and labels the entry sales tax.
            if (action.startsWith("funded-sale|") && settled.isEmpty()) {
                for (int i = nextCompanies.audit().size() - 1; i >= 0; i--) {
                    CompanyAudit audit = nextCompanies.audit().get(i);
                    if (audit.operation().equals(transaction)
                            && audit.category().equals("COMPANY_SHOP_SALE")) {
                        counterparty = audit.recipient();
                        audited = "Sales tax";
                        break;
                    }
                }
            }
            // When nothing else names a counterparty, the first non-state owner among the updates
            // is used, sorted by toString so the choice is repeatable.
            if (counterparty.equals(EconomicOwner.STATE)) {
                List<EconomicOwner> owners = updates.keySet().stream()
                        .filter(owner -> !owner.equals(EconomicOwner.STATE))
                        .sorted(Comparator.comparing(EconomicOwner::toString)).toList();
                if (!owners.isEmpty()) {
                    counterparty = owners.getFirst();
                }
            }
            // The default label is the action's first segment before "|" or ":" with hyphens
            // turned into spaces, so "pay-rent:x" becomes "pay rent". A four-part withdraw or
            // deposit uses its fourth field, an audit label wins over all others, and the result
            // is cut to 110 characters.
            String label = action.split("[|:]", 2)[0].replace('-', ' ');
            if (action.startsWith("funded-sale|") || action.startsWith("push-marketplace-income|")) {
                label = "Sales tax";
            } else if (action.startsWith("job-change|")) {
                label = "Job salary";
            } else if (action.startsWith("withdraw|") || action.startsWith("deposit|")) {
                String[] parts = action.split("\\|", 4);
                if (parts.length == 4) {
                    label = parts[3];
                }
            }
            if (audited != null) {
                label = audited;
            }
            if (label.length() > 110) {
                label = label.substring(0, 110);
            }
            // The change is split into legs of at most Long.MAX_VALUE each. When no counterparty
            // other than the state was found, the label gets an _IN or _OUT suffix so direction is
            // still readable. For example, +250 from company C becomes one leg, C to state, for
            // 250.
            movements = new ArrayList<>();
            BigInteger remaining = change.abs();
            BigInteger maximum = BigInteger.valueOf(Long.MAX_VALUE);
            while (remaining.signum() > 0) {
                long amount = remaining.min(maximum).longValueExact();
                movements.add(new TreasuryMovement(change.signum() > 0
                        ? counterparty : EconomicOwner.STATE,
                        change.signum() > 0 ? EconomicOwner.STATE : counterparty, amount,
                        label + (counterparty.equals(EconomicOwner.STATE)
                                ? (change.signum() > 0 ? "_IN" : "_OUT") : ""), actorId));
                remaining = remaining.subtract(BigInteger.valueOf(amount));
            }
        }
        BigInteger movedToTreasury = BigInteger.ZERO;
        BankActivity result = bankActivity;
        int ordinal = 0;
        long occurredAt = System.currentTimeMillis();
        // A leg counts as incoming when its payer is not the state or its label ends in _IN. Leg
        // ids are stable references built from the transaction and the leg's ordinal, so the same
        // transaction always yields the same ids.
        for (TreasuryMovement movement : movements) {
            boolean incoming = !movement.payer().equals(EconomicOwner.STATE)
                    || movement.label().endsWith("_IN");
            movedToTreasury = movedToTreasury.add(BigInteger.valueOf(movement.amount())
                    .multiply(BigInteger.valueOf(incoming ? 1 : -1)));
            result = result.transferred(new BankActivity.Entry(
                    EconomyService.stableReference("treasury-leg",
                            transaction + ":" + ordinal++), occurredAt,
                    movement.actor() == null ? new UUID(0, 0) : movement.actor(),
                    movement.payer(), movement.recipient(), movement.amount(), movement.label()),
                    BankActivity.today(), false, bankHistoryLimit);
        }
        // The signed legs must net exactly to the balance change. A supplied list that does not
        // add up fails here before any state is written.
        if (!movedToTreasury.equals(change)) {
            throw new IllegalStateException("Treasury history does not match the balance change");
        }
        return result;
    }

    /**
     * Public entry point that lets treasuryActivity derive movements from the balance change.
     */
    public boolean commitOwners(UUID reference, String fingerprint, Map<EconomicOwner, Account> updates,
                                Collection<Receipt> settled, CompanyBook nextCompanies,
                                Map<String, Estate> estateUpdates) {
        return commitOwners(reference, fingerprint, updates, settled, nextCompanies,
                estateUpdates, null);
    }

    /**
     * Estate keys are checked against their map keys before applyOwners, so a mismatch changes
     * nothing. Estates are written after the accounts, and the reference is recorded last.
     */
    private boolean commitOwners(UUID reference, String fingerprint, Map<EconomicOwner, Account> updates,
                                 Collection<Receipt> settled, CompanyBook nextCompanies,
                                 Map<String, Estate> estateUpdates,
                                 List<TreasuryMovement> movements) {
        if (transactionRecorded(reference, fingerprint)) {
            return false;
        }
        estateUpdates.forEach((key, estate) -> {
            if (!key.equals(estate.key())) {
                throw new IllegalArgumentException("Property ID mismatch");
            }
        });
        applyOwners(updates, List.of(), settled, Set.of(), nextCompanies, reference, fingerprint,
                movements);
        estateUpdates.values().forEach(this::estate);
        recordTransaction(reference, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Retired references are refused. Repeating a hold with the same owner and amount returns
     * false without looking at the active flag, while any other reuse of the reference throws.
     */
    public boolean reserve(Reservation reservation) {
        checkMutation();
        retiredHolds.requireUnretired(reservation.reference());
        Reservation previous = reservations.get(reservation.reference());
        if (previous != null) {
            if (previous.economicOwner().equals(reservation.economicOwner())
                    && previous.amount() == reservation.amount()) {
                return false;
            }
            throw new IllegalArgumentException("Reservation reference was already used for another hold");
        }
        putReservation(reservation.reference(), reservation);
        setDirty();
        return true;
    }

    /**
     * The new hold must be unused, unretired, active and within the owner's spending capacity. The
     * addExact call only probes that the owner's total cannot overflow before anything is written.
     * With empty updates and null movements, applyOwners installs just the next companies book.
     */
    public boolean prepareOwned(UUID reference, String fingerprint, Reservation hold,
                                CompanyBook nextCompanies) {
        if (transactionRecorded(reference, fingerprint)) {
            return false;
        }
        if (hold != null) {
            retiredHolds.requireUnretired(hold.reference());
            if (reservations.containsKey(hold.reference()) || !hold.active()
                    || spendingCapacity(hold.economicOwner()) < hold.amount()) {
                throw new IllegalArgumentException("Cannot prepare the property hold");
            }
            Math.addExact(reserved(hold.economicOwner()), hold.amount());
        }
        applyOwners(Map.of(), List.of(), List.of(), Set.of(), nextCompanies, reference,
                fingerprint, null);
        if (hold != null) {
            putReservation(hold.reference(), hold);
        }
        recordTransaction(reference, fingerprint);
        setDirty();
        return true;
    }

    public boolean release(UUID reference, UUID owner) {
        return release(reference, EconomicOwner.player(owner));
    }

    /**
     * Unknown or foreign holds throw. An already released hold returns false, so a repeated
     * release is harmless.
     */
    public boolean release(UUID reference, EconomicOwner owner) {
        checkMutation();
        Reservation previous = reservations.get(reference);
        if (previous == null) {
            throw new IllegalArgumentException("Unknown reservation");
        }
        if (!previous.economicOwner().equals(owner)) {
            throw new IllegalArgumentException("Reservation belongs to another account");
        }
        if (!previous.active()) {
            return false;
        }
        putReservation(reference, previous.released());
        setDirty();
        return true;
    }

    /**
     * The hold must exist, belong to the owner and still be active. The companies book is swapped
     * before the hold is released.
     */
    public boolean releaseOwned(UUID reference, String fingerprint, UUID holdId,
                                EconomicOwner owner, CompanyBook nextCompanies) {
        if (transactionRecorded(reference, fingerprint)) {
            return false;
        }
        Reservation hold = reservation(holdId);
        if (hold == null || !hold.economicOwner().equals(owner)) {
            throw new IllegalArgumentException("Unknown hold");
        }
        if (!hold.active()) {
            throw new IllegalArgumentException("Hold is no longer active");
        }
        applyOwners(Map.of(), List.of(), List.of(), Set.of(), nextCompanies, reference,
                fingerprint, null);
        putReservation(holdId, hold.released());
        recordTransaction(reference, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Moves an auction bid hold to a new reference and amount for the next owner. Available funds
     * are balance minus holds, plus the previous hold if the same owner keeps it, plus the
     * target's current active amount when that is a different hold being replaced. For example,
     * balance 1,000 with holds of 600, 400 of them the previous bid, allows a new bid up to 800.
     */
    public boolean transitionReservation(UUID transaction, String fingerprint,
                                         UUID previousReference, UUID previousOwner,
                                         UUID nextReference, UUID nextOwner, long nextAmount) {
        Objects.requireNonNull(fingerprint);
        Objects.requireNonNull(nextReference);
        Objects.requireNonNull(nextOwner);
        if (nextAmount <= 0) {
            throw new IllegalArgumentException("Reservation amount must be positive");
        }
        if (transactionRecorded(transaction, fingerprint)) {
            return false;
        }
        retiredHolds.requireUnretired(nextReference);
        Reservation previous = previousReference == null
                ? null : reservations.get(previousReference);
        if (previousReference != null) {
            if (previous == null || !previous.active()) {
                throw new IllegalArgumentException("Previous auction reservation is no longer active");
            }
            if (!previous.owner().equals(previousOwner)) {
                throw new IllegalArgumentException("Previous auction reservation belongs to another account");
            }
        }
        Reservation next = reservations.get(nextReference);
        if (next != null && !next.owner().equals(nextOwner)) {
            throw new IllegalArgumentException("Auction reservation reference belongs to another account");
        }
        long available = Math.subtractExact(account(nextOwner).balance(), reserved(nextOwner));
        if (previous != null && previous.owner().equals(nextOwner)) {
            available = Math.addExact(available, previous.amount());
        }
        if (next != null && next.active()
                && (previous == null || !next.reference().equals(previous.reference()))) {
            available = Math.addExact(available, next.amount());
        }
        if (available < nextAmount) {
            throw new IllegalArgumentException("Your current available balance is insufficient.");
        }
        // The previous hold is released only when it has a different reference. When the
        // references match, the put below overwrites it in place.
        if (previous != null && !previous.reference().equals(nextReference)) {
            putReservation(previous.reference(), previous.released());
        }
        putReservation(nextReference, new Reservation(nextReference, nextOwner, nextAmount, true));
        recordTransaction(transaction, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Retired references are refused. Repeating an identical charge returns false, and any other
     * reuse throws.
     */
    public boolean addPaydayCharge(PaydayCharge charge) {
        retiredCharges.requireUnretired(charge.reference());
        PaydayCharge previous = paydayCharges.get(charge.reference());
        if (previous != null) {
            if (previous.payer().equals(charge.payer())
                    && previous.amount() == charge.amount()
                    && previous.reservationReference().equals(charge.reservationReference())
                    && previous.description().equals(charge.description())) {
                return false;
            }
            throw new IllegalArgumentException("PayDay charge reference was already used");
        }
        putCharge(charge.reference(), charge);
        setDirty();
        return true;
    }

    /**
     * Payer and hold must match the stored charge, and a PAID charge cannot be cancelled. An
     * active hold owned by the payer is released. The cancelled status takes the charge out of the
     * payer's active index.
     */
    public boolean cancelPaydayCharge(UUID chargeReference, UUID payer,
                                      UUID reservationReference, UUID transaction,
                                      String fingerprint) {
        if (transactionRecorded(transaction, fingerprint)) {
            return false;
        }
        PaydayCharge charge = paydayCharges.get(chargeReference);
        if (charge == null || !charge.payer().equals(payer)
                || !charge.reservationReference().equals(reservationReference)) {
            throw new IllegalArgumentException("Unknown auction PayDay charge");
        }
        if (charge.status() == PaydayCharge.Status.PAID) {
            throw new IllegalStateException("Auction payment has already completed");
        }
        Reservation hold = reservations.get(reservationReference);
        if (hold != null && hold.active()) {
            if (!hold.owner().equals(payer)) {
                throw new IllegalStateException("Auction reservation belongs to another account");
            }
            putReservation(reservationReference, hold.released());
        }
        putCharge(chargeReference, charge.cancelled());
        recordTransaction(transaction, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Player-only PayDay commit that keeps the current companies book.
     */
    public boolean commitPayday(UUID reference, String fingerprint, Map<UUID, Account> updates,
                                Collection<RecurringPayment> deleted, Collection<Receipt> settled,
                                Set<UUID> paydays, Collection<PaydayCharge> successfulCharges) {
        return commitPaydayOwners(reference, fingerprint, personalUpdates(updates), deleted,
                settled, paydays, successfulCharges, companies);
    }

    public boolean commitPaydayOwners(UUID reference, String fingerprint,
                                      Map<EconomicOwner, Account> updates,
                                      Collection<RecurringPayment> deleted, Collection<Receipt> settled,
                                      Set<UUID> paydays, Collection<PaydayCharge> successfulCharges,
                                      CompanyBook nextCompanies) {
        return commitPaydayOwners(reference, fingerprint, updates, deleted, settled, paydays,
                successfulCharges, nextCompanies, null);
    }

    /**
     * Every confirmed charge must still be ACTIVE and unpaid with the same fields, and its hold
     * must be active, owned by the payer and of the same amount. These checks run before
     * applyOwners, so a changed charge or hold aborts with nothing applied. The hold lookup after
     * applying then always finds its hold.
     */
    private boolean commitPaydayOwners(UUID reference, String fingerprint,
                                       Map<EconomicOwner, Account> updates,
                                       Collection<RecurringPayment> deleted, Collection<Receipt> settled,
                                       Set<UUID> paydays, Collection<PaydayCharge> successfulCharges,
                                       CompanyBook nextCompanies, List<TreasuryMovement> movements) {
        if (transactionRecorded(reference, fingerprint)) {
            return false;
        }
        for (PaydayCharge confirmed : successfulCharges) {
            PaydayCharge current = paydayCharges.get(confirmed.reference());
            if (current == null || current.status() != PaydayCharge.Status.ACTIVE
                    || !current.equals(new PaydayCharge(confirmed.reference(), confirmed.payer(),
                    confirmed.amount(), confirmed.description(), confirmed.reservationReference(),
                    PaydayCharge.Status.ACTIVE, null))) {
                throw new IllegalStateException("Auction PayDay charge changed during settlement");
            }
            Reservation confirmedHold = reservations.get(confirmed.reservationReference());
            if (confirmedHold == null || !confirmedHold.active()
                    || !confirmedHold.owner().equals(confirmed.payer())
                    || confirmedHold.amount() != confirmed.amount()) {
                throw new IllegalStateException("Auction PayDay reservation changed during settlement");
            }
        }
        applyOwners(updates, deleted, settled, paydays, nextCompanies, reference, fingerprint,
                movements);
        // The caller's charge objects replace the stored ones as given, and each charge's hold is
        // released in full.
        for (PaydayCharge successful : successfulCharges) {
            putCharge(successful.reference(), successful);
            Reservation hold = reservations.get(successful.reservationReference());
            putReservation(hold.reference(), hold.released());
        }
        recordTransaction(reference, fingerprint);
        setDirty();
        return true;
    }

    public boolean captureOwned(UUID reference, String fingerprint, UUID holdId,
                                EconomicOwner owner, long amount,
                                Map<EconomicOwner, Account> updates,
                                Collection<Receipt> settled, CompanyBook nextCompanies) {
        return captureOwned(reference, fingerprint, holdId, owner, amount, updates, settled,
                nextCompanies, Map.of());
    }

    /**
     * The amount must be positive and at most the hold. A partial capture keeps the rest held
     * under the same id, for example 200 taken from 500 leaves an active hold of 300. Taking the
     * whole amount releases the hold.
     */
    public boolean captureOwned(UUID reference, String fingerprint, UUID holdId,
                                EconomicOwner owner, long amount,
                                Map<EconomicOwner, Account> updates,
                                Collection<Receipt> settled, CompanyBook nextCompanies,
                                Map<String, Estate> estateUpdates) {
        if (transactionRecorded(reference, fingerprint)) {
            return false;
        }
        Reservation active = reservation(holdId);
        if (active == null || !active.active() || !active.economicOwner().equals(owner)
                || amount <= 0 || amount > active.amount()) {
            throw new IllegalArgumentException("Invalid reservation capture");
        }
        long reserve = Math.subtractExact(active.amount(), amount);
        estateUpdates.forEach((key, estate) -> {
            if (!key.equals(estate.key())) {
                throw new IllegalArgumentException("Property ID mismatch");
            }
        });
        applyOwners(updates, List.of(), settled, Set.of(), nextCompanies, reference, fingerprint, null);
        putReservation(holdId, reserve == 0
                ? active.released() : new Reservation(holdId, owner, reserve, true));
        estateUpdates.values().forEach(this::estate);
        recordTransaction(reference, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Player-only capture. It writes the account updates directly, without apply's receipt checks
     * or treasury tracking, and releases the whole hold whatever amount was spent.
     */
    public boolean capture(UUID transaction, String fingerprint, UUID reference, UUID owner,
                           Map<UUID, Account> updates) {
        if (transactionRecorded(transaction, fingerprint)) {
            return false;
        }
        Reservation active = reservations.get(reference);
        if (active == null || !active.active()) {
            throw new IllegalArgumentException("Reservation is no longer active");
        }
        if (!active.owner().equals(owner)) {
            throw new IllegalArgumentException("Reservation belongs to another account");
        }
        accounts.putAll(updates);
        updates.keySet().forEach(this::changed);
        putReservation(reference, active.released());
        recordTransaction(transaction, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Flattens every payer's contracts into one unmodifiable list.
     */
    public List<RecurringPayment> contracts() {
        return contracts.values().stream().flatMap(Collection::stream).toList();
    }

    public List<RecurringPayment> contracts(UUID payer) {
        return List.copyOf(contracts.getOrDefault(payer, List.of()));
    }

    /**
     * Names are unique per payer and receiver, ignoring case. Contracts without a receiver count
     * as one receiver.
     */
    public void addContract(RecurringPayment contract) {
        checkMutation();
        List<RecurringPayment> list = contracts.computeIfAbsent(contract.payer(), ignored -> new ArrayList<>());
        if (list.stream().anyMatch(existing -> Objects.equals(existing.receiver(), contract.receiver())
                && existing.name().equalsIgnoreCase(contract.name()))) {
            throw new IllegalArgumentException("A contract with that name already exists with this player");
        }
        list.add(contract);
        setDirty();
    }

    /**
     * A payer whose last contract is removed loses its map entry. Only an actual removal marks the
     * ledger dirty.
     */
    public boolean removeContract(RecurringPayment contract) {
        checkMutation();
        List<RecurringPayment> list = contracts.get(contract.payer());
        if (list == null) {
            return false;
        }
        boolean removed = list.remove(contract);
        if (list.isEmpty()) {
            contracts.remove(contract.payer());
        }
        if (removed) {
            setDirty();
        }
        return removed;
    }

    public BigDecimal fee() {
        return fee;
    }

    /**
     * Values from 0 to 100 inclusive are accepted.
     */
    public void fee(BigDecimal newValue) {
        if (newValue.signum() < 0 || newValue.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("Fee must be between 0 and 100 percent");
        }
        fee = newValue;
        setDirty();
    }

    public boolean paydayEnabled() {
        return paydayEnabled;
    }

    /**
     * Enabling gives every online player an account. Disabling first folds each player's live
     * ticks into the stored account and moves the baseline, because account(UUID) stops adding
     * live ticks once PayDay is off.
     */
    public void paydayEnabled(boolean newValue) {
        if (!paydayEnabled && newValue) {
            observedTicks.keySet().forEach(id -> accounts.putIfAbsent(id, Account.empty()));
        }
        if (paydayEnabled && !newValue) {
            for (var entry : observedTicks.entrySet()) {
                long elapsed = sampledElapsed(entry.getValue());
                if (elapsed == 0) {
                    continue;
                }
                UUID id = entry.getKey();
                Account current = accounts.getOrDefault(id, Account.empty());
                accounts.put(id, current.ticks(Math.addExact(current.playTicks(), elapsed)));
                entry.setValue(sampledTick);
            }
        }
        paydayEnabled = newValue;
        setDirty();
    }

    public boolean imported() {
        return imported;
    }

    public void imported(boolean newValue) {
        imported = newValue;
        setDirty();
    }

    /**
     * An unknown or redeemed check reads as 0.
     */
    public long checkValue(UUID id) {
        return checks.getOrDefault(id, 0L);
    }

    /**
     * The claim id doubles as the transaction reference. The amount must be positive and the claim
     * unused, and the player's new account is stored with the check.
     */
    public boolean issueCheck(UUID claimId, UUID player,
                              long amount, Account playerAccount, String fingerprint) {
        if (transactionRecorded(claimId, fingerprint)) {
            return false;
        }
        Money.positive(amount);
        if (checks.containsKey(claimId)) {
            throw new IllegalArgumentException("Check reference already exists");
        }
        checks.put(claimId, amount);
        accounts.put(player, playerAccount);
        changed(player);
        recordTransaction(claimId, fingerprint);
        setDirty();
        return true;
    }

    public boolean issueCheck(UUID claimId, long amount, String fingerprint) {
        if (transactionRecorded(claimId, fingerprint)) {
            return false;
        }
        Money.positive(amount);
        if (checks.containsKey(claimId)) {
            throw new IllegalArgumentException("Check reference already exists");
        }
        checks.put(claimId, amount);
        recordTransaction(claimId, fingerprint);
        setDirty();
        return true;
    }

    /**
     * Redemption uses its own transaction id. A value of 0 or less means the check is unknown or
     * already redeemed.
     */
    public boolean redeemCheck(UUID claimId, UUID transactionId, UUID player,
                               Account playerAccount, String fingerprint) {
        if (transactionRecorded(transactionId, fingerprint)) {
            return false;
        }
        if (checkValue(claimId) <= 0) {
            throw new IllegalArgumentException("This check has already been redeemed or is invalid.");
        }
        checks.remove(claimId);
        accounts.put(player, playerAccount);
        changed(player);
        recordTransaction(transactionId, fingerprint);
        setDirty();
        return true;
    }

    /**
     * A clean ledger skips the write. The state is copied into a detached ledger, with online
     * players' live ticks folded in, so encoding works on a fixed copy while this ledger keeps
     * running. Only the sections that save reads are copied. The indexes are not copied.
     */
    @Override
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) {
            return;
        }
        EconomyLedger snapshot = new EconomyLedger();
        snapshot.accounts.putAll(accounts);
        observedTicks.keySet().forEach(player -> {
            if (accounts.containsKey(player)) {
                snapshot.accounts.put(player, account(player));
            }
        });
        contracts.forEach((payer, values) -> snapshot.contracts.put(payer, List.copyOf(values)));
        snapshot.checks.putAll(checks);
        snapshot.reservations.putAll(reservations);
        snapshot.transactions.putAll(transactions);
        snapshot.paydayCharges.putAll(paydayCharges);
        snapshot.receipts.putAll(receipts);
        marketplaceReceipts.forEach((id, values) ->
                snapshot.marketplaceReceipts.put(id, List.copyOf(values)));
        snapshot.nonTaxablePending.putAll(nonTaxablePending);
        snapshot.estates.putAll(estates);
        snapshot.evictions.addAll(evictions);
        snapshot.ownedAccounts.putAll(ownedAccounts);
        snapshot.companies = companies;
        snapshot.market = market;
        snapshot.bankActivity = bankActivity;
        snapshot.bankLoans = bankLoans;
        snapshot.treasuryDay = treasuryDay;
        snapshot.treasuryOpening = treasuryOpening;
        snapshot.fee = fee;
        snapshot.paydayEnabled = paydayEnabled;
        snapshot.imported = imported;
        transactionHistory.copyForSave(snapshot.transactionHistory);
        retiredHolds.copyForSave(snapshot.retiredHolds);
        retiredCharges.copyForSave(snapshot.retiredCharges);
        // The encoder runs through a supplier handed to FinancialWriter.writeUpdate. The queue is
        // then told the save directory before the ledger is marked clean.
        FinancialWriter.writeUpdate(file.toPath(),
                () -> snapshotEncoder.encode(snapshot, registries));
        if (events != null) {
            events.saved(file.toPath().toAbsolutePath().getParent());
        }
        setDirty(false);
    }

    /**
     * The standard SavedData path has no previous snapshot or caches, so every section is encoded
     * in full and the market uses its own save.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag root = save(tag, registries, null, null, null, null, null);
        root.put("market", market.save(registries));
        return root;
    }

    /**
     * With a previous snapshot, each section whose collection equals the previous one reuses that
     * section's tag. Without one, every section is rebuilt. The version written here, 11, is the
     * newest that load accepts.
     */
    private CompoundTag save(CompoundTag tag, HolderLookup.Provider registries,
                             EconomyLedger previous, CompoundTag previousTag,
                             CompanyBook.SnapshotEncoder companyEncoder,
                             Map<UUID, CompoundTag> accountTagCache, BankLoans.Encoder loanEncoder) {
        tag.putInt("version", 11);
        tag.putLong("treasuryDay", treasuryDay);
        tag.putLong("treasuryOpening", treasuryOpening);
        tag.put("bankLoans", loanEncoder == null
                ? bankLoans.save() : loanEncoder.encode(bankLoans));
        // An unchanged activity reuses the old tag. A changed one gets an empty placeholder that
        // SnapshotEncoder overwrites.
        tag.put("bankActivity", previous != null && previous.bankActivity == bankActivity
                ? previousTag.get("bankActivity")
                : previous == null ? bankActivity.save() : new CompoundTag());
        transactionHistory.saveShared(tag, "transactionHistory",
                previous == null ? null : previous.transactionHistory,
                previous == null ? null : previousTag.getCompound("transactionHistory"));
        tag.put("companies", companyEncoder == null
                ? companies.save() : companyEncoder.encode(companies));
        ListTag owned = new ListTag();
        if (previous != null && ownedAccounts.equals(previous.ownedAccounts)) {
            tag.put("ownedAccounts", previousTag.get("ownedAccounts"));
        } else {
            // Owned accounts are written sorted by owner, so the same state always gives the same
            // list order.
            ownedAccounts.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        CompoundTag value = new CompoundTag();
                        value.put("owner", entry.getKey().save());
                        value.putLong("balance", entry.getValue().balance());
                        value.putLong("pending", entry.getValue().pendingIncome());
                        value.putBoolean("suspended", entry.getValue().suspended());
                        value.putString("reason", entry.getValue().suspensionReason());
                        owned.add(value);
                    });
            tag.put("ownedAccounts", owned);
        }
        retiredHolds.saveShared(tag, "retiredHolds",
                previous == null ? null : previous.retiredHolds,
                previous == null ? null : previousTag.getCompound("retiredHolds"));
        retiredCharges.saveShared(tag, "retiredCharges",
                previous == null ? null : previous.retiredCharges,
                previous == null ? null : previousTag.getCompound("retiredCharges"));
        tag.putString("fee", fee.toPlainString());
        tag.putBoolean("paydayEnabled", paydayEnabled);
        tag.putBoolean("imported", imported);
        ListTag values = new ListTag();
        // The tag cache drops players who no longer have accounts. Accounts equal to the previous
        // snapshot reuse their cached tag, and the rest are re-encoded and cached.
        boolean accountsUnchanged = previous != null && accounts.equals(previous.accounts);
        if (!accountsUnchanged) {
            if (accountTagCache != null) {
                accountTagCache.keySet().retainAll(accounts.keySet());
            }
            accounts.forEach((id, ignored) -> {
                Account account = account(id);
                if (accountTagCache != null && previous != null
                        && account.equals(previous.accounts.get(id))) {
                    values.add(accountTagCache.get(id));
                    return;
                }
                CompoundTag value = new CompoundTag();
                value.putUUID("id", id);
                value.putLong("balance", account.balance());
                value.putLong("pending", account.pendingIncome());
                value.putLong("ticks", account.playTicks());
                value.putLong("sequence", account.paydaySequence());
                value.putLong("jobEarnings", account.jobEarnings());
                CompoundTag counters = new CompoundTag();
                account.taskEarnings().forEach(counters::putLong);
                value.put("taskEarnings", counters);
                value.putString("job", account.job());
                value.putString("entry", account.entry());
                value.putBoolean("suspended", account.suspended());
                value.putString("reason", account.suspensionReason());
                values.add(value);
                if (accountTagCache != null) {
                    accountTagCache.put(id, value);
                }
            });
        }
        tag.put("accounts", accountsUnchanged ? previousTag.get("accounts") : values);
        if (previous != null && contracts.equals(previous.contracts)) {
            tag.put("contracts", previousTag.get("contracts"));
        } else {
            ListTag contractValues = new ListTag();
            for (RecurringPayment contract : contracts()) {
                CompoundTag value = new CompoundTag();
                value.putUUID("payer", contract.payer());
                if (contract.receiver() != null) value.putUUID("receiver", contract.receiver());
                value.putLong("amount", contract.amount());
                value.putString("name", contract.name());
                contractValues.add(value);
            }
            tag.put("contracts", contractValues);
        }
        if (previous != null && checks.equals(previous.checks)) {
            tag.put("checks", previousTag.get("checks"));
        } else {
            ListTag checkValues = new ListTag();
            checks.forEach((id, amount) -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("id", id);
                value.putLong("value", amount);
                checkValues.add(value);
            });
            tag.put("checks", checkValues);
        }
        if (previous != null && reservations.equals(previous.reservations)) {
            tag.put("reservations", previousTag.get("reservations"));
        } else {
            ListTag reservationValues = new ListTag();
            reservations.values().forEach(reservation -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("reference", reservation.reference());
                value.put("economicOwner", reservation.economicOwner().save());
                value.putLong("amount", reservation.amount());
                value.putBoolean("active", reservation.active());
                reservationValues.add(value);
            });
            tag.put("reservations", reservationValues);
        }
        if (previous != null && transactions.equals(previous.transactions)) {
            tag.put("transactions", previousTag.get("transactions"));
        } else {
            ListTag transactionValues = new ListTag();
            transactions.forEach((reference, fingerprint) -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("reference", reference);
                value.putString("fingerprint", fingerprint);
                transactionValues.add(value);
            });
            tag.put("transactions", transactionValues);
        }
        if (previous != null && paydayCharges.equals(previous.paydayCharges)) {
            tag.put("paydayCharges", previousTag.get("paydayCharges"));
        } else {
            ListTag chargeValues = new ListTag();
            paydayCharges.values().forEach(charge -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("reference", charge.reference());
                value.putUUID("payer", charge.payer());
                value.putLong("amount", charge.amount());
                value.putString("description", charge.description());
                value.putUUID("reservation", charge.reservationReference());
                value.putString("status", charge.status().name());
                if (charge.paidByPayday() != null) {
                    value.putUUID("paidByPayday", charge.paidByPayday());
                }
                chargeValues.add(value);
            });
            tag.put("paydayCharges", chargeValues);
        }
        if (previous != null && receipts.equals(previous.receipts)) {
            tag.put("receipts", previousTag.get("receipts"));
        } else {
            ListTag receiptValues = new ListTag();
            receipts.forEach((recipient, descriptions) -> descriptions.forEach((description, amount) -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("recipient", recipient);
                value.putString("description", description);
                value.putLong("amount", amount);
                receiptValues.add(value);
            }));
            tag.put("receipts", receiptValues);
        }
        if (previous != null && marketplaceReceipts.equals(previous.marketplaceReceipts)) {
            tag.put("marketplaceReceipts", previousTag.get("marketplaceReceipts"));
        } else {
            ListTag marketplaceValues = new ListTag();
            marketplaceReceipts.values().forEach(recipientReceipts -> recipientReceipts.forEach(settlement -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("recipient", settlement.recipient());
                value.putString("description", settlement.description());
                value.putLong("amount", settlement.amount());
                value.putBoolean("taxable", settlement.taxable());
                value.putString("sourceType", settlement.sourceType().name());
                value.putLong("gross", settlement.grossAmount());
                value.putLong("marketplaceTax", settlement.marketplaceTax());
                value.putLong("net", settlement.netAmount());
                marketplaceValues.add(value);
            }));
            tag.put("marketplaceReceipts", marketplaceValues);
        }
        if (previous != null && nonTaxablePending.equals(previous.nonTaxablePending)) {
            tag.put("nonTaxablePending", previousTag.get("nonTaxablePending"));
        } else {
            ListTag nonTaxableValues = new ListTag();
            nonTaxablePending.forEach((player, amount) -> {
                CompoundTag value = new CompoundTag();
                value.putUUID("recipient", player);
                value.putLong("amount", amount);
                nonTaxableValues.add(value);
            });
            tag.put("nonTaxablePending", nonTaxableValues);
        }
        if (previous != null && estates.equals(previous.estates)) {
            tag.put("estates", previousTag.get("estates"));
        } else {
            ListTag estateValues = new ListTag();
            for (Estate estate : estates.values()) {
                CompoundTag value = new CompoundTag();
                value.putString("id", estate.key());
                value.putString("dimension", estate.dimension());
                value.putString("region", estate.region());
                value.putLong("price", estate.price());
                value.putLong("rent", estate.rent());
                value.putBoolean("locked", estate.locked());
                value.putBoolean("buildingAllowed", estate.buildingAllowed());
                value.putString("regionBinding", estate.regionBinding());
                ListTag guestTags = new ListTag();
                estate.guests().forEach(guest -> guestTags.add(NbtUtils.createUUID(guest)));
                value.put("guests", guestTags);
                value.put("economicOwner", estate.economicOwner().save());
                if (estate.tenant() != null) value.putUUID("tenant", estate.tenant());
                estateValues.add(value);
            }
            tag.put("estates", estateValues);
        }
        // Evictions have no cache and are rewritten on every save.
        ListTag evictionValues = new ListTag();
        evictions.forEach(region -> evictionValues.add(StringTag.valueOf(region)));
        tag.put("evictions", evictionValues);
        return tag;
    }

    /**
     * Rejects versions outside 1 to 11 and sections missing for the stored version. Sections are
     * read in dependency order: accounts before receipts, which are checked against pending
     * income; receipts before non-taxable amounts; companies before estates and loans. Indexes and
     * cross-checks run last.
     */
    public static EconomyLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        int version = tag.getInt("version");
        if (version < 1 || version > 11) {
            throw new IllegalStateException("Unsupported economy data version");
        }
        for (String required : List.of("accounts", "contracts", "checks", "estates", "evictions")) {
            if (!tag.contains(required, Tag.TAG_LIST)) {
                throw new IllegalStateException("Missing economy data: " + required);
            }
        }
        if (version >= 2) {
            for (String required : List.of("reservations", "transactions")) {
                if (!tag.contains(required, Tag.TAG_LIST)) {
                    throw new IllegalStateException("Missing economy data: " + required);
                }
            }
        }
        EconomyLedger ledger = new EconomyLedger();
        // Goes through the setter, so a stored fee outside 0 to 100 fails the load.
        ledger.fee(new BigDecimal(tag.getString("fee")));
        if (version >= 11) {
            if (!tag.contains("bankLoans", Tag.TAG_COMPOUND)
                    || !tag.contains("treasuryDay", Tag.TAG_LONG)
                    || !tag.contains("treasuryOpening", Tag.TAG_LONG)) {
                throw new IllegalStateException("Missing bank loan or daily summary data");
            }
            ledger.bankLoans = BankLoans.load(tag.getCompound("bankLoans"));
            ledger.treasuryDay = tag.getLong("treasuryDay");
            ledger.treasuryOpening = tag.getLong("treasuryOpening");
        }
        if (version >= 10) {
            if (!tag.contains("bankActivity", Tag.TAG_COMPOUND)) {
                throw new IllegalStateException("Missing bank activity data");
            }
            ledger.bankActivity = BankActivity.load(tag.getCompound("bankActivity"));
        }
        if (version >= 9) {
            if (!tag.contains("market", Tag.TAG_COMPOUND)) {
                throw new IllegalStateException("Missing marketplace data");
            }
            ledger.market = MarketBook.load(tag.getCompound("market"), registries);
        }
        if (version >= 7) {
            if (!tag.contains("companies", Tag.TAG_COMPOUND)
                    || !tag.contains("ownedAccounts", Tag.TAG_LIST)) {
                throw new IllegalStateException("Missing owned economy data");
            }
            ledger.companies = CompanyBook.load(tag.getCompound("companies"));
            ledger.legacyCompanyAccess = tag.getCompound("companies").getInt("version") == 1;
            // Owned accounts must be non-player, carry balance and pending, and be unique. They
            // are then validated against the company book, and every company must have an account.
            for (Tag raw : tag.getList("ownedAccounts", Tag.TAG_COMPOUND)) {
                CompoundTag value = (CompoundTag) raw;
                EconomicOwner owner = EconomicOwner.load(value.getCompound("owner"));
                if (owner.isPlayer() || !value.contains("balance", Tag.TAG_LONG)
                        || !value.contains("pending", Tag.TAG_LONG)) {
                    throw new IllegalStateException("Invalid owned account");
                }
                Account owned = Account.empty()
                        .balance(value.getLong("balance"))
                        .pending(value.getLong("pending"))
                        .suspension(value.getBoolean("suspended"), value.getString("reason"));
                if (ledger.ownedAccounts.putIfAbsent(owner, owned) != null) {
                    throw new IllegalStateException("Duplicate economic owner");
                }
            }
            ledger.validateOwners(ledger.ownedAccounts, ledger.companies);
            for (UUID company : ledger.companies.companies().keySet()) {
                if (!ledger.ownedAccounts.containsKey(EconomicOwner.company(company))) {
                    throw new IllegalStateException("Missing Company account");
                }
            }
        }
        // A missing paydayEnabled key means PayDay is enabled.
        ledger.paydayEnabled = !tag.contains("paydayEnabled") || tag.getBoolean("paydayEnabled");
        ledger.imported = tag.getBoolean("imported");
        // Each account needs its four core long fields, a unique id, and nonnegative pending,
        // ticks and sequence. Job ids pass through JobIds.legacy.
        for (Tag raw : tag.getList("accounts", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            for (String field : List.of("balance", "pending", "ticks", "sequence")) {
                if (!value.contains(field, Tag.TAG_LONG)) {
                    throw new IllegalStateException("Missing account field: " + field);
                }
            }
            if (ledger.accounts.containsKey(value.getUUID("id"))) {
                throw new IllegalStateException("Duplicate account UUID");
            }
            if (value.getLong("pending") < 0 || value.getLong("ticks") < 0
                    || value.getLong("sequence") < 0) {
                throw new IllegalStateException("Invalid economy account data");
            }
            ledger.accounts.put(value.getUUID("id"), new Account(value.getLong("balance"),
                    value.getLong("pending"), value.getLong("ticks"), value.getLong("sequence"),
                    JobIds.legacy(value.getString("job")),
                    value.getString("entry"), value.getBoolean("suspended"),
                    value.getString("reason"), value.getLong("jobEarnings"),
                    readTaskEarnings(value.getCompound("taskEarnings"))));
        }
        // Added through addContract, so duplicate names for the same payer and receiver fail the
        // load.
        for (Tag raw : tag.getList("contracts", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            ledger.addContract(new RecurringPayment(value.getUUID("payer"),
                    value.hasUUID("receiver") ? value.getUUID("receiver") : null,
                    value.getLong("amount"), value.getString("name")));
        }
        for (Tag raw : tag.getList("checks", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            ledger.checks.put(value.getUUID("id"), Money.positive(value.getLong("value")));
        }
        // Before version 7, hold owners were stored as player UUIDs. Duplicate holds or
        // transaction references fail the load.
        if (version >= 2) {
            for (Tag raw : tag.getList("reservations", Tag.TAG_COMPOUND)) {
                CompoundTag value = (CompoundTag) raw;
                Reservation reservation = new Reservation(value.getUUID("reference"),
                        version >= 7 ? EconomicOwner.load(value.getCompound("economicOwner"))
                                : EconomicOwner.player(value.getUUID("owner")), value.getLong("amount"),
                        value.getBoolean("active"));
                if (ledger.reservations.putIfAbsent(reservation.reference(), reservation) != null) {
                    throw new IllegalStateException("Duplicate reservation UUID");
                }
            }
            for (Tag raw : tag.getList("transactions", Tag.TAG_COMPOUND)) {
                CompoundTag value = (CompoundTag) raw;
                if (ledger.transactions.putIfAbsent(
                        value.getUUID("reference"), value.getString("fingerprint")) != null) {
                    throw new IllegalStateException("Duplicate transaction UUID");
                }
            }
        }
        if (version >= 3) {
            if (!tag.contains("paydayCharges", Tag.TAG_LIST)) {
                throw new IllegalStateException("Missing economy data: paydayCharges");
            }
            for (Tag raw : tag.getList("paydayCharges", Tag.TAG_COMPOUND)) {
                CompoundTag value = (CompoundTag) raw;
                try {
                    PaydayCharge charge = new PaydayCharge(value.getUUID("reference"),
                            value.getUUID("payer"), value.getLong("amount"),
                            value.getString("description"), value.getUUID("reservation"),
                            PaydayCharge.Status.valueOf(value.getString("status")),
                            value.hasUUID("paidByPayday") ? value.getUUID("paidByPayday") : null);
                    if (ledger.paydayCharges.putIfAbsent(charge.reference(), charge) != null) {
                        throw new IllegalStateException("Duplicate PayDay charge UUID");
                    }
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("Invalid PayDay charge", exception);
                }
            }
        }
        // Stored receipts are replayed through apply, so they must fit within each account's
        // pending income. Marketplace receipts are committed in a second pass.
        List<Receipt> pendingSettlements = new ArrayList<>();
        for (Tag raw : tag.getList("receipts", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            pendingSettlements.add(new Receipt(value.getUUID("recipient"),
                    value.getString("description"), value.getLong("amount")));
        }
        ledger.commit(Map.of(), List.of(), pendingSettlements, Set.of());
        if (version >= 5) {
            if (!tag.contains("marketplaceReceipts", Tag.TAG_LIST)) {
                throw new IllegalStateException("Missing economy data: marketplaceReceipts");
            }
            List<Receipt> marketplaceSettlements = new ArrayList<>();
            for (Tag raw : tag.getList("marketplaceReceipts", Tag.TAG_COMPOUND)) {
                CompoundTag value = (CompoundTag) raw;
                try {
                    marketplaceSettlements.add(new Receipt(value.getUUID("recipient"),
                            value.getString("description"), value.getLong("amount"),
                            value.getBoolean("taxable"),
                            MarketplaceTaxService.SourceType.valueOf(value.getString("sourceType")),
                            value.getLong("gross"), value.getLong("marketplaceTax"),
                            value.getLong("net")));
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("Invalid marketplace receipt", exception);
                }
            }
            ledger.commit(Map.of(), List.of(), marketplaceSettlements, Set.of());
        }
        // From version 4 the stored non-taxable amounts replace those derived during the replay.
        // Each must be positive, unique and at most the recipient's receipts.
        if (version >= 4) {
            if (!tag.contains("nonTaxablePending", Tag.TAG_LIST)) {
                throw new IllegalStateException("Missing economy data: nonTaxablePending");
            }
            ledger.nonTaxablePending.clear();
            for (Tag raw : tag.getList("nonTaxablePending", Tag.TAG_COMPOUND)) {
                CompoundTag value = (CompoundTag) raw;
                UUID recipient = value.getUUID("recipient");
                long amount = value.getLong("amount");
                long pending =
                        ledger.receipts(recipient).values().stream().reduce(0L, Math::addExact);
                for (Receipt marketplace : ledger.marketplaceReceipts(recipient)) {
                    pending = Math.addExact(pending, marketplace.amount());
                }
                if (amount <= 0 || amount > pending || ledger.nonTaxablePending.putIfAbsent(recipient, amount) != null) {
                    throw new IllegalStateException("Invalid non-taxable pending income");
                }
            }
        }
        // A missing or blank id falls back to dimension|region. buildingAllowed defaults to true,
        // and guests are added one at a time.
        for (Tag raw : tag.getList("estates", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            String dimension = value.getString("dimension");
            String region = value.getString("region");
            String identifier = value.contains("id", Tag.TAG_STRING)
                    && !value.getString("id").isBlank()
                    ? value.getString("id") : dimension + "|" + region;
            Estate estate = new Estate(identifier, dimension, region,
                    value.getLong("price"), value.getLong("rent"),
                    version >= 7 ? EconomicOwner.load(value.getCompound("economicOwner"))
                            : EconomicOwner.personalOrState(
                            value.hasUUID("owner") ? value.getUUID("owner") : null),
                    value.hasUUID("tenant") ? value.getUUID("tenant") : null,
                    value.getBoolean("locked"), value.getString("regionBinding"),
                    !value.contains("buildingAllowed") || value.getBoolean("buildingAllowed"),
                    Set.of());
            for (Tag guest : value.getList("guests", Tag.TAG_INT_ARRAY)) {
                estate = estate.guest(NbtUtils.loadUUID(guest), true);
            }
            ledger.estates.put(estate.key(), estate);
        }
        ledger.indexTenants();
        ledger.estates.values().forEach(estate -> ledger.ownerEstates
                .computeIfAbsent(estate.economicOwner(), ignored -> new HashMap<>())
                .put(estate.key(), estate));
        // Company-owned estates need an existing company and an access entry naming that company.
        // Every company operation must point at a loaded estate.
        for (Estate estate : ledger.estates.values()) {
            if (estate.economicOwner().isCompany()) {
                CompanyAccess access = ledger.companies.access().get(estate.key());
                if (ledger.companies.company(estate.economicOwner().id()) == null || access == null
                        || !access.company().equals(estate.economicOwner().id())) {
                    throw new IllegalStateException("Company property has missing ownership/access evidence");
                }
            }
        }
        for (CompanyAssetOperation operation : ledger.companies.operations().values()) {
            if (!ledger.estates.containsKey(operation.property())) {
                throw new IllegalStateException("Company operation references a missing property");
            }
        }
        // Rebuilds hold totals and active indexes from the loaded holds and charges, since save
        // does not store them.
        for (Reservation reservation : ledger.reservations.values()) {
            if (reservation.active()) {
                ledger.reservedTotals.merge(reservation.economicOwner(), reservation.amount(), Math::addExact);
                ledger.activeReservations
                        .computeIfAbsent(reservation.economicOwner(), ignored -> new HashMap<>())
                        .put(reservation.reference(), reservation);
            }
        }
        for (PaydayCharge charge : ledger.paydayCharges.values()) {
            if (charge.status() == PaydayCharge.Status.ACTIVE) {
                ledger.activeCharges.computeIfAbsent(charge.payer(), ignored -> new LinkedHashMap<>())
                        .put(charge.reference(), charge);
            }
        }
        for (Tag raw : tag.getList("evictions", Tag.TAG_STRING)) {
            ledger.evictions.add(raw.getAsString());
        }
        // Histories are loaded with the version-6 flag. Retired references may not still exist as
        // live holds or charges.
        ledger.transactionHistory.load(tag, "transactionHistory",
                ledger.transactions.keySet(), version >= 6);
        ledger.retiredHolds.load(tag, "retiredHolds", List.of(), version >= 6);
        ledger.retiredCharges.load(tag, "retiredCharges", List.of(), version >= 6);
        for (UUID active : ledger.reservations.keySet()) {
            if (ledger.retiredHolds.contains(active)) {
                throw new IllegalStateException("Retired hold still exists");
            }
        }
        for (UUID active : ledger.paydayCharges.keySet()) {
            if (ledger.retiredCharges.contains(active)) {
                throw new IllegalStateException("Retired charge still exists");
            }
        }
        // Each loan borrower must have a player account or an ACTIVE company.
        for (EconomicOwner borrower : ledger.bankLoans.borrowers().keySet()) {
            boolean exists = borrower.isPlayer()
                    ? ledger.accounts.containsKey(borrower.id())
                    : ledger.companies.company(borrower.id()) != null
                    && ledger.companies.company(borrower.id())
                    .status() == Company.Status.ACTIVE;
            if (!exists) {
                throw new IllegalStateException("Bank loan has no active borrower account");
            }
        }
        ledger.market.validateIntents(ledger::hasTransaction);
        // Data older than version 11 is marked dirty, so it is written back in the current format.
        ledger.setDirty(tag.getInt("version") < 11);
        return ledger;
    }
}
