// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import java.util.List;

/** The region covering a whole world ("__global__"): it contains no points and only supplies fallback flags. */
public class GlobalProtectedRegion extends ProtectedRegion {
    public GlobalProtectedRegion(String id) { super(id); }

    @Override public RegionType getType() { return RegionType.GLOBAL; }
    @Override public List<BlockVector2> getPoints() { return List.of(); }
    @Override public boolean contains(BlockVector3 position) { return false; }
}
