/*
 * Runs a marketplace screen whose state lives on the server: action applies a requested
 * MarketAction to the menu's view, query, page, filter, selection and acting owner, and sync turns
 * that state into a MarketSnapshot packet for the viewing player, whose copy apply then replaces.
 * Server-side menus register in a per-server set so that refresh can mark the ones showing a
 * changed listing as dirty, and broadcastChanges resends them. Slots are for display only: nothing
 * can be picked up or placed, and a click in the create view only records which inventory slot to
 * list. When opened for a block position, the menu only lets the player choose a company and
 * assign it to that machine.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.market.MarketConfig;
import de.norvovex.kuronomics.market.MarketListing;
import de.norvovex.kuronomics.market.MarketPermissions;
import de.norvovex.kuronomics.market.MarketService;
import de.norvovex.kuronomics.network.MarketAction;
import de.norvovex.kuronomics.network.MarketSnapshot;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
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

public final class MarketMenu extends AbstractContainerMenu {
    /**
     * Open server-side menus grouped by server. The keys are weak, and the sets compare by
     * identity, so each menu instance is tracked once regardless of equals.
     */
    private static final Map<MinecraftServer, Set<MarketMenu>> VIEWERS = new WeakHashMap<>();
    /**
     * The last snapshot built by sync, or received through apply. It starts as an empty snapshot
     * until the first sync arrives.
     */
    public MarketSnapshot state;
    private final Player viewer;
    private final BlockPos shop;
    /**
     * One-slot container that only shows a single copy of the item picked for a new listing.
     */
    private final SimpleContainer preview = new SimpleContainer(1);
    /**
     * Screen name that drives both the slots and the switch in action; the values used here are
     * catalog, assign, owned, create, edit, buy and remove.
     */
    private String view;
    private String query = "";
    private String status = "";
    private int page;
    private int filter;
    /**
     * Player inventory index chosen in the create view, or -1 when nothing is chosen.
     */
    private int selectedSlot = -1;
    private UUID selected;
    /**
     * Copy of the chosen stack taken when it was clicked, handed to service.create together with
     * selectedSlot.
     */
    private ItemStack expected = ItemStack.EMPTY;
    /**
     * Account the player is acting for. It starts as the personal account, or as the first
     * eligible company for a shop menu.
     */
    private EconomicOwner owner;
    /**
     * Starts true, so the first broadcastChanges sends a snapshot even when nothing has changed
     * yet.
     */
    private boolean dirty = true;

    /**
     * Rebuilds the menu from the data that open writes: the view (capped at 16 characters on both
     * sides), then a flag, and a block position only when the flag is set.
     */
    public MarketMenu(int id, Inventory inventory, RegistryFriendlyByteBuf b) {
        this(id, inventory, b.readUtf(16), b.readBoolean() ? b.readBlockPos() : null);
    }

    private MarketMenu(int id, Inventory inventory, String view, BlockPos shop) {
        super(ModContent.MARKET_MENU.get(), id);
        viewer = inventory.player;
        this.shop = shop;
        this.view = view;
        owner = EconomicOwner.player(viewer.getUUID());
        state = MarketSnapshot.empty(id, view);
        if (viewer instanceof ServerPlayer p) {
            // Only server-side menus are registered, so refresh and stop never reach a copy that
            // has no server.
            VIEWERS.computeIfAbsent(p.server, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
            if (shop != null) owner = MarketPermissions.companies(p, true).getFirst();
        }
        // Preview slot, menu index 0; clicked rejects index 0, so it can never be selected as the
        // item to list.
        addSlot(new Slot(preview, 0, 20, 57) {
            @Override
            public boolean mayPickup(Player player) {
                return false;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean isActive() {
                return MarketMenu.this.view.equals("create");
            }
        });
        // Main inventory rows fill menu slots 1 to 27 with inventory indices 9 to 35. For example,
        // row 1, col 2 gives inventory index 2 + 9 + 9 = 20 at x = 135, y = 166.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                playerSlot(inventory, col + row * 9 + 9, 99 + col * 18, 148 + row * 18);
        // Hotbar fills menu slots 28 to 36 with inventory indices 0 to 8, drawn in a row below the
        // main inventory.
        for (int col = 0; col < 9; col++) playerSlot(inventory, col, 99 + col * 18, 206);
    }

    /**
     * Adds a locked view of one player inventory slot. It is visible only in the create view, and
     * clicked reads its container index to choose the stack.
     */
    private void playerSlot(Inventory inventory, int slot, int x, int y) {
        addSlot(new Slot(inventory, slot, x, y) {
            @Override
            public boolean isActive() {
                return MarketMenu.this.view.equals("create");
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
    }

    public static void open(ServerPlayer p) {
        open(p, null);
    }

    /**
     * A null shop opens the general catalog; a block position opens the company assignment screen
     * for that machine.
     */
    public static void open(ServerPlayer p, BlockPos shop) {
        MarketService.get(p.server).recover(p);
        String view = shop == null ? "catalog" : "assign";
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> new MarketMenu(id, inv, view, shop),
                Component.literal(shop == null ? "Marketplace" : "Assign Company Shop")), buf -> {
            buf.writeUtf(view, 16);
            buf.writeBoolean(shop != null);
            if (shop != null) buf.writeBlockPos(shop);
        });
        // Sends the first snapshot right away instead of waiting for the next broadcastChanges.
        if (p.containerMenu instanceof MarketMenu menu) menu.sync(p);
    }

    /**
     * Takes the view from the snapshot as well, so the slots' isActive checks follow the server's
     * current screen.
     */
    public void apply(MarketSnapshot snapshot) {
        state = snapshot;
        view = snapshot.view();
    }

    /**
     * A null listing also resyncs every menu on the server. Without the structural flag, a menu is
     * marked only when its detail view has that listing selected or its current page lists it.
     */
    public static void refresh(MinecraftServer server, UUID listing, boolean structural) {
        // Only menus that may be showing the changed listing need a resync, unless the change is structural.
        for (MarketMenu menu : VIEWERS.getOrDefault(server, Set.of()))
            if (structural || listing == null || menu.state.detail() != null && listing.equals(menu.selected) || menu.state.offers()
                    .stream().anyMatch(o -> o.id().equals(listing))) menu.dirty = true;
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        if (p instanceof ServerPlayer sp) {
            Set<MarketMenu> menus = VIEWERS.get(sp.server);
            if (menus != null) menus.remove(this);
        }
    }

    /**
     * Drops every menu tracked for the server at once.
     */
    public static void stop(MinecraftServer server) {
        VIEWERS.remove(server);
    }

    @Override
    public boolean stillValid(Player p) {
        return p == viewer && (shop == null || p.level().getBlockEntity(shop) instanceof MachineBlockEntity m
                && !m.assigned() && p.getUUID().equals(m.owner()) && p.distanceToSqr(shop.getX() + 0.5, shop.getY() + 0.5,
                shop.getZ() + 0.5) <= 64);
    }

    /**
     * Accounts the owner button cycles through. The personal account is offered only outside shop
     * menus, and companies are fetched with the stricter permission flag in the create view or for
     * a shop.
     */
    private List<EconomicOwner> choices(ServerPlayer p) {
        ArrayList<EconomicOwner> all = new ArrayList<>();
        if (shop == null) all.add(EconomicOwner.player(p.getUUID()));
        all.addAll(MarketPermissions.companies(p, view.equals("create") || shop != null));
        return all;
    }

    public void action(ServerPlayer p, MarketAction marketAction) {
        // Requests from another player, from a menu that is no longer open, or from one that is no
        // longer valid are dropped without a resync.
        if (p != viewer || p.containerMenu != this || !stillValid(p)) return;
        try {
            MarketService service = MarketService.get(p.server);
            EconomyLedger ledger = EconomyLedger.get(p.server);
            // Clears the previous message, so a successful action without its own message shows
            // none.
            status = "";
            // Shop menus accept only owner cycling and assignment; any other action ends up as
            // this status message.
            if (shop != null && !Set.of("owner", "assign").contains(marketAction.action()))
                throw new IllegalArgumentException("Choose a company for this shop.");
            switch (marketAction.action()) {
                case "catalog" -> {
                    view = "catalog";
                    page = 0;
                }
                case "mine" -> {
                    view = "owned";
                    page = 0;
                    owner = EconomicOwner.player(p.getUUID());
                }
                case "create_view" -> {
                    view = "create";
                    selectedSlot = -1;
                    expected = ItemStack.EMPTY;
                    preview.setItem(0, ItemStack.EMPTY);
                    // Creating needs the stricter permission, so a company the player can only
                    // edit falls back to the personal account.
                    if (!MarketPermissions.allowed(ledger, owner, p.getUUID(), true)) owner = EconomicOwner.player(p.getUUID());
                }
                case "owner" -> {
                    List<EconomicOwner> choices = choices(p);
                    if (choices.isEmpty()) throw new IllegalArgumentException("No eligible company.");
                    // An owner missing from the list gives index -1, so cycling starts at the
                    // first choice. With [personal, A, B], owner B gives (2 + 1) % 3 = 0, which is
                    // personal.
                    int at = choices.indexOf(owner);
                    owner = choices.get((at + 1) % choices.size());
                    page = 0;
                }
                case "assign" -> {
                    if (shop == null || !(p.level().getBlockEntity(shop) instanceof MachineBlockEntity m))
                        throw new IllegalArgumentException("Shop unavailable.");
                    m.assignCompany(p, owner.id());
                    // Returns without a sync, because this menu is closed and the machine's own
                    // menu takes over.
                    p.closeContainer();
                    MachineMenu.open(p, m, 0);
                    return;
                }
                case "search" -> {
                    if (marketAction.text().length() > 128) throw new IllegalArgumentException("Search too long.");
                    query = marketAction.text();
                    page = 0;
                }
                case "filter" -> {
                    if (marketAction.quantity() < 0 || marketAction.quantity() > 2)
                        throw new IllegalArgumentException("Invalid filter.");
                    filter = marketAction.quantity();
                    page = 0;
                }
                case "previous" -> page = Math.max(0, page - 1);
                // Has no upper bound here; sync replaces page with the page that service.page
                // reports.
                case "next" -> page++;
                case "create" -> {
                    if (!view.equals("create")) throw new IllegalArgumentException("Open Create Listing first.");
                    selected = service.create(p, owner, selectedSlot, expected, Money.parseDisplay(marketAction.text()),
                            marketAction.request());
                    // The new listing stays in selected while the owned list is shown.
                    view = "owned";
                    expected = ItemStack.EMPTY;
                    preview.setItem(0, ItemStack.EMPTY);
                    selectedSlot = -1;
                    status = "Listing created.";
                }
                case "edit" -> {
                    MarketListing listing = service.require(marketAction.listing());
                    if (!MarketPermissions.allowed(ledger, listing.seller(), p.getUUID(), false))
                        throw new IllegalArgumentException("You cannot manage this listing.");
                    selected = listing.id();
                    view = "edit";
                }
                case "buy_view" -> {
                    selected = service.require(marketAction.listing()).id();
                    view = "buy";
                }
                // Buying does not use the selection; the revision from the request goes to the
                // service together with the listing id.
                case "buy" -> {
                    service.buy(p, marketAction.listing(), marketAction.quantity(), marketAction.revision(),
                            marketAction.request());
                    status = "Purchase complete.";
                }
                case "price" -> {
                    requireSelected(marketAction);
                    service.price(p, selected, Money.parseDisplay(marketAction.text()), marketAction.revision(),
                            marketAction.request());
                    status = "Price updated.";
                }
                case "restock" -> {
                    requireSelected(marketAction);
                    service.restock(p, selected, marketAction.quantity(), marketAction.request());
                    status = "Stock deposited.";
                }
                case "remove_view" -> {
                    requireSelected(marketAction);
                    MarketListing l = service.require(selected);
                    // Opening the remove screen needs the stricter permission, not just the edit
                    // permission used to open the listing.
                    if (!MarketPermissions.allowed(ledger, l.seller(), p.getUUID(), true))
                        throw new IllegalArgumentException("You cannot remove this listing.");
                    view = "remove";
                }
                case "withdraw" -> {
                    requireSelected(marketAction);
                    service.withdraw(p, selected, marketAction.quantity(), false, marketAction.request());
                    status = "Stock withdrawn.";
                }
                case "remove" -> {
                    requireSelected(marketAction);
                    service.withdraw(p, selected, 0, true, marketAction.request());
                    view = "owned";
                    selected = null;
                    status = "Listing removed.";
                }
                default -> throw new IllegalArgumentException("Unknown marketplace action.");
            }
        } catch (ArithmeticException e) {
            status = "That amount or quantity is too large.";
        } catch (IllegalArgumentException e) {
            // A rejected action keeps the menu's state as far as the switch had changed it, and
            // shows the exception message or a generic one.
            status = Objects.toString(e.getMessage(), "Invalid marketplace action.");
        }
        // Every handled action, failed or not, resends the snapshot so the status message reaches
        // the player.
        dirty = true;
        sync(p);
    }

    /**
     * The listing named in the request must be the one opened through edit or remove_view and
     * still selected, and the view must be edit or remove; otherwise price, stock and removal
     * actions are refused.
     */
    private void requireSelected(MarketAction marketAction) {
        if (selected == null || !selected.equals(marketAction.listing()) || !Set.of("edit", "remove").contains(view))
            throw new IllegalArgumentException("Open the listing first.");
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player p) {
        // Runs only on the server. Index 0 (the preview) and any index outside the slot list are
        // ignored, and super.clicked is never called, so no item ever moves.
        if (!(p instanceof ServerPlayer sp) || !stillValid(p) || slot <= 0 || slot >= slots.size()) return;
        // Only a plain left click or a left shift-click selects; other click types and buttons do
        // nothing.
        if (type != ClickType.PICKUP && type != ClickType.QUICK_MOVE || button != 0) return;
        int inventorySlot = slots.get(slot).getContainerSlot();
        if (view.equals("create")) {
            selectedSlot = inventorySlot;
            // Copies the stack as it is now, so later changes to the inventory do not alter the
            // expected item handed to create.
            expected = sp.getInventory().getItem(inventorySlot).copy();
            preview.setItem(0, expected.copyWithCount(1));
            dirty = true;
            sync(sp);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) {
        // Turns a shift-click into the same selection as a left click; returning EMPTY reports
        // that nothing moved.
        clicked(slot, 0, ClickType.PICKUP, p);
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Resends only when an action, a click or refresh has marked the menu dirty.
        if (dirty && viewer instanceof ServerPlayer p) sync(p);
    }

    /**
     * Builds one listing row for this viewer. It works out the edit and stricter permissions for
     * the seller account, and whether the viewer may buy: stock above zero, an active seller, an
     * unlocked listing, and a seller other than the viewer's personal account.
     */
    private MarketSnapshot.Offer offer(ServerPlayer p, MarketListing l) {
        EconomyLedger ledger = EconomyLedger.get(p.server);
        MarketService service = MarketService.get(p.server);
        boolean edit = MarketPermissions.allowed(ledger, l.seller(), p.getUUID(), false);
        boolean senior = MarketPermissions.allowed(ledger, l.seller(), p.getUUID(), true);
        return new MarketSnapshot.Offer(l.id(), l.seller(), PlayerNames.owner(p.server, l.seller()), l.item(), l.price(),
                l.stock(), l.revision(), edit, senior, l.stock() > 0 && service.active(l.seller()) && !ledger.market().locked(l.id()) && !l.seller().equals(EconomicOwner.player(p.getUUID())));
    }

    public void sync(ServerPlayer p) {
        MarketService service = MarketService.get(p.server);
        EconomyLedger ledger = EconomyLedger.get(p.server);
        // Outside shop menus, an owner the player may no longer act for falls back to the personal
        // account on every sync.
        if (shop == null && !MarketPermissions.allowed(ledger, owner, p.getUUID(), false))
            owner = EconomicOwner.player(p.getUUID());
        // A detail is looked up only in the edit, buy and remove views and only while a listing is
        // selected.
        MarketListing detail = selected == null || !Set.of("edit", "buy", "remove").contains(view) ? null : ledger.market()
                .listing(selected);
        // If the selected listing has disappeared, the menu falls back to page 0 of the owned list
        // with a message, rather than showing an empty detail.
        if (Set.of("edit", "buy", "remove").contains(view) && detail == null) {
            view = "owned";
            selected = null;
            page = 0;
            status = "Listing no longer available.";
        }
        List<MarketSnapshot.Offer> offers = List.of();
        int total = 0;
        if (view.equals("catalog") || view.equals("owned")) {
            // The owned view filters by the current owner, while the catalog passes null for all
            // sellers. Storing result.page() keeps later previous and next steps relative to the
            // page the service actually returned.
            MarketService.Page result = service.page(query, filter, view.equals("owned") ? owner : null, page);
            page = result.page();
            total = result.total();
            offers = result.listings().stream().map(l -> offer(p, l)).toList();
        }
        MarketConfig cfg = service.config();
        // Status is cut to 256 characters before sending. The preview item goes only with the
        // create view, and the owner choice count is recomputed on each sync.
        state = new MarketSnapshot(containerId, view, page, total, filter, query, status.length() > 256 ? status.substring(0, 256) : status, owner, owner.isPlayer() ? "Personal Account" : PlayerNames.owner(p.server, owner), choices(p).size(), service.limit(owner), new EconomyService(ledger).getAvailableBalance(p.getUUID()), cfg.enabled(), cfg.openingHour(), cfg.closingHour(), cfg.zone().getId(), System.currentTimeMillis(), offers, detail == null ? null : offer(p, detail), view.equals("create") ? expected.copy() : ItemStack.EMPTY);
        PacketDistributor.sendToPlayer(p, state, new CustomPacketPayload[0]);
        // Cleared only after sending, so a sync that throws leaves the menu dirty and
        // broadcastChanges tries again.
        dirty = false;
    }
}
