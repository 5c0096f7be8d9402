// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import java.util.ArrayList;
import java.util.List;

/** A prism: a polygon of block columns between two heights; blocks on the outline count as inside. */
public class ProtectedPolygonalRegion extends ProtectedRegion {
    private final List<BlockVector2> points;
    private final int minY, maxY;

    public ProtectedPolygonalRegion(String id, List<BlockVector2> points, int minY, int maxY) {
        super(id);
        this.points = List.copyOf(points);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        List<BlockVector3> corners = new ArrayList<>();
        for (BlockVector2 p : points) { corners.add(BlockVector3.at(p.x(), this.minY, p.z())); corners.add(BlockVector3.at(p.x(), this.maxY, p.z())); }
        setMinMaxPoints(corners);
    }

    @Override public RegionType getType() { return RegionType.POLYGON; }
    @Override public List<BlockVector2> getPoints() { return points; }

    @Override public boolean contains(BlockVector3 position) {
        if (points.size() < 3 || position.y() < minY || position.y() > maxY) return false;
        int x = position.x(), z = position.z();
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            BlockVector2 a = points.get(i), b = points.get(j);
            // On an edge: collinear with the segment and within its bounds.
            long cross = (long) (b.x() - a.x()) * (z - a.z()) - (long) (b.z() - a.z()) * (x - a.x());
            if (cross == 0 && x >= Math.min(a.x(), b.x()) && x <= Math.max(a.x(), b.x())
                    && z >= Math.min(a.z(), b.z()) && z <= Math.max(a.z(), b.z())) return true;
            // Even-odd rule on a ray towards +x.
            if ((a.z() > z) != (b.z() > z) && x < (double) (b.x() - a.x()) * (z - a.z()) / (b.z() - a.z()) + a.x()) inside = !inside;
        }
        return inside;
    }
}
