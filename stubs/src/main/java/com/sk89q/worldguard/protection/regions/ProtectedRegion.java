// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public abstract class ProtectedRegion implements Comparable<ProtectedRegion> {
    private static final Pattern VALID_ID = Pattern.compile("^[A-Za-z0-9_,'\\-\\+/]+$");

    protected BlockVector3 min = BlockVector3.ZERO;
    protected BlockVector3 max = BlockVector3.ZERO;
    private final String id;
    private int priority;
    private DefaultDomain owners = new DefaultDomain();
    private DefaultDomain members = new DefaultDomain();
    private final Map<Flag<?>, Object> flags = new LinkedHashMap<>();

    ProtectedRegion(String id) {
        if (!isValidId(id)) throw new IllegalArgumentException("Invalid region ID: " + id);
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public static boolean isValidId(String id) { return VALID_ID.matcher(Objects.requireNonNull(id)).matches(); }

    /** Sets min and max to the bounding box of the given points. */
    protected void setMinMaxPoints(List<BlockVector3> points) {
        if (points.isEmpty()) { min = max = BlockVector3.ZERO; return; }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockVector3 p : points) {
            minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y()); minZ = Math.min(minZ, p.z());
            maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y()); maxZ = Math.max(maxZ, p.z());
        }
        min = BlockVector3.at(minX, minY, minZ);
        max = BlockVector3.at(maxX, maxY, maxZ);
    }

    public String getId() { return id; }
    public BlockVector3 getMinimumPoint() { return min; }
    public BlockVector3 getMaximumPoint() { return max; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public DefaultDomain getOwners() { return owners; }
    public void setOwners(DefaultDomain owners) { this.owners = Objects.requireNonNull(owners); }
    public DefaultDomain getMembers() { return members; }
    public void setMembers(DefaultDomain members) { this.members = Objects.requireNonNull(members); }

    /**
     * With no parent regions here, ownership and membership come from this region alone, whereas
     * WorldGuard's checks also draw them from the parent chain.
     */
    public boolean isOwner(LocalPlayer player) { return owners.contains(player); }
    /** Owners count as members. */
    public boolean isMember(LocalPlayer player) { return isOwner(player) || members.contains(player); }

    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(T flag) { return (V) flags.get(flag); }

    public <T extends Flag<V>, V> void setFlag(T flag, V value) {
        if (value == null) flags.remove(flag); else flags.put(flag, value);
    }

    public abstract RegionType getType();
    public abstract List<BlockVector2> getPoints();
    public abstract boolean contains(BlockVector3 position);

    /** Higher priority first, then by id. */
    @Override public int compareTo(ProtectedRegion other) {
        if (priority != other.priority) return priority > other.priority ? -1 : 1;
        return id.compareTo(other.id);
    }

    @Override public boolean equals(Object o) { return o instanceof ProtectedRegion r && r.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "ProtectedRegion{id='" + id + "', type='" + getType() + "'}"; }
}
