// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atCenterOf(Vec3i pos) { return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5); }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceTo(Vec3 other) { return Math.sqrt(distanceToSqr(other)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
