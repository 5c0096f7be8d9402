// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldedit.extent;

public interface Extent {
}
