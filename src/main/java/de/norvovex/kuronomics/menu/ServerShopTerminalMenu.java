/*
 * Server-side menu for a shop terminal block. It builds a snapshot of the bound shop's current
 * page of offers, per-offer trade availability, the admin shop list and the viewer's balance, then
 * sends it to the client; the client-side copy only stores snapshots passed to apply. Player
 * actions arrive through action, which changes page, selection or binding or runs a trade through
 * ServerShopService, records a status message, then syncs or defers the sync. broadcastChanges
 * runs the deferred syncs, and refreshShop and refreshAll only flag open menus so their next
 * broadcastChanges resyncs.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.ServerShopBlockEntity;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.network.ServerShopAction;
import de.norvovex.kuronomics.network.ServerShopSnapshot;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.servershop.ServerShop;
import de.norvovex.kuronomics.servershop.ServerShopService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ServerShopTerminalMenu extends AbstractContainerMenu {
    private static final int PAGE_SIZE = 6;
    public final BlockPos pos;
    /**
     * Latest snapshot: replaced by apply on the client and by sync on the server; starts as an
     * empty placeholder.
     */
    public ServerShopSnapshot state;
    /**
     * Null for the client-side instance built from the buffer; sync, refreshShop, refreshAll and
     * stillValid all branch on it.
     */
    private final ServerShopBlockEntity terminal;
    private final Player viewer;
    private final int openedAtTick;
    private boolean initialSyncPending = true;
    private boolean refreshPending;
    /**
     * Tick of the last sync, used to keep action and refresh syncs off a tick that already synced
     * and to pace the periodic resync.
     */
    private int lastAuthoritativeSyncTick;
    /**
     * Insertion-ordered so remember can evict the oldest id first.
     */
    private final LinkedHashSet<UUID> requests = new LinkedHashSet<>();
    private int page;
    /**
     * Index into the sorted shop list; choice_previous and choice_next can push it negative or
     * past the end, and bind and sync wrap it with floorMod.
     */
    private int selected;
    private boolean selectionInitialized;
    /**
     * Shown in every later snapshot until the next action overwrites it.
     */
    private String status = "";

    public ServerShopTerminalMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Client-side construction: only the position written by open's buffer writer is read, and
        // no block entity is attached.
        this(id, inventory, buffer.readBlockPos(), null);
    }

    private ServerShopTerminalMenu(int id, Inventory inventory, BlockPos pos, ServerShopBlockEntity terminal) {
        super(ModContent.SERVER_SHOP_TERMINAL_MENU.get(), id);
        this.pos = pos;
        this.terminal = terminal;
        this.viewer = inventory.player;
        // Only the server side has a tick counter here; the client instance gets -1.
        this.openedAtTick = viewer instanceof ServerPlayer player ? player.server.getTickCount() : -1;
        this.lastAuthoritativeSyncTick = openedAtTick;
        this.state = empty(id, inventory.player.hasPermissions(2));
    }

    public ServerShopTerminalMenu(int id, Inventory inventory, ServerShopBlockEntity terminal) {
        this(id, inventory, terminal.getBlockPos(), terminal);
    }

    public static void open(ServerPlayer player, ServerShopBlockEntity terminal) {
        player.openMenu(
            new SimpleMenuProvider(
                (id, inv, menuPlayer) -> new ServerShopTerminalMenu(id, inv, terminal.getBlockPos(), terminal),
                Component.literal("Server Shop")
            ),
            b -> b.writeBlockPos(terminal.getBlockPos())
        );

        // Syncs only if the new menu actually became the player's open container.
        if (player.containerMenu instanceof ServerShopTerminalMenu menu) {
            menu.sync(player);
        }
    }

    public void apply(ServerShopSnapshot snapshot) {
        state = snapshot;
    }

    public void action(ServerPlayer player, ServerShopAction action) {
        // Drops actions for a menu that is no longer the player's open one or no longer valid.
        if (player.containerMenu != this || !stillValid(player)) {
            return;
        }

        // Trades are deduplicated by the shop service itself; other actions are deduplicated here.
        boolean transaction = action.action().equals("buy") || action.action().equals("sell");
        // A repeated non-trade request id is dropped entirely, including the sync at the end.
        if (!transaction && !remember(action.requestId())) {
            return;
        }

        try {
            switch (action.action()) {
                case "previous" -> page = Math.max(0, page - 1);
                // No upper bound here; sync clamps the page to the last existing page.
                case "next" -> page++;
                case "choice_previous" -> {
                    requireAdmin(player);
                    selected--;
                }
                case "choice_next" -> {
                    requireAdmin(player);
                    selected++;
                }
                case "bind" -> {
                    requireAdmin(player);
                    List<ServerShop> choices = choices(player);
                    if (choices.isEmpty()) {
                        throw new IllegalArgumentException("No server shops exist yet.");
                    }
                    // Wraps the selection, e.g. selected -1 with 3 shops becomes 2.
                    selected = Math.floorMod(selected, choices.size());
                    if (!terminal.bind(player, choices.get(selected).id())) {
                        throw new IllegalArgumentException("Could not bind this terminal.");
                    }
                    status = "Terminal bound to " + choices.get(selected).name();
                    // Flags every open terminal bound to that shop, including this one.
                    refreshShop(player.server, choices.get(selected).id());
                }
                case "unbind" -> {
                    requireAdmin(player);
                    // Captured before unbinding so viewers of the previously bound shop can still
                    // be flagged.
                    UUID old = terminal.boundShopId().orElse(null);
                    if (!terminal.bind(player, null)) {
                        throw new IllegalArgumentException("Could not unbind this terminal.");
                    }
                    status = "Terminal unbound";
                    if (old != null) {
                        refreshShop(player.server, old);
                    }
                }
                case "buy", "sell" -> {
                    UUID shopId = terminal.boundShopId().orElseThrow(() -> new IllegalArgumentException("No server shop setup"));
                    if (action.targetId().getMostSignificantBits() == 0L && action.targetId().getLeastSignificantBits() == 0L) {
                        throw new IllegalArgumentException("Invalid server shop offer.");
                    }
                    ServerShopService service = new ServerShopService(player.server);
                    // The client's revision and request id go to the service along with the offer
                    // id.
                    ServerShopService.TradeResult result = action.action().equals("buy")
                        ? service.buy(player, shopId, action.targetId(), action.revision(), action.requestId())
                        : service.sell(player, shopId, action.targetId(), action.revision(), action.requestId());
                    status = (result.buy() ? "Bought " : "Sold ") + result.quantity() + "x " + result.itemName()
                        + " for " + Money.format(result.amount());
                    refreshShop(player.server, shopId);
                }
                default -> throw new IllegalArgumentException("Invalid server shop action.");
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            status = ex.getMessage();
        }

        // If a sync already happened this tick, only flag it, and broadcastChanges syncs on a
        // later tick.
        if (lastAuthoritativeSyncTick == player.server.getTickCount()) {
            refreshPending = true;
        } else {
            sync(player);
        }
    }

    private void requireAdmin(ServerPlayer player) {
        if (!player.hasPermissions(2)) {
            throw new IllegalArgumentException("You do not have permission to bind server shops.");
        }
    }

    private List<ServerShop> choices(ServerPlayer player) {
        // Sorted case-insensitively by name, then by id to break ties, so the same list order
        // backs the selected index in both sync and bind.
        return new ServerShopService(player.server).shops().stream()
            .sorted(Comparator.comparing(ServerShop::name, String.CASE_INSENSITIVE_ORDER).thenComparing(ServerShop::id))
            .toList();
    }

    public void sync(ServerPlayer player) {
        // The client-side instance has no terminal and never builds snapshots.
        if (terminal == null) {
            return;
        }
        lastAuthoritativeSyncTick = player.server.getTickCount();
        refreshPending = false;
        Optional<ServerShop> bound = terminal.boundShop(player.serverLevel());
        ServerShopService service = new ServerShopService(player.server);
        if (bound.isPresent()) {
            // Replaces the terminal's copy with the service's active shop for the same id.
            bound = Optional.of(service.activeShop(bound.get().id()));
        }
        List<ServerShop> shops = player.hasPermissions(2) ? choices(player) : List.of();
        if (!shops.isEmpty()) {
            // -1 when nothing is bound or the bound shop is not in the list.
            int boundIndex = bound.map(shops::indexOf).orElse(-1);
            if (!selectionInitialized) {
                // The first sync preselects the bound shop, or index 0 when it is not found.
                selected = Math.max(0, boundIndex);
                selectionInitialized = true;
            }
            selected = Math.floorMod(selected, shops.size());
        } else {
            selected = 0;
        }
        // Defaults describe an unbound terminal: no offers, zero revision and total.
        List<ServerShopSnapshot.OfferView> views = List.of();
        String name = "No server shop setup";
        String mode = "";
        long revision = 0;
        int total = 0;
        if (bound.isPresent()) {
            ServerShop shop = bound.get();
            name = shop.name();
            mode = shop.mode().name();
            revision = shop.revision();
            List<ServerShop.Offer> activeOffers = service.activeOffers(shop);
            total = activeOffers.size();
            // Ceiling division with at least one page, e.g. 13 offers give (13 + 5) / 6 = 3 pages,
            // and 0 offers give 1.
            int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
            // Clamps the page, e.g. page 5 with 3 pages becomes 2, and a negative page becomes 0.
            page = Math.max(0, Math.min(page, pages - 1));
            int from = page * PAGE_SIZE;
            int to = Math.min(total, from + PAGE_SIZE);
            views = new ArrayList<>(to - from);
            for (int i = from; i < to; i++) {
                ServerShop.Offer offer = activeOffers.get(i);
                // PLAYER_SELLS shops refuse buys and PLAYER_BUYS shops refuse sells; any other
                // mode allows both.
                boolean buyAllowed = shop.mode() != ServerShop.Mode.PLAYER_SELLS;
                boolean sellAllowed = shop.mode() != ServerShop.Mode.PLAYER_BUYS;
                // The service is only asked when the mode allows the trade; otherwise a fixed
                // refusal reason is used.
                ServerShopService.TradeAvailability buyAvailability = buyAllowed
                    ? service.buyAvailability(player, offer)
                    : new ServerShopService.TradeAvailability(false, "This shop does not sell items");
                ServerShopService.TradeAvailability sellAvailability = sellAllowed
                    ? service.sellAvailability(player, offer)
                    : new ServerShopService.TradeAvailability(false, "This shop does not buy items");
                views.add(new ServerShopSnapshot.OfferView(
                    offer.id(),
                    offer.item(),
                    offer.quantity(),
                    offer.playerBuyPrice(),
                    offer.playerSellPrice(),
                    offer.stock().mode().name(),
                    offer.stock().available(),
                    offer.rotationPool(),
                    buyAllowed && buyAvailability.allowed(),
                    sellAllowed && sellAvailability.allowed(),
                    buyAvailability.reason(),
                    sellAvailability.reason()
                ));
            }
            // Snapshot carries an unmodifiable list.
            views = List.copyOf(views);
        } else {
            page = 0;
        }
        // An unbound terminal reports a disabled rotation.
        ServerShop.Rotation rotation = bound.map(ServerShop::rotation).orElse(ServerShop.Rotation.disabled());
        // Non-admins get an empty shop-name list; the balance is read fresh from the ledger on
        // each sync.
        state = new ServerShopSnapshot(containerId, false, player.hasPermissions(2), status, name, mode, revision, page, total,
            selected, shops.stream().map(ServerShop::name).toList(), views,
            rotation.enabled(), rotation.durationMillis(), rotation.visibleOffers(), rotation.nextRotationAt(),
            new EconomyService(EconomyLedger.get(player.server)).getBalance(player.getUUID()));
        PacketDistributor.sendToPlayer(player, state);
    }

    /**
     * Only flags menus; the actual sync happens in each menu's broadcastChanges, so repeated calls
     * in one tick cost one sync per viewer.
     */
    public static void refreshShop(MinecraftServer server, UUID shopId) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof ServerShopTerminalMenu menu
                && menu.terminal != null
                && menu.terminal.boundShopId().filter(shopId::equals).isPresent()) {
                menu.refreshPending = true;
            }
        }
    }

    /**
     * Flags every open server-side terminal menu regardless of its bound shop.
     */
    public static void refreshAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof ServerShopTerminalMenu menu && menu.terminal != null) {
                menu.refreshPending = true;
            }
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only on the server, for the viewer whose open menu is still this one.
        if (viewer instanceof ServerPlayer player && player.containerMenu == this) {
            // Branches in order: a flagged refresh on any tick after the last sync; the one-time
            // initial sync on a tick after opening; otherwise a resync at least 20 ticks after the
            // last one, on ticks where now mod 40 equals the UUID hash mod 40, e.g. hash mod 40 =
            // 7 gives ticks 7, 47, 87 and so on.
            int now = player.server.getTickCount();
            if (refreshPending && now != lastAuthoritativeSyncTick) {
                sync(player);
            } else if (initialSyncPending && now > openedAtTick) {
                initialSyncPending = false;
                sync(player);
            } else if (!initialSyncPending
                && now - lastAuthoritativeSyncTick >= 20
                && Math.floorMod(now, 40) == Math.floorMod(player.getUUID().hashCode(), 40)) {
                // Periodic resync, spread across players by their UUID
                sync(player);
            }
        }
    }

    // Keeps a bounded set of recently seen request ids; returns false for repeats.
    private boolean remember(UUID request) {
        // A repeated id leaves the set unchanged and reports false.
        if (!requests.add(request)) {
            return false;
        }
        // Caps the set at 128 ids; adding the 129th evicts the oldest.
        if (requests.size() > 128) {
            requests.remove(requests.iterator().next());
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client instance only checks the block type; the server also requires the same live
        // block entity and the player within 8 blocks (64 squared) of the block's center.
        return terminal == null
            ? player.level().getBlockState(pos).is(ModContent.SERVER_SHOP_TERMINAL_BLOCK.get())
            : !terminal.isRemoved()
                && player.level().getBlockEntity(pos) == terminal
                && player.level().getBlockState(pos).is(ModContent.SERVER_SHOP_TERMINAL_BLOCK.get())
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    private static ServerShopSnapshot empty(int id, boolean admin) {
        // Placeholder with no offers, no shop choices and zero revision, page, total and
        // selection.
        return new ServerShopSnapshot(id, false, admin, "", "No server shop setup", "", 0L, 0, 0, 0, List.of(), List.of());
    }
}
