// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final HolderLookup.Provider registries;
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            T read = readSavedData(factory, name);
            cache.put(name, read);
            return read;
        }
        return (T) data;
    }

    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        try {
            File file = getDataFile(name);
            if (file.exists()) {
                // Read without any data fixing; Minecraft upgrades older files through the
                // factory's data fix type before deserializing them.
                CompoundTag root = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
                return factory.deserializer().apply(root.getCompound("data"), registries);
            }
        } catch (Exception exception) {
            LogUtils.getLogger().error("Error loading saved data: {}", name, exception);
        }
        return null;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        if (!cache.isEmpty()) dataFolder.mkdirs();
        cache.forEach((name, data) -> { if (data != null) data.save(getDataFile(name), registries); });
    }
}
