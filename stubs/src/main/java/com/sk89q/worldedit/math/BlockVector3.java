// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldedit.math;

public final class BlockVector3 {
    public static final BlockVector3 ZERO = new BlockVector3(0, 0, 0);
    private final int x, y, z;

    private BlockVector3(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockVector3 at(int x, int y, int z) { return new BlockVector3(x, y, z); }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }

    @Override public boolean equals(Object o) { return o instanceof BlockVector3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
