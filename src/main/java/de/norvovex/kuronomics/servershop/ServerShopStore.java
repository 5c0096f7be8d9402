/*
 * Keeps server shops, their unfinished trade journal, completed-trade records and per-player daily
 * sales together in one world saved-data entry. Shops are indexed both by id and by a normalized
 * name key, and create, replace and delete keep the two maps in step. A trade is first prepared
 * under its reference and rewritten as its progress flags are set. Once settled, completeTrade
 * moves it into completedTrades, where historyRetention can later prune and retire it. save writes
 * version 5 NBT; load accepts versions 1 to 5, turns malformed data into IllegalStateException,
 * and marks older versions dirty so they are rewritten.
 */
package de.norvovex.kuronomics.servershop;

import de.norvovex.kuronomics.economy.data.FinancialHistory;
import de.norvovex.kuronomics.economy.data.FinancialSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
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

public final class ServerShopStore extends FinancialSavedData {
    private static final String DATA_NAME = "kuronomics_server_shops";
    /**
     * Insertion-ordered, so save writes shops in creation order; replace overwrites an existing
     * key and keeps its position.
     */
    private final Map<UUID, ServerShop> shops = new LinkedHashMap<>();
    /**
     * Normalized name key to shop id; create, replace and delete update it together with shops so
     * each key points at exactly one stored shop.
     */
    private final Map<String, UUID> names = new HashMap<>();
    /**
     * Administrator to the shop and revision they opened. save never writes this map, so it is
     * lost on restart and its changes never call setDirty.
     */
    private final Map<UUID, EditorState> editors = new HashMap<>();
    /**
     * Journal of trades that are not yet completed, keyed by reference; completeTrade removes an
     * entry only after it is settled.
     */
    private final Map<UUID, Trade> trades = new LinkedHashMap<>();
    private final Map<UUID, CompletedTrade> completedTrades = new LinkedHashMap<>();
    /**
     * Records completed references and later retires pruned ones; prepare, completedTrade and load
     * check references against it.
     */
    private final FinancialHistory historyRetention = new FinancialHistory();
    /**
     * Every completed trade is eligible, because the filter always returns true; each pruned entry
     * is retired with its fingerprint. The store is marked dirty only when at least one entry was
     * removed.
     */
    public int pruneHistory(int maximum, long ageMillis, long now) {
        int count = historyRetention.prune(completedTrades, maximum, ageMillis, now, (id, value) -> true, (id, value) -> historyRetention.retire(id, value.fingerprint()));
        if (count > 0) setDirty(); return count;
    }
    /**
     * One entry per player holding only the latest day; recordDailySale overwrites an older day
     * instead of keeping a history.
     */
    private final Map<UUID, DailySales> dailySales = new HashMap<>();
    /**
     * Cached earliest rotation deadline; -1 marks it stale, and every shop change resets it so the
     * next read recomputes it.
     */
    private long nextRotationDeadline = -1L;
    record EditorState(UUID shopId, long revision) {}
    enum TradeType { BUY, SELL }
    /**
     * Rejects a negative day or total, which also makes load fail on such stored values.
     */
    record DailySales(long epochDay, long earned) { DailySales { if (epochDay < 0 || earned < 0) throw new IllegalArgumentException("Invalid daily server-shop sales"); } }
    /**
     * Journal entry for one buy or sell; the stockApplied, dailyLimitApplied and settled flags
     * record which steps have already happened, so a reloaded trade can resume without repeating
     * them.
     */
    record Trade(UUID reference, String fingerprint, TradeType type, UUID playerId, UUID shopId, UUID offerId,
                 ItemStack item, int quantity, long amount, boolean sharedStock, boolean stockApplied, boolean dailyLimitApplied, boolean settled, long createdAt) {
        Trade { Objects.requireNonNull(reference); Objects.requireNonNull(fingerprint); Objects.requireNonNull(type);
            Objects.requireNonNull(playerId); Objects.requireNonNull(shopId); Objects.requireNonNull(offerId);
            if (item == null || item.isEmpty() || quantity <= 0 || amount <= 0 || createdAt < 0)
                throw new IllegalArgumentException("Invalid server shop transaction journal entry");
            // Only one unit of the item is kept; the traded amount lives in quantity. Example: a
            // stack of 16 with quantity 16 is stored as a count-1 stack and quantity 16.
            item = item.copyWithCount(1); }
        /**
         * Returns a copy so callers cannot change the stored stack.
         */
        public ItemStack item() { return item.copy(); }
        /**
         * Each with-method returns a new entry with one flag set; it only takes effect once passed
         * to trade(Trade).
         */
        Trade withStockApplied() { return new Trade(reference, fingerprint, type, playerId, shopId, offerId, item, quantity, amount, sharedStock, true, dailyLimitApplied, settled, createdAt); }
        Trade withDailyLimitApplied() { return new Trade(reference, fingerprint, type, playerId, shopId, offerId, item, quantity, amount, sharedStock, stockApplied, true, settled, createdAt); }
        Trade withSettled() { return new Trade(reference, fingerprint, type, playerId, shopId, offerId, item, quantity, amount, sharedStock, stockApplied, dailyLimitApplied, true, createdAt); }
    }
    /**
     * Keeps the item's display name as a string instead of the stack, so completed records carry
     * no item data.
     */
    record CompletedTrade(UUID reference, String fingerprint, TradeType type, UUID playerId, UUID shopId, UUID offerId, String itemName, int quantity, long amount) {
        CompletedTrade { Objects.requireNonNull(reference); Objects.requireNonNull(fingerprint); Objects.requireNonNull(type); Objects.requireNonNull(playerId); Objects.requireNonNull(shopId); Objects.requireNonNull(offerId); Objects.requireNonNull(itemName);
            if (itemName.isBlank() || quantity <= 0 || amount <= 0) throw new IllegalArgumentException("Invalid completed server shop transaction"); }
        /**
         * The name is resolved from the hover name at completion time and is not updated
         * afterwards.
         */
        static CompletedTrade of(Trade trade) { return new CompletedTrade(trade.reference(), trade.fingerprint(), trade.type(), trade.playerId(), trade.shopId(), trade.offerId(), trade.item().getHoverName().getString(), trade.quantity(), trade.amount()); }
    }

    /**
     * Throws when called off the server thread; otherwise returns the overworld's instance,
     * loading it from disk or creating an empty one.
     */
    public static ServerShopStore get(MinecraftServer server) { if (!server.isSameThread()) throw new IllegalStateException("Server shops accessed off server thread");
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(ServerShopStore::new, ServerShopStore::load), DATA_NAME);
    }
    /**
     * Reads the saved file directly and runs the full load on it, discarding the result, so
     * corrupt data fails at startup rather than later. A missing file passes, and reading is
     * capped at 64 MiB by the NBT accounter.
     */
    public static void validate(MinecraftServer server) { Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(DATA_NAME + ".dat"); if (!Files.exists(file)) return;
        try { load(NbtIo.readCompressed(file, NbtAccounter.create(64 * 1024 * 1024)).getCompound("data"), server.registryAccess()); }
        catch (IOException | RuntimeException e) { throw new IllegalStateException("Server shop data is unreadable; restore a backup before starting this world", e); }
    }
    ServerShop byId(UUID id) { return shops.get(id); }
    /**
     * Lookup goes through nameKey, so any spelling that normalizes to the same key finds the shop.
     */
    ServerShop byName(String name) { UUID id = names.get(ServerShop.nameKey(name)); return id == null ? null : shops.get(id); }
    /**
     * Returns an immutable snapshot, so later changes to the store do not show through it.
     */
    Collection<ServerShop> all() { return List.copyOf(shops.values()); }
    /**
     * Minimum nextRotationAt over shops with rotation enabled, or Long.MAX_VALUE when none is
     * enabled. Example: enabled deadlines 1000 and 500 plus a disabled shop give 500, cached until
     * the next shop change.
     */
    long nextRotationDeadline() { if (nextRotationDeadline < 0) nextRotationDeadline = shops.values().stream().map(ServerShop::rotation).filter(ServerShop.Rotation::enabled).mapToLong(ServerShop.Rotation::nextRotationAt).min().orElse(Long.MAX_VALUE); return nextRotationDeadline; }
    Trade trade(UUID reference) { return trades.get(reference); }
    /**
     * The reference goes through the retention check before the lookup; a reference that passes it
     * but was never completed returns null.
     */
    CompletedTrade completedTrade(UUID reference) { historyRetention.requireUnretired(reference); return completedTrades.get(reference); }
    Collection<Trade> trades() { return List.copyOf(trades.values()); }
    /**
     * Sales from another day count as zero. Example: stored day 100 with 50 earned gives 50 for
     * day 100 and 0 for day 101.
     */
    long dailySales(UUID player, long epochDay) { DailySales value = dailySales.get(player); return value == null || value.epochDay() != epochDay ? 0L : value.earned(); }
    /**
     * Adds to today's total, starting from zero on a new day. Example: stored (100, 50) and a sale
     * of 20 on day 101 gives (101, 20). Math.addExact throws ArithmeticException on overflow.
     */
    void recordDailySale(UUID player, long epochDay, long amount) {
        if (amount <= 0) throw new IllegalArgumentException("Daily sale amount must be positive");
        long current = dailySales(player, epochDay); dailySales.put(player, new DailySales(epochDay, Math.addExact(current, amount))); setDirty(); }
    /**
     * Both the id and the name are checked before anything is written, so a rejected shop leaves
     * both maps unchanged.
     */
    void create(ServerShop shop) { if (shops.containsKey(shop.id())) throw new IllegalArgumentException("A server shop with that ID already exists");
        String key = ServerShop.nameKey(shop.name()); if (names.containsKey(key)) throw new IllegalArgumentException("A server shop named '" + shop.name() + "' already exists.");
        shops.put(shop.id(), shop); names.put(key, shop.id()); nextRotationDeadline = -1L; setDirty(); }
    /**
     * The new name may only be taken by this same shop. The old key is removed before the new one
     * is added, so keeping the same name simply restores its key.
     */
    void replace(ServerShop shop) { ServerShop previous = shops.get(shop.id()); if (previous == null) throw new IllegalArgumentException("This server shop no longer exists.");
        String key = ServerShop.nameKey(shop.name()); UUID named = names.get(key); if (named != null && !named.equals(shop.id())) throw new IllegalArgumentException("A server shop named '" + shop.name() + "' already exists.");
        names.remove(ServerShop.nameKey(previous.name())); names.put(key, shop.id()); shops.put(shop.id(), shop); nextRotationDeadline = -1L; setDirty(); }
    /**
     * Returns null without marking dirty when the id is unknown. Otherwise it also drops the name
     * key and any editor sessions pointing at the shop.
     */
    ServerShop delete(UUID id) { ServerShop removed = shops.remove(id); if (removed == null) return null; names.remove(ServerShop.nameKey(removed.name())); nextRotationDeadline = -1L; editors.entrySet().removeIf(entry -> entry.getValue().shopId().equals(id)); setDirty(); return removed; }
    void edit(UUID administrator, ServerShop shop) { editors.put(administrator, new EditorState(shop.id(), shop.revision())); }
    EditorState editor(UUID administrator) { return editors.get(administrator); }
    /**
     * Only editors that were at previousRevision move forward. Example: when a shop goes from
     * revision 3 to 4, an editor at 3 becomes 4 and an editor at 2 stays at 2.
     */
    void advanceEditors(UUID shopId, long previousRevision, long revision) { editors.replaceAll((administrator, editor) -> editor.shopId().equals(shopId) && editor.revision() == previousRevision ? new EditorState(shopId, revision) : editor); }
    void clearEditor(UUID administrator) { editors.remove(administrator); }
    /**
     * Repeating a reference with the same fingerprint is a no-op and does not mark dirty; a
     * different fingerprint throws, so one reference cannot stand for two operations.
     */
    void prepare(Trade trade) { historyRetention.requireUnretired(trade.reference()); Trade existing = trades.get(trade.reference());
        if (existing != null) { if (!existing.fingerprint().equals(trade.fingerprint())) throw new IllegalArgumentException("Transaction reference was already used for another server shop operation"); return; }
        trades.put(trade.reference(), trade); setDirty(); }
    /**
     * Only replaces an entry that prepare already added; an unknown reference throws.
     */
    void trade(Trade trade) { if (!trades.containsKey(trade.reference())) throw new IllegalArgumentException("Unknown server shop transaction"); trades.put(trade.reference(), trade); setDirty(); }
    /**
     * An unknown reference returns quietly, so repeating a completion is harmless, while an
     * unsettled trade throws. putIfAbsent accepts an identical existing record; a conflicting one
     * throws before the journal entry is removed, leaving it in place.
     */
    void completeTrade(UUID reference) { Trade trade = trades.get(reference); if (trade == null) return; if (!trade.settled()) throw new IllegalStateException("Cannot remove an unsettled server shop transaction");
        CompletedTrade completed = CompletedTrade.of(trade); historyRetention.record(reference); CompletedTrade old = completedTrades.putIfAbsent(reference, completed); if (old != null && !old.equals(completed)) throw new IllegalStateException("Completed server shop transaction conflicts with its tombstone"); trades.remove(reference); setDirty(); }

    /**
     * Writes format version 5. Editor sessions and the cached rotation deadline are not saved.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { tag.putInt("version", 5); historyRetention.save(tag, "historyRetention"); ListTag list = new ListTag();
        for (ServerShop shop : shops.values()) {
            CompoundTag value = new CompoundTag(); value.putUUID("id", shop.id()); value.putString("name", shop.name()); value.putString("mode", shop.mode().name()); value.putLong("revision", shop.revision());
            ListTag offers = new ListTag();
            // Offer items are serialized through the registries so load can parse them back with
            // ItemStack.parse.
            for (ServerShop.Offer offer : shop.offers()) { CompoundTag entry = new CompoundTag(); entry.putUUID("id", offer.id()); entry.put("item", offer.item().save(registries));
                entry.putInt("quantity", offer.quantity()); entry.putLong("playerBuyPrice", offer.playerBuyPrice()); entry.putLong("playerSellPrice", offer.playerSellPrice());
                entry.putString("stockMode", offer.stock().mode().name()); entry.putLong("stock", offer.stock().available()); entry.putBoolean("rotationPool", offer.rotationPool()); offers.add(entry); }
            value.put("offers", offers); CompoundTag rotation = new CompoundTag(); rotation.putBoolean("enabled", shop.rotation().enabled()); rotation.putLong("durationMillis", shop.rotation().durationMillis());
            rotation.putInt("visibleOffers", shop.rotation().visibleOffers()); rotation.putLong("nextRotationAt", shop.rotation().nextRotationAt()); rotation.putLong("sequence", shop.rotation().sequence()); value.put("rotation", rotation); list.add(value); }
        // Open trades keep the full item stack, since its data may still be needed to finish them.
        tag.put("shops", list); ListTag transactionTags = new ListTag(); for (Trade trade : trades.values()) { CompoundTag value = new CompoundTag(); value.putUUID("reference", trade.reference());
            value.putString("fingerprint", trade.fingerprint()); value.putString("type", trade.type().name()); value.putUUID("player", trade.playerId()); value.putUUID("shop", trade.shopId());
            value.putUUID("offer", trade.offerId()); value.put("item", trade.item().save(registries)); value.putInt("quantity", trade.quantity()); value.putLong("amount", trade.amount());
            value.putBoolean("sharedStock", trade.sharedStock()); value.putBoolean("stockApplied", trade.stockApplied()); value.putBoolean("dailyLimitApplied", trade.dailyLimitApplied()); value.putBoolean("settled", trade.settled()); value.putLong("createdAt", trade.createdAt());
            transactionTags.add(value); }
        // Completed trades store only the item name, matching CompletedTrade.
        tag.put("transactions", transactionTags); ListTag completedTags = new ListTag(); for (CompletedTrade trade : completedTrades.values()) { CompoundTag value = new CompoundTag(); value.putUUID("reference", trade.reference());
            value.putString("fingerprint", trade.fingerprint()); value.putString("type", trade.type().name()); value.putUUID("player", trade.playerId()); value.putUUID("shop", trade.shopId());
            value.putUUID("offer", trade.offerId()); value.putString("itemName", trade.itemName()); value.putInt("quantity", trade.quantity()); value.putLong("amount", trade.amount()); completedTags.add(value); }
        tag.put("completedTransactions", completedTags); ListTag dailyTags = new ListTag(); dailySales.forEach((player, sales) -> { CompoundTag value = new CompoundTag(); value.putUUID("player", player); value.putLong("epochDay", sales.epochDay()); value.putLong("earned", sales.earned()); dailyTags.add(value); }); tag.put("dailySales", dailyTags); return tag; }

    public static ServerShopStore load(CompoundTag tag, HolderLookup.Provider registries) {
        // The version must be 1 to 5 and a shop list must exist; dailySales is required from
        // version 4 on.
        int version = tag.getInt("version"); if (version < 1 || version > 5 || !tag.contains("shops", ListTag.TAG_LIST)
            || (version >= 4 && !tag.contains("dailySales", ListTag.TAG_LIST))) throw new IllegalStateException("Unsupported server shop data"); ServerShopStore store = new ServerShopStore();
        // Each shop needs an id, an offer list, a rotation compound and a long revision before any
        // of its fields are read.
        for (Tag raw : tag.getList("shops", Tag.TAG_COMPOUND)) { CompoundTag value = (CompoundTag) raw; if (!value.hasUUID("id") || !value.contains("offers", ListTag.TAG_LIST) || !value.contains("rotation", Tag.TAG_COMPOUND) || !value.contains("revision", Tag.TAG_LONG)) throw new IllegalStateException("Invalid server shop entry");
            // An unknown mode name becomes IllegalStateException, so a bad value aborts the whole
            // load.
            ServerShop.Mode mode; try { mode = ServerShop.Mode.valueOf(value.getString("mode")); } catch (IllegalArgumentException e) { throw new IllegalStateException("Unknown server shop mode", e); }
            List<ServerShop.Offer> offers = new ArrayList<>();
            for (Tag rawOffer : value.getList("offers", Tag.TAG_COMPOUND)) { CompoundTag offer = (CompoundTag) rawOffer; if (!offer.hasUUID("id") || !offer.contains("item") || !offer.contains("quantity", Tag.TAG_INT) || !offer.contains("playerBuyPrice", Tag.TAG_LONG) || !offer.contains("playerSellPrice", Tag.TAG_LONG) || !offer.contains("stock", Tag.TAG_LONG)) throw new IllegalStateException("Invalid server shop offer");
                ServerShop.StockMode stockMode; try { stockMode = ServerShop.StockMode.valueOf(offer.getString("stockMode")); } catch (IllegalArgumentException e) { throw new IllegalStateException("Unknown server shop stock mode", e); }
                // An item that cannot be parsed fails the load instead of being dropped.
                ItemStack item = ItemStack.parse(registries, offer.get("item")).orElseThrow(() -> new IllegalStateException("Invalid server shop offer item"));
                // Version 1 had no rotation pool flag, so those offers load with false.
                offers.add(new ServerShop.Offer(offer.getUUID("id"), item, offer.getInt("quantity"), offer.getLong("playerBuyPrice"), offer.getLong("playerSellPrice"), new ServerShop.Stock(stockMode, offer.getLong("stock")), version >= 2 && offer.getBoolean("rotationPool"))); }
            // Version 1 stored the interval under intervalTicks; later versions use
            // durationMillis.
            CompoundTag rotation = value.getCompound("rotation"); String durationKey = version >= 2 ? "durationMillis" : "intervalTicks";
            if (!rotation.contains("enabled", Tag.TAG_BYTE) || !rotation.contains(durationKey, Tag.TAG_LONG) || !rotation.contains("visibleOffers", Tag.TAG_INT) || !rotation.contains("nextRotationAt", Tag.TAG_LONG)) throw new IllegalStateException("Invalid server shop rotation settings");
            // Version 1 stored the rotation interval in ticks; convert to milliseconds and restart the timer.
            long duration = rotation.getLong(durationKey); if (version == 1) duration = Math.multiplyExact(duration, 50L);
            // Only an enabled version 1 rotation gets a fresh deadline; a disabled one keeps its
            // stored nextRotationAt. Example: 1200 ticks times 50 gives 60000 ms, so the deadline
            // becomes now plus 60000.
            long deadline = version == 1 && rotation.getBoolean("enabled") ? Math.addExact(System.currentTimeMillis(), duration) : rotation.getLong("nextRotationAt");
            // Version 1 had no rotation sequence, so it starts at 0.
            ServerShop shop = new ServerShop(value.getUUID("id"), value.getString("name"), mode, offers, new ServerShop.Rotation(rotation.getBoolean("enabled"), duration, rotation.getInt("visibleOffers"), deadline, version >= 2 ? rotation.getLong("sequence") : 0), value.getLong("revision"));
            // create enforces unique ids and names, so duplicates in the file abort the load.
            try { store.create(shop); } catch (IllegalArgumentException e) { throw new IllegalStateException("Duplicate or invalid server shop", e); } }
        // The transaction list is required from version 2 on.
        if (version >= 2) { if (!tag.contains("transactions", Tag.TAG_LIST)) throw new IllegalStateException("Missing server shop transactions");
            // dailyLimitApplied is read as false before version 4. A failed item parse throws
            // NoSuchElementException from orElseThrow, and a failed record check throws
            // IllegalArgumentException; both are wrapped.
            for (Tag raw : tag.getList("transactions", Tag.TAG_COMPOUND)) { CompoundTag value = (CompoundTag) raw; try { Trade trade = new Trade(value.getUUID("reference"), value.getString("fingerprint"), TradeType.valueOf(value.getString("type")), value.getUUID("player"), value.getUUID("shop"), value.getUUID("offer"), ItemStack.parse(registries, value.get("item")).orElseThrow(), value.getInt("quantity"), value.getLong("amount"), value.getBoolean("sharedStock"), value.getBoolean("stockApplied"), version >= 4 && value.getBoolean("dailyLimitApplied"), value.getBoolean("settled"), value.getLong("createdAt"));
                // A duplicate reference throws IllegalStateException, which the catch below does
                // not wrap, so it propagates unchanged.
                if (store.trades.putIfAbsent(trade.reference(), trade) != null) throw new IllegalStateException("Duplicate server shop transaction"); }
                catch (IllegalArgumentException | NoSuchElementException e) { throw new IllegalStateException("Invalid server shop transaction", e); } } }
        // Required from version 3 on. A reference may not appear both as an open trade and as a
        // completed one, because the transactions were loaded first and are checked here.
        if (version >= 3) { if (!tag.contains("completedTransactions", Tag.TAG_LIST)) throw new IllegalStateException("Missing completed server shop transactions");
            for (Tag raw : tag.getList("completedTransactions", Tag.TAG_COMPOUND)) { CompoundTag value = (CompoundTag) raw; try { CompletedTrade trade = new CompletedTrade(value.getUUID("reference"), value.getString("fingerprint"), TradeType.valueOf(value.getString("type")), value.getUUID("player"), value.getUUID("shop"), value.getUUID("offer"), value.getString("itemName"), value.getInt("quantity"), value.getLong("amount"));
                if (store.completedTrades.putIfAbsent(trade.reference(), trade) != null || store.trades.containsKey(trade.reference())) throw new IllegalStateException("Duplicate completed server shop transaction"); } catch (IllegalArgumentException e) { throw new IllegalStateException("Invalid completed server shop transaction", e); } } }
        if (version >= 4) {
            // Any failure in an entry, including a duplicate player, is wrapped into one
            // IllegalStateException.
            for (Tag raw : tag.getList("dailySales", Tag.TAG_COMPOUND)) { CompoundTag value = (CompoundTag) raw;
                try { UUID player = value.getUUID("player"); DailySales sales = new DailySales(value.getLong("epochDay"), value.getLong("earned"));
                    if (store.dailySales.putIfAbsent(player, sales) != null) throw new IllegalStateException("Duplicate daily server-shop sales"); } catch (RuntimeException e) { throw new IllegalStateException("Invalid daily server-shop sales", e); } } }
        // Retention data is loaded against the completed references, with the flag telling it
        // whether version 5 data is present. Open trades must not carry a retired reference. Older
        // versions are marked dirty so the next save rewrites them as version 5.
        store.historyRetention.load(tag, "historyRetention", store.completedTrades.keySet(), tag.getInt("version") >= 5); for (UUID id : store.trades.keySet()) store.historyRetention.requireUnretired(id); store.setDirty(tag.getInt("version") < 5);
        return store;
    }
}
