package de.norvovex.kuronomics.economy;

import net.minecraft.nbt.CompoundTag;

/** One financial state transition ready for ordered journal publication. */
public final class FinancialUpdate {
    private final CompoundTag base;
    private final CompoundTag snapshot;
    private final CompoundTag patch;

    private FinancialUpdate(CompoundTag base, CompoundTag snapshot, CompoundTag patch) {
        this.base = base;
        this.snapshot = snapshot;
        this.patch = patch;
    }

    CompoundTag base() {
        return this.base;
    }

    CompoundTag snapshot() {
        return this.snapshot;
    }

    CompoundTag patch() {
        return this.patch;
    }

    /** Builds an update; a patch is only diffed when a base is present. */
    public static FinancialUpdate between(CompoundTag base, CompoundTag snapshot) {
        // With no base there is nothing to diff against, so patch stays null and only the snapshot
        // carries state; write() always builds updates this way.
        return new FinancialUpdate(base, snapshot, base == null ? null : FinancialJournal.diff(base, snapshot));
    }
}
