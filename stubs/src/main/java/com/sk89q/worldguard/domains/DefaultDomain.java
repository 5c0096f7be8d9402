// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.domains;

import com.sk89q.worldguard.LocalPlayer;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Players (by name or UUID) and groups that make up a region's owners or members. */
public class DefaultDomain {
    private final Set<String> names = new LinkedHashSet<>();
    private final Set<UUID> uniqueIds = new LinkedHashSet<>();
    private final Set<String> groups = new LinkedHashSet<>();

    public DefaultDomain() {}

    public DefaultDomain(DefaultDomain existing) {
        names.addAll(existing.names);
        uniqueIds.addAll(existing.uniqueIds);
        groups.addAll(existing.groups);
    }

    public void addPlayer(UUID uniqueId) { uniqueIds.add(uniqueId); }
    public void removePlayer(UUID uniqueId) { uniqueIds.remove(uniqueId); }

    public boolean contains(UUID uniqueId) { return uniqueIds.contains(uniqueId); }
    /**
     * Group membership is not checked, and nothing here fills the name or group sets; WorldGuard's
     * DefaultDomain also matches a player through its listed groups.
     */
    public boolean contains(LocalPlayer player) {
        return uniqueIds.contains(player.getUniqueId()) || names.contains(player.getName().toLowerCase(Locale.ROOT));
    }

    /** Name entries (lower case). */
    public Set<String> getPlayers() { return Collections.unmodifiableSet(names); }
    public Set<UUID> getUniqueIds() { return Collections.unmodifiableSet(uniqueIds); }
    public Set<String> getGroups() { return Collections.unmodifiableSet(groups); }
}
