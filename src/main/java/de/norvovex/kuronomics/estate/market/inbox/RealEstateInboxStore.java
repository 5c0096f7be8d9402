/*
 * Keeps up to 32 recent inbox entries per recipient in world saved data, with each deque ordered
 * oldest first. Add appends with deduplication by id and evicts from the front, while newest
 * returns a reversed copy. Save and load map the deques to a versioned NBT layout. Load throws on
 * malformed, duplicate or oversized data rather than dropping it. Validate reads the file
 * directly, so a damaged file can be detected by an explicit call instead of surfacing later
 * through the data storage.
 */
package de.norvovex.kuronomics.estate.market.inbox;

import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Bounded backend-owned Real Estate inbox grouped under the financial schema. */
public final class RealEstateInboxStore extends FinancialSavedData {
    /**
     * This per-recipient cap is enforced by eviction in add and by rejection in load.
     */
    public static final int MAX_ENTRIES = 32;
    private static final String DATA_NAME = "kuronomics_real_estate_inbox";
    private final Map<UUID, ArrayDeque<RealEstateInboxEntry>> entries = new HashMap<>();

    public static RealEstateInboxStore get(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Real Estate inbox accessed off server thread");
        // Creates an empty store when no saved file exists; otherwise the data storage builds it
        // through load.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(RealEstateInboxStore::new,
                RealEstateInboxStore::load), DATA_NAME);
    }

    public static void validate(MinecraftServer server) {
        // Reads data/kuronomics_real_estate_inbox.dat under the world root; a missing file counts
        // as valid.
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
        if (Files.exists(path)) {
            try {
                // Reading is capped at 1024 * 1024 * 32 = 33,554,432 bytes. The saved-data file
                // wraps the payload in a "data" compound, so only that compound is passed to load.
                CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(1024 * 1024 * 32));
                load(root.getCompound("data"), server.registryAccess());
            } catch (IOException | RuntimeException error) {
                // Both I/O failures and load's own IllegalStateException are rethrown as one
                // IllegalStateException that carries the cause.
                throw new IllegalStateException("Real Estate inbox data is unreadable; "
                        + "restore a backup before starting this world", error);
            }
        }
    }

    boolean add(UUID recipient, RealEstateInboxEntry entry) {
        // Package-private, so only code in this package, such as the service, can insert entries.
        ArrayDeque<RealEstateInboxEntry> queue = entries.computeIfAbsent(java.util.Objects.requireNonNull(recipient),
                key -> new ArrayDeque<>());
        // This is a linear scan over at most 32 entries; a duplicate returns false without marking
        // the data dirty.
        if (queue.stream().anyMatch(existing -> existing.id().equals(entry.id()))) return false;
        // The oldest entries are dropped from the front, so a 33rd add removes the first entry and
        // leaves 32.
        queue.addLast(entry);
        while (queue.size() > MAX_ENTRIES) queue.removeFirst();
        setDirty();
        return true;
    }

    java.util.List<RealEstateInboxEntry> newest(UUID recipient) {
        ArrayDeque<RealEstateInboxEntry> queue = entries.get(recipient);
        // An unknown recipient gets an empty list; otherwise the result is an immutable
        // newest-first copy.
        if (queue == null) return java.util.List.of();
        java.util.List<RealEstateInboxEntry> result = new java.util.ArrayList<>(queue);
        java.util.Collections.reverse(result);
        return java.util.List.copyOf(result);
    }

    int size(UUID recipient) {
        // The throwaway default deque returns 0 for an unknown recipient without creating a
        // mailbox, unlike add's computeIfAbsent.
        return entries.getOrDefault(recipient, new ArrayDeque<>()).size();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Version 1 is the only value load accepts.
        tag.putInt("version", 1);
        net.minecraft.nbt.ListTag players = new net.minecraft.nbt.ListTag();
        entries.forEach((recipient, queue) -> {
            CompoundTag player = new CompoundTag();
            player.putUUID("recipient", recipient);
            net.minecraft.nbt.ListTag values = new net.minecraft.nbt.ListTag();
            for (RealEstateInboxEntry entry : queue) {
                CompoundTag value = new CompoundTag();
                value.putUUID("id", entry.id());
                value.putString("type", entry.type().name());
                value.putLong("createdAt", entry.createdAt());
                value.putUUID("listing", entry.listingId());
                value.putString("listingName", entry.listingName());
                // Null fields are left out, and load reads an absent key back as null.
                if (entry.amount() != null) value.putLong("amount", entry.amount());
                if (entry.taxAmount() != null) value.putLong("taxAmount", entry.taxAmount());
                if (entry.netAmount() != null) value.putLong("netAmount", entry.netAmount());
                if (entry.otherPlayer() != null) value.putUUID("otherPlayer", entry.otherPlayer());
                value.putString("message", entry.message());
                values.add(value);
            }
            player.put("entries", values);
            players.add(player);
        });
        tag.put("mailboxes", players);
        return tag;
    }

    public static RealEstateInboxStore load(CompoundTag tag, HolderLookup.Provider registries) {
        // NBT type ids used here are 9 for list, 10 for compound and 4 for long.
        if (tag.getInt("version") != 1 || !tag.contains("mailboxes", 9))
            throw new IllegalStateException("Unsupported Real Estate inbox data");
        RealEstateInboxStore store = new RealEstateInboxStore();
        for (Tag rawPlayer : tag.getList("mailboxes", 10)) {
            CompoundTag player = (CompoundTag) rawPlayer;
            if (!player.hasUUID("recipient") || !player.contains("entries", 9))
                throw new IllegalStateException("Invalid Real Estate inbox owner");
            UUID recipient = player.getUUID("recipient");
            ArrayDeque<RealEstateInboxEntry> queue = new ArrayDeque<>();
            Set<UUID> ids = new HashSet<>();
            for (Tag raw : player.getList("entries", 10)) {
                CompoundTag value = (CompoundTag) raw;
                if (!value.hasUUID("id") || !value.hasUUID("listing"))
                    throw new IllegalStateException("Invalid Real Estate inbox event identity");
                RealEstateInboxEntry entry;
                // Any construction failure, including an unknown type name from valueOf and the
                // entry's own range checks, is wrapped as an invalid event.
                try {
                    entry = new RealEstateInboxEntry(value.getUUID("id"),
                            RealEstateEventType.valueOf(value.getString("type")), value.getLong("createdAt"),
                            value.getUUID("listing"), value.getString("listingName"),
                            value.contains("amount", 4) ? value.getLong("amount") : null,
                            value.contains("taxAmount", 4) ? value.getLong("taxAmount") : null,
                            value.contains("netAmount", 4) ? value.getLong("netAmount") : null,
                            value.hasUUID("otherPlayer") ? value.getUUID("otherPlayer") : null,
                            value.getString("message"));
                } catch (RuntimeException error) {
                    throw new IllegalStateException("Invalid Real Estate inbox event", error);
                }
                // Duplicate ids within one mailbox are rejected, matching the rule add enforces.
                if (!ids.add(entry.id())) throw new IllegalStateException("Duplicate Real Estate inbox event");
                queue.addLast(entry);
            }
            // Rejects a mailbox holding more than 32 entries, or a second mailbox for the same
            // recipient.
            if (queue.size() > MAX_ENTRIES || store.entries.putIfAbsent(recipient, queue) != null)
                throw new IllegalStateException("Invalid Real Estate inbox size or duplicate owner");
        }
        // The freshly loaded store is marked clean, so it is not rewritten until add changes it.
        store.setDirty(false);
        return store;
    }
}
