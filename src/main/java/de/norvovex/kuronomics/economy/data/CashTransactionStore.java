/*
 * Persists ATM deposits and withdrawals as world saved data so that a retried request under the
 * same reference is recognised. prepare() registers a transaction, and update() stores the results
 * of progress() as the physical and money steps are applied. complete() moves the transaction into
 * the completed map once both flags are set. Completed entries are later pruned into
 * FinancialHistory, which keeps only a fingerprint digest, so a reused reference is still refused.
 * Access goes through get() on the server thread, and save()/load() round-trip everything through
 * NBT.
 */
package de.norvovex.kuronomics.economy.data;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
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

public final class CashTransactionStore extends FinancialSavedData {
    private static final String DATA_NAME = "kuronomics_cash_transactions";

    public enum Type { DEPOSIT, WITHDRAWAL }

    /**
     * The fingerprint ties a reference to one specific request. The denomination may be zero, but
     * the amount must be positive.
     */
    public record Transaction(UUID reference, String fingerprint, UUID player, Type type, int denomination,
                              long amount, boolean physicalApplied, boolean moneyApplied) {
        public Transaction {
            Objects.requireNonNull(reference); Objects.requireNonNull(fingerprint); Objects.requireNonNull(player);
            Objects.requireNonNull(type);
            if (amount <= 0 || denomination < 0) throw new IllegalArgumentException("Invalid ATM transaction");
        }

        public Transaction progress(boolean physical, boolean money) {
            return new Transaction(reference, fingerprint, player, type, denomination, amount, physical, money);
        }
    }

    /**
     * Only the fingerprint is kept after completion, which is enough to match a retried reference.
     */
    public record Completed(String fingerprint) {
        public Completed {
            if (fingerprint == null || fingerprint.isBlank()) throw new IllegalArgumentException("Invalid ATM transaction fingerprint");
        }
    }

    /**
     * Insertion order is kept, so save() writes entries in the order they were added.
     */
    private final Map<UUID, Transaction> pending = new LinkedHashMap<>();
    private final Map<UUID, Completed> completed = new LinkedHashMap<>();
    /**
     * Holds the prune queue of completed references and the digests of those already pruned.
     */
    private final FinancialHistory historyRetention = new FinancialHistory();

    /**
     * Every completed entry counts as removable. Each one is retired with its fingerprint digest
     * just before it is removed from completed, so completed() and prepare() still reject that
     * reference afterwards.
     */
    public int pruneHistory(int maximum, long ageMillis, long now) {
        int count = historyRetention.prune(completed, maximum, ageMillis, now, (id, value) -> true,
                (id, value) -> historyRetention.retire(id, value.fingerprint()));
        if (count > 0) setDirty();
        return count;
    }

    public static CashTransactionStore get(MinecraftServer server) {
        // The maps are plain unsynchronised collections, so calls from any other thread are
        // refused.
        if (!server.isSameThread()) throw new IllegalStateException("ATM transactions accessed off server thread");
        // Returns the cached store from overworld storage, loading it through load() or creating
        // an empty one on first access.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                CashTransactionStore::new, CashTransactionStore::load), DATA_NAME);
    }

    /**
     * Reads the file directly, bypassing the storage cache, and runs the same load() checks. A
     * missing file is accepted, while an unreadable or invalid one raises a single
     * IllegalStateException.
     */
    public static void validate(MinecraftServer server) {
        var file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
        if (!Files.exists(file)) return;
        try {
            // Caps the read at 16 MiB. The payload sits under "data", matching how
            // FinancialSavedData writes it.
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(16_777_216));
            load(root.getCompound("data"), server.registryAccess());
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("ATM transaction data is unreadable; restore a backup", e);
        }
    }

    /**
     * Returns null for an unknown reference.
     */
    public Transaction pending(UUID reference) {
        return pending.get(reference);
    }

    /**
     * Throws for a reference already pruned into history, which separates an expired completion
     * from an unknown reference (null).
     */
    public Completed completed(UUID reference) {
        historyRetention.requireUnretired(reference);
        return completed.get(reference);
    }

    /**
     * Linear scan over all pending entries that returns an unmodifiable list.
     */
    public Collection<Transaction> pendingFor(UUID player) {
        return pending.values().stream().filter(v -> v.player().equals(player)).toList();
    }

    /**
     * Retired or completed references are rejected first. Re-preparing with the same fingerprint
     * keeps the stored record and its progress flags and does not mark the store dirty. A
     * different fingerprint under the same reference throws.
     */
    public void prepare(Transaction value) {
        historyRetention.requireUnretired(value.reference());
        if (completed.containsKey(value.reference())) throw new IllegalArgumentException("ATM transaction was already completed");
        var old = pending.putIfAbsent(value.reference(), value);
        if (old != null && !old.fingerprint().equals(value.fingerprint()))
            throw new IllegalArgumentException("ATM transaction reference was already used");
        if (old == null) setDirty();
    }

    /**
     * Replaces the whole record, so callers pass the result of progress() on the stored
     * transaction.
     */
    public void update(Transaction value) {
        if (!pending.containsKey(value.reference())) throw new IllegalArgumentException("Unknown ATM transaction");
        pending.put(value.reference(), value);
        setDirty();
    }

    /**
     * An unknown or already completed reference returns silently, so repeated calls are harmless.
     * record() queues the reference as a prune candidate stamped with the current time.
     */
    public void complete(UUID reference) {
        var value = pending.get(reference);
        if (value == null) return;
        if (!value.physicalApplied() || !value.moneyApplied())
            throw new IllegalStateException("ATM transaction is not settled");
        historyRetention.record(reference);
        var old = completed.putIfAbsent(reference, new Completed(value.fingerprint()));
        if (old != null && !old.fingerprint().equals(value.fingerprint()))
            throw new IllegalStateException("Conflicting completed ATM transaction");
        pending.remove(reference);
        setDirty();
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Version 2 means the historyRetention tag is present. load() accepts versions 1 and 2.
        tag.putInt("version", 2);
        historyRetention.save(tag, "historyRetention");
        ListTag active = new ListTag();
        for (Transaction v : pending.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("reference", v.reference()); t.putString("fingerprint", v.fingerprint());
            t.putUUID("player", v.player()); t.putString("type", v.type().name());
            t.putInt("denomination", v.denomination()); t.putLong("amount", v.amount());
            t.putBoolean("physicalApplied", v.physicalApplied()); t.putBoolean("moneyApplied", v.moneyApplied());
            active.add(t);
        }
        tag.put("pending", active);
        ListTag done = new ListTag();
        completed.forEach((reference, v) -> {
            CompoundTag t = new CompoundTag(); t.putUUID("reference", reference); t.putString("fingerprint", v.fingerprint()); done.add(t);
        });
        tag.put("completed", done);
        return tag;
    }

    public static CashTransactionStore load(CompoundTag tag, HolderLookup.Provider registries) {
        // NBT type 9 is a list and type 10 a compound. Both lists must exist even when empty.
        if (tag.getInt("version") < 1 || tag.getInt("version") > 2
                || !tag.contains("pending", 9) || !tag.contains("completed", 9))
            throw new IllegalStateException("Unsupported ATM transaction data");
        CashTransactionStore store = new CashTransactionStore();
        // Any malformed entry aborts the whole load: a missing UUID, an unknown type name, a
        // failed record check or a duplicate reference.
        for (Tag raw : tag.getList("pending", 10)) {
            CompoundTag item = (CompoundTag) raw;
            try {
                Transaction value = new Transaction(item.getUUID("reference"), item.getString("fingerprint"),
                        item.getUUID("player"), Type.valueOf(item.getString("type")), item.getInt("denomination"),
                        item.getLong("amount"), item.getBoolean("physicalApplied"), item.getBoolean("moneyApplied"));
                if (store.pending.putIfAbsent(value.reference(), value) != null)
                    throw new IllegalStateException("Duplicate ATM transaction");
            } catch (RuntimeException e) {
                throw new IllegalStateException("Invalid ATM transaction", e);
            }
        }
        for (Tag raw : tag.getList("completed", 10)) {
            CompoundTag item = (CompoundTag) raw;
            UUID reference = item.getUUID("reference");
            Completed value = new Completed(item.getString("fingerprint"));
            // A reference that is both pending and completed is treated as corrupt.
            if (store.completed.putIfAbsent(reference, value) != null || store.pending.containsKey(reference))
                throw new IllegalStateException("Duplicate completed ATM transaction");
        }
        // Retention evidence is mandatory from version 2 on; older data is rewritten on next save
        store.historyRetention.load(tag, "historyRetention", store.completed.keySet(), tag.getInt("version") >= 2);
        // A pending reference that is already retired would be refused by prepare() anyway, so
        // load refuses the data here.
        for (UUID id : store.pending.keySet()) {
            store.historyRetention.requireUnretired(id);
        }
        store.setDirty(tag.getInt("version") < 2);
        return store;
    }
}
