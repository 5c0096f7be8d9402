// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {
    private final RegionContainer container;

    public RegionQuery(RegionContainer container) { this.container = container; }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        BlockVector3 position = BlockVector3.at((int) Math.floor(location.getX()), (int) Math.floor(location.getY()), (int) Math.floor(location.getZ()));
        // A world whose data failed to load gives null here and this call throws, whereas
        // WorldGuard's query returns a failed-load set instead.
        return container.get((World) location.getExtent()).getApplicableRegions(position);
    }

    /**
     * Whether the player may build at the location: with flags given, an explicit DENY of any of them
     * refuses, and otherwise either the build permission (membership) or an ALLOW of one of them admits.
     */
    public boolean testBuild(Location location, LocalPlayer player, StateFlag... flags) {
        ApplicableRegionSet set = getApplicableRegions(location);
        if (flags.length == 0) return StateFlag.test(set.queryState(player, Flags.BUILD));
        return StateFlag.test(StateFlag.denyToNone(set.queryState(player, Flags.BUILD)), set.queryState(player, flags));
    }
}
