// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.flags;

/**
 * Only six flags, none registered, unlike WorldGuard's many registered flags.
 */
public final class Flags {
    public static final StateFlag BUILD = new StateFlag("build", true);
    public static final StateFlag INTERACT = new StateFlag("interact", false);
    public static final StateFlag BLOCK_BREAK = new StateFlag("block-break", false);
    public static final StateFlag BLOCK_PLACE = new StateFlag("block-place", false);
    public static final StateFlag DAMAGE_ANIMALS = new StateFlag("damage-animals", false);
    public static final StateFlag CHEST_ACCESS = new StateFlag("chest-access", false);

    private Flags() {}
}
