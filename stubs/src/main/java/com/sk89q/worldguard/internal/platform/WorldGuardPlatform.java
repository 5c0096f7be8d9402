// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
    SessionManager getSessionManager();
}
