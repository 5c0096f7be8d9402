/*
 * Container menu behind an auction terminal: it holds the player's inventory slots, keeps
 * per-viewer screen state (tab, page, search text, selected item, sell type), turns client actions
 * into AuctionHouseService calls, and sends the client either a full AuctionSnapshot or a
 * single-row AuctionUpdate. On the client the menu is built from a block position and only stores
 * the packets applied to it. On the server, actions and clicks change the screen state and then
 * sync at once or leave a pending flag. broadcastChanges, which the container system calls each
 * tick, drains refreshPending and changedAuctions and picks a full sync, a one-row update or a
 * staggered periodic resync. refreshAll and refreshAuction let other code flag every open auction
 * menu.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.auction.Auction;
import de.norvovex.kuronomics.auction.AuctionAsset;
import de.norvovex.kuronomics.auction.AuctionClaim;
import de.norvovex.kuronomics.auction.AuctionHouseService;
import de.norvovex.kuronomics.block.AuctionTerminalBlockEntity;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.estate.PropertyService;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.network.AuctionAction;
import de.norvovex.kuronomics.network.AuctionSnapshot;
import de.norvovex.kuronomics.network.AuctionUpdate;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AuctionMenu extends AbstractContainerMenu {
    /**
     * Rows per page for listings and claims; the inbox history section uses 2 instead (see sync).
     */
    private static final int PAGE_SIZE = 3;
    public final BlockPos pos;
    /**
     * Latest snapshot. The client replaces it through apply; the server rebuilds it in sync, and
     * pushUpdate reads it to know which rows the client was last sent.
     */
    public AuctionSnapshot state;
    /**
     * Null on menus built from a packet buffer, in which case stillValid skips the block entity
     * identity check.
     */
    private final AuctionTerminalBlockEntity terminal;
    private final Player viewer;
    /**
     * Server tick when the menu was created, or -1 on the client; the first full sync waits until
     * a later tick than this.
     */
    private final int openedAtTick;
    private boolean initialSyncPending = true;
    private boolean refreshPending;
    /**
     * Auction ids changed since the last sync, filled by refreshAuction and capped there at 8
     * entries.
     */
    private final Set<java.util.UUID> changedAuctions = new LinkedHashSet<>();
    /**
     * Tick of the last full sync or pushed row update; requestSync and broadcastChanges use it to
     * allow at most one of these per tick.
     */
    private int lastAuthoritativeSyncTick;
    /**
     * Request ids already handled, kept in insertion order so remember can evict the oldest once
     * more than 128 are stored.
     */
    private final LinkedHashSet<java.util.UUID> requests = new LinkedHashSet<>();
    /**
     * The tab numbers used below are 0 Auctions, 1 Sell, 2 My Auctions, 3 My Bids and 4 Inbox,
     * with inboxSection 0 for claims and 1 for results.
     */
    private ItemStack selected = ItemStack.EMPTY; private int tab; private int page; private int inboxSection;
    /**
     * sellAssetType 0 lists the selected item and 1 lists a property; propertyIndex may grow past
     * the list and is wrapped with floorMod wherever it is used.
     */
    private int sellAssetType; private int propertyIndex; private String status = ""; private String search = "";

    /**
     * Client-side constructor: reads the position that open writes into the buffer, with no block
     * entity.
     */
    public AuctionMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, buffer.readBlockPos(), null);
    }
    private AuctionMenu(int id, Inventory inventory, BlockPos pos, AuctionTerminalBlockEntity terminal) {
        super(ModContent.AUCTION_MENU.get(), id);
        this.pos = pos;
        this.terminal = terminal; this.viewer = inventory.player; this.openedAtTick = viewer instanceof ServerPlayer sp ? sp.server.getTickCount() : -1;
        this.lastAuthoritativeSyncTick = openedAtTick;
        // Main inventory indexes 9 to 35 in three rows from y 161, then the hotbar 0 to 8 at y
        // 219, both 18 pixels apart from x 89. For example, row 1, col 2 is inventory index 20 at
        // (125, 179).
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col + row * 9 + 9, 89 + col * 18, 161 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 89 + col * 18, 219));
        // Placeholder until the server's first snapshot arrives.
        state = empty(id);
    }
    public AuctionMenu(int id, Inventory inventory, AuctionTerminalBlockEntity terminal) {
        this(id, inventory, terminal.getBlockPos(), terminal);
    }
    /**
     * Writes the terminal position for the client constructor, then syncs at once if the menu
     * opened. initialSyncPending stays set, so broadcastChanges still sends another snapshot on a
     * later tick.
     */
    public static void open(ServerPlayer player, AuctionTerminalBlockEntity terminal) {
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new AuctionMenu(id, inv, terminal), Component.literal("Auction House")), b -> b.writeBlockPos(terminal.getBlockPos()));
        if (player.containerMenu instanceof AuctionMenu menu) menu.sync(player);
    }
    public void apply(AuctionSnapshot snapshot) { state = snapshot; }
    /**
     * Applies a one-row change without a full snapshot. A hidden row is removed. A visible row
     * replaces the entry with the same id, or is appended only while fewer than PAGE_SIZE rows are
     * shown. For example, with 3 rows on screen an unknown visible id is dropped until the next
     * snapshot.
     */
    public void apply(AuctionUpdate update) {
        List<AuctionSnapshot.AuctionView> rows = new ArrayList<>(state.auctions()); int index = -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).id().equals(update.auctionId())) { index = i; break; }
        if (!update.visible()) { if (index >= 0) rows.remove(index); }
        else if (index >= 0) rows.set(index, update.view()); else if (rows.size() < PAGE_SIZE) rows.add(update.view());
        // Copies every field of the current snapshot except total, status and the auction rows.
        state = new AuctionSnapshot(state.container(), state.tab(), state.page(), update.total(), update.status(), state.selected(), state.sellAssetType(), state.selectedPropertyName(), state.propertyCount(), state.propertyAvailable(), state.fee(), state.saleTaxBasisPoints(), state.minCycles(), state.maxCycles(), state.cycleMinutes(), rows,state.inboxSection(),state.claims(),state.results(),state.mailbox(),state.balance());
    }
    /**
     * Runs one client action. Errors of the caught types become the status text instead of
     * propagating, and the client then gets a fresh snapshot unless a bid or cancel succeeded.
     */
    public void action(ServerPlayer player, AuctionAction action) {
        // Because of short-circuit evaluation, remember only records the request id once the menu
        // is known to be open and valid, and a repeated id is ignored.
        if (player.containerMenu != this || !stillValid(player) || !remember(action.requestId())) return;
        // Set only after a bid or cancel succeeds. Those paths rely on refreshAuction and
        // broadcastChanges for a row update instead of a full sync here.
        boolean liveUpdate = false;
        try {
            switch (action.action()) {
                case "tab" -> {
                    // Changing tab resets the page, the inbox section and any status message.
                    if (action.value() < 0 || action.value() > 4)
                        throw new IllegalArgumentException("Invalid auction tab.");
                    tab = action.value(); page = 0; inboxSection = 0; status = "";
                }
                case "inbox_section" -> {
                    if (tab != 4 || action.value() < 0 || action.value() > 1)
                        throw new IllegalArgumentException("Invalid Inbox section.");
                    inboxSection = action.value(); page = 0; status = "";
                }
                case "previous" -> page = Math.max(0, page - 1);
                // No upper bound here: sync clamps the page. For example, 7 results give 3 pages,
                // so page 5 becomes 2.
                case "next" -> page++;
                case "search" -> {
                    // Search only filters the tabs whose rows come from source.
                    if (tab != 0 && tab != 2 && tab != 3)
                        throw new IllegalArgumentException("Search is only available for auction listings.");
                    search = action.query().strip(); page = 0; status = "";
                }
                case "clear" -> selected = ItemStack.EMPTY;
                case "sell_type" -> {
                    if (tab != 1 || action.value() < 0 || action.value() > 1)
                        throw new IllegalArgumentException("Invalid auction asset type.");
                    // requireIntegration runs before the field changes, so if it throws a caught
                    // exception, the previous asset type is kept.
                    if (action.value() == 1)
                        new PropertyService(player.server).requireIntegration();
                    sellAssetType = action.value();
                    status = "";
                }
                case "property_next" -> {
                    if (tab != 1 || sellAssetType != 1)
                        throw new IllegalArgumentException("Select property auctions first.");
                    // Wraps around later. With 3 properties, index 4 becomes floorMod(4, 3) = 1.
                    new PropertyService(player.server).requireIntegration(); propertyIndex++; status = "";
                }
                case "list" -> {
                    if (tab != 1)
                        throw new IllegalArgumentException("Open the Sell tab first.");
                    AuctionHouseService service = new AuctionHouseService(player.server);
                    AuctionHouseService.ListingResult result;
                    String listed;
                    if (sellAssetType == 1) {
                        List<PropertyService.AuctionableProperty> properties =
                                new PropertyService(player.server).getAuctionableProperties(player.getUUID());
                        if (properties.isEmpty())
                            throw new IllegalArgumentException("You have no eligible purchased properties.");
                        // Re-wrapped here because the property list may have changed size since
                        // the last sync.
                        propertyIndex = Math.floorMod(propertyIndex, properties.size());
                        PropertyService.AuctionableProperty property = properties.get(propertyIndex);
                        result = service.createPropertyAuction(player, property.id(), action.startingBid(),
                                action.minimumIncrease(), action.value(), action.requestId());
                        listed = "property " + property.displayName();
                    } else {
                        result = service.createItemAuction(player, selected, action.startingBid(),
                                action.minimumIncrease(), action.value(), action.requestId());
                        // The text is built from selected before it is cleared on the next lines.
                        listed = selected.getCount() + "x " + selected.getHoverName().getString();
                    }
                    status = "Listed " + listed + " for " + Money.format(result.auction().startingBid());
                    // Switches to My Auctions so the new listing is on screen.
                    selected = ItemStack.EMPTY; tab = 2; page = 0;
                }
                case "bid" -> {
                    if (tab != 0 && tab != 3)
                        throw new IllegalArgumentException("Open Auctions or My Bids first.");
                    if (action.targetId().getMostSignificantBits() == 0 && action.targetId().getLeastSignificantBits() == 0)
                        throw new IllegalArgumentException("Select a valid auction.");
                    AuctionHouseService.BidResult result = new AuctionHouseService(player.server).bid(
                            player, action.targetId(), action.amount(), action.revision(), action.requestId());
                    status = "Bid accepted: " + Money.format(result.auction().highestBid());
                    liveUpdate = true;
                    // Queues the id on every open auction menu, this one included, so the next
                    // broadcastChanges can send just this row.
                    refreshAuction(player.server, result.auction().id());
                }
                case "cancel" -> {
                    if (tab != 2)
                        throw new IllegalArgumentException("Open My Auctions first.");
                    AuctionHouseService service = new AuctionHouseService(player.server);
                    AuctionHouseService.CancellationResult result = service.cancelAuction(
                            player, action.targetId(), action.revision(), action.requestId());
                    // Even when the auction was already removed, the row is still refreshed
                    // through refreshAuction.
                    status = result.cancelled()
                            ? "Auction removed. Its asset has been returned."
                            : "This auction was already removed.";
                    liveUpdate = true;
                    refreshAuction(player.server, result.auction().id());
                }
                case "claim" -> {
                    if (tab != 4 || inboxSection != 0)
                        throw new IllegalArgumentException("Open Auction Claims first.");
                    if (action.targetId().getMostSignificantBits() == 0 && action.targetId().getLeastSignificantBits() == 0)
                        throw new IllegalArgumentException("Select a valid auction claim.");
                    AuctionHouseService service = new AuctionHouseService(player.server);
                    // Looks up the claim among this player's claims to choose the property or item
                    // path. A missing claim is treated as already claimed, without calling the
                    // service.
                    AuctionClaim claim = service.claims(player.getUUID()).stream().filter(c -> c.id().equals(action.targetId())).findFirst().orElse(null);
                    if (claim == null) {
                        status = "This auction asset was already claimed.";
                    } else if (claim.asset() instanceof AuctionAsset.PropertyAsset) {
                        AuctionHouseService.PropertyClaimResult result =
                                service.claimProperty(player, action.targetId());
                        status = result.alreadyClaimed()
                                ? "This property was already claimed."
                                : "Claimed property " + result.propertyName();
                    } else {
                        AuctionHouseService.ClaimResult result = service.claimItem(player, action.targetId());
                        status = result.alreadyClaimed()
                                ? "This auction item was already claimed."
                                : "Claimed " + result.item().getCount() + "x " + result.item().getHoverName().getString();
                    }
                }
                default ->
                        throw new IllegalArgumentException("Invalid auction action.");
            }
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException e) { status = e.getMessage(); }
        // A failed bid or cancel leaves liveUpdate false and also lands here, so the error status
        // reaches the client.
        if (!liveUpdate) requestSync(player);
    }
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // On the server, while the Sell tab is open, a click on any slot only records a copy of
        // that slot's stack as the selection. The stack is not moved and default click handling is
        // skipped. Client-side clicks and other tabs fall through to the default handling.
        if (player instanceof ServerPlayer sp && tab == 1 && slotId >= 0 && slotId < slots.size()) {
            ItemStack stack = slots.get(slotId).getItem(); selected = stack.isEmpty()?ItemStack.EMPTY:stack.copy(); sellAssetType = 0;
            status = selected.isEmpty()?"Selection cleared":"Selected " + selected.getCount() + "x " + selected.getHoverName().getString();
            sync(sp); return;
        }
        super.clicked(slotId, button, clickType, player);
    }
    /**
     * Rebuilds the whole snapshot for the current tab and page and sends it. It records the tick
     * and clears both pending markers, so queued row updates are folded into this send.
     */
    public void sync(ServerPlayer player) {
        lastAuthoritativeSyncTick = player.server.getTickCount();
        refreshPending = false;
        changedAuctions.clear();
        AuctionHouseService service = new AuctionHouseService(player.server);
        List<Auction> source = source(player, service);
        // Claims and history are only queried on the Inbox tab.
        List<AuctionClaim> allClaims = tab == 4?service.claims(player.getUUID()):List.of();
        List<AuctionHouseService.History> allHistory = tab == 4?service.history(player.getUUID()):List.of();
        PropertyService propertyService = new PropertyService(player.server);
        boolean propertyAvailable = propertyService.integrationAvailable();
        // Falls back to item selling when property support is unavailable.
        if (!propertyAvailable && sellAssetType == 1) {
            sellAssetType = 0;
        }
        // The property list is loaded only on the Sell tab; elsewhere it is empty, so
        // propertyIndex resets to 0 below.
        List<PropertyService.AuctionableProperty> properties = tab == 1 && propertyAvailable ? propertyService.getAuctionableProperties(player.getUUID()) : List.of();
        if (!properties.isEmpty()) propertyIndex = Math.floorMod(propertyIndex, properties.size()); else propertyIndex = 0;
        String propertyName = properties.isEmpty() ? "No eligible properties" : properties.get(propertyIndex).displayName();
        // Claims show 3 per page and results 2.
        int inboxPageSize = inboxSection == 0 ? PAGE_SIZE : 2;
        // The Sell tab has no rows, so its total is 0 and it always has one page.
        int total = tab==0 || tab==2 || tab==3 ? source.size() : tab==4 ? (inboxSection==0 ? allClaims.size() : allHistory.size()) : 0;
        int effectivePageSize = tab == 4 ? inboxPageSize : PAGE_SIZE;
        // Ceiling division with at least one page. For example, 0 rows give 1 page and page 0, and
        // 5 claims at 3 per page give 2 pages, indexes 0 and 1.
        int pages = Math.max(1, (total + effectivePageSize - 1) / effectivePageSize); page = Math.max(0, Math.min(page, pages - 1));
        List<AuctionSnapshot.AuctionView> views = new ArrayList<>();
        if (tab==0 || tab==2 || tab==3) for(Auction a : source.stream().skip((long)page * PAGE_SIZE).limit(PAGE_SIZE).toList()) views.add(view(player, service, a));
        // PAGE_SIZE equals inboxPageSize for the claims section.
        List<AuctionSnapshot.ClaimView> claimViews = tab == 4 && inboxSection == 0
                ? allClaims.stream().skip((long)page * PAGE_SIZE).limit(PAGE_SIZE)
                .map(claim -> claimView(player, claim)).toList()
                : List.of();
        List<AuctionSnapshot.ResultView> resultViews = tab == 4 && inboxSection == 1
                ? allHistory.stream().skip((long)page * inboxPageSize).limit(inboxPageSize)
                .map(result -> resultView(player, result)).toList()
                : List.of();
        // Along with the rows, the snapshot carries the configured listing fee, the sale tax basis
        // points, the duration bounds and cycle minutes, and the player's current balance. The
        // mailbox list is always empty.
        state = new AuctionSnapshot(containerId, tab, page, total, status, selected, sellAssetType, propertyName, properties.size(), propertyAvailable, Money.legacy(EconomyEvents.config().auctionListingFee()), MarketplaceTaxService.configuredBasisPoints(MarketplaceTaxService.SourceType.AUCTION_SALE), EconomyEvents.config().auctionMinDurationCycles(), EconomyEvents.config().auctionMaxDurationCycles(), EconomyEvents.config().auctionCycleMinutes(), views,inboxSection,claimViews,resultViews,List.of(),new EconomyService(EconomyLedger.get(player.server)).getBalance(player.getUUID()));
        PacketDistributor.sendToPlayer(player, state);
    }

    /**
     * Marks each open auction menu, so its next broadcastChanges does a full sync.
     */
    public static void refreshAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof AuctionMenu menu) menu.refreshPending = true;
        }
    }

    /**
     * Queues the id on every open auction menu. A menu that already holds 8 ids gets a full
     * refresh instead, and a repeated id does not grow the set.
     */
    public static void refreshAuction(MinecraftServer server, java.util.UUID auctionId) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.containerMenu instanceof AuctionMenu menu)) continue;
            if (menu.changedAuctions.size() < 8) menu.changedAuctions.add(auctionId);
            else menu.refreshPending = true;
        }
    }

    /**
     * Limits full syncs to one per tick. A second request in the same tick becomes refreshPending,
     * and broadcastChanges handles it on a later tick.
     */
    private void requestSync(ServerPlayer player) {
        if (lastAuthoritativeSyncTick == player.server.getTickCount()) refreshPending = true;
        else sync(player);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only for the server-side player who still has this menu open.
        if (!(viewer instanceof ServerPlayer player) || player.containerMenu != this) return;
        int now = player.server.getTickCount();
        // This branch covers both nothing queued and a send already made this tick; queued work
        // stays in place and is handled on the next tick.
        if (!refreshPending && changedAuctions.isEmpty() || now == lastAuthoritativeSyncTick) {
            // The first full sync happens on the first tick after the menu opened.
            if (initialSyncPending && now > openedAtTick) { initialSyncPending = false; sync(player); }
            // Periodic refresh, staggered per player across a 40-tick window.
            else if (!initialSyncPending && now - lastAuthoritativeSyncTick >= 20
                    && Math.floorMod(now, 40) == Math.floorMod(player.getUUID().hashCode(), 40)) sync(player);
            return;
        }
        // Several changes or a pending refresh cost one full sync; exactly one change may be sent
        // as a single row.
        if (refreshPending || changedAuctions.size() > 1) { sync(player); return; }
        AuctionHouseService service = new AuctionHouseService(player.server);
        // The single queued id is taken and the queue emptied. An auction that can no longer be
        // found forces a full sync.
        Auction changed = service.find(changedAuctions.iterator().next()).orElse(null);
        changedAuctions.clear();
        if (changed == null) { sync(player); return; }
        // Counts the row update as this tick's send and restarts the 20-tick periodic wait.
        lastAuthoritativeSyncTick = now;
        pushUpdate(player, service, changed);
    }

    private void pushUpdate(ServerPlayer player, AuctionHouseService service, Auction changed) {
        // The Sell tab shows no auction rows, so nothing is sent; the Inbox rows are not auction
        // views, so it gets a full sync.
        if (tab == 1) return; if (tab == 4) { sync(player); return; }
        List<Auction> source = source(player, service); int total = source.size();
        // Recomputes the total and clamps the page exactly as sync does.
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE); page = Math.max(0, Math.min(page, pages - 1));
        // visible means the auction is on the current page now, and wasVisible means it was in the
        // last rows sent. If neither holds, no packet goes out, so a change to an auction on
        // another page is skipped.
        boolean visible = source.stream().skip((long)page * PAGE_SIZE).limit(PAGE_SIZE).anyMatch(a -> a.id().equals(changed.id()));
        boolean wasVisible = state.auctions().stream().anyMatch(a -> a.id().equals(changed.id()));
        if (!visible && !wasVisible) return;
        AuctionSnapshot.AuctionView row = null;
        if (visible) row = view(player, service, changed);
        // The row is null when the auction left the page, and apply on the client then removes it.
        PacketDistributor.sendToPlayer(player, new AuctionUpdate(containerId, changed.id(), visible, total, status, row));
    }

    /**
     * Tab 2 uses the player's own listings and tab 3 the auctions the player joined; every other
     * tab uses market listings.
     */
    private List<Auction> source(ServerPlayer player, AuctionHouseService service) {
        List<Auction> values = switch (tab) {
            case 2 -> service.bySeller(player.getUUID());
            case 3 -> service.byParticipant(player.getUUID());
            default -> service.marketListings();
        };
        if (search.isBlank()) return values;
        // Search was stripped when stored, so no empty leading term is produced. Every term must
        // occur as a substring in the lowercased combined text. For example, "dia sword" matches a
        // row containing "diamond sword minecraft:diamond_sword".
        String[] terms = search.toLowerCase(Locale.ROOT).split("\\s+");
        return values.stream().filter(a -> {
            String itemId = a.asset() instanceof AuctionAsset.ItemAsset item
                    ? BuiltInRegistries.ITEM.getKey(item.stack().getItem()).toString()
                    : "property";
            // Any asset that is not a property is cast as an item asset.
            String assetName = a.asset() instanceof AuctionAsset.PropertyAsset property
                    ? new PropertyService(player.server).displayName(property.propertyId())
                    : ((AuctionAsset.ItemAsset) a.asset()).stack().getHoverName().getString();
            String text = (assetName + " " + itemId + " " +
                    PlayerNames.get(player.server, a.sellerId()) + " " + a.asset().type().name()).toLowerCase(Locale.ROOT);
            return Arrays.stream(terms).allMatch(text::contains);
        }).toList();
    }
    /**
     * Builds one row. The role is HIGHEST for the top bidder, OUTBID for another participant and
     * ACTIVE otherwise. An empty block reason means the player may bid.
     */
    private static AuctionSnapshot.AuctionView view(ServerPlayer player, AuctionHouseService service, Auction a) {
        String role = a.highestBidderId()!=null&&a.highestBidderId().equals(player.getUUID())?"HIGHEST":a.participants().contains(player.getUUID())?"OUTBID":"ACTIVE";
        // If computing the next minimum bid overflows, Long.MAX_VALUE is shown instead of failing
        // the whole snapshot.
        long next; try { next = a.minimumNextBid(); } catch (ArithmeticException ignored) { next = Long.MAX_VALUE; }
        ItemStack item = a.asset() instanceof AuctionAsset.ItemAsset asset ? asset.stack() : ItemStack.EMPTY;
        String type = a.asset().type().name();
        String name = a.asset() instanceof AuctionAsset.PropertyAsset property
                ? new PropertyService(player.server).displayName(property.propertyId())
                : item.getHoverName().getString();
        String blockReason = service.bidBlockReason(player, a);
        return new AuctionSnapshot.AuctionView(a.id(),item,type,name,PlayerNames.get(player.server,a.sellerId()),a.highestBidderId()==null?"No bids":PlayerNames.get(player.server,a.highestBidderId()),a.startingBid(),a.highestBid(),a.minimumIncrease(),next,a.saleTaxBasisPoints(),a.deadline(),a.state().name(),role,a.revision(),blockReason.isEmpty(),blockReason);
    }
    /**
     * Builds one claim row with a readable reason; a property purchase is relabelled after the
     * switch.
     */
    private static AuctionSnapshot.ClaimView claimView(ServerPlayer player, AuctionClaim c) {
        ItemStack item = c.asset() instanceof AuctionAsset.ItemAsset asset ? asset.stack() : ItemStack.EMPTY;
        String reason = switch (c.reason()) {
            case PURCHASE -> "Purchased item";
            case RETURN_NO_BIDS -> "Returned: no bids";
            case RETURN_PAYMENT_TIMEOUT -> "Returned: payment timeout";
            case RETURN_CANCELLED -> "Returned: auction removed";
        };
        String type = c.asset().type().name();
        String name = c.asset() instanceof AuctionAsset.PropertyAsset property
                ? new PropertyService(player.server).displayName(property.propertyId())
                : item.getHoverName().getString();
        if (c.asset() instanceof AuctionAsset.PropertyAsset &&
                c.reason() == AuctionClaim.Reason.PURCHASE) reason = "Purchased property";
        return new AuctionSnapshot.ClaimView(c.id(),item,type,name,reason,c.readyAt());
    }
    /**
     * Builds one finished-auction row. The payment column depends on the final state: an invalid
     * asset counts as REFUNDED only if the refund transaction derived from the settlement
     * reference has been processed.
     */
    private static AuctionSnapshot.ResultView resultView(ServerPlayer player, AuctionHouseService.History history) {
        Auction a = history.auction();
        ItemStack item = a.asset() instanceof AuctionAsset.ItemAsset asset ? asset.stack() : ItemStack.EMPTY;
        String winner = a.highestBidderId() == null ? "No winner" : PlayerNames.get(player.server, a.highestBidderId());
        String payment = switch (a.state()) {
            case COMPLETED -> "PAID";
            case FAILED_NO_BIDS, CANCELLED -> "NO_PAYMENT";
            case FAILED_PAYMENT, FAILED_PAYMENT_TIMEOUT -> "FAILED";
            case FAILED_INVALID_ASSET -> {
                UUID reference = AuctionHouseService.settlementReference(a.id());
                UUID refundReference = EconomyService.stableReference("auction-invalid-asset-refund", reference.toString());
                yield new EconomyService(EconomyLedger.get(player.server)).isTransactionProcessed(refundReference) ? "REFUNDED" : "NOT_CHARGED";
            }
            // Any other state is shown as PENDING.
            default -> "PENDING";
        };
        String type = a.asset().type().name();
        String name = a.asset() instanceof AuctionAsset.PropertyAsset property
                ? new PropertyService(player.server).displayName(property.propertyId())
                : item.getHoverName().getString();
        return new AuctionSnapshot.ResultView(a.id(), item, type, name, PlayerNames.get(player.server, a.sellerId()),
                winner, a.highestBid(), a.state().name(), payment, history.endedAt());
    }
    /**
     * Returns false for a request id already seen. After adding, the oldest id is dropped once the
     * set passes 128.
     */
    private boolean remember(java.util.UUID request) {
        if (!requests.add(request)) return false;
        if (requests.size() > 128) requests.remove(requests.iterator().next());
        return true;
    }
    /**
     * Always true on the client. On the server, the terminal block must still be at pos, must be
     * the same block entity when one is known, and must be within range. For example, a configured
     * range of 7 gives 8 and a limit of 3 * 64 = 192 squared blocks, about 13.9 blocks.
     */
    @Override public boolean stillValid(Player player) {
        if (!(player instanceof ServerPlayer)) return true;
        double range = EconomyEvents.config().auctionTerminalRange() + 1.0D;
        return player.level().getBlockState(pos).is(ModContent.AUCTION_TERMINAL_BLOCK.get()) &&
                (terminal == null || player.level().getBlockEntity(pos) == terminal) &&
                player.distanceToSqr(pos.getX()+0.5,pos.getY()+0.5,pos.getZ()+0.5) <= 3.0 * range * range;
    }
    /**
     * On the Sell tab, a shift-click selects a copy of the slot's stack and resyncs. It always
     * returns EMPTY, so nothing is ever moved.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) {
        if (tab==1 && slot>=0 && slot<slots.size()) { selected = slots.get(slot).getItem().copy(); sellAssetType = 0; if (player instanceof ServerPlayer sp) sync(sp); }
        return ItemStack.EMPTY;
    }
    /**
     * Placeholder snapshot with no rows, claims, results or balance.
     */
    private static AuctionSnapshot empty(int id) { return new AuctionSnapshot(id,0,0,0,"",ItemStack.EMPTY,0,"",0,false,0,0,1,1,60,List.of(),0,List.of(),List.of(),List.of(),0); }
}
