/*
 * Runs a slotless container menu that shows one player the central bank's treasury and payment
 * history. On the server, the constructor checks the player's "gui" access and registers the menu
 * in a per-server map keyed by player UUID. The static hooks stop, left, employmentChanged and
 * refreshAll use that map to drop or re-sync open menus. Button presses arrive through action,
 * which checks the sender, updates the page, category and window view state, and then calls sync
 * to rebuild a BankSnapshot from the ledger and send it to the player. On the client, apply
 * replaces state with each received snapshot.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.bank.BankActivity;
import de.norvovex.kuronomics.economy.bank.BankCategory;
import de.norvovex.kuronomics.economy.bank.BankConfig;
import de.norvovex.kuronomics.economy.bank.BankHistory;
import de.norvovex.kuronomics.economy.bank.CentralBank;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.network.BankAction;
import de.norvovex.kuronomics.network.BankSnapshot;
import de.norvovex.kuronomics.registry.ModContent;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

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

public final class CentralBankMenu extends AbstractContainerMenu {
    /**
     * Keyed weakly by server, so entries for a server that is no longer referenced can be
     * collected. Each inner map holds one menu per player UUID, and a newer menu for the same
     * player replaces the older one.
     */
    private static final Map<MinecraftServer, Map<UUID, CentralBankMenu>> OPEN = new WeakHashMap<>();
    /**
     * Holds the last snapshot built by sync on the server or received through apply on the client.
     * It starts as an empty snapshot carrying only the container id.
     */
    public BankSnapshot state;
    private final Player viewer;
    /**
     * Holds the error text of the last failed action. It is cleared at the start of every action
     * and sent as the notice.
     */
    private String status = "";
    /**
     * Zero-based page of detail rows, five rows per page. sync clamps it to the rows that exist.
     */
    private int page;
    /**
     * Holds the ledger's bank activity instance seen at the last sync. broadcastChanges compares
     * it by identity to notice that the ledger now returns a different object.
     */
    private BankActivity observed;
    /**
     * Selected category for the detail list; null means the overview with no rows.
     */
    private BankCategory category;
    /**
     * Flipped by the "period" action and passed to every history query (summary, compacted, view,
     * partial).
     */
    private boolean window;
    /**
     * Starts at Long.MIN_VALUE so it differs from any real day until the first sync sets it.
     */
    private long observedDay = Long.MIN_VALUE;
    /**
     * Server tick of the last sync, used to throttle automatic re-syncs.
     */
    private int lastSyncTick;

    /**
     * Client constructor used when the server opens the menu; the opening buffer carries no data
     * here, because open writes nothing into it.
     */
    public CentralBankMenu(
            final int id,
            final Inventory inventory,
            final RegistryFriendlyByteBuf ignored) {
        this(id, inventory);
    }

    public CentralBankMenu(final int id, final Inventory inventory) {
        super(ModContent.CENTRAL_BANK_MENU.get(), id);
        viewer = inventory.player;
        state = BankSnapshot.empty(id);
        // Only the server side checks access and registers; the client copy never enters OPEN.
        if (viewer instanceof final ServerPlayer player) {
            CentralBank.require(player, "gui", 1);
            OPEN.computeIfAbsent(player.server, ignored -> new HashMap<>())
                    .put(player.getUUID(), this);
        }
    }

    /**
     * The access check runs first, so a denied player gets no screen if it throws. The instanceof
     * test confirms that openMenu really installed this menu before the first snapshot is pushed.
     */
    public static void open(final ServerPlayer player) {
        CentralBank.require(player, "gui", 1);
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inventory, ignored) -> new CentralBankMenu(id, inventory),
                        Component.literal("Central Bank")),
                buffer -> {});
        if (player.containerMenu instanceof final CentralBankMenu menu) {
            menu.sync(player);
        }
    }

    /**
     * Called every tick while the menu is open. It re-syncs when the ledger returns a different
     * activity instance or the day has changed, but at most once per 10 ticks: after a sync at
     * tick 100, the earliest automatic one is at tick 110.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer instanceof final ServerPlayer player
                && player.containerMenu == this
                && (EconomyLedger.get(player.server).bankActivity() != observed
                                || observedDay != BankActivity.today())
                        && player.server.getTickCount() - lastSyncTick >= 10) {
            reauthorize(player);
        }
    }

    /**
     * Client side: the received snapshot replaces the displayed state wholesale.
     */
    public void apply(final BankSnapshot snapshot) {
        state = snapshot;
    }

    /**
     * Stays open only for the player who opened it; there is no distance or block check.
     */
    @Override
    public boolean stillValid(final Player player) {
        return viewer == player;
    }

    /**
     * There are no slots, so shift-clicking never moves anything.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY;
    }

    /**
     * The two-argument remove drops the entry only if it still points to this menu. Closing an old
     * menu therefore does not unregister a newer one the same player has opened.
     */
    @Override
    public void removed(final Player player) {
        super.removed(player);
        if (player instanceof final ServerPlayer serverPlayer) {
            final var open = OPEN.get(serverPlayer.server);
            if (open != null) {
                open.remove(player.getUUID(), this);
            }
        }
    }

    /**
     * Forgets every tracked menu of a stopping server at once.
     */
    public static void stop(final MinecraftServer server) {
        OPEN.remove(server);
    }

    /**
     * On disconnect, removes the player's entry whatever menu it points to.
     */
    public static void left(final ServerPlayer player) {
        final var open = OPEN.get(player.server);
        if (open != null) {
            open.remove(player.getUUID());
        }
    }

    /**
     * Re-syncs the player's open menu, if any, so an employment change shows at once. If access is
     * now denied, reauthorize closes the menu.
     */
    public static void employmentChanged(final MinecraftServer server, final UUID player) {
        final var open = OPEN.get(server);
        if (open == null) {
            return;
        }
        final CentralBankMenu menu = open.get(player);
        if (menu != null && menu.viewer instanceof final ServerPlayer online) {
            menu.reauthorize(online);
        }
    }

    /**
     * Iterates over a copy because reauthorize may close a container, and removed then edits the
     * map during the loop.
     */
    public static void refreshAll(final MinecraftServer server) {
        final var open = OPEN.get(server);
        if (open == null) {
            return;
        }
        for (final CentralBankMenu menu : List.copyOf(open.values())) {
            if (menu.viewer instanceof final ServerPlayer online) {
                menu.reauthorize(online);
            }
        }
    }

    /**
     * If sync throws IllegalArgumentException, for example from the access check, the screen
     * closes and the exception message is shown in chat.
     */
    private void reauthorize(final ServerPlayer player) {
        try {
            sync(player);
        } catch (final IllegalArgumentException denied) {
            player.closeContainer();
            player.sendSystemMessage(Component.literal(denied.getMessage()));
        }
    }

    /**
     * Ignores actions from another player, for a menu that is no longer the open one, or carrying
     * a stale container id. Access is checked again before every action.
     */
    public void action(final ServerPlayer player, final BankAction action) {
        if (player != viewer
                || player.containerMenu != this
                || action.container() != containerId) {
            return;
        }
        try {
            CentralBank.require(player, "gui", 1);
        } catch (final IllegalArgumentException denied) {
            player.closeContainer();
            player.sendSystemMessage(Component.literal(denied.getMessage()));
            return;
        }
        status = "";
        try {
            switch (action.action()) {
                case "main", "history" -> {
                    category = null;
                    page = 0;
                }
                case "period" -> {
                    window = !window;
                    page = 0;
                }
                // "next" has no upper bound here; sync later clamps page to the last existing
                // page.
                case "previous" -> page = Math.max(0, page - 1);
                case "next" -> page++;
                case "refresh" -> {}
                case "close" -> {
                    player.closeContainer();
                    return;
                }
                default -> {
                    // For a "cat_" action, the rest of the string is upper-cased and looked up in
                    // BankCategory. An unknown name makes valueOf throw IllegalArgumentException,
                    // which ends up in status.
                    if (!action.action().startsWith("cat_")) {
                        throw new IllegalArgumentException("Unknown bank action.");
                    }
                    category =
                            BankCategory.valueOf(action.action().substring(4).toUpperCase(Locale.ROOT));
                    page = 0;
                }
            }
        } catch (final IllegalArgumentException | IllegalStateException | ArithmeticException failure) {
            // Failures become the status message instead of propagating, and sync still runs so
            // the client sees the message.
            status = Objects.toString(failure.getMessage(), "Bank action failed.");
        }
        sync(player);
    }

    /**
     * Each thread gets its own formatter. German grouping uses dots for thousands and a comma for
     * decimals, with exactly two fraction digits.
     */
    private static final ThreadLocal<NumberFormat> MONEY =
            ThreadLocal.withInitial(
                    () -> {
                        final NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMANY);
                        format.setMinimumFractionDigits(2);
                        format.setMaximumFractionDigits(2);
                        return format;
                    });

    /**
     * Treats value as hundredths, with scale 2: 123456 formats as "$1.234,56", and -500 as
     * "-$5,00". A plus sign is added only when signed is true and the value is positive. Zero
     * always returns "$0,00" with no sign.
     */
    private static String money(final BigInteger value, final boolean signed) {
        if (value.signum() == 0) {
            return "$0,00";
        }
        final NumberFormat format = MONEY.get();
        return (value.signum() < 0 ? "-" : signed && value.signum() > 0 ? "+" : "")
                + "$"
                + format.format(new BigDecimal(value.abs(), 2));
    }

    public void sync(final ServerPlayer player) {
        // Exceptions from the access check propagate to the caller; reauthorize turns
        // IllegalArgumentException into closing the screen.
        final CentralBank.Access access = CentralBank.require(player, "gui", 1);
        final EconomyLedger ledger = EconomyLedger.get(player.server);
        final BankConfig config = CentralBank.config(player.server);
        observedDay = BankActivity.today();
        ledger.retainBankHistory(
                observedDay, config.historyDays(), config.maxHistoryAccountsPerCategory());
        // observed is read after retainBankHistory, so broadcastChanges compares against the
        // activity seen after the retention step.
        observed = ledger.bankActivity();
        lastSyncTick = player.server.getTickCount();
        final BankHistory history = observed.history();
        final ArrayList<BankSnapshot.Metric> metrics = new ArrayList<>();
        boolean compacted = false;
        // Every category gets a metric whatever is selected. The compacted flag counts every
        // category on the overview, but only the selected one when a category is chosen.
        for (final BankCategory type : BankCategory.values()) {
            final BankHistory.Totals sum = history.summary(type, observedDay, window);
            metrics.add(
                    new BankSnapshot.Metric(
                            type.name().toLowerCase(Locale.ROOT),
                            type.label,
                            money(sum.incoming(), false),
                            money(sum.outgoing(), false),
                            money(sum.net(), true),
                            sum.payments()));
            if (category == null || category == type) {
                compacted |= history.compacted(type, observedDay, window);
            }
        }
        final ArrayList<BankSnapshot.Row> rows = new ArrayList<>();
        int total = 0;
        if (category != null) {
            final List<BankHistory.Row> details =
                    history.view(category, observedDay, window).rows();
            total = details.size();
            // Clamps page to the last page: with 12 rows the last index is (12-1)/5 = 2, so page 7
            // becomes 2 and shows rows 10 and 11. With 0 rows, page becomes 0 and the sublist is
            // empty.
            page = Math.max(0, Math.min(page, Math.max(0, (total - 1) / 5)));
            for (final BankHistory.Row row :
                    details.subList(page * 5, Math.min(total, page * 5 + 5))) {
                final EconomicOwner owner = row.owner();
                final BankHistory.Totals sum = row.totals();
                // Archived rows are labelled as grouped older accounts, and STATE-owned rows as
                // bank adjustments. All other owners are looked up by name.
                final String name =
                        row.archived()
                                ? "Older accounts"
                                : owner.equals(EconomicOwner.STATE)
                                        ? "Bank adjustments"
                                        : CentralBank.name(player.server, owner);
                rows.add(
                        new BankSnapshot.Row(
                                owner.id() == null ? new UUID(0, 0) : owner.id(),
                                row.archived() ? "ARCHIVE" : owner.type().name(),
                                name,
                                money(sum.incoming(), false),
                                money(sum.outgoing(), false),
                                money(sum.net(), true),
                                sum.payments(),
                                row.archived()));
            }
        } else {
            // The overview sends no rows and a total of 0, and it resets the page.
            page = 0;
        }
        String position = access.position();
        // Caps the position text at 128 characters before it goes into the packet; the notice is
        // capped at 256 below.
        if (position.length() > 128) {
            position = position.substring(0, 128);
        }
        // Today's change is the current treasury balance minus the balance recorded at the day's
        // opening, produced as text by Money.difference.
        final String netChange =
                Money.difference(StateTreasury.balance(ledger), ledger.treasuryDayOpening());
        // A non-blank status error wins over the compaction note.
        final String notice =
                status.isBlank() && compacted
                        ? "Detail limit reached; earlier values are grouped in Older accounts."
                        : status;
        state =
                new BankSnapshot(
                        containerId,
                        position,
                        access.rank(),
                        StateTreasury.balance(ledger),
                        netChange,
                        access.limited(),
                        CentralBank.remaining(player, access, false),
                        CentralBank.remaining(player, access, true),
                        notice.length() > 256 ? notice.substring(0, 256) : notice,
                        category == null ? "" : category.name().toLowerCase(Locale.ROOT),
                        window,
                        config.historyDays(),
                        config.maxHistoryAccountsPerCategory(),
                        history.partial(observedDay, window),
                        page,
                        total,
                        List.copyOf(metrics),
                        List.copyOf(rows));
        // The same snapshot is stored in state on the server and sent to the player.
        PacketDistributor.sendToPlayer(player, state);
    }
}
