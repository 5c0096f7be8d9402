// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.RegionResultSet;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The regions of one world, by lower-case id, held in memory. */
public final class RegionManager {
    private final String name;
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public RegionManager(String name) { this.name = name; }

    public String getName() { return name; }

    public synchronized void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }

    /** Removes the region; the result holds what was removed (empty if nothing). */
    public synchronized Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion removed = regions.remove(id.toLowerCase(Locale.ROOT));
        return removed == null ? Set.of() : Set.of(removed);
    }

    public synchronized ProtectedRegion getRegion(String id) { return regions.get(id.toLowerCase(Locale.ROOT)); }

    /** A snapshot of all regions by id, the global region included when it exists. */
    public synchronized Map<String, ProtectedRegion> getRegions() { return Collections.unmodifiableMap(new LinkedHashMap<>(regions)); }

    public synchronized ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> applicable = new ArrayList<>();
        ProtectedRegion global = null;
        for (ProtectedRegion region : regions.values()) {
            if (region instanceof GlobalProtectedRegion) global = region;
            else if (region.contains(position)) applicable.add(region);
        }
        return new RegionResultSet(applicable, global);
    }

    /** Writes the regions to storage. Regions live only in memory for now, so there is nothing to write. */
    public void save() throws StorageException {}
}
