/*
 * Keeps at most one lock per property id, so auctions and marketplace sales cannot act on a
 * property at the same time. It is stored as world saved data in the overworld. Callers take a
 * lock with add, change its transfer target with replace, and release it with remove, which only
 * works with a matching purpose and operation id. Every change marks the data dirty and clears the
 * cached set of operation ids. The store writes format version 2 and can read versions 1 and 2.
 */
package de.norvovex.kuronomics.estate;

import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persistent registry of property locks, so that operations such as auctions and marketplace sales
 * cannot work on the same property at once.
 */
public final class PropertyLockStore extends FinancialSavedData {
    /**
     * Also used to build the file path that validate reads.
     */
    private static final String DATA_NAME = "kuronomics_property_locks";

    public enum Purpose { AUCTION, MARKETPLACE }

    /** A lock held on one property by one operation; validated on construction. */
    public record Lock(String propertyId, Purpose purpose, UUID operationId, UUID sellerId,
            UUID transferTarget, long lockedAt) {
        /**
         * Blank ids, missing purpose, operation or seller, and negative timestamps are all
         * rejected. transferTarget may be null.
         */
        public Lock {
            if (propertyId == null || propertyId.isBlank()) throw new IllegalArgumentException("Property ID cannot be blank");
            Objects.requireNonNull(purpose); Objects.requireNonNull(operationId); Objects.requireNonNull(sellerId);
            if (lockedAt < 0) throw new IllegalArgumentException("Invalid property lock time");
        }
        public UUID auctionId() { return operationId; }
        /**
         * Keeps every other field, including lockedAt.
         */
        Lock transferring(UUID target) { return new Lock(propertyId, purpose, operationId, sellerId, target, lockedAt); }
    }

    /**
     * Insertion order is kept, so save writes the locks in the order they were taken.
     */
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private Set<UUID> cachedOperations;
    /**
     * Clears the cached operation set so the next operationReferences call rebuilds it.
     */
    @Override public void setDirty() { cachedOperations = null; super.setDirty(); }

    public static PropertyLockStore get(MinecraftServer server) {
        // Refuses access off the server thread, since the map is not synchronized.
        if (!server.isSameThread()) throw new IllegalStateException("Property locks accessed off server thread");
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(PropertyLockStore::new,
                PropertyLockStore::load), DATA_NAME); }

    public static void validate(MinecraftServer server) {
        // Reads the saved file directly, with a 16 MiB NBT limit, so broken lock data fails
        // loudly. Any I/O or runtime error is rethrown as IllegalStateException.
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
        if (!Files.exists(file)) return;
        try { load(NbtIo.readCompressed(file, NbtAccounter.create(16L * 1024L * 1024L)).getCompound("data"),
                server.registryAccess()); }
        catch (IOException | RuntimeException error) { throw new IllegalStateException(
                "Property lock data is unreadable; restore a backup", error); }
    }

    Lock lock(String propertyId) { return locks.get(propertyId); }
    /**
     * Returns a copy, so callers cannot change the map through it.
     */
    Collection<Lock> locks() { return List.copyOf(locks.values()); }

    public Set<UUID> operationReferences() {
        // Built lazily as an immutable set and reused until the next setDirty.
        if (cachedOperations == null) { Set<UUID> result = new HashSet<>();
            locks.values().forEach(value -> result.add(value.operationId())); cachedOperations = Set.copyOf(result); }
        return cachedOperations;
    }

    /** Adds a lock unless the property is already locked; a lock held by another operation is rejected. */
    void add(Lock lock) {
        Lock old = locks.putIfAbsent(lock.propertyId(), lock);
        // A matching purpose, operation and seller counts as a repeat of the same lock and leaves
        // it unchanged. Any difference throws and keeps the existing lock.
        if (old != null && (!old.purpose().equals(lock.purpose()) || !old.operationId().equals(lock.operationId())
                || !old.sellerId().equals(lock.sellerId()))) throw new IllegalArgumentException(
                "This property is already locked by another operation.");
        if (old == null) setDirty();
    }
    /**
     * Only an existing lock can be replaced, and it keeps its position in the map order.
     */
    void replace(Lock lock) { if (!locks.containsKey(lock.propertyId())) throw new IllegalStateException(
            "Property auction lock is missing."); locks.put(lock.propertyId(), lock); setDirty(); }
    void remove(String propertyId, Purpose purpose, UUID operationId) {
        Lock lock = locks.get(propertyId);
        // A lock held by a different purpose or operation is left in place silently.
        if (lock != null && lock.purpose() == purpose && lock.operationId().equals(operationId)) { locks.remove(propertyId); setDirty(); }
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Tag type 9 is a list and 10 is a compound. The target entry is written only when it is
        // set.
        tag.putInt("version", 2); ListTag values = new ListTag();
        for (Lock lock : locks.values()) { CompoundTag value = new CompoundTag(); value.putString("property", lock.propertyId());
            value.putString("purpose", lock.purpose().name()); value.putUUID("operation", lock.operationId());
            value.putUUID("seller", lock.sellerId());
            if (lock.transferTarget() != null) value.putUUID("target", lock.transferTarget());
            value.putLong("lockedAt", lock.lockedAt()); values.add(value); }
        tag.put("locks", values); return tag;
    }
    public static PropertyLockStore load(CompoundTag tag, HolderLookup.Provider registries) {
        int version = tag.getInt("version");
        if ((version != 1 && version != 2) || !tag.contains("locks", 9)) throw new IllegalStateException(
                "Unsupported property lock data");
        PropertyLockStore store = new PropertyLockStore();
        for (Tag raw : tag.getList("locks", 10)) { CompoundTag value = (CompoundTag) raw;
            // Version 1 data held only auction locks and stored the operation id under "auction".
            Purpose purpose = version == 1 ? Purpose.AUCTION : Purpose.valueOf(value.getString("purpose"));
            UUID operation = version == 1 ? value.getUUID("auction") : value.getUUID("operation");
            Lock lock = new Lock(value.getString("property"), purpose, operation,
                value.getUUID("seller"), value.hasUUID("target") ? value.getUUID("target") : null,
                value.getLong("lockedAt"));
            // Two entries for the same property make the whole file invalid rather than letting
            // one silently win.
            if (store.locks.putIfAbsent(lock.propertyId(), lock) != null) throw new IllegalStateException(
                    "Duplicate property lock"); }
        // Marks the freshly loaded store as clean, so loading alone does not cause a rewrite.
        store.setDirty(false); return store;
    }
}
