/*
 * Defines what a region-protection provider must offer: named region lookup per level, regions at
 * a player or position, owner and resident queries and changes, and protection checks. A Region
 * carries optional inclusive cuboid bounds, unmodifiable owner and resident maps, and a binding
 * string derived from dimension, name and geometry, so a stored binding matches only while the
 * geometry string is unchanged. Default methods give conservative fallbacks (empty sets, false,
 * UNAVAILABLE), so a provider must implement only the abstract members. Owner and resident queries
 * go through require, which throws when the provider is unavailable or the region is missing.
 */
package de.norvovex.kuronomics.integration;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface PropertyIntegration {
    /**
     * Shared failure text, also thrown by UnavailablePropertyIntegration's mutators and by
     * require.
     */
    String REQUIRED_MESSAGE = "WorldGuard is not installed or unavailable";

    record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Bounds {
            // Bounds are inclusive at both ends, so equal min and max on an axis is a valid
            // one-block extent.
            if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("Invalid property bounds");
        }
        /**
         * Widening to long before subtracting keeps extreme spans exact: minX = Integer.MIN_VALUE
         * and maxX = Integer.MAX_VALUE give 4294967296 instead of overflowing, and minX = maxX = 5
         * gives 1.
         */
        public long width() { return (long)maxX - minX + 1; }
        public long length() { return (long)maxZ - minZ + 1; }
    }

    record Region(String name, String dimension, Optional<Bounds> bounds, int priority,
                  Map<UUID, String> owners, Map<UUID, String> residents, String geometry, boolean uuidDomains) {
        public Region {
            if (name == null || name.isBlank() || dimension == null || dimension.isBlank()) throw new IllegalArgumentException("Invalid property region");
            Objects.requireNonNull(bounds);
            // Map.copyOf stores unmodifiable snapshots, so later changes to the caller's maps do
            // not show up here; it rejects null maps, keys or values with NullPointerException.
            owners = Map.copyOf(owners);
            residents = Map.copyOf(residents);
        }
        /**
         * A region whose bounds Optional is empty reports width and length of 0.
         */
        public long width() { return bounds.map(Bounds::width).orElse(0L); }
        public long length() { return bounds.map(Bounds::length).orElse(0L); }

        /**
         * Stable name-based UUID derived from the region's dimension, name and geometry.
         */
        public String binding() {
            // Fields are joined with '|' before hashing, so equal inputs always give the same
            // UUID. Any change to the geometry string gives a different binding, and a null
            // geometry is hashed as the text "null".
            return UUID.nameUUIDFromBytes(
                    (dimension + '|' + name + '|' + geometry).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    boolean available();

    /** Region names known in the given level; empty by default. */
    default Set<String> regionNames(ServerLevel level) { return Set.of(); }

    /** Whether the region with the given id and binding contains the position; false by default. */
    default boolean containsRegion(ServerLevel level, String id, String binding, BlockPos pos) {
        return false;
    }
    Optional<Region> find(ServerLevel level, String regionName);
    default boolean sameRegion(ServerLevel first, String firstId,
                               ServerLevel second, String secondId) {
        // Dimensions must be equal, but region ids are compared ignoring case: "Shop" and "shop"
        // in the same dimension match, while equal names in different dimensions never do.
        return first.dimension().equals(second.dimension()) && firstId.equalsIgnoreCase(secondId);
    }
    Optional<Region> at(ServerPlayer player);

    default List<Region> at(ServerLevel level, BlockPos position) { return List.of(); }

    /**
     * RegionProtectionService also turns an IllegalStateException thrown here into UNAVAILABLE.
     */
    default RegionProtectionService.Access access(ServerPlayer player, BlockPos position, RegionProtectionService.Capability capability) { return RegionProtectionService.Access.UNAVAILABLE; }
    /**
     * Unlike the Optional-based find, this throws through require when the region cannot be
     * resolved.
     */
    default Map<UUID, String> owners(ServerLevel level, String regionName) { return require(level, regionName).owners(); }
    default Map<UUID, String> residents(ServerLevel level, String regionName) { return require(level, regionName).residents(); }
    default boolean isOwner(ServerLevel level, String regionName, UUID owner) { return owners(level, regionName).containsKey(owner); }
    void replaceOwner(ServerLevel level, String regionName, UUID owner, UUID formerTenant);
    void setResident(ServerLevel level, String regionName, UUID player, boolean present);

    /**
     * Adds and removes owner and member domains of a region. Unsupported unless a provider overrides it.
     */
    default void updateDomains(ServerLevel level, String regionName, Set<UUID> ownersToAdd, Set<UUID> ownersToRemove,
                               Set<UUID> membersToAdd, Set<UUID> membersToRemove) {
        throw new IllegalStateException("Property provider does not support Company access deltas");
    }

    /**
     * Availability is checked first, so an unavailable provider throws IllegalStateException even
     * for unknown names; only an available provider with no match throws IllegalArgumentException.
     */
    default Region require(ServerLevel level, String regionName) {
        if (!available()) throw new IllegalStateException(REQUIRED_MESSAGE);
        return find(level, regionName).orElseThrow(() -> new IllegalArgumentException("WorldGuard region not found: " + regionName));
    }
}
