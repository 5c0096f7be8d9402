/*
 * Runs the marketplace's create, restock, reprice, buy, withdraw and reclaim operations for one
 * server against the economy ledger, with one instance per server reached only from the server
 * thread. Every operation starts with begin, which finishes any pending transfer for the player
 * and returns false for a request id already recorded as a transaction, so a repeated request does
 * nothing. Operations that move items plan exact slot changes and commit them into the market book
 * as a pending MarketTransfer together with the listing update. recover then applies those slots
 * and commits the finish. page serves listings from a cached newest-first id list and a small
 * cache of search results, and changed keeps both in step with the book's catalog revision.
 */
package de.norvovex.kuronomics.market;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.PlayerPersistence;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.menu.MarketMenu;
import de.norvovex.kuronomics.util.PlayerNames;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Transactional marketplace operations. */
public final class MarketService {
    /**
     * Key in the player's persistent data listing transfer ids whose slot changes are already
     * applied and saved, so a retry after an interrupted finish does not apply them twice.
     */
    private static final String MARKERS = "kuronomicsMarketTransfers";
    /**
     * Weak keys let an unreferenced server be collected; stop also removes the entry explicitly.
     */
    private static final Map<MinecraftServer, MarketService> SERVICES = new WeakHashMap<>();
    /**
     * Static copy of the configured sales tax, set by the constructor and configure, so
     * getCurrentTaxPercent works without a server.
     */
    private static double currentTax = 3.0;

    private final MinecraftServer server;
    private final EconomyLedger ledger;
    private MarketConfig config;
    /**
     * -1 means ordered has not been built yet; any mismatch with the book's catalogRevision forces
     * a rebuild in page.
     */
    private long catalogRevision = -1L;
    /**
     * Ids of all listings, newest createdAt first and ties by id; it stays a mutable ArrayList
     * once built so changed can patch it in place.
     */
    private List<UUID> ordered = List.of();
    private record Query(String text, int filter) {}
    /**
     * The third argument makes iteration start at the least recently used entry, which page evicts
     * once 32 searches are cached.
     */
    private final LinkedHashMap<Query, List<UUID>> queries = new LinkedHashMap<>(32, .75F, true);

    private MarketService(MinecraftServer server) {
        this.server = server; this.ledger = EconomyLedger.get(server);
        this.config = EconomyEvents.config().marketplace();
        currentTax = config.salesTaxPercent().doubleValue();
        // Builds ordered and caches the empty, unfiltered search up front.
        page("", 0, null, 0);
    }

    public static MarketService get(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Marketplace accessed off server thread");
        return SERVICES.computeIfAbsent(server, MarketService::new);
    }

    public static void stop(MinecraftServer server) { SERVICES.remove(server); }
    public static double getCurrentTaxPercent() { return currentTax; }
    public MarketConfig config() { return config; }
    public void reload() { EconomyEvents.reload(server); }
    /**
     * The static tax is updated even when no service exists yet; a running service also gets the
     * new config and its menus are refreshed.
     */
    public static void configure(MinecraftServer server, MarketConfig replacement) {
        currentTax = replacement.salesTaxPercent().doubleValue();
        MarketService service = SERVICES.get(server);
        if (service != null) { service.config = replacement; MarketMenu.refresh(server, null, true); }
    }

    public record Page(List<MarketListing> listings, int total, int page) {}

    /**
     * Returns page requested (clamped), four listings per page. An owner's listings are sorted on
     * every call and ignore query and filter, while the full catalog uses the cached ordered list
     * filtered by search terms.
     */
    public Page page(String query, int filter, EconomicOwner owner, int requested) {
        // Filter 0 shows all sellers, 1 only players, 2 only companies.
        if (query.length() > 128 || filter < 0 || filter > 2) throw new IllegalArgumentException("Invalid marketplace search");
        MarketBook book = ledger.market();
        List<UUID> ids;
        if (owner != null) ids = book.owned(owner).stream().sorted(order(book)).toList();
        else {
            if (catalogRevision != book.catalogRevision()) {
                ordered = new ArrayList<>(book.listings().values().stream()
                        .sorted(Comparator.comparingLong(MarketListing::createdAt).reversed()
                                .thenComparing(MarketListing::id)).map(MarketListing::id).toList());
                queries.clear();
                catalogRevision = book.catalogRevision();
            }
            // Searches differing only in case or surrounding whitespace share one cache entry.
            Query key = new Query(query.strip().toLowerCase(Locale.ROOT), filter);
            ids = queries.get(key);
            if (ids == null) {
                // Empty text gives no terms, so every listing passes; otherwise every
                // whitespace-separated term must be a substring of the listing's search text.
                String[] terms = key.text().isEmpty() ? new String[0] : key.text().split("\\s+");
                ids = ordered.stream().filter(id -> {
                    MarketListing l = book.listing(id);
                    if ((filter == 1 && !l.seller().isPlayer()) || (filter == 2 && !l.seller().isCompany())) return false;
                    for (String term : terms) if (!l.searchText().contains(term)) return false;
                    return true;
                }).toList();
                // Evicts the least recently used search before adding a new one.
                if (queries.size() >= 32) queries.remove(queries.keySet().iterator().next());
                queries.put(key, ids);
            }
        }
        // Clamps to the last page. Example: 9 ids give last page (9-1)/4 = 2, so requested 5
        // becomes 2 and from 8 shows one listing; 0 ids or a negative request give page 0.
        int page = Math.max(0, Math.min(requested, Math.max(0, (ids.size() - 1) / 4)));
        int from = page * 4;
        return new Page(ids.subList(from, Math.min(ids.size(), from + 4)).stream().map(book::listing).toList(), ids.size(), page);
    }

    /**
     * Must sort exactly like ordered (newest first, then UUID natural order), because changed
     * binary-searches ordered with it.
     */
    private static Comparator<UUID> order(MarketBook book) {
        return Comparator.<UUID>comparingLong(id -> book.listing(id).createdAt()).reversed().thenComparing(Comparator.naturalOrder());
    }

    /**
     * Example: base 2, 1 per employee, 5 members and maximum 10 give min(10, 2 + 5) = 7. The long
     * arithmetic keeps a large member count from overflowing int before the cap, and a missing
     * company gets 0.
     */
    public int limit(EconomicOwner owner) {
        if (owner.isPlayer()) return config.maxPrivateListings();
        Company company = ledger.companies().company(owner.id());
        return company == null ? 0 : (int) Math.min(config.maxCompanyListings(),
                (long) config.companyBaseListings() + (long) config.companyListingsPerEmployee() * company.members().size());
    }

    /**
     * Players always count as active; a company only if it exists and has ACTIVE status.
     */
    public boolean active(EconomicOwner owner) {
        Company company = owner.isCompany() ? ledger.companies().company(owner.id()) : null;
        return owner.isPlayer() || company != null && company.status() == Company.Status.ACTIVE;
    }

    /**
     * Rejects a listing that is gone or locked by a transfer still awaiting recovery.
     */
    public MarketListing require(UUID id) {
        MarketListing listing = ledger.market().listing(id);
        if (listing == null) throw new IllegalArgumentException("This listing no longer exists.");
        if (ledger.market().locked(id)) throw new IllegalArgumentException("This listing has an inventory transfer waiting for recovery.");
        return listing;
    }

    private void authorize(ServerPlayer player, MarketListing listing, boolean senior) {
        if (!MarketPermissions.allowed(ledger, listing.seller(), player.getUUID(), senior))
            throw new IllegalArgumentException("You cannot manage this listing.");
    }

    /**
     * Order matters: recover completes the player's earlier interrupted transfer before the
     * duplicate-request check, so a retried request both finishes its items and then returns
     * false.
     */
    private boolean begin(ServerPlayer player, UUID request) {
        if (!server.isSameThread() || player.server != server) throw new IllegalStateException("Marketplace operation off its server thread");
        FinancialWriter.check(server); recover(player);
        if (ledger.hasTransaction(request)) return false;
        new EconomyService(ledger).requireActive(player.getUUID());
        return true;
    }

    /**
     * Returns the new listing id, or null if this request was already handled. The whole selected
     * stack becomes the listing's stock, and the listing id is derived from the request id so a
     * repeated request maps to the same listing.
     */
    public UUID create(ServerPlayer player, EconomicOwner owner, int slot, ItemStack expected, long price, UUID request) {
        if (!begin(player, request)) return null;
        if (!MarketPermissions.allowed(ledger, owner, player.getUUID(), true)) throw new IllegalArgumentException("You need Manager or higher to create a company listing.");
        if (ledger.market().owned(owner).size() >= limit(owner)) throw new IllegalArgumentException("This seller has reached its listing limit.");
        Money.positive(price);
        ItemStack stack = inventoryStack(player, slot);
        // expected is the stack the player selected; any change to the slot since then rejects the
        // listing.
        if (expected.isEmpty() || !ItemStack.matches(stack, expected)) throw new IllegalArgumentException("The selected stack changed. Select it again.");
        // Stores the data of one unit, independent of the stack's count.
        CompoundTag itemData = (CompoundTag) stack.copyWithCount(1).save(server.registryAccess());
        try {
            // A limit of 0 or less turns the size check off; otherwise e.g. a limit of 16 allows
            // at most 16384 serialized bytes.
            if (config.maxItemDataKiB() > 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                NbtIo.write(itemData, new DataOutputStream(bytes));
                if (bytes.size() > config.maxItemDataKiB() * 1024L)
                    throw new IllegalArgumentException("This item's data is too large for a marketplace listing (" + config.maxItemDataKiB() + " KiB maximum).");
            }
        } catch (IOException impossible) { throw new IllegalArgumentException("Could not save this item.", impossible); }
        UUID id = EconomyService.stableReference("market-listing", request.toString());
        // The lowercased display name, item registry key and owner name form the text that page's
        // search terms match against.
        String search = (stack.getHoverName().getString() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " "
                + PlayerNames.owner(server, owner)).toLowerCase(Locale.ROOT);
        MarketListing listing = new MarketListing(id, owner, stack, price, stack.getCount(), 0L, System.currentTimeMillis(), search, itemData);
        // The listing takes the whole stack, so the slot is planned to become empty.
        MarketTransfer.Change change = new MarketTransfer.Change(slot, stack, ItemStack.EMPTY);
        transact(player, request, id, listing, List.of(change), "create", 0L, null);
        return id;
    }

    /**
     * Takes matching items from main inventory slots in ascending order until quantity is met.
     * Example: 20 requested with 16 in slot 3 and 16 in slot 7 empties slot 3 and leaves 12 in
     * slot 7.
     */
    public void restock(ServerPlayer player, UUID id, int quantity, UUID request) {
        if (!begin(player, request)) return;
        MarketListing listing = require(id); authorize(player, listing, false);
        if (quantity <= 0) throw new IllegalArgumentException("Enter a positive whole-number quantity.");
        ItemStack template = listing.item();
        List<MarketTransfer.Change> changes = new ArrayList<>(); int left = quantity;
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && left > 0; ++slot) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (ItemStack.isSameItemSameComponents(template, stack)) {
                int taken = Math.min(left, stack.getCount());
                changes.add(new MarketTransfer.Change(slot, stack, stack.copyWithCount(stack.getCount() - taken)));
                left -= taken;
            }
        }
        // All or nothing: nothing is taken unless the full quantity was found.
        if (left != 0) throw new IllegalArgumentException(changes.isEmpty() ? "You don't have matching items." : "Not enough matching items for that quantity.");
        // addExact throws rather than let the stock wrap around.
        transact(player, request, id, listing.stock(Math.addExact(listing.stock(), quantity)), changes, "restock", 0L, null);
    }

    /**
     * Repricing moves no items, so it commits the listing update directly without a transfer;
     * expectedRevision rejects the change if the listing was modified since the client saw it.
     */
    public void price(ServerPlayer player, UUID id, long price, long expectedRevision, UUID request) {
        if (!begin(player, request)) return;
        MarketListing listing = require(id); authorize(player, listing, false);
        Money.positive(price); checkRevision(listing, expectedRevision);
        ledger.commitMarket(request, "market-price|" + player.getUUID() + "|" + id + "|" + price, Map.of(), List.of(),
                ledger.companies(), ledger.market().update(id, listing.price(price), null));
        FinancialPersistence.save(server); changed(id, false);
    }

    /**
     * Checks run in order: market hours, listing existence and revision, seller active, not the
     * buyer's own player listing, quantity range, price overflow, balance and inventory space; the
     * sale is then paid to the seller through transact.
     */
    public void buy(ServerPlayer player, UUID id, int quantity, long expectedRevision, UUID request) {
        if (!begin(player, request)) return;
        if (!config.open(Instant.now())) throw new IllegalArgumentException("Marketplace Closed · " + config.hours());
        MarketListing listing = require(id); checkRevision(listing, expectedRevision);
        if (!active(listing.seller())) throw new IllegalArgumentException("The owning company is closed.");
        // Only a player's own listing is refused here; a company listing is compared by owner
        // only.
        if (listing.seller().equals(EconomicOwner.player(player.getUUID())))
            throw new IllegalArgumentException("You cannot buy your own listing.");
        if (quantity <= 0 || quantity > listing.stock()) throw new IllegalArgumentException("Choose a quantity between 1 and the available stock.");
        long total;
        // multiplyExact throws on overflow, which is reported as a readable error.
        try { total = Math.multiplyExact(listing.price(), (long) quantity); }
        catch (ArithmeticException overflow) { throw new IllegalArgumentException("The total price is too large."); }
        if (new EconomyService(ledger).getAvailableBalance(player.getUUID()) < total) throw new IllegalArgumentException("Not enough money.");
        List<MarketTransfer.Change> changes = delivery(player.getInventory(), listing.item(), quantity);
        transact(player, request, id, listing.stock(listing.stock() - quantity), changes, "buy", total, listing.seller());
    }

    public void withdraw(ServerPlayer player, UUID id, int quantity, boolean remove, UUID request) {
        withdraw(player, id, quantity, remove, false, request);
    }

    /** Lets an admin take back all stock of a listing owned by a closed company. */
    public void reclaim(ServerPlayer player, UUID id, UUID request) {
        withdraw(player, id, 0, true, true, request);
    }

    /**
     * Reclaim needs permission level 2 and a company seller that is no longer active; otherwise
     * the seller's senior permission is required. With remove set the passed quantity is replaced
     * by the whole stock.
     */
    private void withdraw(ServerPlayer player, UUID id, int quantity, boolean remove, boolean reclaim, UUID request) {
        if (!begin(player, request)) return;
        MarketListing listing = require(id);
        if (reclaim) {
            if (!player.hasPermissions(2) || !listing.seller().isCompany() || active(listing.seller()))
                throw new IllegalArgumentException("Only admins may recover stock from a closed company.");
        } else authorize(player, listing, true);
        // toIntExact throws if the stock exceeds the int range.
        if (remove) quantity = Math.toIntExact(listing.stock());
        if (quantity < 0 || (!remove && quantity == 0) || quantity > listing.stock()) throw new IllegalArgumentException("Invalid withdrawal quantity.");
        if (quantity == 0) { // removing an empty listing moves no items
            ledger.commitMarket(request, "market-remove|" + id + "|" + player.getUUID(), Map.of(), List.of(), ledger.companies(), ledger.market().update(id, null, null));
            FinancialPersistence.save(server); changed(id, true); return;
        }
        List<MarketTransfer.Change> changes = delivery(player.getInventory(), listing.item(), quantity);
        // With remove, null deletes the listing; otherwise stock drops by the withdrawn amount.
        transact(player, request, id, remove ? null : listing.stock(listing.stock() - quantity), changes, "withdraw", 0L, null);
    }

    private static void checkRevision(MarketListing listing, long expected) {
        if (listing.revision() != expected) throw new IllegalArgumentException("This listing changed. Review its current price and stock.");
    }

    /**
     * Plans the listing update with a frozen transfer, saves the player, commits the plan (paying
     * the seller when one is given), saves financial data, then lets recover apply the slot
     * changes and commit the finish.
     */
    private void transact(ServerPlayer player, UUID request, UUID id, MarketListing next, List<MarketTransfer.Change> changes,
                          String action, long price, EconomicOwner seller) {
        MarketTransfer operation = new MarketTransfer(request, player.getUUID(), id, changes).freeze(server.registryAccess());
        // Structural means the listing is being created or deleted, which changes the catalog
        // order that page caches.
        boolean structural = ledger.market().listing(id) == null || next == null;
        MarketBook before = ledger.market();
        MarketBook planned = before.update(id, next, operation);
        // The player's data is saved before the market change is committed.
        PlayerPersistence.save(player);
        // planned was built from the book as it was before the save; if the ledger's market book
        // is a different object now, committing planned could drop that other change.
        if (ledger.market() != before) throw new IllegalArgumentException("The marketplace changed while saving your inventory. Please try again.");
        // Buys route through fundedSale, which charges the buyer and applies the configured sales
        // tax; other actions commit the book with no money moving.
        if (seller != null) new EconomyService(ledger).fundedSale(player.getUUID(), seller, price, config.salesTaxPercent(), request, "Marketplace Sales", planned);
        else ledger.commitMarket(request, "market-" + action + "|" + player.getUUID() + "|" + id, Map.of(), List.of(), ledger.companies(), planned);
        FinancialPersistence.save(server); recover(player); changed(id, structural);
    }

    /**
     * Completes the player's pending inventory transfer: applies its exact before/after slot changes
     * unless a marker shows they were already applied, then commits the finish.
     */
    public void recover(ServerPlayer player) {
        // Must run on the server thread for the player's own server, like begin.
        if (!server.isSameThread() || player.server != server) throw new IllegalStateException("Marketplace recovery off its server thread");
        MarketTransfer transfer = ledger.market().pending(player.getUUID());
        if (transfer == null) { // every remaining marker must belong to a committed transaction
            for (Tag raw : player.getPersistentData().getList(MARKERS, Tag.TAG_INT_ARRAY))
                if (!ledger.hasTransaction(NbtUtils.loadUUID(raw))) throw new IllegalStateException("Market inventory marker has no transaction evidence.");
            return;
        }
        FinancialWriter.check(server);
        // A marker means the slot changes were applied and saved earlier but the finish was not
        // committed; skipping them avoids a second application.
        if (!hasMarker(player, transfer.id())) {
            // Every slot is checked before any is written, so a mismatch leaves the inventory
            // untouched.
            for (MarketTransfer.Change change : transfer.changes())
                if (!ItemStack.matches(player.getInventory().getItem(change.slot()), change.before()))
                    throw new IllegalStateException("Marketplace inventory recovery needs review; the reserved inventory slots changed.");
            for (MarketTransfer.Change change : transfer.changes()) player.getInventory().setItem(change.slot(), change.after());
        }
        // Replaces the whole marker list with this transfer's id before the finish is committed,
        // so the saved player always shows whether the changes were applied.
        ListTag markers = new ListTag(); markers.add(NbtUtils.createUUID(transfer.id()));
        player.getPersistentData().put(MARKERS, markers); PlayerPersistence.save(player);
        // The finish's transaction id is derived from the transfer id, so a repeated finish uses
        // the same id.
        ledger.commitMarket(EconomyService.stableReference("market-finish", transfer.id().toString()), "market-finish|" + transfer.id(),
                Map.of(), List.of(), ledger.companies(), ledger.market().finish(transfer));
        player.getInventory().setChanged(); changed(transfer.listing(), false);
    }

    private static boolean hasMarker(ServerPlayer player, UUID id) {
        for (Tag raw : player.getPersistentData().getList(MARKERS, Tag.TAG_INT_ARRAY))
            if (id.equals(NbtUtils.loadUUID(raw))) return true;
        return false;
    }

    /**
     * Only main inventory slots are accepted; the copy keeps the listing and change independent of
     * later edits to the live slot.
     */
    private static ItemStack inventoryStack(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= Inventory.INVENTORY_SIZE) throw new IllegalArgumentException("Choose an inventory stack.");
        ItemStack stack = player.getInventory().getItem(slot);
        if (stack.isEmpty()) throw new IllegalArgumentException("Choose an inventory stack.");
        return stack.copy();
    }

    /** Plans placing the items into the main inventory: matching stacks first, then empty slots. */
    public static List<MarketTransfer.Change> delivery(Inventory inventory, ItemStack item, int quantity) {
        if (quantity <= 0) throw new IllegalArgumentException("Quantity must be a positive whole number.");
        List<MarketTransfer.Change> changes = new ArrayList<>(); int left = quantity;
        for (int pass = 0; pass < 2 && left > 0; ++pass) for (int slot = 0; slot < Inventory.INVENTORY_SIZE && left > 0; ++slot) {
            ItemStack before = inventory.getItem(slot);
            // Pass 0 keeps only non-empty stacks of the same item and components; pass 1 keeps
            // only empty slots.
            if (pass == 0 ? before.isEmpty() || !ItemStack.isSameItemSameComponents(before, item) : !before.isEmpty()) continue;
            int capacity = Math.min(inventory.getMaxStackSize(item), item.getMaxStackSize()) - before.getCount();
            // max(0, ...) keeps an already overfull stack from yielding a negative count.
            int count = Math.min(left, Math.max(0, capacity));
            if (count != 0) { changes.add(new MarketTransfer.Change(slot, before, item.copyWithCount(before.getCount() + count))); left -= count; }
        }
        if (left != 0) throw new IllegalArgumentException("Not enough inventory space for all requested items.");
        return changes;
    }

    /**
     * Patches ordered in place only when the catalog advanced exactly one revision since ordered
     * was built; otherwise catalogRevision stays stale and the next page call rebuilds the list.
     */
    private void changed(UUID id, boolean structural) {
        MarketBook book = ledger.market();
        if (structural && catalogRevision == book.catalogRevision() - 1L) {
            if (book.listing(id) == null) ordered.remove(id);
            else {
                int at = Collections.binarySearch(ordered, id, order(book));
                // binarySearch returns -(insertion point) - 1 for an absent id, e.g. -3 becomes
                // index 2.
                ordered.add(at < 0 ? -at - 1 : at, id);
            }
            catalogRevision = book.catalogRevision(); queries.clear();
        }
        MarketMenu.refresh(server, id, structural);
    }
}
