/*
 * Mixin accessor exposing the cache map of DimensionDataStorage, which gives direct access to
 * loaded SavedData instances by name.
 */
package de.norvovex.kuronomics.economy.mixin;

import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DimensionDataStorage.class)
public interface SavedDataAccess {
    @Accessor("cache")
    Map<String, SavedData> kuronomy$cachedData();
}
