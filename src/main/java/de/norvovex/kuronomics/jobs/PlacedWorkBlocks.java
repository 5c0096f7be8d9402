/*
 * Stores, for one level, the packed positions of watched blocks that were placed or moved there,
 * as a world saved-data entry. Callers mark a position with placed, clear it with removed and ask
 * contains before paying; the whole set is written to and read from a single long array under the
 * key positions.
 */
package de.norvovex.kuronomics.jobs;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Positions in one level where a watched natural block was placed or pushed by a piston, so
 * natural_only rules do not pay for breaking it. Saved with the world, not by
 * FinancialPersistence.
 */
public final class PlacedWorkBlocks extends SavedData {
    /**
     * Positions are kept as BlockPos.asLong values.
     */
    private final Set<Long> positions = new HashSet<>();

    public static PlacedWorkBlocks get(ServerLevel level) {
        // One store per level, since the same position exists in every dimension.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlacedWorkBlocks::new, PlacedWorkBlocks::load), "kuronomics_placed_work_blocks");
    }

    public boolean contains(BlockPos pos) { return positions.contains(pos.asLong()); }
    // Only an actual change marks the store dirty.
    public void placed(BlockPos pos) { if (positions.add(pos.asLong())) setDirty(); }
    public void removed(BlockPos pos) { if (positions.remove(pos.asLong())) setDirty(); }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // The array is written in HashSet iteration order, so its order carries no meaning.
        tag.putLongArray("positions", positions.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
    private static PlacedWorkBlocks load(CompoundTag tag, HolderLookup.Provider lookup) {
        PlacedWorkBlocks store = new PlacedWorkBlocks();
        // A tag without the array reads as an empty array, which gives an empty store.
        for (long pos : tag.getLongArray("positions")) store.positions.add(pos);
        return store;
    }
}
