/*
 * Keeps the ledger's estates consistent with the regions reported by the property integration, and
 * guards properties while an auction or marketplace listing holds them. Most public methods first
 * check that they run on the server thread. Ownership checks go through region(), which rejects an
 * estate unless it is registered, its saved binding still matches and its owner and resident
 * entries are UUIDs. A lock in the shared lock store ties a property to one auction or listing and
 * one seller. Transfers record the buyer on that lock and save before rewriting region owners,
 * then update the ledger and drop the lock, so a repeated call can resume where an earlier one
 * stopped.
 */
package de.norvovex.kuronomics.estate;

import de.norvovex.kuronomics.company.CompanyAccess;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.integration.PropertyIntegration;
import de.norvovex.kuronomics.integration.PropertyIntegration.Region;
import de.norvovex.kuronomics.integration.PropertyIntegrations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PropertyService {
  /**
   * Result of marketplaceTransferStatus: READY when the seller still holds the property under the
   * listing's lock, TRANSFERRED when the buyer already owns it, INVALID when the listing or
   * property no longer matches, and UNAVAILABLE when the integration is missing, the estate is
   * unregistered, or the region check throws an IllegalStateException.
   */
  public enum MarketplaceTransferStatus {
    READY,
    TRANSFERRED,
    INVALID,
    UNAVAILABLE
  }

  /**
   * displayName here is the estate's saved region name, not the name read from the live region.
   */
  public record AuctionableProperty(String id, String displayName, String dimension) {}
  public record PropertyDetails(String id, String displayName, String dimension, long width, long length) {
    public PropertyDetails {
      // Rejects blank text and sizes of zero or less, so every instance describes a named region
      // with real size; for example, bounds with width 0 throw here, and getMarketableProperties
      // then skips that estate.
      if (id == null || id.isBlank() || displayName == null || displayName.isBlank() || dimension == null || dimension.isBlank() || width <= 0 || length <= 0) {
        throw new IllegalArgumentException("Invalid property details");
      }
    }
  }

  private final MinecraftServer server;
  private final EconomyLedger ledger;
  private final PropertyLockStore locks;
  private final PropertyIntegration integration;

  public PropertyService(MinecraftServer server) {
    this.server = Objects.requireNonNull(server);
    // The thread check runs before the ledger and lock store are looked up. The integration is
    // fetched once, and its availability is asked again on each call.
    checkThread();
    this.ledger = EconomyLedger.get(server);
    this.locks = PropertyLockStore.get(server);
    this.integration = PropertyIntegrations.get();
  }

  public boolean integrationAvailable() {
    return integration.available();
  }

  public void requireIntegration() {
    // Callers such as rentUsable and isValidOwner catch this IllegalStateException and answer
    // false, while marketplaceTransferStatus maps this exception type to UNAVAILABLE rather than
    // INVALID.
    if (!integration.available()) throw new IllegalStateException("WorldGuard is not installed or unavailable");
  }

  /**
   * Checks in a fixed order: an unregistered estate (empty binding) fails with
   * IllegalStateException; otherwise the region is looked up by its saved name in the estate's
   * dimension, UUID domains are required, and a binding that differs from the saved one fails with
   * IllegalArgumentException. owners, residents and isOwner all pass through here, so they inherit
   * these guards.
   */
  public Region region(Estate estate) {
    checkThread();
    requireIntegration();
    if (estate.regionBinding().isEmpty()) {
      throw new IllegalStateException("This estate needs registration by an administrator standing inside its WorldGuard region using /estate setprice before it can be used.");
    }
    Region region = integration.require(level(estate), estate.region());
    requireUuidDomains(region);
    if (!estate.regionBinding().equals(region.binding())) {
      throw new IllegalArgumentException("Property geometry or region identity changed; administrator review is required.");
    }
    return region;
  }

  public boolean awaitingRegistration(String propertyId) {
    Estate estate = ledger.estateByKey(propertyId);
    // An unknown key answers false, not true. This method neither checks the thread nor asks the
    // integration.
    return estate != null && estate.regionBinding().isEmpty();
  }

  /**
   * Looks up the region by id in the player's current level and checks only UUID domains, with no
   * estate binding to compare against.
   */
  public Map<UUID, String> registrationOwners(ServerPlayer player, String regionId) {
    checkThread(); requireIntegration();
    Region region = integration.require(player.serverLevel(), regionId);
    requireUuidDomains(region);
    return region.owners();
  }

  private static void requireUuidDomains(Region region) {
    if (!region.uuidDomains()) {
      throw new IllegalArgumentException("Estate owners and residents must use player UUIDs; ask an administrator to convert named/group entries.");
    }
  }

  /**
   * For a company estate, the company access record for this key must exist and name the same
   * company, and all of its owners must be among the region owners; extra region owners are
   * allowed. For any other estate, the region owners must be exactly the saved owner, or empty
   * when the estate has no owner.
   */
  public void requireOwnershipState(Estate estate) {
    Map<UUID, String> owners = owners(estate);
    if (estate.economicOwner().isCompany()) {
      CompanyAccess managed = ledger.companies().access().get(estate.key());
      if (managed == null || !managed.company().equals(estate.economicOwner().id())
          || !owners.keySet().containsAll(managed.owners())) {
        throw new IllegalArgumentException("Company property access requires recovery or administrator review.");
      }
      return;
    }
    if (!(estate.owner() == null ? owners.isEmpty() : owners.keySet().equals(Set.of(estate.owner())))) {
      throw new IllegalArgumentException("Property ownership changed outside Kuronomy.");
    }
  }

  /**
   * Validates the region and returns a bound copy of the estate; nothing is stored or saved here,
   * so the caller must persist the returned estate.
   */
  public Estate registerRegion(Estate estate, String regionId) {
    checkThread(); requireIntegration();
    Region region = integration.require(level(estate), regionId);
    requireUuidDomains(region);
    if (region.bounds().isEmpty()) throw new IllegalArgumentException("Property has no usable geometry.");
    // Names are compared ignoring case within one dimension, so "Plot1" and "plot1" clash. The
    // estate being registered is excluded, so binding it again to its own region passes.
    if (ledger.estates().stream().anyMatch(e -> !e.key().equals(estate.key())
        && e.dimension().equals(estate.dimension()) && e.region().equalsIgnoreCase(region.name()))) {
      throw new IllegalArgumentException("Region already belongs to another estate.");
    }
    PropertyLockStore.Lock lock = locks.lock(estate.key());
    UUID expectedOwner = estate.owner();
    CompanyAccess managed = ledger.companies().access().get(estate.key());
    // Same ownership rule as requireOwnershipState, but read from the region being registered
    // rather than the saved binding.
    boolean originalOwner = estate.economicOwner().isCompany()
        ? managed != null && region.owners().keySet().containsAll(managed.owners())
        : expectedOwner == null ? region.owners().isEmpty() : region.owners().keySet().equals(Set.of(expectedOwner));
    // Also accepts a region already handed to the buyer recorded on a lock, as happens when a
    // transfer changed region owners but stopped before the ledger step.
    boolean pendingTarget = lock != null && lock.transferTarget() != null
        && region.owners().keySet().equals(Set.of(lock.transferTarget()));
    if (!originalOwner && !pendingTarget) {
      throw new IllegalArgumentException("Region owners do not match the saved estate or its pending transfer.");
    }
    if (estate.tenant() != null && !region.residents().containsKey(estate.tenant())) {
      throw new IllegalArgumentException("The saved tenant is missing from the region members.");
    }
    // Only an estate that is already bound is blocked by a lock; a first registration may go ahead
    // while a lock exists.
    if (!estate.regionBinding().isEmpty() && lock != null) {
      throw new IllegalArgumentException("Cannot register a property during an active transaction.");
    }
    return estate.bound(region.name(), region.binding());
  }

  public boolean rentUsable(Estate estate) {
    try {
      Region region = region(estate);
      // An unfinished company operation makes rent unusable, even when the region is otherwise
      // valid.
      if (ledger.companies().operations().containsKey(estate.key())) return false;
      if (estate.economicOwner().isCompany()) {
        requireOwnershipState(estate);
        return estate.tenant() != null && region.residents().containsKey(estate.tenant());
      }
      // For an estate without a company owner, the tenant must be a region resident and the region
      // owners must equal the saved owner, or be empty when there is none. Any validation
      // exception ends as false.
      return estate.tenant() != null && region.residents().containsKey(estate.tenant())
          && (estate.owner() == null ? region.owners().isEmpty() : region.owners().keySet().equals(Set.of(estate.owner())));
    } catch (IllegalArgumentException | IllegalStateException invalid) {
      return false;
    }
  }

  public String propertyAt(ServerPlayer player) {
    checkThread(); requireIntegration();
    // Returns the name of the region the player stands in, not an estate key; no estate is looked
    // up.
    return integration.at(player).orElseThrow(() -> new IllegalArgumentException("You are not inside an estate zone.")).name();
  }

  public Map<UUID, String> owners(Estate estate) { return region(estate).owners(); }
  public Map<UUID, String> residents(Estate estate) { return region(estate).residents(); }
  /**
   * True only for exactly one region owner: owners {A, B} checked for A give false.
   */
  public boolean isOwner(Estate estate, UUID owner) { return owners(estate).keySet().equals(Set.of(owner)); }
  /**
   * Company estates are refused. region() revalidates the binding before the write, and the saved
   * tenant is passed to replaceOwner only when clearResidents is true, otherwise null.
   */
  public void setOwner(Estate estate, UUID owner, boolean clearResidents) { if (estate.economicOwner().isCompany()) throw new IllegalArgumentException("Company title requires a Company asset operation"); region(estate); integration.replaceOwner(level(estate), estate.region(), owner, clearResidents ? estate.tenant() : null); }
  /**
   * region() runs first so that no resident change reaches a region whose binding has changed.
   */
  public void setResident(Estate estate, UUID player, boolean present) { region(estate); integration.setResident(level(estate), estate.region(), player, present); }

  public List<AuctionableProperty> getAuctionableProperties(UUID owner) {
    checkThread();
    Objects.requireNonNull(owner);
    // With no integration, the answer is an empty list rather than an exception.
    if (!integration.available()) return List.of();
    return ledger.estates().stream()
        .filter(e -> owner.equals(e.owner()) && e.tenant() == null
            && locks.lock(e.key()) == null)
            .filter(e -> isValidOwner(e, owner))
                .map(e -> new AuctionableProperty(e.key(), e.region(), e.dimension()))
        .sorted(Comparator.comparing(AuctionableProperty::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(AuctionableProperty::id)).toList();
  }

  public List<PropertyDetails> getMarketableProperties(UUID owner) {
    checkThread();
    Objects.requireNonNull(owner);
    if (!integration.available()) return List.of();
    List<PropertyDetails> result = new ArrayList<>();
    for (Estate estate : ledger.estates()) {
      // Applies the same ledger and lock filter as the auction list, then requireMarketable, which
      // also demands region bounds.
      if (!owner.equals(estate.owner()) || estate.tenant() != null || locks.lock(estate.key()) != null) continue;
      try {
        result.add(requireMarketable(owner, estate.key()));
      } catch (IllegalArgumentException | IllegalStateException ignored) {
        // Properties that fail validation are skipped; the others are still listed.
      }
    }
    return result.stream().sorted(Comparator.comparing(PropertyDetails::displayName,
            String.CASE_INSENSITIVE_ORDER)
        .thenComparing(PropertyDetails::id)).toList();
  }

  public boolean canAuction(UUID owner, String propertyId) {
    checkThread();
    Estate estate = ledger.estateByKey(propertyId);
    // Boolean form of requireAuctionable: each case where that method would throw gives false
    // here.
    return estate != null && owner.equals(estate.owner()) && estate.tenant() == null
        && locks.lock(propertyId) == null && isValidOwner(estate, owner);
  }

  /**
   * The checks run in a fixed order and the first failure gives the message. The ledger estate is
   * returned unchanged.
   */
  public Estate requireAuctionable(UUID owner, String propertyId) {
    checkThread();
    Estate estate = ledger.estateByKey(Objects.requireNonNull(propertyId));
    requireIntegration();
    if (estate == null) throw new IllegalArgumentException("This property no longer exists.");
    if (!owner.equals(estate.owner())) throw new IllegalArgumentException("You do not own this property.");
    if (estate.tenant() != null) throw new IllegalArgumentException("Rented properties cannot be auctioned.");
    if (locks.lock(propertyId) != null) throw new IllegalArgumentException("This property is already listed or locked.");
    if (!isValidOwner(estate, owner)) {
      throw new IllegalArgumentException("Property ownership could not be verified with WorldGuard.");
    }
    return estate;
  }

  public PropertyDetails requireMarketable(UUID owner, String propertyId) {
    return requireMarketable(owner, propertyId, null);
  }

  /**
   * allowedListingId lets the listing's own marketplace lock pass, so that listing can be checked
   * again. Any other lock, or a marketplace lock with a different id or seller, fails, and so does
   * a call with a null allowedListingId while any lock exists.
   */
  public PropertyDetails requireMarketable(UUID owner, String propertyId, UUID allowedListingId) {
    checkThread();
    Objects.requireNonNull(owner);
    Objects.requireNonNull(propertyId);
    requireIntegration();
    Estate estate = ledger.estateByKey(propertyId);
    if (estate == null) throw new IllegalArgumentException("This property no longer exists.");
    if (!owner.equals(estate.owner())) throw new IllegalArgumentException("You do not own this property.");
    if (estate.tenant() != null) throw new IllegalArgumentException("Rented properties cannot be listed.");
    PropertyLockStore.Lock existing = locks.lock(propertyId);
    if (existing != null && (existing.purpose() != PropertyLockStore.Purpose.MARKETPLACE
        || allowedListingId == null || !existing.operationId().equals(allowedListingId)
        || !existing.sellerId().equals(owner))) {
      throw new IllegalArgumentException("This property is already listed or locked.");
    }
    if (!isValidOwner(estate, owner)) {
      throw new IllegalArgumentException("Property ownership could not be verified with WorldGuard.");
    }
    Region region = region(estate);
    var bounds = region.bounds().orElseThrow(
        () -> new IllegalArgumentException("Property bounds are unavailable."));
    // The name and dimension come from the live region rather than the saved estate, and width and
    // length come from its bounds.
    return new PropertyDetails(estate.key(), region.name(), region.dimension(),
        bounds.width(), bounds.length());
  }

  public void lockForAuction(UUID owner, String propertyId, UUID auctionId) {
    checkThread();
    Estate estate = ledger.estateByKey(propertyId);
    var existing = locks.lock(propertyId);
    // A second call for the same auction and seller returns without saving. Any other existing
    // lock is rejected before eligibility is checked.
    if (existing != null) {
      if (existing.purpose() == PropertyLockStore.Purpose.AUCTION
          && existing.operationId().equals(auctionId) && existing.sellerId().equals(owner)) return;
      throw new IllegalArgumentException("This property is already listed or locked.");
    }
    if (estate == null || !owner.equals(estate.owner()) || estate.tenant() != null
        || !isValidOwner(estate, owner)) {
      throw new IllegalArgumentException("This property is no longer eligible for auction.");
    }
    // A new lock starts with no transfer target and is stamped with the current time in
    // milliseconds; the save persists it at once.
    locks.add(new PropertyLockStore.Lock(propertyId, PropertyLockStore.Purpose.AUCTION, auctionId,
        owner, null, System.currentTimeMillis()));
    save();
  }

  public void unlockAfterFailedAuction(UUID owner, String propertyId, UUID auctionId) {
    checkThread();
    var lock = locks.lock(propertyId);
    // A missing lock makes this a no-op, and a lock held by a different operation is left in place
    // without an error.
    if (lock == null) return;
    if (lock.purpose() == PropertyLockStore.Purpose.AUCTION
        && lock.operationId().equals(auctionId) && lock.sellerId().equals(owner)) {
      // Once a buyer is recorded on the lock, releasing it would abandon a transfer that is half
      // done.
      if (lock.transferTarget() != null) {
        throw new IllegalStateException("Property ownership transfer is already in progress.");
      }
      locks.remove(propertyId, PropertyLockStore.Purpose.AUCTION, auctionId);
      save();
    }
  }

  public void lockForMarketplace(UUID owner, String propertyId, UUID listingId) {
    checkThread();
    Objects.requireNonNull(listingId);
    // Passing listingId lets this same listing be locked again after validation.
    requireMarketable(owner, propertyId, listingId);
    locks.add(new PropertyLockStore.Lock(propertyId, PropertyLockStore.Purpose.MARKETPLACE,
        listingId, owner, null, System.currentTimeMillis()));
    save();
  }

  public void unlockMarketplace(UUID owner, String propertyId, UUID listingId) {
    checkThread();
    var lock = locks.lock(propertyId);
    // A missing lock is a no-op; a lock held by any other operation or seller throws below.
    if (lock == null) return;
    if (lock.purpose() == PropertyLockStore.Purpose.MARKETPLACE
        && lock.operationId().equals(listingId) && lock.sellerId().equals(owner)) {
      if (lock.transferTarget() != null) {
        throw new IllegalStateException("Property ownership transfer is already in progress.");
      }
      locks.remove(propertyId, PropertyLockStore.Purpose.MARKETPLACE, listingId);
      save();
    } else {
      throw new IllegalStateException("Property is locked by another operation.");
    }
  }

  public boolean isStillValid(String propertyId) {
    checkThread();
    Estate estate = ledger.estateByKey(propertyId);
    if (!integration.available() || estate == null) return false;
    // True only when the estate exists, is registered, its binding matches and it has bounds;
    // owners and locks are not checked.
    try { return region(estate).bounds().isPresent(); }
    catch (IllegalArgumentException | IllegalStateException invalid) { return false; }
  }

  public boolean isEscrowedForAuction(String propertyId, UUID auctionId, UUID seller) {
    checkThread();
    var lock = locks.lock(propertyId);
    Estate estate = ledger.estateByKey(propertyId);
    // The lock must match this auction and seller, and the seller must still hold the property in
    // both the ledger and the region, with no tenant.
    return lock != null && lock.purpose() == PropertyLockStore.Purpose.AUCTION
        && lock.operationId().equals(auctionId) && lock.sellerId().equals(seller)
        && estate != null && seller.equals(estate.owner()) && estate.tenant() == null
        && isValidOwner(estate, seller);
  }

  public boolean isLockedForMarketplace(String propertyId, UUID listingId, UUID seller) {
    checkThread();
    var lock = locks.lock(propertyId);
    Estate estate = ledger.estateByKey(propertyId);
    return lock != null && lock.purpose() == PropertyLockStore.Purpose.MARKETPLACE
        && lock.operationId().equals(listingId) && lock.sellerId().equals(seller)
        && estate != null && seller.equals(estate.owner()) && estate.tenant() == null
        && isValidOwner(estate, seller);
  }

  public Collection<PropertyLockStore.Lock> marketplaceLocks() {
    checkThread();
    // Returns only marketplace locks; auction locks are filtered out.
    return locks.locks().stream().filter(lock ->
        lock.purpose() == PropertyLockStore.Purpose.MARKETPLACE).toList();
  }

  public MarketplaceTransferStatus marketplaceTransferStatus(
      String propertyId, UUID listingId, UUID seller, UUID buyer) {
    checkThread();
    Objects.requireNonNull(propertyId);
    Objects.requireNonNull(listingId);
    Objects.requireNonNull(seller);
    Objects.requireNonNull(buyer);
    if (!integration.available()) return MarketplaceTransferStatus.UNAVAILABLE;
    Estate estate = ledger.estateByKey(propertyId);
    var lock = locks.lock(propertyId);
    if (estate == null) return MarketplaceTransferStatus.INVALID;
    if (estate.regionBinding().isEmpty()) return MarketplaceTransferStatus.UNAVAILABLE;
    // A lock for another operation or seller, or a buyer on the lock other than this one, gives
    // INVALID. A missing lock still lets a completed transfer be reported.
    if (lock != null && (lock.purpose() != PropertyLockStore.Purpose.MARKETPLACE
        || !lock.operationId().equals(listingId) || !lock.sellerId().equals(seller)
        || lock.transferTarget() != null && !lock.transferTarget().equals(buyer))) {
      return MarketplaceTransferStatus.INVALID;
    }
    try {
      region(estate);
      boolean buyerOwns = isOwner(estate, buyer);
      boolean sellerOwns = isOwner(estate, seller);
      // TRANSFERRED when the buyer alone owns the region and either the ledger already names the
      // buyer, or the lock targets the buyer while the ledger still names the seller, which is a
      // transfer stopped after the region write.
      if (buyerOwns && (buyer.equals(estate.owner())
          || lock != null && buyer.equals(lock.transferTarget())
          && seller.equals(estate.owner()))) {
        return MarketplaceTransferStatus.TRANSFERRED;
      }
      // READY needs an existing lock, the seller as sole region owner and ledger owner, and no
      // tenant.
      if (lock != null && sellerOwns && seller.equals(estate.owner()) && estate.tenant() == null) {
        return MarketplaceTransferStatus.READY;
      }
      return MarketplaceTransferStatus.INVALID;
    } catch (IllegalArgumentException missing) {
      return MarketplaceTransferStatus.INVALID;
    } catch (IllegalStateException unavailable) {
      return MarketplaceTransferStatus.UNAVAILABLE;
    }
  }

  public boolean transferMarketplaceToBuyer(
      String propertyId, UUID listingId, UUID seller, UUID buyer) {
    checkThread();
    Objects.requireNonNull(buyer);
    var lock = locks.lock(propertyId);
    Estate estate = ledger.estateByKey(propertyId);
    if (lock == null) {
      // With no lock, the transfer counts as already finished: the result is true only if the
      // buyer owns the property in both the ledger and the region, and false otherwise rather than
      // an exception.
      return estate != null && buyer.equals(estate.owner()) && isValidOwner(estate, buyer);
    }
    if (lock.purpose() != PropertyLockStore.Purpose.MARKETPLACE
        || !lock.operationId().equals(listingId) || !lock.sellerId().equals(seller)) {
      throw new IllegalStateException("Property is locked by another operation.");
    }
    if (lock.transferTarget() != null && !lock.transferTarget().equals(buyer)) {
      throw new IllegalStateException("Property transfer target changed.");
    }
    if (estate == null) throw new IllegalStateException("The property no longer exists.");
    if (estate.tenant() != null) {
      throw new IllegalStateException("The listed property unexpectedly has a tenant.");
    }
    // Either the seller or the buyer may appear in the ledger, so a call resumed after the ledger
    // step still passes.
    if (!seller.equals(estate.owner()) && !buyer.equals(estate.owner())) {
      throw new IllegalStateException("Property ownership changed outside the market.");
    }
    requireIntegration();
    // Only a first attempt, with no buyer yet recorded, requires that the seller still holds the
    // region.
    if (lock.transferTarget() == null && !isOwner(estate, seller)) {
      throw new IllegalStateException("Property ownership changed before the market transfer.");
    }
    // The buyer is recorded and saved before the region is changed, so a failure later leaves a
    // lock that names the buyer and that registerRegion and marketplaceTransferStatus recognise.
    if (lock.transferTarget() == null) { lock = lock.transferring(buyer); locks.replace(lock); save(); }
    requireIntegration();
    // If the buyer already holds the region, the write is skipped; otherwise the seller must still
    // hold it before ownership moves, with the tenant passed on to replaceOwner.
    if (!isOwner(estate, buyer)) {
      if (!isOwner(estate, seller)) {
        throw new IllegalStateException("WorldGuard property ownership changed outside the market.");
      }
      setOwner(estate, buyer, true);
    }
    // The ledger is updated and its tenant cleared only if it does not already name the buyer; the
    // lock is then dropped and everything is saved.
    if (!buyer.equals(estate.owner())) ledger.estate(estate.owner(buyer).tenant(null));
    locks.remove(propertyId, PropertyLockStore.Purpose.MARKETPLACE, listingId);
    save();
    return true;
  }

  public void abortMarketplaceTransfer(
      String propertyId, UUID listingId, UUID seller, UUID buyer) {
    checkThread();
    var status = marketplaceTransferStatus(propertyId, listingId, seller, buyer);
    // TRANSFERRED or UNAVAILABLE refuse; READY and INVALID go on to release a matching lock.
    if (status == MarketplaceTransferStatus.TRANSFERRED
        || status == MarketplaceTransferStatus.UNAVAILABLE) {
      throw new IllegalStateException("Marketplace transfer cannot be safely aborted.");
    }
    var lock = locks.lock(propertyId);
    // A missing lock, or one held by another operation, leaves nothing to remove and returns
    // quietly.
    if (lock != null && lock.purpose() == PropertyLockStore.Purpose.MARKETPLACE
        && lock.operationId().equals(listingId) && lock.sellerId().equals(seller)) {
      // A transfer already begun for another buyer keeps its lock.
      if (lock.transferTarget() != null && !lock.transferTarget().equals(buyer)) {
        throw new IllegalStateException("Marketplace transfer cannot be safely aborted.");
      }
      locks.remove(propertyId, PropertyLockStore.Purpose.MARKETPLACE, listingId);
      save();
    }
  }

  /**
   * Same staged transfer as the marketplace version, but the seller comes from the lock itself,
   * and the lock must be an auction lock for auctionId.
   */
  public boolean transferToBuyer(String propertyId, UUID auctionId, UUID buyer) {
    checkThread();
    Objects.requireNonNull(buyer);
    var lock = locks.lock(propertyId);
    Estate estate = ledger.estateByKey(propertyId);
    if (lock == null) return estate != null && buyer.equals(estate.owner()) && isValidOwner(estate, buyer);
    if (lock.purpose() != PropertyLockStore.Purpose.AUCTION || !lock.operationId().equals(auctionId)) {
      throw new IllegalStateException("Property is locked by another operation.");
    }
    if (lock.transferTarget() != null && !lock.transferTarget().equals(buyer)) {
      throw new IllegalStateException("Property transfer target changed.");
    }
    if (estate == null) throw new IllegalStateException("The property no longer exists.");
    if (estate.tenant() != null) {
      throw new IllegalStateException("The auctioned property unexpectedly has a tenant.");
    }
    if (!lock.sellerId().equals(estate.owner()) && !buyer.equals(estate.owner())) {
      throw new IllegalStateException("Property ownership changed outside the auction.");
    }
    requireIntegration();
    if (lock.transferTarget() == null && !isOwner(estate, lock.sellerId())) {
      throw new IllegalStateException("Property ownership changed before the auction transfer.");
    }
    if (lock.transferTarget() == null) { lock = lock.transferring(buyer); locks.replace(lock); save(); }
    requireIntegration();
    if (!isOwner(estate, buyer)) {
      if (!isOwner(estate, lock.sellerId())) {
        throw new IllegalStateException("WorldGuard property ownership changed outside the auction.");
      }
      setOwner(estate, buyer, true);
    }
    if (!buyer.equals(estate.owner())) ledger.estate(estate.owner(buyer).tenant(null));
    locks.remove(propertyId, PropertyLockStore.Purpose.AUCTION, auctionId);
    save();
    return true;
  }

  public void requireUnlocked(String propertyId) {
    checkThread();
    // An unfinished company operation is reported before any auction or market lock.
    if (ledger.companies().operations().containsKey(propertyId)) {
      throw new IllegalArgumentException("This property has an unfinished company change. Ask an admin to use /companyadmin recover.");
    }
    if (locks.lock(propertyId) != null) {
      throw new IllegalArgumentException("This property is locked in an active auction or market listing.");
    }
  }

  /**
   * With no estate, the text after the last '|' is used: "a|b|Plot" gives "Plot", and a key with
   * no '|' gives the whole key, since lastIndexOf returns -1 and the substring starts at 0.
   */
  public String displayName(String propertyId) { Estate estate = ledger.estateByKey(propertyId); return estate == null ? propertyId.substring(propertyId.lastIndexOf('|') + 1) : estate.region(); }

  public Optional<PropertyLockStore.Lock> lock(String propertyId) {
    checkThread();
    return Optional.ofNullable(locks.lock(propertyId));
  }

  /**
   * Turns any validation or availability failure into false, so list and check methods don't
   * throw.
   */
  private boolean isValidOwner(Estate estate, UUID owner) {
    if (!integration.available()) return false;
    try { return isOwner(estate, owner); }
    catch (IllegalArgumentException | IllegalStateException unavailable) { return false; }
  }

  private ServerLevel level(Estate estate) {
    // The estate's dimension string is parsed as a resource location and used as a dimension key;
    // a dimension the server doesn't have fails as IllegalArgumentException.
    ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(estate.dimension())));
    if (level == null) throw new IllegalArgumentException("Property dimension is unavailable.");
    return level;
  }
  /**
   * Persists the financial data through FinancialPersistence for the whole server, not only the
   * lock that changed.
   */
  private void save() { FinancialPersistence.save(server); }

  private void checkThread() {
    // Every public method that reads or changes locks calls this before touching shared state.
    if (!server.isSameThread()) throw new IllegalStateException("Properties accessed off server thread");
  }
}
