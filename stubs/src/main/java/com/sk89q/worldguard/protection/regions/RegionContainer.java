// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One RegionManager per world, by world name. */
public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionManager get(World world) { return managers.computeIfAbsent(world.getName(), RegionManager::new); }

    public RegionQuery createQuery() { return new RegionQuery(this); }
}
