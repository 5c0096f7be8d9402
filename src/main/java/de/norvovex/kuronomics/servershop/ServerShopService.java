/*
 * Runs admin-defined server shops where players buy items from, or sell items to, the state
 * treasury, and keeps each trade recoverable across crashes and disconnects. A trade is first
 * checked, then written to ServerShopStore as a pending record and persisted, then carried out in
 * steps. Progress is recorded in flags on that record and in a marker in the player's own saved
 * data, so a retry, recover or processStartup resumes without repeating a step. Each shop carries
 * a revision that every edit, stock change and rotation increments, and trades and editor saves
 * must present the revision they were shown. Rotating shops show a seeded random subset of pool
 * offers, and the subset changes as rotation deadlines pass.
 */
package de.norvovex.kuronomics.servershop;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.PlayerPersistence;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.mailbox.MailboxService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ServerShopService {
    /**
     * Key of an int-array list in the player's persistent data. It holds the references whose item
     * move has already been done for that player, and it is saved with the player, so after a
     * crash items are not delivered or removed a second time.
     */
    private static final String PLAYER_TRADES = "kuronomicsServerShopTransactions";

    private final MinecraftServer server;
    private final ServerShopStore store;

    public ServerShopService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        this.store = ServerShopStore.get(server);
    }

    /**
     * Store-only instance: with server null, checkThread checks nothing and requireAdministrator
     * rejects every player.
     */
    public ServerShopService(ServerShopStore store) {
        this.server = null;
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * New shops start in PLAYER_BUYS mode with no offers, rotation off and revision 0. The name
     * goes through ServerShop.validateName first.
     */
    public ServerShop create(String rawName) {
        checkThread();
        String name = ServerShop.validateName(rawName);
        ServerShop shop = new ServerShop(UUID.randomUUID(), name,
                ServerShop.Mode.PLAYER_BUYS, List.of(), ServerShop.Rotation.disabled(), 0L);
        store.create(shop);
        return shop;
    }

    public Optional<ServerShop> find(UUID id) {
        checkThread();
        return Optional.ofNullable(store.byId(Objects.requireNonNull(id)));
    }

    public Optional<ServerShop> find(String name) {
        checkThread();
        return Optional.ofNullable(store.byName(name));
    }

    public List<ServerShop> shops() {
        checkThread();
        return List.copyOf(store.all());
    }

    public List<String> names() {
        checkThread();
        return store.all().stream().map(ServerShop::name)
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Replaces a shop's settings under optimistic locking. expectedRevision must equal the stored
     * revision, and the saved shop gets revision + 1, so a second editor still holding the old
     * number is rejected.
     */
    public ServerShop update(UUID id, long expectedRevision, String rawName,
                             ServerShop.Mode mode, List<ServerShop.Offer> rawOffers,
                             ServerShop.Rotation rotation) {
        checkThread();
        ServerShop current = require(id);
        // Edits are refused while any unsettled trade for this shop exists, because applyStock
        // later re-checks that the offer's item and quantity still match the trade.
        if (store.trades().stream().anyMatch(trade ->
                trade.shopId().equals(id) && !trade.settled())) {
            throw new IllegalStateException(
                    "This server shop has a transaction awaiting recovery. Try again after the player reconnects.");
        }
        if (current.revision() != expectedRevision)
            throw new IllegalStateException(
                    "This server shop was changed by another editor. Reopen the editor and try again.");
        // The new rotation is normalized against the current one, so saving an unchanged schedule
        // keeps its deadline and sequence instead of restarting it.
        rotation = normalizeRotation(current.rotation(), rotation, System.currentTimeMillis());

        ServerShop updated = new ServerShop(current.id(), rawName, mode, rawOffers,
                rotation, Math.addExact(current.revision(), 1L));
        store.replace(updated);
        return updated;
    }

    /**
     * Uses the same unsettled-trade guard as update. Settled or completed trades do not block
     * deletion, and the completed-trade result tolerates a missing shop.
     */
    public ServerShop delete(String rawName) {
        checkThread();
        ServerShop shop = require(rawName);
        if (store.trades().stream().anyMatch(trade ->
                trade.shopId().equals(shop.id()) && !trade.settled())) {
            throw new IllegalStateException(
                    "This server shop has a transaction awaiting recovery and cannot be deleted yet.");
        }
        store.delete(shop.id());
        return shop;
    }

    /**
     * Returns the shop after advancing its rotation if the deadline has passed, which also raises
     * its revision. Callers must compare revisions against this result, not against an older copy.
     */
    public ServerShop activeShop(UUID id) {
        checkThread();
        ServerShop shop = require(id);
        return rotateIfDue(shop, System.currentTimeMillis());
    }

    /**
     * Computes the offers a customer sees. Offers outside the rotation pool are always included.
     * With rotation on, the pool is shuffled by a Random seeded from the shop id and rotation
     * sequence, and the first visibleOffers of the shuffle are kept. The result keeps the shop's
     * original offer order.
     */
    public List<ServerShop.Offer> activeOffers(ServerShop shop) {
        if (!shop.rotation().enabled()) return shop.offers();
        List<ServerShop.Offer> eligible = new ArrayList<>(shop.offers().stream()
                .filter(ServerShop.Offer::rotationPool).toList());
        // With an empty pool every offer lies outside it, so this returns all offers.
        if (eligible.isEmpty())
            return shop.offers().stream().filter(offer -> !offer.rotationPool()).toList();

        // Example: visibleOffers 3 with 5 pool offers shows 3 of them, while visibleOffers 8 with
        // 5 pool offers shows all 5.
        int visible = Math.min(shop.rotation().visibleOffers(), eligible.size());
        // The same id and sequence always give the same seed, so repeated calls between rotations
        // show the same subset. Each rotation step changes the sequence and so reshuffles.
        long seed = shop.id().getMostSignificantBits()
                ^ Long.rotateLeft(shop.id().getLeastSignificantBits(), 23)
                ^ (shop.rotation().sequence() * 0x9E3779B97F4A7C15L);
        Collections.shuffle(eligible, new Random(seed));

        Set<UUID> selectedRotationOffers = new HashSet<>();
        for (int index = 0; index < visible; index++) {
            selectedRotationOffers.add(eligible.get(index).id());
        }
        return shop.offers().stream().filter(offer ->
                !offer.rotationPool() || selectedRotationOffers.contains(offer.id())).toList();
    }

    public boolean canBuy(ServerPlayer player, ServerShop.Offer offer) {
        return buyAvailability(player, offer).allowed();
    }

    /**
     * Read-only preview for the UI that checks stock, account and inventory without changing
     * anything. Any RuntimeException, including one from Money.positive on the price or from
     * requireActive, is reported as "Account unavailable" rather than thrown.
     */
    public TradeAvailability buyAvailability(ServerPlayer player, ServerShop.Offer offer) {
        try {
            long price = Money.positive(offer.playerBuyPrice());
            if (offer.stock().mode() == ServerShop.StockMode.SHARED
                    && offer.stock().available() < offer.quantity()) {
                return TradeAvailability.blocked("Out of stock");
            }

            EconomyService economy = new EconomyService(EconomyLedger.get(server));
            economy.requireActive(player.getUUID());
            // Buying compares against the available balance. The sell path reads the plain balance
            // only to test for overflow.
            return economy.getAvailableBalance(player.getUUID()) >= price
                    && hasCapacity(player.getInventory(), offer.item(), offer.quantity())
                    ? TradeAvailability.allowedTrade()
                    : TradeAvailability.blocked("Missing space or funds");
        } catch (RuntimeException ex) {
            return TradeAvailability.blocked("Account unavailable");
        }
    }

    public boolean canSell(ServerPlayer player, ServerShop.Offer offer) {
        return sellAvailability(player, offer).allowed();
    }

    public TradeAvailability sellAvailability(ServerPlayer player, ServerShop.Offer offer) {
        try {
            Money.positive(offer.playerSellPrice());
            EconomyService economy = new EconomyService(EconomyLedger.get(server));
            economy.requireActive(player.getUUID());
            if (dailySellLimitReached(player.getUUID()))
                return TradeAvailability.blocked("Daily selling limit reached");
            // This and the next addExact only throw ArithmeticException if the payout would
            // overflow the balance or the returned items would overflow shared stock. Their
            // results are discarded, and the catch turns an overflow into a blocked result.
            Math.addExact(economy.getBalance(player.getUUID()), offer.playerSellPrice());
            if (offer.stock().mode() == ServerShop.StockMode.SHARED) {
                Math.addExact(offer.stock().available(), offer.quantity());
            }

            return hasExactItems(player.getInventory(), offer.item(), offer.quantity())
                    ? TradeAvailability.allowedTrade()
                    : TradeAvailability.blocked("Missing items");
        } catch (RuntimeException ex) {
            return TradeAvailability.blocked("Account unavailable");
        }
    }

    /**
     * Sum recorded through recordDailySale for this player on today's epoch day. execute records
     * each sale's amount once.
     */
    public long dailySellEarned(UUID playerId) {
        checkThread();
        return store.dailySales(playerId, currentEpochDay());
    }

        /**
         * A configured limit of 0 means no limit. It becomes Long.MAX_VALUE, so the >= comparison
         * in dailySellLimitReached never trips.
         */
        public long dailySellLimit() {
        long configured = Money.legacy(
            EconomyEvents.config().serverShopDailySellLimit());
        return configured == 0L ? Long.MAX_VALUE : configured;
        }

        /**
         * Only the amount already earned is compared, so a sale is allowed while earned < limit
         * even if it carries the total past the limit. Example: limit 100 and earned 90 allow a 50
         * sale, and the day ends at 140.
         */
        private boolean dailySellLimitReached(UUID playerId) {
        return dailySellEarned(playerId) >= dailySellLimit();
        }

        /**
         * Days follow the server's default time zone, so the daily total starts over at local
         * midnight.
         */
        private static long currentEpochDay() {
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay();
    }

    /**
     * reference is a caller-chosen key. Repeating a call with the same reference and arguments
     * returns the recorded outcome instead of trading twice.
     */
    public TradeResult buy(ServerPlayer player, UUID shopId, UUID offerId,
                           long expectedRevision, UUID reference) {
        return trade(player, shopId, offerId, expectedRevision, reference,
                ServerShopStore.TradeType.BUY);
    }

    public TradeResult sell(ServerPlayer player, UUID shopId, UUID offerId,
                            long expectedRevision, UUID reference) {
        return trade(player, shopId, offerId, expectedRevision, reference,
                ServerShopStore.TradeType.SELL);
    }

    /**
     * Resolves a request in one of three cases. A completed reference returns its stored result, a
     * pending one resumes execution, and a new one is checked, recorded and executed.
     */
    private TradeResult trade(ServerPlayer player, UUID shopId, UUID offerId,
                              long expectedRevision, UUID reference,
                              ServerShopStore.TradeType type) {
        checkThread();
        Objects.requireNonNull(player);
        Objects.requireNonNull(reference);
        // Identity comparison: the player must belong to the same server instance this service was
        // built for.
        if (player.server != server)
            throw new IllegalArgumentException("Player is not connected to this server.");

        ServerShopStore.Trade pending = store.trade(reference);
        ServerShopStore.CompletedTrade completed = store.completedTrade(reference);
        // The fingerprint binds a reference to type, player, shop, offer and expected revision,
        // and reusing the reference with any of these changed is rejected. A retry must therefore
        // resend the original revision even if the shop has changed since.
        String fingerprint = tradeFingerprint(type, player.getUUID(), shopId,
                offerId, expectedRevision);
        if (completed != null) {
            if (!completed.fingerprint().equals(fingerprint))
                throw new IllegalArgumentException(
                        "Transaction reference was already used for another server shop operation");
            // Clearing the marker here covers a stop between completeTrade and the marker removal
            // at the end of execute.
            clearPlayerMarker(player, reference);
            return result(completed);
        }
        if (pending != null) {
            if (!pending.fingerprint().equals(fingerprint))
                throw new IllegalArgumentException(
                        "Transaction reference was already used for another server shop operation");
            // A pending trade resumes without re-checking price, stock or limits, since those were
            // checked before it was prepared.
            execute(player, pending);
            return result(pending);
        }

        EconomyLedger ledger = EconomyLedger.get(server);
        // A reference the ledger already knows from another operation is refused here, before any
        // shop state is written.
        if (new EconomyService(ledger).isTransactionProcessed(reference))
            throw new IllegalArgumentException(
                    "Transaction reference was already used for another financial operation");
        // activeShop may rotate the shop and raise its revision. A request sent just before a
        // rotation then fails the revision check below, and the offer lookup uses the new subset.
        ServerShop shop = activeShop(shopId);
        if (shop.revision() != expectedRevision)
            throw new IllegalStateException("This server shop changed. Please try again.");
        ServerShop.Offer offer = activeOffers(shop).stream()
                .filter(active -> active.id().equals(offerId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("This offer is no longer active."));

        // Mode gates: PLAYER_SELLS shops refuse buys and PLAYER_BUYS shops refuse sells.
        boolean buying = type == ServerShopStore.TradeType.BUY;
        if (buying && shop.mode() == ServerShop.Mode.PLAYER_SELLS)
            throw new IllegalArgumentException("This shop does not sell items.");
        if (!buying && shop.mode() == ServerShop.Mode.PLAYER_BUYS)
            throw new IllegalArgumentException("This shop does not buy items.");

        long amount = Money.positive(buying ? offer.playerBuyPrice() : offer.playerSellPrice());
        int quantity = offer.quantity();
        EconomyService economy = new EconomyService(ledger);
        economy.requireActive(player.getUUID());
        if (buying) {
            if (offer.stock().mode() == ServerShop.StockMode.SHARED
                    && offer.stock().available() < quantity)
                throw new IllegalArgumentException("This offer is out of stock.");
            if (economy.getAvailableBalance(player.getUUID()) < amount
                    || !hasCapacity(player.getInventory(), offer.item(), quantity))
                throw new IllegalArgumentException("Missing space or funds.");
        } else {
            if (dailySellLimitReached(player.getUUID()))
                throw new IllegalArgumentException("Daily selling limit reached.");
            if (!hasExactItems(player.getInventory(), offer.item(), quantity))
                throw new IllegalArgumentException("Missing items.");
            // Same overflow probes as sellAvailability. An ArithmeticException here aborts before
            // anything is stored.
            Math.addExact(economy.getBalance(player.getUUID()), amount);
            if (offer.stock().mode() == ServerShop.StockMode.SHARED) {
                Math.addExact(offer.stock().available(), quantity);
            }
        }

        // The record starts with every progress flag false, and execute sets them through
        // withStockApplied, withDailyLimitApplied and withSettled. Whether stock is shared is
        // captured now and not re-read later.
        pending = new ServerShopStore.Trade(reference, fingerprint, type,
                player.getUUID(), shopId, offerId, offer.item(), quantity, amount,
                offer.stock().mode() == ServerShop.StockMode.SHARED,
                false, false, false,
                System.currentTimeMillis());
        // The pending record is persisted before any money or item moves. If execution stops
        // partway, a record remains that recover or processStartup can resume.
        store.prepare(pending);
        FinancialPersistence.save(server);
        execute(player, pending);
        return result(pending);
    }

    /**
     * Carries a prepared trade to completion, and each step is guarded so it can run again after a
     * partial failure. Stock and daily-limit steps are guarded by flags on the stored trade, item
     * moves by the player marker, and the money calls carry the trade reference. Any thrown
     * exception leaves the trade pending for a later retry or recover.
     */
    private void execute(ServerPlayer player, ServerShopStore.Trade trade) {
        if (!player.getUUID().equals(trade.playerId()))
            throw new IllegalArgumentException("Transaction belongs to another player.");
        EconomyService economy = new EconomyService(EconomyLedger.get(server));
        String reason = "server shop " + trade.type().name().toLowerCase(Locale.ROOT)
                + ":" + trade.shopId() + ":" + trade.offerId();

        // Fails early if the treasury balance would overflow
        if (!economy.isTransactionProcessed(trade.reference())) {
            // The sum is discarded. A BUY adds the amount to the treasury and a SELL subtracts it,
            // and the probe is skipped once the ledger has processed this reference.
            Math.addExact(StateTreasury.balance(EconomyLedger.get(server)),
                    trade.type() == ServerShopStore.TradeType.BUY
                    ? trade.amount() : Math.negateExact(trade.amount()));
        }
        // Buy order is money first, then stock and a save, then the items. If the inventory filled
        // up in the meantime, the exception leaves the paid trade pending until recover finds
        // room.
        if (trade.type() == ServerShopStore.TradeType.BUY) {
            economy.collectState(trade.playerId(), trade.amount(), trade.reference(), reason);
            applyStock(trade);
            saveData();
            // The marker is set right after the items are added and is saved with the player, so a
            // re-run does not hand the items out again.
            if (!hasPlayerMarker(player, trade.reference())) {
                if (!hasCapacity(player.getInventory(), trade.item(), trade.quantity())) {
                    throw new IllegalStateException(
                            "The purchased items are awaiting inventory space.");
                }
                addItems(player.getInventory(), trade.item(), trade.quantity());
                markPlayer(player, trade.reference());
                // Slots were written directly, so the whole menu is resent to bring the client in
                // line.
                player.inventoryMenu.sendAllDataToRemote();
                player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.7F, 1.1F);
            }
            PlayerPersistence.save(player);
        } else {
            // Sell order is the reverse: items leave the inventory and the player is saved before
            // the stock change and the payout.
            if (!hasPlayerMarker(player, trade.reference())) {
                if (!hasExactItems(player.getInventory(), trade.item(), trade.quantity())) {
                    throw new IllegalStateException(
                            "The sale is awaiting the exact required items.");
                }
                removeExactItems(player.getInventory(), trade.item(), trade.quantity());
                markPlayer(player, trade.reference());
                player.inventoryMenu.sendAllDataToRemote();
            }
            PlayerPersistence.save(player);
            applyStock(trade);
            economy.payFromState(trade.playerId(), trade.amount(), trade.reference(), reason);
            // Re-read because applyStock replaced the stored record. The passed-in trade would
            // show stale flags and could record the daily sale twice.
            ServerShopStore.Trade latest = store.trade(trade.reference());
            if (!latest.dailyLimitApplied()) {
                store.recordDailySale(trade.playerId(), currentEpochDay(), trade.amount());
                store.trade(latest.withDailyLimitApplied());
            }
        }

        // Once settled, processStartup only completes the trade, and the guards in update and
        // delete stop counting it.
        ServerShopStore.Trade settling = store.trade(trade.reference());
        if (!settling.settled()) {
            store.trade(settling.withSettled());
        }

        // Sending the mailbox notice is not required for the trade. A failure is logged and the
        // trade still completes.
        try {
            String itemName = trade.item().getHoverName().getString();
            if (trade.type() == ServerShopStore.TradeType.BUY) {
                new MailboxService(server).withdrawal(trade.playerId(), trade.amount(),
                        economy.getBalance(trade.playerId()), trade.reference(),
                        "Bank Shop Purchase: " + itemName);
            } else {
                new MailboxService(server).deposit(trade.playerId(), trade.amount(),
                        economy.getBalance(trade.playerId()), trade.reference(),
                        "Bank Shop Sale: " + itemName);
            }
        } catch (RuntimeException notificationFailure) {
            LogUtils.getLogger().error(
                    "Server shop transaction completed but mailbox notification failed",
                    notificationFailure);
        }
        // Completion moves the reference into the completed records, and data is saved before the
        // player marker is cleared.
        store.completeTrade(trade.reference());
        saveData();
        clearPlayerMarker(player, trade.reference());
    }

    /**
     * Applies the trade's stock change once, guarded by stockApplied, and for unshared stock only
     * sets that flag. For shared stock the offer is found by id and must still have the same item
     * and quantity. Example: available 10 and quantity 4 give 6 for a buy and 14 for a sell, while
     * a buy against 3 gives -1 and throws. The shop is stored with revision + 1.
     */
    private void applyStock(ServerShopStore.Trade trade) {
        ServerShopStore.Trade currentTrade = store.trade(trade.reference());
        if (currentTrade.stockApplied())
            return;
        if (!currentTrade.sharedStock()) {
            store.trade(currentTrade.withStockApplied());
            return;
        }
        ServerShop shop = require(currentTrade.shopId());
        List<ServerShop.Offer> offers = new ArrayList<>(shop.offers());
        int index = -1;
        for (int offerIndex = 0; offerIndex < offers.size(); offerIndex++) {
            if (offers.get(offerIndex).id().equals(currentTrade.offerId())) {
                index = offerIndex;
                break;
            }
        }
        if (index < 0)
            throw new IllegalStateException("The transaction offer no longer exists.");
        ServerShop.Offer offer = offers.get(index);
        if (!ItemStack.isSameItemSameComponents(offer.item(), currentTrade.item())
                || offer.quantity() != currentTrade.quantity())
            throw new IllegalStateException(
                    "The transaction offer was changed while settlement was pending.");
        long next = currentTrade.type() == ServerShopStore.TradeType.BUY
                ? Math.subtractExact(offer.stock().available(), currentTrade.quantity())
                : Math.addExact(offer.stock().available(), currentTrade.quantity());
        if (next < 0L)
            throw new IllegalStateException("This offer is out of stock.");
        offers.set(index, new ServerShop.Offer(offer.id(), offer.item(), offer.quantity(),
                offer.playerBuyPrice(), offer.playerSellPrice(),
                ServerShop.Stock.shared(next), offer.rotationPool()));
        store.replace(new ServerShop(shop.id(), shop.name(), shop.mode(), offers,
            shop.rotation(), Math.addExact(shop.revision(), 1L)));
        store.trade(currentTrade.withStockApplied());
    }

    /**
     * Resumes each stored trade of this player. Each failure is logged so the remaining trades are
     * still tried, and the failing trade stays pending.
     */
    public void recover(ServerPlayer player) {
        checkThread();
        for (ServerShopStore.Trade trade : store.trades()) {
            if (!trade.playerId().equals(player.getUUID()))
                continue;
            try {
                execute(player, trade);
            } catch (RuntimeException ex) {
                LogUtils.getLogger().error(
                        "Could not recover server shop transaction {}", trade.reference(), ex);
            }
        }
    }

    /**
     * Completes the writes that can occur while the player is not present.
     * Submitted sales remain pending until the same player reconnects with
     * the exact required items.
     */
    public void processStartup() {
        checkThread();
        // Rotations are brought up to date before stored trades are replayed.
        processOverdueRotations();
        for (ServerShopStore.Trade trade : store.trades()) {
            try {
                // Settled trades have already moved money, stock and items, so only completion and
                // a save remain.
                if (trade.settled()) {
                    store.completeTrade(trade.reference());
                    saveData();
                    continue;
                }
                if (trade.type() != ServerShopStore.TradeType.BUY)
                    continue;
                // For pending buys, the charge and stock change happen now. Item delivery,
                // settlement and completion wait for execute when the buyer is present.
                EconomyService economy = new EconomyService(EconomyLedger.get(server));
                economy.collectState(trade.playerId(), trade.amount(), trade.reference(),
                        "server shop buy:" + trade.shopId() + ":" + trade.offerId());
                applyStock(trade);
                saveData();
            } catch (RuntimeException ex) {
                LogUtils.getLogger().error(
                        "Could not recover server shop purchase {}", trade.reference(), ex);
            }
        }
    }

    /**
     * Advances every shop whose rotation deadline has been reached and
     * returns the ids of the shops that changed.
     */
    public Set<UUID> processOverdueRotations() {
        checkThread();
        long now = System.currentTimeMillis();
        // nextRotationDeadline lets the scan be skipped when no shop is due.
        if (store.nextRotationDeadline() > now)
            return Set.of();
        Set<UUID> rotated = new HashSet<>();
        // Iterates a copy because rotateIfDue replaces shops in the store. rotateIfDue returns the
        // same instance when nothing is due, so the identity check detects a rotation.
        for (ServerShop shop : List.copyOf(store.all())) {
            ServerShop current = rotateIfDue(shop, now);
            if (current != shop)
                rotated.add(shop.id());
        }
        return Set.copyOf(rotated);
    }

    /**
     * Advances an overdue rotation by as many whole periods as have passed. Example:
     * nextRotationAt 1000, duration 500 and now 2300 give overdue 1300, steps 1 + 2 = 3, the next
     * deadline 2500 and sequence + 3. The sequence falls back to 0 when the pool is empty or
     * adding steps would pass Long.MAX_VALUE, and the deadline falls back to now + duration if the
     * exact sum overflows.
     */
    private ServerShop rotateIfDue(ServerShop shop, long now) {
        ServerShop.Rotation rotation = shop.rotation();
        if (!rotation.enabled() || rotation.nextRotationAt() > now)
            return shop;
        long overdue = Math.max(0L, now - rotation.nextRotationAt());
        long steps = 1L + overdue / rotation.durationMillis();
        int eligible = (int) shop.offers().stream()
            .filter(ServerShop.Offer::rotationPool).count();
        long sequence = eligible == 0 ? 0L
            : rotation.sequence() > Long.MAX_VALUE - steps
                ? 0L
                : rotation.sequence() + steps;
        long next;
        try {
            next = Math.addExact(rotation.nextRotationAt(),
                Math.multiplyExact(steps, rotation.durationMillis()));
        } catch (ArithmeticException overflow) {
            next = Math.addExact(now, rotation.durationMillis());
        }
        ServerShop.Rotation updatedRotation = new ServerShop.Rotation(true,
            rotation.durationMillis(), rotation.visibleOffers(), next, sequence);
        ServerShop updated = new ServerShop(shop.id(), shop.name(), shop.mode(),
            shop.offers(), updatedRotation,
            Math.addExact(shop.revision(), 1L));
        store.replace(updated);
        // The store is given the old and new revision for this shop's editor records, because
        // update compares an editor session's revision with the stored one and this rotation
        // raised it.
        store.advanceEditors(shop.id(), shop.revision(), updated.revision());
        return updated;
    }

    /**
     * Decides the deadline and sequence when an admin saves rotation settings. Disabling discards
     * any schedule, and keeping the same duration and visible count keeps the running deadline and
     * sequence. Enabling from off uses a positive requested deadline, and otherwise the deadline
     * is now + duration. Example: changing the duration from 60000 to 30000 at now 5000 gives a
     * deadline of 35000 and the requested sequence.
     */
    private static ServerShop.Rotation normalizeRotation(ServerShop.Rotation old,
                                                         ServerShop.Rotation requested,
                                                         long now) {
        if (!requested.enabled())
            return ServerShop.Rotation.disabled();

        boolean sameSchedule = old.enabled()
            && old.durationMillis() == requested.durationMillis()
            && old.visibleOffers() == requested.visibleOffers();
        long nextRotation = sameSchedule && old.nextRotationAt() > 0L
            ? old.nextRotationAt()
            : !old.enabled() && requested.nextRotationAt() > 0L
                ? requested.nextRotationAt()
                : Math.addExact(now, requested.durationMillis());
        return new ServerShop.Rotation(true, requested.durationMillis(),
                requested.visibleOffers(), nextRotation,
            sameSchedule ? old.sequence() : requested.sequence());
    }

    /**
     * Reports the balance read now, after execution, and the shop's current revision for the
     * client's next request. require throws if the shop is gone.
     */
    private TradeResult result(ServerShopStore.Trade trade) {
        ServerShop shop = require(trade.shopId());
        return new TradeResult(trade.reference(),
                trade.type() == ServerShopStore.TradeType.BUY,
                trade.item().getHoverName().getString(), trade.quantity(), trade.amount(),
                new EconomyService(EconomyLedger.get(server)).getBalance(trade.playerId()),
                shop.revision());
    }

    /**
     * Completed trades may outlive their shop, in which case revision 0 is reported. The item name
     * comes from the stored record.
     */
    private TradeResult result(ServerShopStore.CompletedTrade trade) {
        ServerShop shop = store.byId(trade.shopId());
        return new TradeResult(trade.reference(),
                trade.type() == ServerShopStore.TradeType.BUY, trade.itemName(),
                trade.quantity(), trade.amount(),
                new EconomyService(EconomyLedger.get(server)).getBalance(trade.playerId()),
                shop == null ? 0L : shop.revision());
    }

    /**
     * Pipe-joined key compared as a whole string. The expected revision is part of it.
     */
    private static String tradeFingerprint(ServerShopStore.TradeType type, UUID playerId,
                                           UUID shopId, UUID offerId, long revision) {
        return type + "|" + playerId + "|" + shopId + "|" + offerId + "|" + revision;
    }

    /**
     * Counts room only in inventory.items: each empty slot adds a full stack and each matching
     * stack adds its free space. The stack limit is the smaller of the inventory's and the item's.
     * Example: limit 64 with a matching stack of 40 and one empty slot gives 24 + 64 = 88, enough
     * for 80 but not for 100.
     */
    private static boolean hasCapacity(Inventory inventory,
                                       ItemStack template, int quantity) {
        long capacity = 0L;
        int stackLimit = Math.min(inventory.getMaxStackSize(template), template.getMaxStackSize());
        for (ItemStack stack : inventory.items) {
            if (stack.isEmpty()) {
                capacity += stackLimit;
            } else if (ItemStack.isSameItemSameComponents(stack, template)) {
                capacity += Math.max(0, stackLimit - stack.getCount());
            }
            if (capacity >= quantity)
                return true;
        }
        return false;
    }

    /**
     * Tops up matching stacks first, then fills empty slots in slot order with copies of the
     * template, in the same way hasCapacity counts. Callers check capacity first, so leftover
     * items mean the inventory changed in between.
     */
    private static void addItems(Inventory inventory, ItemStack template, int quantity) {
        int remaining = quantity;
        int stackLimit = Math.min(inventory.getMaxStackSize(template), template.getMaxStackSize());
        for (ItemStack stack : inventory.items) {
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, template) || remaining <= 0)
                continue;
            int amount = Math.min(remaining, Math.max(0, stackLimit - stack.getCount()));
            stack.grow(amount);
            remaining -= amount;
        }
        for (int index = 0; index < inventory.items.size() && remaining > 0; index++) {
            if (inventory.items.get(index).isEmpty()) {
                int amount = Math.min(remaining, stackLimit);
                inventory.items.set(index, template.copyWithCount(amount));
                remaining -= amount;
            }
        }
        if (remaining != 0)
            throw new IllegalStateException("Inventory capacity changed during purchase");
        inventory.setChanged();
    }

    /**
     * A match means the same item with the same components. Counts add up over all matching slots,
     * so stacks of 20 and 30 satisfy a quantity of 45.
     */
    private static boolean hasExactItems(Inventory inventory,
                                         ItemStack template, int quantity) {
        long found = 0L;
        for (ItemStack stack : inventory.items) {
            if (ItemStack.isSameItemSameComponents(stack, template)) {
                found += stack.getCount();
                if (found >= quantity)
                    return true;
            }
        }
        return false;
    }

    /**
     * Takes items in slot order, so earlier slots empty first. A slot is set to ItemStack.EMPTY
     * once its stack runs out.
     */
    private static void removeExactItems(Inventory inventory,
                                         ItemStack template, int quantity) {
        int remaining = quantity;
        for (int index = 0; index < inventory.items.size() && remaining > 0; index++) {
            ItemStack stack = inventory.items.get(index);
            if (!ItemStack.isSameItemSameComponents(stack, template))
                continue;
            int amount = Math.min(remaining, stack.getCount());
            stack.shrink(amount);
            remaining -= amount;
            if (stack.isEmpty()) {
                inventory.items.set(index, ItemStack.EMPTY);
            }
        }
        if (remaining != 0)
            throw new IllegalStateException("Required items changed during sale");
        inventory.setChanged();
    }

    /**
     * UUIDs are stored in NBT as int arrays, so the list is read with the TAG_INT_ARRAY type.
     */
    private static boolean hasPlayerMarker(ServerPlayer player, UUID reference) {
        for (Tag tag : player.getPersistentData().getList(PLAYER_TRADES, Tag.TAG_INT_ARRAY)) {
            if (reference.equals(NbtUtils.loadUUID(tag)))
                return true;
        }
        return false;
    }

    /**
     * Adds each reference at most once. The list is put back because getList hands back a detached
     * empty list when the key is absent.
     */
    private static void markPlayer(ServerPlayer player, UUID reference) {
        if (hasPlayerMarker(player, reference))
            return;
        ListTag list = player.getPersistentData().getList(PLAYER_TRADES, Tag.TAG_INT_ARRAY);
        list.add(NbtUtils.createUUID(reference));
        player.getPersistentData().put(PLAYER_TRADES, list);
    }

    /**
     * FinancialWriter.await is called before the marker is removed, and the key itself is dropped
     * once the list is empty.
     */
    private static void clearPlayerMarker(ServerPlayer player, UUID reference) {
        FinancialWriter.await(player.server);
        ListTag list = player.getPersistentData().getList(PLAYER_TRADES, Tag.TAG_INT_ARRAY);
        boolean removed = list.removeIf(tag -> reference.equals(NbtUtils.loadUUID(tag)));
        if (!removed)
            return;
        if (list.isEmpty()) {
            player.getPersistentData().remove(PLAYER_TRADES);
        } else {
            player.getPersistentData().put(PLAYER_TRADES, list);
        }
    }

    /**
     * Records the administrator's session at the shop's current revision, which updateFromEditor
     * later passes to update.
     */
    public EditorSession beginEditing(ServerPlayer administrator, String name) {
        checkThread();
        requireAdministrator(administrator);
        ServerShop shop = require(name);
        store.edit(administrator.getUUID(), shop);
        return new EditorSession(administrator.getUUID(), shop.id(), shop.revision());
    }

    /**
     * A session pointing at a deleted shop is cleared here and reported as absent.
     */
    public Optional<EditorSession> editor(UUID administratorId) {
        checkThread();
        ServerShopStore.EditorState state = store.editor(Objects.requireNonNull(administratorId));
        if (state == null || store.byId(state.shopId()) == null) {
            if (state != null)
                store.clearEditor(administratorId);
            return Optional.empty();
        }
        return Optional.of(new EditorSession(administratorId, state.shopId(), state.revision()));
    }

    public void endEditing(UUID administratorId) {
        checkThread();
        store.clearEditor(Objects.requireNonNull(administratorId));
    }

    /**
     * After a successful update the session is recorded again at the new revision. The same
     * administrator can then save again without reopening, while another editor still at the older
     * revision is rejected.
     */
    public ServerShop updateFromEditor(ServerPlayer administrator, String name,
                                       ServerShop.Mode mode, List<ServerShop.Offer> offers,
                                       ServerShop.Rotation rotation) {
        checkThread();
        requireAdministrator(administrator);
        EditorSession session = editor(administrator.getUUID()).orElseThrow(() ->
                new IllegalStateException("No server shop editor is open."));
        ServerShop updated = update(session.shopId(), session.revision(),
            name, mode, offers, rotation);
        store.edit(administrator.getUUID(), updated);
        return updated;
    }

    private ServerShop require(UUID id) {
        ServerShop shop = store.byId(Objects.requireNonNull(id));
        if (shop == null)
            throw new IllegalArgumentException("This server shop no longer exists.");
        return shop;
    }

    private ServerShop require(String name) {
        ServerShop shop = store.byName(name);
        if (shop == null)
            throw new IllegalArgumentException("No server shop named '" + name + "' exists.");
        return shop;
    }

    /**
     * Requires permission level 2 on this server. Without a server, no player qualifies.
     */
    private void requireAdministrator(ServerPlayer player) {
        if (server == null || player.server != server || !player.hasPermissions(2))
            throw new IllegalArgumentException(
                    "You do not have permission to edit server shops.");
    }

    /**
     * Store-only instances skip the check because there is no server thread to compare with.
     */
    private void checkThread() {
        if (server != null && !server.isSameThread())
            throw new IllegalStateException("Server shops accessed off server thread");
    }

    public record EditorSession(UUID administrator, UUID shopId, long revision) {}

    /**
     * allowed is false exactly when one of the blocked reasons from the availability checks
     * applies. The factories are private to this class.
     */
    public record TradeAvailability(boolean allowed, String reason) {
        private static TradeAvailability allowedTrade() {
            return new TradeAvailability(true, "");
        }

        private static TradeAvailability blocked(String reason) {
            return new TradeAvailability(false, reason);
        }
    }

    /**
     * balance is read after the trade. revision is the shop revision to send with the next
     * request.
     */
    public record TradeResult(UUID reference, boolean buy, String itemName,
                              int quantity, long amount, long balance,
                              long revision) {}

    /**
     * The same persistence call that trade makes right after prepare.
     */
    private void saveData() {
        FinancialPersistence.save(server);
    }
}
