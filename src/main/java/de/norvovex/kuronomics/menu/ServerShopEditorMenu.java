/*
 * Keeps an editable, in-memory draft of one server shop's offers, mode and rotation for an
 * operator, and mirrors it to the client as snapshots. Each client request arrives in action(),
 * which drops duplicates and stale menus, checks permission and the editor session, changes the
 * draft, turns any validation error into a status message and then sends a fresh snapshot. The
 * menu has two views: a paged overview of six offers at a time, and a single-offer editor with a
 * display slot and the player's inventory. Changes stay local until persist() writes them through
 * ServerShopService, saves financial data, refreshes open terminals and restarts the editing
 * session.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.network.ServerShopAction;
import de.norvovex.kuronomics.network.ServerShopSnapshot;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.servershop.ServerShop;
import de.norvovex.kuronomics.servershop.ServerShopService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ServerShopEditorMenu extends AbstractContainerMenu {
    /**
     * Upper bound enforced by checkedQuantity on every quantity the client submits.
     */
    private static final int MAX_QUANTITY = 1_000_000;
    private final UUID shopId;
    private final Player viewer;
    /**
     * Stays -1 on the client, where the viewer is not a ServerPlayer.
     */
    private final int openedAtTick;
    private boolean initialSyncPending = true;
    private int lastAuthoritativeSyncTick;
    private final SimpleContainer ghost = new SimpleContainer(1);
    private final List<DraftOffer> offers = new ArrayList<>();
    /**
     * Recent request IDs, kept in insertion order so the oldest is evicted first once more than
     * 128 are held.
     */
    private final LinkedHashSet<UUID> requests = new LinkedHashSet<>();
    private ServerShop.Mode mode = ServerShop.Mode.PLAYER_BUYS; private ServerShop.Rotation rotation = ServerShop.Rotation.disabled();
    /**
     * Refreshed from the editor session on every sync, so it tracks the revision the session
     * reports.
     */
    private String shopName = ""; private String status = ""; private long baseRevision;
    /**
     * -1 means no offer is selected; item changes then go to pendingItem instead of an offer.
     */
    private int selected = -1;
    private ItemStack pendingItem = ItemStack.EMPTY;
    /**
     * True shows the paged list; false shows the single-offer editor and activates the display and
     * inventory slots.
     */
    private boolean overview = true;
    private int page;
    /**
     * On the server this is rebuilt and sent by sync; on the client it is replaced by apply.
     */
    public ServerShopSnapshot state;

    /**
     * Client-side constructor: reads the UUID written by open, and with no shop the draft stays
     * empty until snapshots arrive.
     */
    public ServerShopEditorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) { this(id, inventory, buffer.readUUID(), null); }
    public ServerShopEditorMenu(int id, Inventory inventory, ServerShop shop) { this(id, inventory, shop.id(), shop); }
    private ServerShopEditorMenu(int id, Inventory inventory, UUID shopId, ServerShop shop) {
        super(ModContent.SERVER_SHOP_EDITOR_MENU.get(), id);
        this.shopId = shopId; this.viewer = inventory.player;
        openedAtTick = viewer instanceof ServerPlayer ownerPlayer ? ownerPlayer.server.getTickCount() : -1;
        lastAuthoritativeSyncTick = openedAtTick;
        // Display-only slot showing the item of the selected offer; it can neither be filled nor emptied directly.
        addSlot(new Slot(ghost, 0, 28, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
            @Override public boolean isActive() { return !overview; }
        });
        // Main inventory indices 9 to 35 in three rows, then the hotbar 0 to 8; all are hidden
        // while the overview is shown.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, 70 + column * 18, 168 + row * 18) { @Override public boolean isActive() { return !overview; } });
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 70 + column * 18, 226) { @Override public boolean isActive() { return !overview; } });
        // Only the server-side constructor passes a shop, so only there is the draft filled.
        if (shop != null) {
            shopName = shop.name(); mode = shop.mode(); rotation = shop.rotation(); baseRevision = shop.revision();
            for (ServerShop.Offer offer : shop.offers()) offers.add(new DraftOffer(offer));
            if (!offers.isEmpty()) selected = 0;
            showSelected();
        }
        state = empty(id, shopName, mode);
    }
    /**
     * After opening, a snapshot is sent at once; initialSyncPending is still true, so
     * broadcastChanges sends another on a later tick.
     */
    public static void open(ServerPlayer player, ServerShop shop) {
        player.openMenu(new SimpleMenuProvider((id, inv, other) -> new ServerShopEditorMenu(id, inv, shop), Component.literal("Edit Server Shop")), buffer -> buffer.writeUUID(shop.id()));
        if (player.containerMenu instanceof ServerShopEditorMenu menu) menu.sync(player);
    }

    /**
     * Client side: takes the server's snapshot and mirrors its overview flag so the slots show or
     * hide.
     */
    public void apply(ServerShopSnapshot snapshot) { state = snapshot; overview = snapshot.overview(); }
    public void action(ServerPlayer player, ServerShopAction action) {
        // Replayed request IDs are ignored without a resync, as are actions for a menu the player
        // no longer has open.
        if (player.containerMenu != this || !stillValid(player) || !remember(action.requestId())) return;
        try {
            requireAdmin(player);
            switch (action.action()) {
                case "page_previous" -> page = Math.max(0, page - 1);
                // Not bounded here; sync clamps page to the last page before it is sent.
                case "page_next" -> page++;
                case "edit", "move_up", "move_down" -> {
                    if (!overview) throw new IllegalArgumentException("Open the shop overview first.");
                    int index = -1;
                    for (int i = 0; i < offers.size(); i++) {
                        if (offers.get(i).id.equals(action.targetId())) { index = i; break; }
                    }
                    // Only offers on the current page may be targeted: with page 1, indices 6 to
                    // 11 pass and index 5 is rejected.
                    if (index < 0 || index / 6 != page) throw new IllegalArgumentException("Offer is no longer on this page.");
                    selected = index;
                    if (action.action().equals("edit")) { overview = false; showSelected(); }
                    else {
                        int target = index + (action.action().equals("move_up") ? -1 : 1);
                        if (target >= 0 && target < offers.size()) {
                            // A reorder in the overview is saved at once, and page follows the
                            // moved offer: moving index 6 up gives 5, so page becomes 0.
                            java.util.Collections.swap(offers, index, target);
                            selected = target; persist(player); page = target / 6;
                        }
                    }
                }
                case "new" -> {
                    if (!overview || offers.size() >= 10_000) throw new IllegalArgumentException("Cannot add another offer.");
                    offers.add(new DraftOffer(UUID.randomUUID(), ItemStack.EMPTY, 1, 0, 0, ServerShop.StockMode.INFINITE, 0));
                    selected = offers.size() - 1; overview = false; showSelected();
                }
                // Drops unsaved draft edits by reloading the stored shop.
                case "back" -> { reload(player); overview = true; }
                // Fields typed for the current offer are applied before the selection moves, so
                // they are not lost; select clamps at both ends.
                case "previous" -> { applyFields(action); select(selected - 1); }
                case "next" -> { applyFields(action); select(selected + 1); }
                // Cycles through the Mode values in declaration order and wraps to the first after
                // the last.
                case "mode" -> { applyFields(action); mode = ServerShop.Mode.values()[(mode.ordinal() + 1) % ServerShop.Mode.values().length]; }
                // applyFields runs first, so while the mode is still INFINITE the stock is set to
                // 0, and a switch to SHARED starts from zero stock.
                case "stock_mode" -> { applyFields(action); current().stockMode = current().stockMode == ServerShop.StockMode.INFINITE ? ServerShop.StockMode.SHARED : ServerShop.StockMode.INFINITE; }
                case "pool" -> {
                    applyFields(action);
                    // If every offer is already in the pool, all are taken out; otherwise all are
                    // put in.
                    boolean enabled = offers.stream().allMatch(offer -> offer.rotationPool);
                    for (DraftOffer offer : offers) offer.rotationPool = !enabled;
                }
                case "rotation" -> { applyFields(action); setRotation(action, !rotation.enabled()); }
                // Keeps the enabled state but re-validates and stores the submitted duration and
                // count.
                case "rotation_settings" -> { applyFields(action); setRotation(action, rotation.enabled()); }
                case "apply" -> applyFields(action);
                case "add" -> add(action);
                // Removal is saved at once and returns to the overview.
                case "remove" -> { remove(); persist(player); overview = true; }
                case "up" -> move(action, -1);
                case "down" -> move(action, 1);
                case "save" -> save(player, action);
                // Returns before the final sync because the container has just been closed.
                case "cancel" -> { new ServerShopService(player.server).endEditing(player.getUUID()); player.closeContainer(); return; }
                default -> throw new IllegalArgumentException("Invalid server shop editor action.");
            }
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException exception) { status = exception.getMessage(); }
        // Skipped when the action closed or replaced the menu.
        if (player.containerMenu == this) sync(player);
    }

    private void add(ServerShopAction action) {
        if (offers.size() >= 10_000) throw new IllegalArgumentException("This server shop has reached its offer safety limit.");
        // With no pending item and an offer selected, the selected offer's item is reused, so add
        // duplicates that offer's item with the new fields.
        ItemStack item = pendingItem.isEmpty() && selected >= 0 ? current().item : pendingItem;
        if (item.isEmpty()) throw new IllegalArgumentException("Insert or carry an item before adding an offer.");
        // A new offer joins the rotation pool only when the list is non-empty and every existing
        // offer is in it, keeping the pool toggle uniform.
        boolean rotationPool = !offers.isEmpty() && offers.stream().allMatch(offer -> offer.rotationPool);
        DraftOffer draft = new DraftOffer(UUID.randomUUID(), item, checkedQuantity(action.quantity()), checkedPrice(action.buyPrice()), checkedPrice(action.sellPrice()), ServerShop.StockMode.INFINITE, 0);
        draft.rotationPool = rotationPool;
        offers.add(draft);
        selected = offers.size() - 1; pendingItem = ItemStack.EMPTY; showSelected();
    }
    private void applyFields(ServerShopAction action) {
        // With nothing selected the submitted fields are ignored.
        if (selected < 0) return;
        DraftOffer draft = current();
        draft.quantity = checkedQuantity(action.quantity()); draft.buyPrice = checkedPrice(action.buyPrice()); draft.sellPrice = checkedPrice(action.sellPrice());
        // The stock field is validated only for SHARED offers; INFINITE offers always store 0.
        draft.stock = draft.stockMode == ServerShop.StockMode.INFINITE ? 0 : checkedStock(action.stock());
    }
    private void setRotation(ServerShopAction action, boolean enabled) {
        if (!enabled) { rotation = ServerShop.Rotation.disabled(); return; }
        // Durations are in milliseconds, so 1,000 is the one-second minimum the message names.
        if (action.rotationDuration() < 1_000L) throw new IllegalArgumentException("Rotation duration must be at least one second.");
        if (action.rotationCount() <= 0 || action.rotationCount() > 10_000) throw new IllegalArgumentException("Active rotated offers must be between 1 and 10000.");
        // When rotation was already on, the next rotation time and sequence carry over so editing
        // settings does not restart the schedule; turning it on starts both at 0.
        rotation = new ServerShop.Rotation(true, action.rotationDuration(), action.rotationCount(), rotation.enabled() ? rotation.nextRotationAt() : 0L, rotation.enabled() ? rotation.sequence() : 0L);
    }
    /**
     * The selection stays at the same index, or the new last one: removing index 4 of 5 offers
     * leaves 4 and selects index 3.
     */
    private void remove() { if (selected < 0) throw new IllegalArgumentException("There is no offer to remove."); offers.remove(selected); selected = offers.isEmpty() ? -1 : Math.min(selected, offers.size() - 1); showSelected(); }
    private void move(ServerShopAction action, int direction) {
        // Fields are applied before moving; a move past either end changes nothing.
        applyFields(action); if (selected < 0) return; int target = selected + direction;
        if (target < 0 || target >= offers.size()) return;
        java.util.Collections.swap(offers, selected, target); selected = target; showSelected();
    }
    private void save(ServerPlayer player, ServerShopAction action) {
        // With no selection and a pending item, saving first turns that item into a new offer.
        if (selected < 0 && !pendingItem.isEmpty()) add(action);
        applyFields(action); setRotation(action, rotation.enabled()); persist(player); overview = true;
    }
    private void persist(ServerPlayer player) {
        // Each draft is converted to an immutable offer before the service stores them in list
        // order.
        List<ServerShop.Offer> validated = offers.stream().map(DraftOffer::toOffer).toList();
        ServerShopService service = new ServerShopService(player.server);
        ServerShop updated = service.updateFromEditor(player, shopName, mode, validated, rotation);
        baseRevision = updated.revision(); status = "Saved " + updated.name();
        FinancialPersistence.save(player.server);
        ServerShopTerminalMenu.refreshShop(player.server, updated.id());
        // Restart the editing session against the saved shop.
        service.beginEditing(player, updated.name());
    }

    private void reload(ServerPlayer player) {
        ServerShopService service = new ServerShopService(player.server);
        ServerShop shop = service.find(shopId).orElseThrow();
        offers.clear(); shop.offers().forEach(offer -> offers.add(new DraftOffer(offer)));
        mode = shop.mode(); rotation = shop.rotation(); baseRevision = shop.revision(); pendingItem = ItemStack.EMPTY;
        // Keeps the previous selection where possible, clamped to the reloaded list: selected 7
        // with 5 stored offers becomes 4.
        selected = offers.isEmpty() ? -1 : Math.min(Math.max(0, selected), offers.size() - 1);
        service.beginEditing(player, shop.name());
        showSelected();
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // While the overview is shown every click is ignored, including normal inventory clicks.
        if (overview) return;
        // A left click on the display slot while carrying an item records a one-item copy; a right
        // click (button 1) or an empty hand clears it, and the carried stack is never consumed.
        if (slot == 0 && type == ClickType.PICKUP && player instanceof ServerPlayer serverPlayer) {
            try { requireAdmin(serverPlayer); ItemStack carried = getCarried();
                ItemStack stored = !carried.isEmpty() && button != 1 ? carried.copyWithCount(1) : ItemStack.EMPTY;
                if (selected >= 0) current().item = stored; else pendingItem = stored;
                showSelected(); status = stored.isEmpty() ? "Offer item cleared" : "Selected " + stored.getHoverName().getString(); }
            catch (IllegalArgumentException ex) { status = ex.getMessage(); }
            sync(serverPlayer); return;
        }
        // All other slot clicks use the normal container handling.
        super.clicked(slot, button, type, player);
    }
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click only copies one of the clicked stack as the offer item; index 0 is the
        // display slot itself and is excluded.
        if (overview || !(player instanceof ServerPlayer ownerPlayer) || index <= 0 || index >= slots.size()) return ItemStack.EMPTY;
        try { requireAdmin(ownerPlayer); ItemStack stored = slots.get(index).getItem();
            if (!stored.isEmpty()) { if (selected >= 0) current().item = stored.copyWithCount(1); else pendingItem = stored.copyWithCount(1); showSelected(); sync(ownerPlayer); } }
        catch (IllegalArgumentException ex) { status = ex.getMessage(); sync(ownerPlayer); }
        // Always empty, so no items are moved and the caller's transfer loop ends at once.
        return ItemStack.EMPTY;
    }

    private void select(int index) { if (offers.isEmpty()) selected = -1; else selected = Math.max(0, Math.min(index, offers.size() - 1)); showSelected(); }
    /**
     * Throws IllegalArgumentException so callers inside action report it as status text.
     */
    private DraftOffer current() { if (selected < 0 || selected >= offers.size()) throw new IllegalArgumentException("There is no selected offer."); return offers.get(selected); }
    /**
     * Updates the display slot and pushes the change, which may also trigger a periodic sync.
     */
    private void showSelected() { ghost.setItem(0, selected >= 0 ? current().item.copyWithCount(1) : pendingItem.copy()); broadcastChanges(); }
    private static int checkedQuantity(int value) { if (value <= 0 || value > MAX_QUANTITY) throw new IllegalArgumentException("Quantity must be between 1 and 1,000,000."); return value; }
    private static long checkedPrice(long value) { if (value < 0) throw new IllegalArgumentException("Prices cannot be negative."); return value; }
    private static long checkedStock(long value) { if (value < 0) throw new IllegalArgumentException("Stock cannot be negative."); return value; }
    private void requireAdmin(ServerPlayer player) {
        // Requires permission level 2 and that the shop still exists in the service.
        if (!player.hasPermissions(2) || new ServerShopService(player.server).find(shopId).isEmpty()) throw new IllegalArgumentException("You do not have permission to edit this server shop, or it no longer exists.");
        java.util.Optional<ServerShopService.EditorSession> session = new ServerShopService(player.server).editor(player.getUUID());
        // The player's current editor session must point at this shop, so a session moved to
        // another shop invalidates this menu.
        if (session.isEmpty() || !session.get().shopId().equals(shopId)) throw new IllegalArgumentException("This editor session is no longer valid.");
    }
    /**
     * Returns false for a repeated ID; once the set exceeds 128 entries the oldest one is removed.
     */
    private boolean remember(UUID request) { if (!requests.add(request)) return false; if (requests.size() > 128) requests.remove(requests.iterator().next()); return true; }

    private void sync(ServerPlayer player) {
        lastAuthoritativeSyncTick = player.server.getTickCount();
        new ServerShopService(player.server).editor(player.getUUID()).filter(session -> session.shopId().equals(shopId))
                .ifPresent(session -> baseRevision = session.revision());
        DraftOffer active = selected >= 0 ? current() : null;
        // With nothing selected, the view carries the all-zero UUID and the pending item with
        // default values.
        ServerShopSnapshot.OfferView view = new ServerShopSnapshot.OfferView(active == null ? new UUID(0L, 0L) : active.id, active == null ? pendingItem : active.item, active == null ? 1 : active.quantity, active == null ? 0 : active.buyPrice, active == null ? 0 : active.sellPrice, active == null ? ServerShop.StockMode.INFINITE.name() : active.stockMode.name(), active == null ? 0 : active.stock, !offers.isEmpty() && offers.stream().allMatch(offer -> offer.rotationPool), false, false, "", "");
        // Clamps page to 0 through size / 6: with 13 offers the highest page is 13 / 6 = 2; the
        // size is capped at 9,999 first.
        page = Math.max(0, Math.min(page, Math.min(offers.size(), 9999) / 6));
        // The overview sends up to six offers from the current page; the editor sends only the
        // selected offer's view.
        List<ServerShopSnapshot.OfferView> views = overview ? offers.stream().skip(page * 6L).limit(6L).map(offer -> new ServerShopSnapshot.OfferView(offer.id, offer.item, offer.quantity, offer.buyPrice, offer.sellPrice, offer.stockMode.name(), offer.stock, offer.rotationPool, false, false, "", "")).toList() : List.of(view);
        // In the editor view the page field carries the selected index, floored at 0.
        state = new ServerShopSnapshot(containerId, true, true, status, shopName, mode.name(), baseRevision, overview ? page : Math.max(0, selected), offers.size(), selected, List.of(), views, rotation.enabled(), rotation.durationMillis(), rotation.visibleOffers(), rotation.nextRotationAt(), 0, overview);
        PacketDistributor.sendToPlayer(player, state);
    }
    /**
     * On the server, the menu also needs the shop to exist and the player's session to point at
     * it; the client checks permission only.
     */
    @Override public boolean stillValid(Player player) { if (!player.hasPermissions(2)) return false; if (player instanceof ServerPlayer serverPlayer) { ServerShopService service = new ServerShopService(serverPlayer.server); return service.find(shopId).isPresent() && service.editor(serverPlayer.getUUID()).filter(session -> session.shopId().equals(shopId)).isPresent(); } return true; }
    @Override public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer instanceof ServerPlayer player && player.containerMenu == this) {
            int serverTick = player.server.getTickCount();
            // Send the first full snapshot on a tick after opening, then resync every 40 ticks.
            if (initialSyncPending && serverTick > openedAtTick) { initialSyncPending = false; sync(player); }
            else if (!initialSyncPending && serverTick - lastAuthoritativeSyncTick >= 40) sync(player);
        }
    }
    /**
     * Closing the menu by any route ends the player's editing session.
     */
    @Override public void removed(Player player) { super.removed(player); if (player instanceof ServerPlayer ownerPlayer) new ServerShopService(ownerPlayer.server).endEditing(ownerPlayer.getUUID()); }
    /**
     * Placeholder snapshot used until the first real sync or apply replaces it.
     */
    private static ServerShopSnapshot empty(int id, String name, ServerShop.Mode mode) { return new ServerShopSnapshot(id, true, false, "", name, mode.name(), 0, 0, 0, -1, List.of(), List.of()); }

    /**
     * Mutable working copy of one offer; edits reach the shop only through toOffer in persist.
     */
    private static final class DraftOffer {
        private final UUID id; private ItemStack item; private int quantity; private long buyPrice; private long sellPrice; private ServerShop.StockMode stockMode; private long stock; private boolean rotationPool;
        private DraftOffer(ServerShop.Offer offer) { this(offer.id(), offer.item(), offer.quantity(), offer.playerBuyPrice(), offer.playerSellPrice(), offer.stock().mode(), offer.stock().available(), offer.rotationPool()); }
        private DraftOffer(UUID id, ItemStack item, int quantity, long buyPrice, long sellPrice, ServerShop.StockMode stockMode, long stock) { this(id, item, quantity, buyPrice, sellPrice, stockMode, stock, false); }
        /**
         * The item is always held as a one-item copy, whatever count the source stack has.
         */
        private DraftOffer(UUID id, ItemStack item, int quantity, long buyPrice, long sellPrice, ServerShop.StockMode stockMode, long stock, boolean rotationPool) { this.id = id; this.item = item.copyWithCount(1); this.quantity = quantity; this.buyPrice = buyPrice; this.sellPrice = sellPrice; this.stockMode = stockMode; this.stock = stock; this.rotationPool = rotationPool; }
        /**
         * INFINITE offers drop their stock number; SHARED offers carry it as shared stock.
         */
        private ServerShop.Offer toOffer() { return new ServerShop.Offer(id, item, quantity, buyPrice, sellPrice, stockMode == ServerShop.StockMode.INFINITE ? ServerShop.Stock.infinite() : ServerShop.Stock.shared(stock), rotationPool); }
    }
}
