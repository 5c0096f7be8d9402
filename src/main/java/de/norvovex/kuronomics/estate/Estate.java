/*
 * Holds one estate as an immutable record: its region, price and rent, economic owner, tenant,
 * lock and building flags, and a guest set. The overloaded constructors fill in defaults and feed
 * one explicit canonical constructor, which copies the guest set and enforces the rules. Every
 * change method builds a new Estate through that constructor, and several of them adjust tenant or
 * guests so the rules still hold.
 */
package de.norvovex.kuronomics.estate;

import de.norvovex.kuronomics.economy.EconomicOwner;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record Estate(
        String id,
        String dimension,
        String region,
        long price,
        long rent,
        EconomicOwner economicOwner,
        UUID tenant,
        boolean locked,
        String regionBinding,
        boolean buildingAllowed,
        Set<UUID> guests) {

    public Estate(String id, String dimension, String region, long price,
                  long rent, UUID owner, UUID tenant, boolean locked,
                  String regionBinding, boolean buildingAllowed,
                  Set<UUID> guests) {
        // A UUID owner is wrapped with EconomicOwner.personalOrState; the shorter overloads below
        // chain through here, with no guests and building allowed unless given.
        this(id, dimension, region, price, rent,
                EconomicOwner.personalOrState(owner), tenant, locked,
                regionBinding, buildingAllowed, guests);
    }

    public Estate(String id, String dimension, String region, long price,
                  long rent, UUID owner, UUID tenant, boolean locked,
                  String regionBinding, boolean buildingAllowed) {
        this(id, dimension, region, price, rent, owner, tenant, locked,
                regionBinding, buildingAllowed, Set.of());
    }

    public Estate(String id, String dimension, String region, long price,
                  long rent, UUID owner, UUID tenant, boolean locked,
                  String regionBinding) {
        this(id, dimension, region, price, rent, owner, tenant, locked,
                regionBinding, true);
    }

    /** Derives the id from dimension and region, with no region binding. */
    public Estate(String dimension, String region, long price, long rent,
                  UUID owner, UUID tenant, boolean locked) {
        // With dimension "world" and region "plot1", the id becomes "world|plot1".
        this(dimension + "|" + region, dimension, region, price, rent,
                owner, tenant, locked, "");
    }

    public Estate(String id, String dimension, String region, long price,
                  long rent, EconomicOwner economicOwner, UUID tenant,
                  boolean locked, String regionBinding,
                  boolean buildingAllowed, Set<UUID> guests) {
        // Set.copyOf detaches the stored guests from the caller's set and throws on a null set or
        // null element.
        guests = Set.copyOf(guests);
        Objects.requireNonNull(regionBinding, "regionBinding");
        Objects.requireNonNull(economicOwner, "economicOwner");
        // Dimension only has to be non-null and may be blank, while id and region must also be
        // non-blank.
        if (id == null || id.isBlank() || dimension == null
                || region == null || region.isBlank()
                || price < 0 || rent < 0) {
            throw new IllegalArgumentException("Invalid estate");
        }
        // Only a player owner is compared with the tenant; for any other owner the tenant is left
        // unchecked.
        if (economicOwner.isPlayer()
                && economicOwner.id().equals(tenant)) {
            throw new IllegalArgumentException(
                    "Owner cannot rent their own estate");
        }
        this.id = id;
        this.dimension = dimension;
        this.region = region;
        this.price = price;
        this.rent = rent;
        this.economicOwner = economicOwner;
        this.tenant = tenant;
        this.locked = locked;
        this.regionBinding = regionBinding;
        this.buildingAllowed = buildingAllowed;
        this.guests = guests;
    }

    public UUID owner() {
        // Returns null whenever the owner is not a player.
        return economicOwner.isPlayer() ? economicOwner.id() : null;
    }

    /**
     * Renames the region and sets a new binding; guests survive only if the binding text is
     * unchanged, and a null binding throws here.
     */
    public Estate bound(String name, String binding) {
        return new Estate(id, dimension, name, price, rent, economicOwner,
                tenant, locked, binding, buildingAllowed,
                binding.equals(regionBinding) ? guests : Set.of());
    }

    public Estate building(boolean value) {
        return new Estate(id, dimension, region, price, rent, economicOwner,
                tenant, locked, regionBinding, value, guests);
    }

    public String key() { return id; }

    public Estate prices(long price, long rent) {
        return new Estate(id, dimension, region, price, rent, economicOwner,
                tenant, locked, regionBinding, buildingAllowed, guests);
    }

    public Estate owner(UUID value) {
        return ownership(EconomicOwner.personalOrState(value));
    }

    /**
     * A player owner who is the current tenant loses the tenancy, so the constructor check passes;
     * any real change of owner also clears the guests.
     */
    public Estate ownership(EconomicOwner value) {
        return new Estate(id, dimension, region, price, rent, value,
                value.isPlayer() && value.id().equals(tenant) ? null : tenant,
                locked, regionBinding, buildingAllowed,
                economicOwner.equals(value) ? guests : Set.of());
    }

    public Estate tenant(UUID value) {
        // The new tenant is taken off the guest set so no one is both; a null value clears the
        // tenancy.
        HashSet<UUID> remaining = new HashSet<>(guests);
        remaining.remove(value);
        return new Estate(id, dimension, region, price, rent, economicOwner,
                value, locked, regionBinding, buildingAllowed, remaining);
    }

    public Estate locked(boolean value) {
        return new Estate(id, dimension, region, price, rent, economicOwner,
                tenant, value, regionBinding, buildingAllowed, guests);
    }

    public Estate guest(UUID player, boolean add) {
        // Adding an existing guest or removing an absent one leaves the set as it was; a null
        // player fails in the constructor's Set.copyOf.
        HashSet<UUID> updated = new HashSet<>(guests);
        if (add) updated.add(player); else updated.remove(player);
        return new Estate(id, dimension, region, price, rent, economicOwner,
                tenant, locked, regionBinding, buildingAllowed, updated);
    }

}
