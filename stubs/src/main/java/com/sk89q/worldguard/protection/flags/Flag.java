// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
    private final String name;

    /**
     * Skips the name check that WorldGuard's Flag constructor makes.
     */
    protected Flag(String name) { this.name = name; }

    public final String getName() { return name; }
    public T getDefault() { return null; }

    @Override public String toString() { return getClass().getSimpleName() + "{name='" + name + "'}"; }
}
