/*
 * Saves subclass data only when it is dirty. Each top-level tag is copied, the result is wrapped
 * under "data" with the current data version, and a supplier of that root is handed to
 * FinancialWriter. The dirty flag clears only after write() returns, so a failed write leaves the
 * data dirty for the next save.
 */
package de.norvovex.kuronomics.economy.data;

import de.norvovex.kuronomics.economy.FinancialWriter;

import java.io.File;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;

public abstract class FinancialSavedData extends SavedData {
    @Override
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag serialized = save(new CompoundTag(), registries);
        CompoundTag frozen = new CompoundTag();
        // The history tag is freshly built on every save, so it is not copied
        for (String key : serialized.getAllKeys()) frozen.put(key, key.equals("historyRetention")
                ? serialized.get(key) : serialized.get(key).copy());
        CompoundTag root = new CompoundTag();
        root.put("data", frozen); NbtUtils.addCurrentDataVersion(root);
        FinancialWriter.write(file.toPath(), () -> root); setDirty(false);
    }
}
