// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;

public interface SessionManager {
    boolean hasBypass(LocalPlayer player, World world);
}
