// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public interface World extends Extent {
    String getName();
}
