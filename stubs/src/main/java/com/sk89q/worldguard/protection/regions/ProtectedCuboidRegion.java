// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import java.util.List;

public class ProtectedCuboidRegion extends ProtectedRegion {
    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        setMinMaxPoints(List.of(pt1, pt2));
    }

    @Override public RegionType getType() { return RegionType.CUBOID; }

    @Override public List<BlockVector2> getPoints() {
        return List.of(BlockVector2.at(min.x(), min.z()), BlockVector2.at(max.x(), min.z()),
                BlockVector2.at(max.x(), max.z()), BlockVector2.at(min.x(), max.z()));
    }

    @Override public boolean contains(BlockVector3 p) {
        return p.x() >= min.x() && p.x() <= max.x() && p.y() >= min.y() && p.y() <= max.y() && p.z() >= min.z() && p.z() <= max.z();
    }
}
