// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import java.util.Objects;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    public WorldGuardPlatform getPlatform() { return Objects.requireNonNull(platform, "WorldGuard is not enabled, unable to access the platform."); }

    public void setPlatform(WorldGuardPlatform platform) { this.platform = Objects.requireNonNull(platform); }
}
