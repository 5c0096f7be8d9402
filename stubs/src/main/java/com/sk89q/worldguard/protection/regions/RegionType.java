// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.regions;

public enum RegionType {
    CUBOID("cuboid"), POLYGON("poly2d"), GLOBAL("global");

    private final String name;

    RegionType(String name) { this.name = name; }

    public String getName() { return name; }
}
