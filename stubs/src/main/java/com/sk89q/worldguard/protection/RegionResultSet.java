// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RegionResultSet implements ApplicableRegionSet {
    private final List<ProtectedRegion> applicable;
    private final ProtectedRegion globalRegion;

    public RegionResultSet(List<ProtectedRegion> applicable, ProtectedRegion globalRegion) {
        this.applicable = new ArrayList<>(applicable);
        Collections.sort(this.applicable);
        this.globalRegion = globalRegion;
    }

    @Override public boolean isVirtual() { return false; }

    @Override public Set<ProtectedRegion> getRegions() { return Collections.unmodifiableSet(new LinkedHashSet<>(applicable)); }

    @Override public StateFlag.State queryState(LocalPlayer subject, StateFlag... flags) {
        StateFlag.State[] states = new StateFlag.State[flags.length];
        for (int i = 0; i < flags.length; i++) states[i] = queryValue(subject, flags[i]);
        return StateFlag.combine(states);
    }

    /**
     * The values set on the highest-priority regions that set the flag; with none set, BUILD follows
     * membership (member of every top-priority region: ALLOW, else no value), and otherwise the global
     * region's value or the flag's default applies.
     */
    private StateFlag.State queryValue(LocalPlayer subject, StateFlag flag) {
        List<StateFlag.State> values = new ArrayList<>();
        Integer found = null;
        for (ProtectedRegion region : applicable) {
            if (found != null && region.getPriority() < found) break;
            // Reads the region's own value only; WorldGuard also inherits values from parent
            // regions, honours each flag's region group and skips PASSTHROUGH regions when
            // checking membership.
            StateFlag.State value = region.getFlag(flag);
            if (value != null) { found = region.getPriority(); values.add(value); }
        }
        if (!values.isEmpty()) return StateFlag.combine(values.toArray(StateFlag.State[]::new));
        if (flag == Flags.BUILD && !applicable.isEmpty()) return isMemberOfAll(subject) ? StateFlag.State.ALLOW : null;
        StateFlag.State global = globalRegion == null ? null : globalRegion.getFlag(flag);
        return global != null ? global : flag.getDefault();
    }

    private boolean isMemberOfAll(LocalPlayer subject) {
        if (subject == null) return false;
        int top = applicable.get(0).getPriority();
        for (ProtectedRegion region : applicable) {
            if (region.getPriority() < top) break;
            if (!region.isMember(subject)) return false;
        }
        return true;
    }
}
