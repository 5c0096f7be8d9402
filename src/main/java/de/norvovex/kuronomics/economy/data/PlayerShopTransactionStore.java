/*
 * Persists in-progress and finished player-shop purchases in world saved data, so each trade
 * reference keeps a single fingerprint. prepare() adds a Trade to pending, update() stores later
 * versions whose flags were advanced with progress(), and complete() moves a settled trade into
 * completed as a reference-to-fingerprint tombstone. pruneHistory() trims the tombstones through
 * FinancialHistory. pendingShops counts pending trades per "dimension:position" so pendingAt() can
 * answer without scanning. get() must run on the server thread, and validate() test-loads the
 * file.
 */
package de.norvovex.kuronomics.economy.data;

import de.norvovex.kuronomics.block.MachineKind;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class PlayerShopTransactionStore extends FinancialSavedData {
    private static final String DATA_NAME = "kuronomics_player_shop_transactions";

    /**
     * The company field must be non-null exactly when the kind is COMPANY_SHOP.
     */
    public record Trade(
            UUID reference,
            String fingerprint,
            UUID buyer,
            UUID owner,
            String dimension,
            long position,
            MachineKind kind,
            int slot,
            ItemStack stockItem,
            ItemStack boughtItem,
            long price,
            boolean stockApplied,
            boolean delivered,
            boolean settled,
            UUID company
    ) {
        /**
         * Passes a null company, so this form only works for kinds other than COMPANY_SHOP.
         */
        public Trade(
                UUID reference,
                String fingerprint,
                UUID buyer,
                UUID owner,
                String dimension,
                long position,
                MachineKind kind,
                int slot,
                ItemStack stockItem,
                ItemStack boughtItem,
                long price,
                boolean stockApplied,
                boolean delivered,
                boolean settled
        ) {
            this(
                    reference, fingerprint, buyer, owner, dimension, position, kind, slot,
                    stockItem, boughtItem, price, stockApplied, delivered, settled, null
            );
        }

        public Trade {
            Objects.requireNonNull(reference);
            Objects.requireNonNull(fingerprint);
            Objects.requireNonNull(buyer);
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(kind);
            if ((kind == MachineKind.COMPANY_SHOP) != (company != null)) {
                throw new IllegalArgumentException("Invalid company shop owner");
            }
            if (dimension.isBlank() || slot < 0
                    || stockItem == null || stockItem.isEmpty()
                    || boughtItem == null || boughtItem.isEmpty()
                    || price <= 0) {
                throw new IllegalArgumentException("Invalid player-shop transaction");
            }
            // The stock item is kept as a one-item copy, so a stack of 16 is stored as 1. Both
            // stacks are copied in here and copied again by the accessors below, so callers cannot
            // change the stored stacks.
            stockItem = stockItem.copyWithCount(1);
            boughtItem = boughtItem.copy();
        }

        public ItemStack stockItem() {
            return stockItem.copy();
        }

        public ItemStack boughtItem() {
            return boughtItem.copy();
        }

        /**
         * Returns a copy with the three progress flags replaced and every other field kept.
         */
        public Trade progress(boolean stock, boolean item, boolean done) {
            return new Trade(
                    reference, fingerprint, buyer, owner, dimension, position, kind, slot,
                    stockItem, boughtItem, price, stock, item, done, company
            );
        }
    }

    /**
     * Insertion order is kept, so save() writes pending trades in the order they were prepared.
     */
    private final Map<UUID, Trade> pending = new LinkedHashMap<>();
    /**
     * Count of pending trades per shop key. A key is removed when its count would drop to zero, so
     * a missing key means no pending trades.
     */
    private final Map<String, Integer> pendingShops = new HashMap<>();

    /**
     * For dimension "minecraft:overworld" and position 123, the key is "minecraft:overworld:123".
     */
    private static String shop(Trade trade) {
        return trade.dimension() + ':' + trade.position();
    }

    public boolean pendingAt(String dimension, long position) {
        return pendingShops.getOrDefault(dimension + ':' + position, 0) > 0;
    }
    private final Map<UUID, String> completed = new LinkedHashMap<>();
    private final FinancialHistory historyRetention = new FinancialHistory();

    /**
     * The predicate accepts every completed entry, so only the maximum count and age limits decide
     * what is removed. Each removed entry is passed to retire. The store is marked dirty only when
     * something was removed.
     */
    public int pruneHistory(int maximum, long ageMillis, long now) {
        int removed = historyRetention.prune(
                completed,
                maximum,
                ageMillis,
                now,
                (id, fingerprint) -> true,
                (id, fingerprint) -> historyRetention.retire(id, fingerprint)
        );
        if (removed > 0) setDirty();
        return removed;
    }

    public static PlayerShopTransactionStore get(MinecraftServer server) {
        // Throws on any other thread before the saved data is looked up or created.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Player shops accessed off server thread");
        }
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerShopTransactionStore::new, PlayerShopTransactionStore::load),
                DATA_NAME
        );
    }

    public static void validate(MinecraftServer server) {
        // Reads with a 32 MiB cap and discards the loaded store. Only whether the file parses and
        // passes load()'s checks matters here.
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat");
        if (!Files.exists(file)) return;
        try {
            CompoundTag root = NbtIo.readCompressed(
                    file,
                    NbtAccounter.create(32L * 1024 * 1024)
            );
            load(root.getCompound("data"), server.registryAccess());
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Player-shop transaction data is unreadable; restore a backup",
                    exception
            );
        }
    }

    public Trade trade(UUID reference) {
        return pending.get(reference);
    }

    public String completed(UUID reference) {
        // Returns the stored fingerprint, or null when the reference is unknown; a retired
        // reference is checked by requireUnretired first.
        historyRetention.requireUnretired(reference);
        return completed.get(reference);
    }

    /**
     * Scans every pending trade and returns a list of those belonging to the buyer.
     */
    public Collection<Trade> pendingFor(UUID buyer) {
        return pending.values().stream().filter(trade -> trade.buyer().equals(buyer)).toList();
    }

    /**
     * Repeating a call with the same reference and fingerprint returns without change, whether the
     * trade is still pending or already completed. A different fingerprint throws. The shop count
     * rises and the store is marked dirty only when a new entry is added.
     */
    public void prepare(Trade trade) {
        historyRetention.requireUnretired(trade.reference());
        String settledFingerprint = completed.get(trade.reference());
        if (settledFingerprint != null) {
            if (!settledFingerprint.equals(trade.fingerprint())) {
                throw new IllegalArgumentException("Shop reference was already used");
            }
            return;
        }
        Trade existing = pending.putIfAbsent(trade.reference(), trade);
        if (existing != null && !existing.fingerprint().equals(trade.fingerprint())) {
            throw new IllegalArgumentException("Shop reference was already used");
        }
        if (existing == null) {
            pendingShops.merge(shop(trade), 1, Integer::sum);
            setDirty();
        }
    }

    /**
     * Replaces a pending trade without touching pendingShops, so the shop count keeps the key
     * recorded when the trade was prepared.
     */
    public void update(Trade trade) {
        if (!pending.containsKey(trade.reference())) {
            throw new IllegalStateException("Shop transaction is missing");
        }
        pending.put(trade.reference(), trade);
        setDirty();
    }

    /**
     * Requires a settled trade. Completing again with the same fingerprint is accepted, while a
     * different fingerprint throws. The shop count drops only if the trade was still pending.
     */
    public void complete(Trade trade) {
        if (!trade.settled()) {
            throw new IllegalStateException("Shop transaction is not settled");
        }
        historyRetention.record(trade.reference());
        String existing = completed.putIfAbsent(trade.reference(), trade.fingerprint());
        if (existing != null && !existing.equals(trade.fingerprint())) {
            throw new IllegalStateException("Conflicting shop transaction tombstone");
        }
        if (pending.remove(trade.reference()) != null) {
            // A count of 2 becomes 1, and a count of 1 removes the key.
            pendingShops.computeIfPresent(
                shop(trade), (ignored, count) -> count <= 1 ? null : count - 1
            );
        }
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Always written as version 3; load() accepts versions 1 through 3.
        tag.putInt("version", 3);
        historyRetention.save(tag, "historyRetention");
        var active = new ListTag();
        for (Trade trade : pending.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("reference", trade.reference());
            value.putString("fingerprint", trade.fingerprint());
            value.putUUID("buyer", trade.buyer());
            // Owner and company are written only when non-null, and load() reads an absent key
            // back as null.
            if (trade.owner() != null) value.putUUID("owner", trade.owner());
            value.putString("dimension", trade.dimension());
            if (trade.company() != null) value.putUUID("company", trade.company());
            value.putLong("position", trade.position());
            value.putString("kind", trade.kind().name());
            value.putInt("slot", trade.slot());
            value.put("stockItem", trade.stockItem().save(registries));
            value.put("boughtItem", trade.boughtItem().save(registries));
            value.putLong("price", trade.price());
            value.putBoolean("stockApplied", trade.stockApplied());
            value.putBoolean("delivered", trade.delivered());
            value.putBoolean("settled", trade.settled());
            active.add(value);
        }
        tag.put("pending", active);
        var done = new ListTag();
        completed.forEach((reference, fingerprint) -> {
            CompoundTag value = new CompoundTag();
            value.putUUID("reference", reference);
            value.putString("fingerprint", fingerprint);
            done.add(value);
        });
        tag.put("completed", done);
        return tag;
    }

    public static PlayerShopTransactionStore load(CompoundTag tag, HolderLookup.Provider registries) {
        // Rejects versions outside 1 to 3 and data missing either list.
        if (tag.getInt("version") < 1 || tag.getInt("version") > 3 || !tag.contains("pending", Tag.TAG_LIST)
                || !tag.contains("completed", Tag.TAG_LIST)) {
            throw new IllegalStateException("Unsupported player-shop transaction data");
        }
        PlayerShopTransactionStore store = new PlayerShopTransactionStore();
        for (Tag raw : tag.getList("pending", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            try {
                Trade trade = new Trade(
                        value.getUUID("reference"),
                        value.getString("fingerprint"),
                        value.getUUID("buyer"),
                        value.hasUUID("owner") ? value.getUUID("owner") : null,
                        value.getString("dimension"),
                        value.getLong("position"),
                        MachineKind.valueOf(value.getString("kind")),
                        value.getInt("slot"),
                        ItemStack.parse(registries, value.get("stockItem")).orElseThrow(),
                        ItemStack.parse(registries, value.get("boughtItem")).orElseThrow(),
                        value.getLong("price"),
                        value.getBoolean("stockApplied"),
                        value.getBoolean("delivered"),
                        value.getBoolean("settled"),
                        value.hasUUID("company") ? value.getUUID("company") : null
                );
                // A pending record that was saved already settled is restored as a completed
                // tombstone rather than as a pending trade.
                if (trade.settled()) {
                    store.completed.put(trade.reference(), trade.fingerprint());
                } else {
                    // Two unsettled records with the same reference throw, and the catch below
                    // rewraps the error.
                    if (store.pending.putIfAbsent(trade.reference(), trade) != null) {
                        throw new IllegalStateException("Duplicate player-shop transaction");
                    }
                }
                if (!trade.settled()) {
                    store.pendingShops.merge(shop(trade), 1, Integer::sum);
                }
            } catch (RuntimeException exception) {
                throw new IllegalStateException("Invalid player-shop transaction", exception);
            }
        }
        // A tombstone is rejected if its fingerprint is blank, if it conflicts with an earlier
        // fingerprint for that reference, or if the reference is also pending. An exact duplicate
        // is accepted.
        for (Tag raw : tag.getList("completed", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) raw;
            UUID reference = value.getUUID("reference");
            String fingerprint = value.getString("fingerprint");
            String existing = store.completed.putIfAbsent(reference, fingerprint);
            if (fingerprint.isBlank() || existing != null && !existing.equals(fingerprint)
                    || store.pending.containsKey(reference)) {
                throw new IllegalStateException("Duplicate completed player-shop transaction");
            }
        }
        // The last argument is true only for data saved as version 2 or later.
        store.historyRetention.load(
                tag,
                "historyRetention",
                store.completed.keySet(),
                tag.getInt("version") >= 2
        );
        // Throws if any pending trade's reference has already been retired.
        for (UUID activeReference : store.pending.keySet()) {
            store.historyRetention.requireUnretired(activeReference);
        }
        // Data read from version 1 or 2 is marked dirty, so it is written back in the version 3
        // layout.
        store.setDirty(tag.getInt("version") < 3);
        return store;
    }
}
