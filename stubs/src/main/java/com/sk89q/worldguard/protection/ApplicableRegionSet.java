// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Set;

/** The regions that apply at one position. */
public interface ApplicableRegionSet {
    /** False for a real set; true for a stand-in set made without region data. */
    boolean isVirtual();

    /** The regions, highest priority first, without the global region. */
    Set<ProtectedRegion> getRegions();

    /** The combined state of the flags for the subject: DENY wins, then ALLOW, else null. */
    StateFlag.State queryState(LocalPlayer subject, StateFlag... flags);
}
