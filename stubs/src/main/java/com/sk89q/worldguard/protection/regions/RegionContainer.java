// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.mojang.logging.LogUtils;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One RegionManager per world, by world name, loaded on first use from folder/<namespace>/<path>/regions.json (no folder: memory only). */
public class RegionContainer {
    private final Path folder;
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionContainer(Path folder) { this.folder = folder; }

    /** The world's regions, or null when they could not be loaded. */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world.getName(), name -> {
            RegionManager manager = new RegionManager(name, folder == null ? null : folder.resolve(name.replace(':', '/')).resolve("regions.json"));
            try {
                manager.load();
                return manager;
            } catch (StorageException failure) {
                LogUtils.getLogger().error("WorldGuard: region data of {} failed to load; its regions are unavailable", name, failure);
                return null;
            }
        });
    }

    /** The managers loaded so far. */
    public List<RegionManager> getLoaded() { return List.copyOf(managers.values()); }

    public RegionQuery createQuery() { return new RegionQuery(this); }
}
