// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard;

import java.util.UUID;

public interface LocalPlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPermission(String permission);
}
