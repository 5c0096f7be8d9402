/*
 * Handles player estate actions: lookup, operator pricing and registration, buying from and
 * selling back to the state, renting, unrenting, eviction, locking, building toggles, rent
 * changes, transfers and guest access. Mutating methods generally check permission and the
 * property lock first, then change region ownership or residency through PropertyService, then
 * move money through EconomyService, and last store the updated estate in the EconomyLedger.
 * Company-owned estates go through company permissions, CompanyAssetService or updateLandlord,
 * which adds an audit entry and commits through the ledger; private estates are stored directly.
 */
package de.norvovex.kuronomics.estate;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyAccess;
import de.norvovex.kuronomics.company.CompanyAssetService;
import de.norvovex.kuronomics.company.CompanyAudit;
import de.norvovex.kuronomics.company.CompanyBook;
import de.norvovex.kuronomics.company.CompanyPermissionService;
import de.norvovex.kuronomics.company.CompanyService;
import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.RecurringPayment;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.util.ModText;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class EstateService {
    private final MinecraftServer server;
    private final EconomyLedger ledger;
    private final PropertyService properties;

    public EstateService(MinecraftServer server) {
        this.server = server;
        this.ledger = EconomyLedger.get(server);
        this.properties = new PropertyService(server);
    }

    public Estate find(ServerPlayer player, String name) {
        // A null name means the property at the player's position. Because && binds tighter than
        // ||, an estate matches on an exact key, or on the same dimension plus a case-insensitive
        // region name.
        String region = name == null ? properties.propertyAt(player) : name;
        return ledger.estates().stream().filter(e -> e.key().equals(region)
                || e.dimension().equals(player.level().dimension().location().toString())
                && e.region().equalsIgnoreCase(region)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("This zone is not registered as an estate."));
    }

    /**
     * Lists only estates the player rents, acts as landlord for, or can reach with permission
     * level 2, then matches the name by key, by region ignoring case, or by a slug of the region.
     * For example, "Main Street 5" becomes "main_street_5". A null name uses find instead.
     */
    public Estate rented(ServerPlayer player, String name) {
        if (name == null) return find(player, null);
        List<Estate> matches = ledger.estates().stream()
                .filter(e -> player.getUUID().equals(e.tenant()) || isLandlord(player, e)
                        || player.hasPermissions(2))
                .filter(e -> e.key().equals(name) || e.region().equalsIgnoreCase(name)
                        || e.region().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_")
                        .equals(name.toLowerCase(Locale.ROOT))).toList();
        // Exactly one match is required, so a short name shared by rentals in two dimensions must
        // be given as the full key.
        if (matches.size() != 1) throw new IllegalArgumentException(matches.isEmpty()
                ? "No accessible rental matches that estate." : "Several rentals match; use the full estate key.");
        return matches.getFirst();
    }

    public void requireOwner(ServerPlayer player, Estate e) {
        // Company estates need the LANDLORD capability in the owning company, followed by
        // PropertyService's ownership-state check.
        if (e.economicOwner().isCompany()) {
            CompanyPermissionService.require(CompanyService.get(server).require(e.economicOwner().id()),
                    player.getUUID(), CompanyPermissionService.Capability.LANDLORD);
            properties.requireOwnershipState(e);
            return;
        }
        // A private owner must be both the estate's recorded owner and an owner of the region, so
        // the two records have to agree.
        if (!player.getUUID().equals(e.owner()) || !properties.isOwner(e, player.getUUID()))
            throw new IllegalArgumentException("You don't own that estate.");
    }

    /**
     * Non-throwing form of the landlord test used in filters. A company that is no longer in the
     * book gives false instead of an error.
     */
    public boolean isLandlord(ServerPlayer player, Estate e) {
        if (!e.economicOwner().isCompany()) return player.getUUID().equals(e.owner());
        Company c = ledger.companies().company(e.economicOwner().id());
        return c != null && CompanyPermissionService.allowed(c, player.getUUID(),
                CompanyPermissionService.Capability.LANDLORD);
    }

    /**
     * Private estates are simply stored. For company estates the change is committed together with
     * a zero-amount audit entry under a fresh operation id, with the new estate keyed by the old
     * key.
     */
    private void updateLandlord(ServerPlayer actor, Estate old, Estate updated, String reason) {
        if (!old.economicOwner().isCompany()) { ledger.estate(updated); return; }
        ActionContext context = new ActionContext(actor.getUUID(), old.economicOwner(), java.util.UUID.randomUUID());
        CompanyBook.Editor edit = ledger.companies().edit();
        edit.audit(CompanyAudit.of(context, context.owner(), context.owner(), reason, 0L, old.key()));
        ledger.commitOwners(context.operation(), reason + "|" + old.key() + "|" + context.actor(), java.util.Map.of(),
                java.util.List.of(), edit.build(), java.util.Map.of(old.key(), updated));
    }

    public enum SuggestionUse { INFO, OWNER_INFO, OWNER, BUILDING, BUY, RENT, UNRENT, REMOVE }

    /** Checks whether the estate should be offered as a suggestion for the given use. */
    public boolean canSuggest(ServerPlayer player, Estate e, SuggestionUse use) {
        // INFO is always offered. Every other use runs the real checks inside the try, and any
        // IllegalArgumentException or IllegalStateException they throw makes the answer false.
        if (use == SuggestionUse.INFO) return true;
        try {
            // OWNER_INFO is decided before the lock check, so it is still offered while the
            // property is locked.
            if (use == SuggestionUse.OWNER_INFO) { requireOwner(player, e); return true; }
            properties.requireUnlocked(e.key());
            switch (use) {
                case OWNER -> { requireOwner(player, e); return true; }
                case BUILDING -> {
                    // Company estates need landlord rights. An unowned estate is open to
                    // operators, provided properties.region does not throw. Anyone else must be
                    // among the region owners.
                    if (e.economicOwner().isCompany() || e.owner() == null && player.hasPermissions(2)) {
                        if (e.economicOwner().isCompany()) requireOwner(player, e); else properties.region(e);
                        return true;
                    }
                    return properties.owners(e).containsKey(player.getUUID());
                }
                case BUY, RENT -> {
                    // A current tenant hides both uses. So do residents of a private estate.
                    if (e.tenant() != null || !e.economicOwner().isCompany()
                            && !properties.residents(e).isEmpty()) return false;
                    if (use == SuggestionUse.BUY) {
                        // Buying is offered only for state-owned estates with no region owners.
                        // Renting is offered only when the estate is unlocked, has a non-zero rent
                        // and is not the player's own.
                        if (!e.economicOwner().equals(EconomicOwner.STATE) || !properties.owners(e).isEmpty())
                            return false;
                    } else if (e.locked() || e.rent() == 0L || player.getUUID().equals(e.owner()))
                        return false;
                    else properties.requireOwnershipState(e);
                    EconomyService economy = new EconomyService(ledger);
                    economy.requireActive(player.getUUID());
                    // Compares against the available balance. For example, a price of 500 with 499
                    // available gives false.
                    return economy.getAvailableBalance(player.getUUID()) >= (use == SuggestionUse.BUY ? e.price() : e.rent());
                }
                case UNRENT -> {
                    // Needs a tenant, and the player must be that tenant, the landlord or an
                    // operator.
                    if (e.tenant() == null || !(player.getUUID().equals(e.tenant()) || isLandlord(player, e)
                            || player.hasPermissions(2))) return false;
                    properties.region(e);
                    return true;
                }
                case REMOVE -> {
                    // Only operators, and never for company estates.
                    if (!player.hasPermissions(2) || e.economicOwner().isCompany()) return false;
                    properties.region(e);
                    return true;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException unavailable) {
            return false;
        }
        return false;
    }

    /**
     * An operator-only command that registers the region under the player as an estate, or
     * reprices an existing one. Keys take the form dimension + "|" + region name.
     */
    public void price(ServerPlayer player, long price, Long rent) {
        if (!player.hasPermissions(2)) throw new IllegalArgumentException("Operator permission required");
        if (price < 0 || rent != null && rent < 0) throw new IllegalArgumentException("Negative estate price");
        String name = properties.propertyAt(player);
        String dim = player.level().dimension().location().toString();
        Estate old = ledger.estateByKey(dim + "|" + name);
        // Falls back to a case-insensitive region match in the same dimension when the exact key
        // is not found.
        if (old == null) old = ledger.estates().stream().filter(e -> e.dimension().equals(dim)
                && e.region().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (old == null) {
            Map<UUID, String> owners = properties.registrationOwners(player, name);
            if (owners.size() > 1)
                throw new IllegalArgumentException("Estate must have at most one owner");
            // A new estate takes the region's single owner, if it has one. A null rent becomes 0
            // here, while for an existing estate a null rent keeps the old value: a stored rent of
            // 50 stays 50.
            old = new Estate(dim, name, price, rent == null ? 0 : rent,
                    owners.isEmpty() ? null : owners.keySet().iterator().next(), null, false);
        } else properties.requireUnlocked(old.key());
        ledger.estate(properties.registerRegion(old, name).prices(price, rent == null ? old.rent() : rent));
        FinancialPersistence.save(server);
    }

    public void buy(ServerPlayer player, Estate e) {
        properties.requireUnlocked(e.key());
        if (!e.economicOwner().equals(EconomicOwner.STATE) || e.tenant() != null
                || !properties.owners(e).isEmpty() || !properties.residents(e).isEmpty())
            throw new IllegalArgumentException("Estate already has owners or residents");
        EconomyService economy = new EconomyService(ledger);
        economy.requireActive(player.getUUID());
        if (economy.getAvailableBalance(player.getUUID()) < e.price())
            throw new IllegalArgumentException("Insufficient funds");
        // The sum is discarded. addExact throws ArithmeticException if the treasury would
        // overflow, which stops the purchase before ownership changes.
        Math.addExact(StateTreasury.balance(ledger), e.price());
        // Region ownership is set before the charge. If collectState reports failure, the method
        // returns before the estate record is updated.
        properties.setOwner(e, player.getUUID(), false);
        var reference = UUID.randomUUID();
        if (e.price() > 0 && !economy.collectState(player.getUUID(), e.price(), reference,
                "estate purchase " + e.key())) return;
        // A bought estate is stored with the buyer as owner and locked set to true.
        ledger.estate(e.owner(player.getUUID()).locked(true));
        // The same reference ties the mailbox receipt to the payment. Free purchases send no
        // receipt.
        if (e.price() > 0) {
            new MailboxService(server).payment(reference, player.getUUID(), null, e.price(),
                    economy.getBalance(player.getUUID()), null, "Estate purchase: " + e.region());
        }
    }

    public void sell(ServerPlayer player, Estate e) {
        if (e.economicOwner().isCompany()) throw new IllegalArgumentException("Use /company estate sell for Company property");
        requireOwner(player, e);
        properties.requireUnlocked(e.key());
        EconomyService economy = new EconomyService(ledger);
        // The refund is half the price, rounded down by integer division: 999 refunds 499.
        long refund = e.price() / 2;
        // The result is discarded; subtractExact only guards against overflow before anything
        // changes.
        Math.subtractExact(StateTreasury.balance(ledger), refund);
        properties.setOwner(e, null, true);
        removeRentContracts(e);
        ledger.clearEviction(e.key());
        var reference = UUID.randomUUID();
        if (refund > 0 && !economy.payFromState(player.getUUID(), refund, reference,
                "estate sale " + e.key())) return;
        // The estate goes back to the state with no tenant or owner, unlocked, and with building
        // allowed.
        ledger.estate(e.tenant(null).owner(null).locked(false).building(true));
        if (refund > 0) {
            new MailboxService(server).payment(reference, null, player.getUUID(), refund, 0,
                    economy.getBalance(player.getUUID()), "Estate sale: " + e.region());
        }
    }

    /**
     * Operators can remove only private or state estates. This clears region ownership, rent
     * contracts and any pending eviction before deleting the record, and moves no money.
     */
    public void remove(ServerPlayer player, Estate e) {
        if (e.economicOwner().isCompany()) throw new IllegalArgumentException("Sell or close the Company before removing its property");
        if (!player.hasPermissions(2)) throw new IllegalArgumentException("Operator permission required");
        properties.requireUnlocked(e.key());
        properties.setOwner(e, null, true);
        removeRentContracts(e);
        ledger.clearEviction(e.key());
        ledger.removeEstate(e.key());
    }

    public void rent(ServerPlayer player, Estate e) {
        // Company estates are rented out entirely by CompanyAssetService.
        if (e.economicOwner().isCompany()) { CompanyAssetService.get(server).rentToPlayer(player.getUUID(), e); return; }
        properties.requireUnlocked(e.key());
        properties.requireOwnershipState(e);
        if (e.locked() || e.rent() == 0 || e.tenant() != null
                || !e.economicOwner().isCompany()
                && !properties.residents(e).isEmpty())
            throw new IllegalArgumentException("This estate is not available for rent");
        if (player.getUUID().equals(e.owner())) throw new IllegalArgumentException("You cannot rent your own estate");
        EconomyService economy = new EconomyService(ledger);
        economy.requireActive(player.getUUID());
        if (economy.getAvailableBalance(player.getUUID()) < e.rent())
            throw new IllegalArgumentException("Insufficient funds");
        // With no owner the rent goes to the state, so the treasury overflow check applies.
        // Otherwise the rent is transferred to the owner.
        if (e.owner() == null) Math.addExact(StateTreasury.balance(ledger), e.rent());
        // Residency is granted before payment. If the payment call reports failure, the method
        // returns before the tenant is recorded.
        properties.setResident(e, player.getUUID(), true);
        var reference = UUID.randomUUID();
        if (e.owner() == null) {
            if (!economy.collectState(player.getUUID(), e.rent(), reference, "state rent " + e.key())) return;
        } else if (!economy.transfer(player.getUUID(), e.owner(), e.rent(), false, true,
                "Rent " + e.region() + " from " + player.getUUID(), reference)) return;
        ledger.estate(e.tenant(player.getUUID()));
        new MailboxService(server).payment(reference, player.getUUID(), e.owner(), e.rent(), economy.getBalance(player.getUUID()), null, "Rent: " + e.region());
    }

    public void unrent(ServerPlayer player, Estate e) {
        properties.requireUnlocked(e.key());
        // Permission is checked before whether the estate is rented, so outsiders get the
        // permission error either way.
        if (!player.getUUID().equals(e.tenant()) && !isLandlord(player, e) && !player.hasPermissions(2))
            throw new IllegalArgumentException("You are not the tenant or owner");
        if (e.tenant() == null) throw new IllegalArgumentException("Estate is not rented");
        evict(e);
        if (e.economicOwner().isCompany())
            updateLandlord(player, e, ledger.estateByKey(e.key()), "LANDLORD_UNRENT");
    }

    public void evict(Estate e) {
        // No tenant means nothing to do.
        if (e.tenant() == null) return;
        properties.requireUnlocked(e.key());
        CompanyAccess shared = ledger.companies().access().get(e.key());
        // A tenant who is also a member of the company's shared access for this key keeps
        // residency.
        if (shared == null || !shared.members().contains(e.tenant()))
            properties.setResident(e, e.tenant(), false);
        removeRentContracts(e);
        ledger.estate(e.tenant(null));
        ledger.clearEviction(e.key());
    }

    private void removeRentContracts(Estate e) {
        // Removes contracts named either by the key or by a slug form. For example, dimension
        // "minecraft:overworld" with region "Main St" gives "Rent:minecraft_overworld__main_st".
        String legacy = e.dimension().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_") + "__"
                + e.region().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        for (RecurringPayment c : ledger.contracts()) if (c.name().equals("Rent:" + legacy) || c.name().equals("Rent:" + e.key()))
            ledger.removeContract(c);
    }

    public void lock(ServerPlayer player, Estate e, boolean value) {
        requireOwner(player, e);
        properties.requireUnlocked(e.key());
        updateLandlord(player, e, e.locked(value), "LANDLORD_LOCK");
        FinancialPersistence.save(server);
    }

    public void building(ServerPlayer player, Estate estate, boolean allow) {
        // Company estates need landlord rights. Unowned estates are open to operators. Private
        // estates accept any region owner, which is wider than requireOwner.
        if (estate.economicOwner().isCompany()) requireOwner(player, estate);
        else if (estate.owner() == null && player.hasPermissions(2)) properties.region(estate);
        else if (!properties.owners(estate).containsKey(player.getUUID()))
            throw new IllegalArgumentException("You don't own that estate.");
        properties.requireUnlocked(estate.key());
        updateLandlord(player, estate, estate.building(allow), "LANDLORD_BUILDING");
        FinancialPersistence.save(server);
    }

    public void rentPrice(ServerPlayer player, Estate e, long value) {
        requireOwner(player, e);
        properties.requireUnlocked(e.key());
        // Zero is allowed, and canSuggest and rent treat a zero rent as not for rent.
        if (value < 0) throw new IllegalArgumentException("Negative rent");
        updateLandlord(player, e, e.prices(e.price(), value), "LANDLORD_RENT");
        FinancialPersistence.save(server);
    }

    public void transfer(ServerPlayer player, Estate e, ServerPlayer target) {
        if (e.economicOwner().isCompany()) {
            CompanyAssetService.get(server).transfer(new ActionContext(player.getUUID(), e.economicOwner(),
                    UUID.randomUUID()), e, target.getUUID());
            return;
        }
        requireOwner(player, e);
        properties.requireUnlocked(e.key());
        // Compares player objects by reference, not by UUID.
        if (player == target) throw new IllegalArgumentException("You already own this estate");
        properties.setOwner(e, target.getUUID(), false);
        removeRentContracts(e);
        ledger.estate(e.owner(target.getUUID()));
        // Any pending eviction is cleared when the new owner was the tenant. The tenant field
        // itself is kept.
        if (target.getUUID().equals(e.tenant())) ledger.clearEviction(e.key());
        FinancialPersistence.save(server);
        target.sendSystemMessage(ModText.estate("§e§l" + player.getGameProfile().getName()
                + " §7transferred §b§l" + e.region() + " §7to you."));
    }

    public void member(ServerPlayer player, Estate e, ServerPlayer target, boolean add) {
        requireOwner(player, e);
        properties.requireUnlocked(e.key());
        // For company estates, targets already in the company's access owners or members are
        // refused.
        if (e.economicOwner().isCompany() && ledger.companies().access().get(e.key())
                .owners().contains(target.getUUID())
                || e.economicOwner().isCompany() && ledger.companies().access().get(e.key())
                .members().contains(target.getUUID())) {
            throw new IllegalArgumentException("Company access is managed through Company ranks");
        }
        if (target.getUUID().equals(e.owner()) || target.getUUID().equals(e.tenant())) {
            throw new IllegalArgumentException("Owners and renters already have access; use /unrent to end a rental.");
        }
        // A resident target loses residency before the guest change, whether access is being added
        // or removed.
        if (properties.residents(e).containsKey(target.getUUID()))
            properties.setResident(e, target.getUUID(), false);
        updateLandlord(player, e, e.guest(target.getUUID(), add), "LANDLORD_GUEST");
        FinancialPersistence.save(server);
        target.sendSystemMessage(ModText.estate(
                "You were " + (add ? "granted interaction-only access to " : "removed from interaction-only access to ")
                + "§b§l" + e.region() + " §7by §e§l" + player.getGameProfile().getName() + "§7."));
    }
}
