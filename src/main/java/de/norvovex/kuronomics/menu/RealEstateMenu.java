/*
 * Drives a real estate terminal screen that has no item slots. Each viewer has their own
 * navigation state: tab, page, sort, search query, selected property and open listing. Client
 * actions change that state through action(). sync() then reads the market, property, inbox,
 * mailbox and economy services, clamps the navigation state to what exists, and sends a
 * RealEstateSnapshot packet. On the client, only the apply methods replace state. Syncs happen at
 * most once per server tick: a request in a tick that already synced sets refreshPending, and
 * broadcastChanges serves it on a later tick.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.RealEstateTerminalBlockEntity;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.estate.PropertyService;
import de.norvovex.kuronomics.estate.market.RealEstateListing;
import de.norvovex.kuronomics.estate.market.RealEstateMarketService;
import de.norvovex.kuronomics.estate.market.inbox.RealEstateInboxService;
import de.norvovex.kuronomics.estate.market.inbox.RealEstateInboxView;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.network.RealEstateAction;
import de.norvovex.kuronomics.network.RealEstateInboxUpdate;
import de.norvovex.kuronomics.network.RealEstateSnapshot;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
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

public final class RealEstateMenu extends AbstractContainerMenu {
    /**
     * Catalog and My Listings show four entries per page. This value is passed to catalogPage and
     * used when sync clamps the page.
     */
    private static final int LISTING_PAGE_SIZE = 4;
    /**
     * Used both to slice the inbox in sync and to cap the list when an inbox entry is pushed live.
     */
    private static final int INBOX_PAGE_SIZE = 5;

    public final BlockPos pos;
    /**
     * Starts as empty(). On the client, incoming packets replace it; on the server, each sync
     * rebuilds it before sending.
     */
    public RealEstateSnapshot state;

    /**
     * Null when the menu was built from the network buffer, in which case stillValid skips the
     * block-entity identity check.
     */
    private final RealEstateTerminalBlockEntity terminal;
    private final Player viewer;
    /**
     * Server tick when the menu was constructed, or -1 on the client. broadcastChanges holds the
     * first sync until a later tick.
     */
    private final int openedAtTick;
    private boolean initialSyncPending = true;
    private boolean refreshPending;
    /**
     * Tick of the most recent sync. It blocks a second sync in the same tick and sets the 20-tick
     * minimum gap for periodic refreshes.
     */
    private int lastAuthoritativeSyncTick;
    /**
     * Request IDs already handled, kept in insertion order so remember() evicts the oldest once
     * more than 128 are held.
     */
    private final LinkedHashSet<UUID> requests = new LinkedHashSet<>();
    /**
     * 0 is the catalog, 1 sell property, 2 my listings and 3 the inbox, going by the checks and
     * messages in action and sync.
     */
    private int tab;
    /**
     * "next" can push this past the last page. sync clamps it back once the total is known.
     */
    private int page;
    private int sort;
    /**
     * May go negative or past the end. Math.floorMod wraps it, so with 3 properties an index of -1
     * becomes 2 and 3 becomes 0.
     */
    private int propertyIndex;
    private String query = "";
    private String status = "";
    /**
     * Listing whose details are open. sync clears it when the listing is gone or not visible on
     * the current tab.
     */
    private UUID detailId;

    /**
     * Client-side constructor. It reads the block position written by open() and has no block
     * entity reference.
     */
    public RealEstateMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, data.readBlockPos(), null);
    }

    private RealEstateMenu(int id, Inventory inventory, BlockPos pos,
            RealEstateTerminalBlockEntity terminal) {
        super(ModContent.REAL_ESTATE_MENU.get(), id);
        // Stores an immutable copy so a mutable position passed in cannot change the menu's
        // position later.
        this.pos = pos.immutable();
        this.terminal = terminal;
        this.viewer = inventory.player;
        this.openedAtTick = viewer instanceof ServerPlayer player ?
                player.server.getTickCount() : -1;
        this.lastAuthoritativeSyncTick = openedAtTick;
        this.state = empty(id);
    }

    /**
     * Server-side constructor, keeping the terminal so stillValid can check that the same block
     * entity is still there.
     */
    public RealEstateMenu(int id, Inventory inventory, RealEstateTerminalBlockEntity terminal) {
        this(id, inventory, terminal.getBlockPos(), terminal);
    }

    /**
     * Opens the menu with the terminal position as extra data for the client constructor, then
     * sends an immediate snapshot. initialSyncPending stays true, so broadcastChanges syncs once
     * more on a later tick.
     */
    public static void open(ServerPlayer player, RealEstateTerminalBlockEntity terminal) {
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new RealEstateMenu(id, inventory, terminal),
                Component.literal("Real Estate Market")),
                buffer -> buffer.writeBlockPos(terminal.getBlockPos()));
        if (player.containerMenu instanceof RealEstateMenu menu) {
            menu.sync(player);
        }
    }

    public void apply(RealEstateSnapshot snapshot) { state = snapshot; }

    /**
     * Puts a pushed inbox entry at the top of the visible list, but only while the client snapshot
     * shows the inbox's first page. Later pages would shift, so they wait for a full sync. With 5
     * entries shown, a new one makes 6 and the oldest visible one is dropped. The entry count is
     * taken from the update.
     */
    public void apply(RealEstateInboxUpdate update) {
        if (state.tab() != 3 || state.page() != 0) return;
        List<RealEstateInboxView> entries = new ArrayList<>(state.inbox());
        entries.add(0, update.entry());
        if (entries.size() > INBOX_PAGE_SIZE) {
            entries.remove(entries.size() - 1);
        }
        state = new RealEstateSnapshot(
                state.container(), state.tab(), 0, update.total(), state.status(),
                state.available(), state.sort(), state.query(), state.taxBasisPoints(),
                state.listings(), state.detail(), state.property(), state.propertyIndex(),
                state.propertyCount(), entries, state.balance());
    }

    /**
     * Reads the tab field kept on this menu instance, not the snapshot's tab.
     */
    public boolean inboxOpen() { return tab == 3; }

    /**
     * Handles one client action. It is ignored unless this is the player's open menu, the terminal
     * is still in range, and the request ID has not been seen before. Validation failures from the
     * handlers below become the status text rather than errors, and a sync or deferred refresh
     * follows either way.
     */
    public void action(ServerPlayer player, RealEstateAction action) {
        if (player.containerMenu != this || !stillValid(player) || !remember(action.requestId())) {
            return;
        }
        try {
            RealEstateMarketService market = new RealEstateMarketService(player.server);
            switch (action.action()) {
                case "tab" -> {
                    if (action.value() < 0 || action.value() > 3) {
                        throw new IllegalArgumentException("Invalid market tab.");
                    }
                    tab = action.value();
                    page = 0;
                    detailId = null;
                    status = "";
                }
                // "previous" stops at page 0. "next" has no upper bound here; sync clamps it.
                case "previous" -> page = Math.max(0, page - 1);
                case "next" -> page++;
                case "search" -> {
                    if (tab != 0) {
                        throw new IllegalArgumentException("Search is available in the catalog.");
                    }
                    // Strips whitespace and rejects queries longer than 64 characters. The
                    // rejection message ends up in status.
                    query = clean(action.primary(), 64);
                    page = 0;
                    detailId = null;
                }
                case "sort" -> {
                    if (tab != 0 || action.value() < 0 || action.value() > 4) {
                        throw new IllegalArgumentException("Invalid catalog sort.");
                    }
                    sort = action.value();
                    page = 0;
                }
                case "property_previous" -> {
                    requireSell();
                    propertyIndex--;
                    status = "";
                }
                case "property_next" -> {
                    requireSell();
                    propertyIndex++;
                    status = "";
                }
                case "details" -> {
                    if (tab != 0 && tab != 2) {
                        throw new IllegalArgumentException("Open the Catalog or My Listings first.");
                    }
                    // target() rejects the NONE id before the market lookup.
                    RealEstateListing listing = market.getListing(target(action))
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "This listing no longer exists."));
                    if (tab == 2 && !listing.sellerId().equals(player.getUUID())) {
                        throw new IllegalArgumentException("You do not own this listing.");
                    }
                    if (tab == 0 && listing.state() != RealEstateListing.State.ACTIVE) {
                        throw new IllegalArgumentException("This listing is no longer active.");
                    }
                    detailId = listing.id();
                    status = "";
                }
                case "close_details" -> detailId = null;
                case "create" -> {
                    requireSell();
                    List<PropertyService.PropertyDetails> properties =
                            new PropertyService(player.server)
                                    .getMarketableProperties(player.getUUID());
                    if (properties.isEmpty()) {
                        throw new IllegalArgumentException(
                                "You have no eligible purchased properties.");
                    }
                    // Wraps the index the same way sync does, so the property listed is the one
                    // the snapshot showed.
                    propertyIndex = Math.floorMod(propertyIndex, properties.size());
                    // The request ID is passed to the market. A result with created() false is
                    // reported as an already completed request instead of a new listing.
                    RealEstateMarketService.CreateResult result = market.createListing(
                            action.requestId(), player.getUUID(),
                            properties.get(propertyIndex).id(), action.primary(),
                            action.secondary(), action.tertiary(), action.amount());
                    status = result.created() ? "Property listed successfully." :
                            "This listing request was already completed.";
                    // Switches to My Listings with the new listing's details open.
                    tab = 2;
                    page = 0;
                    detailId = result.listing().id();
                }
                case "update" -> {
                    if (tab != 2 || detailId == null || !detailId.equals(target(action))) {
                        throw new IllegalArgumentException("Open one of your listings first.");
                    }
                    // Only the listing currently open on My Listings can be edited. The client's
                    // revision is passed with the edited fields.
                    RealEstateListing updated = market.updateListing(player.getUUID(), detailId,
                            action.revision(), action.primary(), action.secondary(),
                            action.tertiary(), action.amount());
                    status = "Listing updated successfully.";
                    detailId = updated.id();
                }
                case "cancel" -> {
                    if (tab != 2 || detailId == null || !detailId.equals(target(action))) {
                        throw new IllegalArgumentException("Open one of your listings first.");
                    }
                    market.cancelListing(player.getUUID(), detailId, action.revision());
                    status = "Listing cancelled.";
                    detailId = null;
                    page = 0;
                }
                case "buy" -> {
                    if (tab != 0 || detailId == null || !detailId.equals(target(action))) {
                        throw new IllegalArgumentException("Open an active listing first.");
                    }
                    RealEstateMarketService.PurchaseResult result = market.purchase(
                            action.requestId(), player.getUUID(), detailId, action.revision());
                    status = result.completed() ?
                            "Property purchased successfully." :
                            "Payment secured; property transfer is pending recovery.";
                    // When the transfer is pending, detailId is kept so the listing stays open
                    // with the pending status.
                    if (result.completed()) {
                        detailId = null;
                    }
                    page = 0;
                }
                default -> throw new IllegalArgumentException("Invalid Real Estate action.");
            }
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException error) {
            status = error.getMessage() == null ? "The market action failed." : error.getMessage();
        }
        // If a sync already ran this tick, the refresh is deferred to broadcastChanges on a later
        // tick.
        if (lastAuthoritativeSyncTick == player.server.getTickCount()) {
            refreshPending = true;
        } else {
            sync(player);
        }
    }

    public void sync(ServerPlayer player) {
        // The tick is recorded first so an action arriving later in the same tick defers its
        // refresh.
        lastAuthoritativeSyncTick = player.server.getTickCount();
        refreshPending = false;
        // Records the player's current profile name with the mailbox service on every sync.
        new MailboxService(player.server).remember(player.getUUID(),
                player.getGameProfile().getName());
        RealEstateMarketService market = new RealEstateMarketService(player.server);
        boolean available = market.available();
        // Without the market service, details are closed, and the sell tab explains why it is
        // empty.
        if (!available) {
            detailId = null;
            if (tab == 1) {
                status = "WorldGuard is not installed or unavailable";
            }
        }
        List<RealEstateListing> source = List.of();
        List<RealEstateInboxView> inbox = List.of();
        List<PropertyService.PropertyDetails> properties = List.of();
        RealEstateMarketService.CatalogPage catalog = null;
        // The query and sort apply only to the catalog; the seller filter applies only to My
        // Listings. The catalog's own page replaces the local page.
        if ((tab == 0 || tab == 2) && available) {
            catalog = market.catalogPage(tab == 0 ? query : "", tab == 0 ? sort : 0,
                    tab == 2 ? player.getUUID() : null, page, LISTING_PAGE_SIZE);
            source = catalog.listings();
            page = catalog.page();
        }
        if (tab == 1 && available) {
            properties = new PropertyService(player.server)
                    .getMarketableProperties(player.getUUID());
        }
        if (tab == 3) {
            inbox = new RealEstateInboxService(player.server).entries(player.getUUID());
        }
        // Tabs 1 and 3 without a catalog fall to 0 unless they are the inbox, which counts every
        // entry.
        int total = tab == 3 ? inbox.size() : catalog != null ? catalog.total() : 0;
        int pageSize = tab == 3 ? INBOX_PAGE_SIZE : LISTING_PAGE_SIZE;
        // Ceiling division. For example, 9 listings at 4 per page give (9+3)/4 = 3 pages, so page
        // is clamped to 0..2. A total of 0 still gives one page.
        int pageCount = Math.max(1, (total + pageSize - 1) / pageSize);
        page = Math.max(0, Math.min(page, pageCount - 1));
        List<RealEstateSnapshot.ListingView> views = tab == 0 || tab == 2 ?
                source.stream().map(value -> view(player, value)).toList() : List.of();
        List<RealEstateInboxView> inboxPage = tab == 3 ?
                inbox.stream().skip(page * (long) INBOX_PAGE_SIZE).limit(INBOX_PAGE_SIZE).toList() :
                List.of();
        if (!properties.isEmpty()) {
            propertyIndex = Math.floorMod(propertyIndex, properties.size());
        } else {
            propertyIndex = 0;
        }
        RealEstateSnapshot.PropertyView property = properties.isEmpty() ? null :
                property(player, properties.get(propertyIndex));
        RealEstateSnapshot.ListingView detail = null;
        if (detailId != null) {
            RealEstateListing listing = market.getListing(detailId).orElse(null);
            // A detail survives only while ACTIVE. On My Listings it must also belong to the
            // viewer. On tabs 1 and 3 it is never visible, so detailId is cleared.
            boolean visible = listing != null && ((tab == 0 &&
                    listing.state() == RealEstateListing.State.ACTIVE) || (tab == 2 &&
                    listing.sellerId().equals(player.getUUID()) &&
                    listing.state() == RealEstateListing.State.ACTIVE));
            if (visible) {
                detail = view(player, listing);
            } else {
                detailId = null;
            }
        }
        // The tax rate is sent as 0 when the market is unavailable. The balance is read fresh from
        // the economy ledger.
        state = new RealEstateSnapshot(containerId, tab, page, total, status, available, sort,
                query, available ? RealEstateMarketService.configuredTaxBasisPoints() : 0, views,
                detail, property, propertyIndex, properties.size(), inboxPage,
                new EconomyService(EconomyLedger.get(player.server))
                        .getBalance(player.getUUID()));
        PacketDistributor.sendToPlayer(player, state);
    }

    /**
     * Flags every player who has this menu open. Each one re-syncs in its next broadcastChanges on
     * a tick other than its last sync.
     */
    public static void refreshListing(MinecraftServer server, UUID listingId) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof RealEstateMenu menu) {
                menu.refreshPending = true;
            }
        }
    }

    /**
     * Runs the base broadcast, then at most one sync per call. A pending refresh comes first, then
     * the first sync after the opening tick, then the periodic refresh.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer instanceof ServerPlayer player && player.containerMenu == this) {
            int now = player.server.getTickCount();
            if (refreshPending && now != lastAuthoritativeSyncTick) {
                sync(player);
            } else if (initialSyncPending && now > openedAtTick) {
                initialSyncPending = false;
                sync(player);
            } else if (!initialSyncPending && now - lastAuthoritativeSyncTick >= 20 &&
                    Math.floorMod(now, 40) ==
                    Math.floorMod(player.getUUID().hashCode(), 40)) {
                // Periodic refresh every 40 ticks, staggered per player, so changes made
                // elsewhere show up while the terminal stays open.
                sync(player);
            }
        }
    }

    private List<RealEstateListing> sorted(List<RealEstateListing> input) {
        if (sort == 0) {
            return input;
        }
        Comparator<RealEstateListing> newest = Comparator.comparingLong(
                RealEstateListing::createdAt).reversed().thenComparing(RealEstateListing::id);
        Comparator<RealEstateListing> comparator = switch (sort) {
            case 1 -> Comparator.comparingLong(RealEstateListing::price).thenComparing(newest);
            case 2 -> Comparator.comparingLong(RealEstateListing::price).reversed().thenComparing(
                    newest);
            case 3 -> Comparator.comparingLong(RealEstateListing::area).thenComparing(newest);
            case 4 -> Comparator.comparingLong(RealEstateListing::area).reversed().thenComparing(
                    newest);
            default -> newest;
        };
        return input.stream().sorted(comparator).toList();
    }

    /**
     * Builds the client view of a listing. The seller name is resolved through PlayerNames, and a
     * flag marks whether the viewer is the seller.
     */
    private static RealEstateSnapshot.ListingView view(ServerPlayer player,
            RealEstateListing listing) {
        return new RealEstateSnapshot.ListingView(listing.id(), listing.listingName(),
                PlayerNames.get(player.server, listing.sellerId()), listing.location(),
                listing.description(), listing.propertyName(), listing.dimension(), listing.price(),
                listing.width(), listing.length(), listing.taxBasisPoints(),
                listing.state().name(), listing.revision(),
                listing.sellerId().equals(player.getUUID()));
    }

    /**
     * The owner name shown is always the viewing player's own profile name.
     */
    private static RealEstateSnapshot.PropertyView property(ServerPlayer player,
            PropertyService.PropertyDetails details) {
        return new RealEstateSnapshot.PropertyView(details.displayName(), details.dimension(),
                details.width(), details.length(), player.getGameProfile().getName());
    }

    private void requireSell() {
        if (tab != 1) {
            throw new IllegalArgumentException("Open Sell Property first.");
        }
    }

    /**
     * Returns false for an ID already held, so the action is dropped. Adding the 129th ID evicts
     * the oldest, so a very old ID could be accepted again. A null ID throws NullPointerException
     * before action's try block.
     */
    private boolean remember(UUID request) {
        Objects.requireNonNull(request);
        if (!requests.add(request)) {
            return false;
        }
        if (requests.size() > 128) {
            requests.remove(requests.iterator().next());
        }
        return true;
    }

    /**
     * The NONE sentinel means no listing was selected and is rejected with a message.
     */
    private static UUID target(RealEstateAction action) {
        if (RealEstateAction.NONE.equals(action.targetId())) {
            throw new IllegalArgumentException("Select a valid listing.");
        }
        return action.targetId();
    }

    /**
     * Null becomes empty. The length limit is checked after stripping, so surrounding spaces do
     * not count.
     */
    private static String clean(String value, int max) {
        value = value == null ? "" : value.strip();
        if (value.length() > max) {
            throw new IllegalArgumentException("Search is too long.");
        }
        return value;
    }

    /**
     * Placeholder snapshot on the first tab with no data, used until the first sync arrives.
     */
    private static RealEstateSnapshot empty(int id) {
        return new RealEstateSnapshot(id, 0, 0, 0, "", false, 0, "", 0, List.of(), null, null,
                0, 0, List.of(), 0L);
    }

    /**
     * The client always reports valid. On the server, the block must still be a terminal, the same
     * block entity when one is known, and within range of the block's centre. Squared distances
     * are compared, so a range of 8 allows up to 64.
     */
    @Override
    public boolean stillValid(Player player) {
        if (!(player instanceof ServerPlayer)) {
            return true;
        }
        double range = EconomyEvents.config().realEstateTerminalRange();
        return player.level().getBlockState(pos).is(ModContent.REAL_ESTATE_TERMINAL_BLOCK.get()) &&
                (terminal == null || player.level().getBlockEntity(pos) == terminal) && player
                .distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <=
                range * range;
    }

    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }
}
