/*
 * Carries out company property changes (buying from the state, selling back, renting to a player,
 * giving to a player, membership syncs and returning estates on closure) in two phases. A public
 * entry point checks the request, and prepare() stores a CompanyAssetOperation keyed by property
 * in the company book, optionally with a fund hold, and saves it. process() then applies region
 * owner and member changes through the property integration, re-reads the region to verify them,
 * and commits title, accounts, access record and audit in one ledger commit. Operations left
 * unfinished wait in a per-server queue that tick() drains a few at a time, and recover()
 * re-queues every stored operation. Closing a company marks it CLOSING, gives each estate a
 * return-to-state operation, and finishClosure() pays out once no estates or operations remain.
 */
package de.norvovex.kuronomics.company;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.api.event.CompanyChangedEvent;
import de.norvovex.kuronomics.api.event.PropertyOwnershipChangedEvent;
import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.EconomyWorkCoordinator;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.Reservation;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.estate.PropertyService;
import de.norvovex.kuronomics.integration.PropertyIntegration;
import de.norvovex.kuronomics.integration.PropertyIntegrations;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class CompanyAssetService {
    /**
     * Keyed weakly by server, so a discarded server does not stay reachable through this map;
     * stop() removes the entry explicitly.
     */
    private static final Map<MinecraftServer, CompanyAssetService> SERVICES = new WeakHashMap<>();
    private final MinecraftServer server;
    private final EconomyLedger ledger;
    private final PropertyService properties;
    /**
     * FIFO of property keys waiting for process(); together with queued it holds each key at most
     * once.
     */
    private final ArrayDeque<String> work = new ArrayDeque<>();
    private final Set<String> queued = new HashSet<>();
    /**
     * tick() adds properties whose processing threw here, and enqueue() clears the mark when a
     * property is queued again.
     */
    private final Set<String> failed = new HashSet<>();

    private CompanyAssetService(MinecraftServer server) {
        this.server = server;
        // The ledger is bound once per instance, so every method of this service reads and commits
        // against the same server's ledger.
        this.ledger = EconomyLedger.get(server);
        this.properties = new PropertyService(server);
    }

    public static CompanyAssetService get(MinecraftServer server) {
        // Instances are only handed out on the server thread; the queue and sets above have no
        // locking of their own.
        if (!server.isSameThread()) throw new IllegalStateException("Company property service off server thread");
        return SERVICES.computeIfAbsent(server, CompanyAssetService::new);
    }

    public static void stop(MinecraftServer server) {
        SERVICES.remove(server);
    }

    /**
     * Resolves the company behind the action's owner and checks that the acting player holds the
     * given capability; a non-company owner is rejected before any lookup.
     */
    private Company company(ActionContext c, CompanyPermissionService.Capability capability) {
        if (!c.owner().isCompany()) throw new IllegalArgumentException("Company owner required");
        Company company = CompanyService.get(server).require(c.owner().id());
        CompanyPermissionService.require(company, c.actor(), capability);
        return company;
    }

    /**
     * Accepts only an unlocked, state-owned estate with no tenant and no residents, bought by an
     * active company whose spending capacity covers the price.
     */
    public void buy(ActionContext c, Estate estate) {
        Company company = company(c, CompanyPermissionService.Capability.ASSET);
        properties.requireUnlocked(estate.key()); properties.requireOwnershipState(estate);
        if (!estate.economicOwner().equals(EconomicOwner.STATE) || estate.tenant() != null || !properties.residents(estate).isEmpty())
            throw new IllegalArgumentException("This property is not available to buy.");
        EconomyService economy = new EconomyService(ledger); economy.requireActive(c.owner());
        // The check uses spending capacity, not balance, so a company may buy on debt as long as
        // it stays within its limit.
        if (ledger.spendingCapacity(c.owner()) < estate.price()) throw new IllegalArgumentException("The company cannot afford this within its debt limit.");
        // The desired access keeps the company's current owner and member mapping and records the
        // price as purchaseCost, which a later sale halves. For example, a price of 1000 later
        // refunds 500.
        CompanyAccess desired = CompanyAccess.desired(company); desired = new CompanyAccess(company.id(), desired.owners(), desired.members(), estate.price());
        // Previous access is empty because a state-owned estate carries no company access yet.
        prepare(new CompanyAssetOperation(c.operation(), c.actor(), company.id(), estate.key(), CompanyAssetOperation.Kind.BUY, c.owner(), estate.price(), System.currentTimeMillis(), CompanyAccess.empty(company.id()), desired));
        // Tries to finish at once; prepare() already saved and queued the operation, so a failure
        // here leaves it for tick() or recover().
        resumeNow(estate.key());
    }

    public void sell(ActionContext c, Estate estate) {
        company(c, CompanyPermissionService.Capability.ASSET);
        requireTitle(c.owner(), estate); properties.requireUnlocked(estate.key());
        if (estate.tenant() != null) throw new IllegalArgumentException("End the rental before selling this property.");
        // Selling back to the state refunds half of the recorded purchase cost.
        CompanyAccess previous = requireAccess(estate); long refund = previous.purchaseCost() / 2L;
        // The sale targets the state with empty desired access, so process() removes every company
        // owner and member and drops the access record. The refund above truncates: a purchaseCost
        // of 1001 gives 500.
        prepare(new CompanyAssetOperation(c.operation(), c.actor(), c.owner().id(), estate.key(), CompanyAssetOperation.Kind.SELL, EconomicOwner.STATE, refund, System.currentTimeMillis(), previous, CompanyAccess.empty(c.owner().id())));
        resumeNow(estate.key());
    }


    /**
     * Has no ActionContext and no capability check; the tenant acts as the operation's actor and
     * payer, and the operation id is freshly random rather than derived.
     */
    public void rentToPlayer(UUID tenant, Estate estate) {
        properties.requireUnlocked(estate.key());
        properties.requireOwnershipState(estate);
        CompanyService.get(server).require(estate.economicOwner().id());
        // Besides the key lock checked above, the estate's own locked flag must be clear. A
        // company purchase commits the estate as locked, so it cannot be rented until that flag is
        // cleared.
        if (estate.locked() || estate.tenant() != null || estate.rent() <= 0L) throw new IllegalArgumentException("Property is not available for rent");
        CompanyAccess access = requireAccess(estate);
        UUID operation = UUID.randomUUID();
        // Previous and desired access are the same, so the only region change is adding the tenant
        // as a member, and prepare() reserves the rent from the tenant.
        prepare(new CompanyAssetOperation(operation, tenant, estate.economicOwner().id(), estate.key(), CompanyAssetOperation.Kind.RENT, estate.economicOwner(), estate.rent(), System.currentTimeMillis(), access, access));
        resumeNow(estate.key());
    }

    public void transfer(ActionContext c, Estate estate, UUID player) {
        // Giving a property away needs the landlord capability and a debt-free company, and the
        // transfer moves no money.
        company(c, CompanyPermissionService.Capability.LANDLORD);
        requireTitle(c.owner(), estate); properties.requireUnlocked(estate.key());
        CompanyService.get(server).requireDebtFree(c.owner());
        if (estate.tenant() != null) throw new IllegalArgumentException("End the rental before giving this property away.");
        // The recipient becomes the only desired owner with no members, so process() adds the
        // player as region owner, strips the company's owners and members, and moves the title to
        // the player.
        prepare(new CompanyAssetOperation(c.operation(), c.actor(), c.owner().id(), estate.key(), CompanyAssetOperation.Kind.TRANSFER, EconomicOwner.player(player), 0L, System.currentTimeMillis(), requireAccess(estate), new CompanyAccess(c.owner().id(), Set.of(player), Set.of())));
        resumeNow(estate.key());
    }

    /**
     * Checks that the company holds the title and that the ownership state is consistent before
     * any change is prepared.
     */
    private void requireTitle(EconomicOwner owner, Estate estate) {
        if (!estate.economicOwner().equals(owner)) throw new IllegalArgumentException("This property does not belong to the company.");
        properties.requireOwnershipState(estate);
    }

    /**
     * The access record lists which owners and members the company granted on the region; a record
     * belonging to another company counts as missing.
     */
    private CompanyAccess requireAccess(Estate estate) {
        CompanyAccess access = ledger.companies().access().get(estate.key());
        if (access == null || !access.company().equals(estate.economicOwner().id())) throw new IllegalStateException("Company property access evidence is missing");
        return access;
    }

    /**
     * Stores the operation, optionally reserves funds, and saves before queueing, so a crash
     * before processing leaves the operation on disk.
     */
    private void prepare(CompanyAssetOperation operation) {
        CompanyBook.Editor edit = ledger.companies().edit();
        // putIfAbsent allows one unfinished operation per property and throws before anything is
        // written.
        if (edit.operations.putIfAbsent(operation.property(), operation) != null) throw new IllegalArgumentException("Property has an unfinished operation");
        // The tenant pays for RENT and the company pays for every other kind, and the payer must
        // be active even when no money moves.
        CompanyBook next = edit.build(); EconomicOwner payer = operation.kind() == CompanyAssetOperation.Kind.RENT ? EconomicOwner.player(operation.actor()) : EconomicOwner.company(operation.company()); new EconomyService(ledger).requireActive(payer);
        // Only paid purchases and rentals reserve funds up front.
        Reservation hold = operation.kind() != CompanyAssetOperation.Kind.BUY && operation.kind() != CompanyAssetOperation.Kind.RENT || operation.amount() <= 0L ? null : new Reservation(operation.id(), payer, operation.amount(), true);
        // The prepare reference is derived from the operation id, so the ledger entry for a given
        // operation always carries the same reference, and the hold's reference is the operation
        // id that process() later looks up.
        ledger.prepareOwned(EconomyService.stableReference("company-asset-prepare", operation.id().toString()), "company-asset-prepare|" + operation.fingerprint(), hold, next);
        FinancialPersistence.save(server); enqueue(operation.property());
    }

    /**
     * Recomputes region access for every estate the company currently owns.
     */
    public void refreshMembershipAccess(UUID company) {
        for (Estate estate : ledger.estatesOwned(EconomicOwner.company(company))) refreshAccess(estate.key());
    }

    /**
     * Turns a change in the company's owner or member mapping into a SYNC operation for one
     * property.
     */
    private void refreshAccess(String property) {
        Estate estate = ledger.estateByKey(property);
        // Properties with a pending operation are skipped; process() calls this again after that
        // operation commits while the company is ACTIVE, so the change is picked up then.
        if (estate == null || !estate.economicOwner().isCompany() || ledger.companies().operations().containsKey(property)) return;
        Company company = ledger.companies().company(estate.economicOwner().id()); if (company == null || company.status() != Company.Status.ACTIVE) return;
        // purchaseCost is carried over from the existing record so a later sale still refunds half
        // of the original price. For example, a new member makes mapping.members differ from the
        // record, and the SYNC then adds only that member.
        CompanyAccess previous = requireAccess(estate); CompanyAccess mapping = CompanyAccess.desired(company); CompanyAccess desired = new CompanyAccess(company.id(), mapping.owners(), mapping.members(), previous.purchaseCost()); if (previous.equals(desired)) return;
        CompanyBook.Editor edit = ledger.companies().edit(); UUID operation = UUID.randomUUID();
        edit.operations.put(property, new CompanyAssetOperation(operation, null, company.id(), property, CompanyAssetOperation.Kind.SYNC, estate.economicOwner(), 0L, System.currentTimeMillis(), previous, desired));
        // A SYNC moves no money, so it is committed directly with empty account and property maps
        // instead of going through prepare().
        ledger.commitOwners(operation, "company-membership-access|" + property, Map.of(), List.of(), edit.build(), Map.of());
        FinancialPersistence.save(server); enqueue(property);
    }

    /**
     * The order matters: legacy access is upgraded first so that stored operations carry the
     * current mapping before closure work builds on them.
     */
    public void recover() {
        upgradeLegacyAccess();
        boolean prepared = false;
        // Iterates a snapshot because prepareClosureAssets commits a new company book during the
        // loop; it skips its own save so one save covers all companies.
        for (Company company : List.copyOf(ledger.companies().companies().values()))
            if (company.status() == Company.Status.CLOSING) prepared |= prepareClosureAssets(company, false);
        if (prepared) FinancialPersistence.save(server);
        // Processing happens later in tick(); only closures of companies that already own no
        // estates and have no operations can finish here.
        ledger.companies().operations().keySet().forEach(this::enqueue);
        for (Company company : ledger.companies().companies().values()) if (company.status() == Company.Status.CLOSING) finishClosure(company.id());
    }

    /**
     * Runs only while the ledger flags old-style company access and clears the flag at the end,
     * even when nothing changed.
     */
    private void upgradeLegacyAccess() {
        if (!ledger.legacyCompanyAccess()) return;
        CompanyBook.Editor edit = ledger.companies().edit();
        boolean changed = false;
        // Iterates a copy because the loop writes replacement operations into the same map.
        for (Map.Entry<String, CompanyAssetOperation> entry : List.copyOf(edit.operations.entrySet())) {
            CompanyAssetOperation operation = entry.getValue(); Company company = edit.companies.get(operation.company());
            // Only pending BUY and SYNC operations of ACTIVE companies are rewritten to the
            // current owner and member mapping.
            if (company.status() != Company.Status.ACTIVE || operation.kind() != CompanyAssetOperation.Kind.BUY && operation.kind() != CompanyAssetOperation.Kind.SYNC) continue;
            CompanyAccess mapping = CompanyAccess.desired(company); CompanyAccess desired = new CompanyAccess(company.id(), mapping.owners(), mapping.members(), operation.desired().purchaseCost()); if (desired.equals(operation.desired())) continue;
            // Previous access is widened to the union of the old previous and desired sets, with
            // owners removed from members, so process() strips anyone the old operation may
            // already have granted. For example, previous owners {A} and old desired {A,B} against
            // a new mapping of {A} give ownerRemoves {B}.
            java.util.HashSet<UUID> owners = new java.util.HashSet<>(operation.previous().owners()); owners.addAll(operation.desired().owners()); java.util.HashSet<UUID> members = new java.util.HashSet<>(operation.previous().members()); members.addAll(operation.desired().members()); members.removeAll(owners);
            CompanyAccess previous = new CompanyAccess(company.id(), owners, members, operation.previous().purchaseCost());
            edit.operations.put(entry.getKey(), new CompanyAssetOperation(operation.id(), operation.actor(), operation.company(), operation.property(), operation.kind(), operation.target(), operation.amount(), operation.createdAt(), previous, desired));
            changed = true;
        }
        // Then settled estates whose access record differs from the mapping get SYNC operations;
        // estates with no record or with a pending operation are left alone.
        for (Company company : ledger.companies().companies().values()) {
            if (company.status() != Company.Status.ACTIVE) continue;
            CompanyAccess mapping = CompanyAccess.desired(company);
            for (Estate estate : ledger.estatesOwned(EconomicOwner.company(company.id()))) {
                CompanyAccess previous = edit.access.get(estate.key());
                if (previous == null || edit.operations.containsKey(estate.key())) continue;
                CompanyAccess desired = new CompanyAccess(company.id(), mapping.owners(), mapping.members(), previous.purchaseCost()); if (previous.equals(desired)) continue;
                // The reference comes from the estate key, so repeating the upgrade for the same
                // estate yields the same operation id.
                UUID operation = EconomyService.stableReference("company-rank-upgrade", estate.key());
                edit.operations.put(estate.key(), new CompanyAssetOperation(operation, null, company.id(), estate.key(), CompanyAssetOperation.Kind.SYNC, estate.economicOwner(), 0L, System.currentTimeMillis(), previous, desired));
                changed = true;
            }
        }
        // All rewrites go into one commit and one save.
        if (changed) { ledger.commitOwners(UUID.randomUUID(), "company-rank-upgrade", Map.of(), List.of(), edit.build(), Map.of()); FinancialPersistence.save(server); }
        ledger.companyAccessUpgraded();
    }

    /**
     * This overload saves after changes; recover() uses the flag form and saves once itself.
     */
    private void prepareClosureAssets(Company company) { prepareClosureAssets(company, true); }
    /**
     * Returns whether any operation was created or any hold released, so the caller knows whether
     * to save.
     */
    private boolean prepareClosureAssets(Company company, boolean checkpoint) {
        EconomicOwner companyOwner = EconomicOwner.company(company.id());
        CompanyBook.Editor edit = ledger.companies().edit(); boolean changed = false;
        for (Estate estate : ledger.estatesOwned(companyOwner)) {
            CompanyAssetOperation pending = edit.operations.get(estate.key());
            // Pending RENT, SELL and RETURN_TO_STATE operations are left to finish as stored; any
            // other pending kind is replaced below.
            if (pending != null && (pending.kind() == CompanyAssetOperation.Kind.RENT || pending.kind() == CompanyAssetOperation.Kind.SELL || pending.kind() == CompanyAssetOperation.Kind.RETURN_TO_STATE)) continue;
            CompanyAccess previous = requireAccess(estate);
            // When a pending operation is replaced, its desired owners and members are merged into
            // previous so that partly applied grants are removed too.
            if (pending != null) {
                java.util.HashSet<UUID> owners = new java.util.HashSet<>(previous.owners()); owners.addAll(pending.desired().owners());
                java.util.HashSet<UUID> members = new java.util.HashSet<>(previous.members()); members.addAll(pending.desired().members()); members.removeAll(owners);
                previous = new CompanyAccess(company.id(), owners, members, previous.purchaseCost());
            }
            // The id is derived from company and estate, so repeated closure preparation rewrites
            // the same operation instead of adding a new one.
            UUID operation = EconomyService.stableReference("company-liquidate-property", company.id() + ":" + estate.key());
            edit.operations.put(estate.key(), new CompanyAssetOperation(operation, null, company.id(), estate.key(), CompanyAssetOperation.Kind.RETURN_TO_STATE, EconomicOwner.STATE, 0L, System.currentTimeMillis(), previous, CompanyAccess.empty(company.id())));
            changed = true;
        }
        // Release every hold that no pending operation still relies on.
        Set<UUID> secured = new HashSet<>();
        // Operation ids from every company count, since a hold's reference is the id of the
        // operation that created it.
        edit.operations.values().forEach(operation -> secured.add(operation.id()));
        boolean released = false;
        // Holds are released directly on the ledger, outside the company book commit below.
        for (Reservation reservation : ledger.activeReservations(companyOwner)) if (!secured.contains(reservation.reference())) { ledger.release(reservation.reference(), companyOwner); released = true; }
        if (changed) ledger.commitOwners(UUID.randomUUID(), "company-liquidate-assets|" + company.id(), Map.of(), List.of(), edit.build(), Map.of());
        if (checkpoint && (changed || released)) FinancialPersistence.save(server);
        return changed || released;
    }

    /**
     * Re-queueing clears the failure mark, and queued.add keeps a key that is already waiting from
     * being added twice.
     */
    private void enqueue(String property) { failed.remove(property); if (queued.add(property)) work.addLast(property); }
    /**
     * The property is already in the queue from prepare(), so after a failure tick() retries it,
     * or returns early once the operation is gone.
     */
    private void resumeNow(String property) {
        try {
            process(property);
            FinancialPersistence.save(server);
        } catch (RuntimeException error) {
            throw new IllegalStateException("The property change is saved but could not finish. Ask an admin to use /companyadmin recover. Details: " + error.getMessage(), error);
        }
    }
    public void tick() {
        // Does nothing while the financial writer is busy, so no work starts during a save.
        if (work.isEmpty() || FinancialWriter.busy(server)) return;
        long deadline = EconomyWorkCoordinator.deadline();
        int processed = 0;
        // At most four properties per tick; the first always runs and the rest only before the
        // shared deadline.
        while (!work.isEmpty() && processed < 4 && (processed == 0 || System.nanoTime() < deadline)) {
            String property = work.removeFirst(); queued.remove(property); processed++;
            try {
                process(property);
            } catch (RuntimeException error) {
                // A failed property is logged and marked but not put back; its operation stays in
                // the book until it is queued again.
                failed.add(property);
                LogUtils.getLogger().error("Company property maintenance is pending for {}: {}", property, error.getMessage());
            }
        }
        FinancialPersistence.save(server);
    }
    /**
     * Counts stored operations, not the in-memory queue, so it includes failed and not-yet-queued
     * work.
     */
    public int pendingCount() { return ledger.companies().operations().size(); }

    /**
     * Returns a new set and leaves both inputs as they are; for example, {A,B} minus {B,C} gives
     * {A}.
     */
    private static java.util.Set<UUID> difference(java.util.Set<UUID> left,
                                                  java.util.Set<UUID> right) {
        java.util.HashSet<UUID> result = new java.util.HashSet<>(left);
        result.removeAll(right);
        return result;
    }

    /**
     * Finishes one stored operation: check title and region, stage money, apply and verify region
     * access, then commit everything in one ledger write.
     */
    private void process(String property) {
        CompanyAssetOperation operation = ledger.companies().operations().get(property);
        // A missing operation means it already committed, so duplicate queue entries are harmless.
        if (operation == null) return;
        Estate current = ledger.estateByKey(property);
        if (current == null) throw new IllegalStateException("Company property disappeared");
        EconomicOwner company = EconomicOwner.company(operation.company());
        // A BUY expects the state to still hold the title; every other kind expects the company to
        // hold it.
        if (operation.kind() == CompanyAssetOperation.Kind.BUY ? !current.economicOwner().equals(EconomicOwner.STATE)
                : !current.economicOwner().equals(company))
            throw new IllegalStateException("Property title changed outside the pending operation");
        PropertyIntegration.Region region = properties.region(current);
        // Region owners outside previous ∪ desired block every kind except SYNC, so no title moves
        // over owners this code did not record.
        java.util.Set<UUID> expectedOwners = new java.util.HashSet<>(operation.previous().owners());
        expectedOwners.addAll(operation.desired().owners());
        if (operation.kind() != CompanyAssetOperation.Kind.SYNC
                && !expectedOwners.containsAll(region.owners().keySet()))
            throw new IllegalStateException("Unmanaged WorldGuard owners require administrator review before ownership transfer");
        // Holds the staged account changes that go into the same commit as the title.
        Map<EconomicOwner, Account> accounts = new HashMap<>();
        // A rental needs a vacant estate and the tenant's active hold for exactly the rent; the
        // exact arithmetic throws on overflow instead of wrapping.
        if (operation.kind() == CompanyAssetOperation.Kind.RENT) {
            EconomicOwner tenant = EconomicOwner.player(operation.actor());
            Reservation reservation = ledger.reservation(operation.id());
            if (current.tenant() != null || reservation == null || !reservation.active()
                    || !reservation.economicOwner().equals(tenant) || reservation.amount() != operation.amount())
                throw new IllegalStateException("Rental hold or vacancy changed");
            accounts.put(tenant, ledger.account(tenant).balance(Math.subtractExact(ledger.account(tenant).balance(), operation.amount())));
            // Rent goes into the company's pending income, not its balance; closing later folds
            // pending income into the balance.
            accounts.put(company, ledger.account(company).pending(Math.addExact(ledger.account(company).pendingIncome(), operation.amount())));
        }
        // For example, a price of 1000 moves a company balance from 5000 to 4000 and raises the
        // state's balance by 1000, backed by the hold made in prepare().
        if (operation.kind() == CompanyAssetOperation.Kind.BUY && operation.amount() > 0L) {
            Reservation reservation = ledger.reservation(operation.id());
            if (reservation == null || !reservation.active() || !reservation.economicOwner().equals(company) || reservation.amount() != operation.amount())
                throw new IllegalStateException("Company purchase hold is missing");
            accounts.put(company, ledger.account(company).balance(Math.subtractExact(ledger.account(company).balance(), operation.amount())));
            accounts.put(EconomicOwner.STATE, ledger.account(EconomicOwner.STATE)
                .balance(Math.addExact(ledger.account(EconomicOwner.STATE).balance(), operation.amount())));
        } else if (operation.kind() == CompanyAssetOperation.Kind.SELL && operation.amount() > 0L) {
            accounts.put(company, ledger.account(company).balance(Math.addExact(ledger.account(company).balance(), operation.amount())));
            // The refund credits the company's balance, and the treasury stages the matching
            // negative amount on the state side.
            StateTreasury.stage(ledger, accounts, Math.negateExact(operation.amount()));
        }
        // Deltas go from previous to desired access; for example, previous owners {A} with desired
        // {} give ownerRemoves {A} and no adds.
        java.util.Set<UUID> ownerAdds = difference(operation.desired().owners(), operation.previous().owners());
        java.util.Set<UUID> ownerRemoves = difference(operation.previous().owners(), operation.desired().owners());
        java.util.Set<UUID> memberAdds = difference(operation.desired().members(), operation.previous().members());
        java.util.Set<UUID> memberRemoves = difference(operation.previous().members(), operation.desired().members());
        // A current tenant always keeps region membership.
        if (current.tenant() != null) { memberRemoves.remove(current.tenant()); memberAdds.add(current.tenant()); }
        // The new tenant is always added as a member, even though previous and desired access are
        // the same.
        if (operation.kind() == CompanyAssetOperation.Kind.RENT) memberAdds.add(operation.actor());
        // The estate stores its dimension as a resource location string, which is resolved to a
        // loaded level.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.parse(current.dimension())));
        if (level == null) throw new IllegalStateException("Property dimension unavailable");
        // The region changes before the ledger commit; if a later step throws, a retry recomputes
        // the same deltas from the stored operation.
        PropertyIntegrations.get().updateDomains(level, current.region(), ownerAdds, ownerRemoves, memberAdds, memberRemoves);
        // Re-read the region to confirm the access changes were applied before committing.
        PropertyIntegration.Region verified = properties.region(current);
        // Requires every desired owner and member to be present and every removed one to be gone;
        // extra entries outside these sets are not checked.
        if (!verified.owners().keySet().containsAll(operation.desired().owners())
                || !verified.residents().keySet().containsAll(operation.desired().members())
                || !java.util.Collections.disjoint(verified.owners().keySet(), ownerRemoves)
                || !java.util.Collections.disjoint(verified.residents().keySet(), memberRemoves))
            throw new IllegalStateException("WorldGuard did not apply the requested Company access deltas");

        // Removing the operation, the access record, the title change, the credit and the audit
        // all go into one commit, so the operation stays stored until everything else lands.
        CompanyBook.Editor edit = ledger.companies().edit();
        edit.operations.remove(property);
        java.util.Map<String, Estate> propertyUpdate = new HashMap<>();
        // BUY, SYNC and RENT leave the company holding the property, so the desired access is
        // recorded; SELL, TRANSFER and RETURN_TO_STATE drop the record.
        if (operation.kind() == CompanyAssetOperation.Kind.BUY
                || operation.kind() == CompanyAssetOperation.Kind.SYNC
                || operation.kind() == CompanyAssetOperation.Kind.RENT)
            edit.access.put(property, operation.desired());
        else edit.access.remove(property);
        if (operation.kind() == CompanyAssetOperation.Kind.RENT) {
            propertyUpdate.put(property, current.tenant(operation.actor()));
            // The rent is buffered as a taxable credit, which close() later sums for income tax.
            edit.credit(operation.company(), new CompanyCredit(EconomicOwner.player(operation.actor()), "Rent", property, operation.amount(), true));
        } else if (operation.kind() != CompanyAssetOperation.Kind.SYNC) {
            // The title moves to the target; a purchase commits the estate locked, and estates
            // going back to the state are unlocked and marked as building.
            Estate updated = current.ownership(operation.target());
            if (operation.kind() == CompanyAssetOperation.Kind.BUY) updated = updated.locked(true);
            if (operation.kind() == CompanyAssetOperation.Kind.SELL || operation.kind() == CompanyAssetOperation.Kind.RETURN_TO_STATE)
                updated = updated.locked(false).building(true);
            propertyUpdate.put(property, updated);
        }
        // Money direction for audit and capture: SELL goes from the state to the company, RENT
        // from the tenant to the company, BUY from the company to the state, and the other kinds
        // from the company to the target.
        EconomicOwner from = operation.kind() == CompanyAssetOperation.Kind.SELL
            ? EconomicOwner.STATE : operation.kind() == CompanyAssetOperation.Kind.RENT ? EconomicOwner.player(operation.actor()) : company;
        EconomicOwner to = operation.kind() == CompanyAssetOperation.Kind.BUY
            ? EconomicOwner.STATE : operation.kind() == CompanyAssetOperation.Kind.SELL || operation.kind() == CompanyAssetOperation.Kind.RENT ? company : operation.target();
        edit.audit(new CompanyAudit(operation.id(), System.currentTimeMillis(), operation.actor(), company, from, to,
            "COMPANY_PROPERTY_" + operation.kind(), operation.amount(), property));
        UUID commitReference = EconomyService.stableReference("company-asset-commit", operation.id().toString());
        boolean committedNow;
        // Paid BUY and RENT capture the hold reserved from the payer; every other case commits
        // without a hold.
        if (operation.kind() == CompanyAssetOperation.Kind.BUY || operation.kind() == CompanyAssetOperation.Kind.RENT) {
            committedNow = operation.amount() <= 0L ? ledger.commitOwners(commitReference, "company-asset-commit|" + operation.fingerprint(), accounts, List.of(), edit.build(), propertyUpdate)
                : ledger.captureOwned(commitReference, "company-asset-commit|" + operation.fingerprint(), operation.id(), from, operation.amount(), accounts, List.of(), edit.build(), propertyUpdate);
        } else committedNow = ledger.commitOwners(commitReference, "company-asset-commit|" + operation.fingerprint(), accounts, List.of(), edit.build(), propertyUpdate);
        // The ownership event is raised only when this call committed and the owner actually
        // changed, which leaves out RENT and SYNC.
        if (committedNow) {
            if (propertyUpdate.containsKey(property) && !current.economicOwner().equals(propertyUpdate.get(property).economicOwner()))
                ledger.notifyAfterCommit(new PropertyOwnershipChangedEvent(operation.actor(), commitReference, property, current.economicOwner(), propertyUpdate.get(property).economicOwner()));
        }
        // After the commit, an ACTIVE company picks up membership changes that waited on this
        // property, and a CLOSING company re-prepares its remaining estates, re-queues all
        // operations and tries to finish.
        Company currentCompany = ledger.companies().company(operation.company());
        if (currentCompany.status() == Company.Status.ACTIVE) refreshAccess(property);
        if (currentCompany.status() == Company.Status.CLOSING) { prepareClosureAssets(currentCompany); ledger.companies().operations().keySet().forEach(this::enqueue); finishClosure(operation.company()); }
    }

    /**
     * Closing requires the close capability, no marketplace listings, no debt, no bank loans, no
     * reserved funds and no pending operations for this company.
     */
    public void close(ActionContext c, CompanyConfig config) {
        Company company = company(c, CompanyPermissionService.Capability.CLOSE); EconomicOwner companyOwner = c.owner();
        if (!ledger.market().owned(companyOwner).isEmpty()) throw new IllegalArgumentException("Remove the company's marketplace listings before closing.");
        CompanyService.get(server).requireDebtFree(companyOwner);
        if (!ledger.bankLoans().forBorrower(companyOwner).isEmpty()) throw new IllegalArgumentException("Repay the company bank loans before closing.");
        if (ledger.reserved(companyOwner) != 0L || ledger.companies().operations().values().stream().anyMatch(operation -> operation.company().equals(company.id()))) throw new IllegalArgumentException("Finish pending purchases and property changes before closing.");
        // Contracts where the company is payer or recipient are removed in the same commit that
        // marks it CLOSING.
        CompanyBook.Editor edit = ledger.companies().edit(); edit.contracts.values().removeIf(contract -> contract.payer().equals(companyOwner) || contract.recipient().equals(companyOwner));
        edit.companies.put(company.id(), company.status(Company.Status.CLOSING));
        for (Estate estate : ledger.estatesOwned(companyOwner)) {
            // Any locked estate makes close throw before anything is committed.
            properties.requireUnlocked(estate.key());
            // Ids derived from the closing operation and the estate key give every estate a
            // distinct, repeatable return-to-state operation.
            CompanyAccess previous = requireAccess(estate); UUID operation = EconomyService.stableReference("company-close-property", c.operation() + ":" + estate.key());
            edit.operations.put(estate.key(), new CompanyAssetOperation(operation, c.actor(), company.id(), estate.key(), CompanyAssetOperation.Kind.RETURN_TO_STATE, EconomicOwner.STATE, 0L, System.currentTimeMillis(), previous, CompanyAccess.empty(company.id())));
        }
        // Only buffered credits marked taxable count; for example, two rent credits of 300 and 200
        // give taxable 500, and the tax is config.incomeTax(500).
        long taxable = 0L; for (CompanyCredit credit : ledger.companies().buffer(company.id()).values()) if (credit.taxable()) taxable = Math.addExact(taxable, credit.amount());
        Account current = ledger.account(companyOwner); long tax = config.incomeTax(taxable);
        // Pending income is folded into the balance and the tax is subtracted; for example,
        // balance 1000, pending 500 and tax 50 give balance 1450 and pending 0.
        Account cleared = current.pending(0L).balance(Math.subtractExact(Math.addExact(current.balance(), current.pendingIncome()), tax));
        edit.buffers.remove(company.id()); edit.audit(CompanyAudit.of(c, companyOwner, EconomicOwner.STATE, "COMPANY_CLOSING", tax, ""));
        Map<EconomicOwner, Account> accounts = new HashMap<>(); accounts.put(companyOwner, cleared);
        if (tax > 0L) accounts.put(EconomicOwner.STATE, ledger.account(EconomicOwner.STATE).balance(Math.addExact(ledger.account(EconomicOwner.STATE).balance(), tax)));
        ledger.commitOwners(c.operation(), "company-close|" + company.id() + "|" + c.actor(), accounts, List.of(), edit.build(), Map.of());
        // recover() queues the new operations and finishes closure immediately when the company
        // owns no estates.
        FinancialPersistence.save(server); recover(); FinancialPersistence.save(server);
    }

    /**
     * Returns silently while the company is not CLOSING, still owns estates or still has
     * operations; reserved funds at that point make it throw.
     */
    private void finishClosure(UUID companyId) {
        Company company = ledger.companies().company(companyId); EconomicOwner companyOwner = EconomicOwner.company(companyId);
        if (company == null || company.status() != Company.Status.CLOSING || !ledger.estatesOwned(companyOwner).isEmpty() || ledger.companies().operations().values().stream().anyMatch(operation -> operation.company().equals(companyId))) return;
        Account current = ledger.account(companyOwner); if (ledger.reserved(companyOwner) != 0L) throw new IllegalStateException("Company closure has unresolved funds");
        // Remaining funds go to the CEO, or to the state when a bankruptcy is recorded.
        EconomicOwner recipient = company.bankruptcy() == null ? EconomicOwner.player(company.ceo()) : EconomicOwner.STATE;
        // The payout is never negative; for example, balance -200 with pending 50 gives remaining
        // -150 and payout 0.
        Account principal = ledger.account(recipient); long remaining = Math.addExact(current.balance(), current.pendingIncome()); long payout = Math.max(0L, remaining);
        CompanyBook.Editor edit = ledger.companies().edit(); edit.companies.put(companyId, company.status(Company.Status.CLOSED)); edit.buffers.remove(companyId);
        // The company account is set to zero pending and zero balance in the same commit that
        // marks it CLOSED.
        UUID operation = EconomyService.stableReference("company-close-final", companyId.toString()); edit.audit(new CompanyAudit(operation, System.currentTimeMillis(), company.ceo(), companyOwner, companyOwner, recipient, "COMPANY_CLOSED", payout, "")); Map<EconomicOwner, Account> accounts = new HashMap<>(); accounts.put(companyOwner, current.pending(0L).balance(0L)); accounts.put(recipient, principal.balance(Math.addExact(principal.balance(), payout)));
        // Under bankruptcy, a negative remainder is audited as a write-off of its positive value
        // (150 in the example above) and staged against the treasury.
        if (company.bankruptcy() != null && remaining < 0L) { edit.audit(new CompanyAudit(operation, System.currentTimeMillis(), null, companyOwner, companyOwner, EconomicOwner.STATE, "COMPANY_DEBT_WRITEOFF", Math.negateExact(remaining), "")); StateTreasury.stage(ledger, accounts, remaining); }
        // The closed event is raised only when this call's commit returns true.
        if (ledger.commitOwners(operation, "company-close-final|" + companyId, accounts, List.of(), edit.build(), Map.of())) ledger.notifyAfterCommit(new CompanyChangedEvent(null, operation, company, company.status(Company.Status.CLOSED)));
    }
}
