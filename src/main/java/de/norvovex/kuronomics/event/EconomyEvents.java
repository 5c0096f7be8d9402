/*
 * Ties the economy to the server lifecycle and runs its per-tick work. On about-to-start it
 * recovers the financial journal and loads configuration. On started it imports legacy data,
 * validates stores and recovers pending shop, auction and estate work. On stopping and stopped it
 * shuts services down and clears per-server state. Each tick it collects due paydays and evictions
 * into per-server queues, then passes all work through EconomyWorkCoordinator. A payday commits
 * through PaydayService, and its follow-up work (auction settlement, clock reset, messages) runs
 * later as a FinancialSettlements callback. config() throws until reload has run.
 */
package de.norvovex.kuronomics.event;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.auction.AuctionClaimStore;
import de.norvovex.kuronomics.auction.AuctionHouseService;
import de.norvovex.kuronomics.auction.AuctionHouseStore;
import de.norvovex.kuronomics.company.CompanyAssetService;
import de.norvovex.kuronomics.company.CompanyContract;
import de.norvovex.kuronomics.company.CompanyPermissionService;
import de.norvovex.kuronomics.company.CompanyRuntime;
import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.economy.CashService;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.EconomyWorkCoordinator;
import de.norvovex.kuronomics.economy.FinancialJournal;
import de.norvovex.kuronomics.economy.FinancialMaintenance;
import de.norvovex.kuronomics.economy.FinancialSettlements;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.PlayerShopService;
import de.norvovex.kuronomics.economy.bank.BankActivity;
import de.norvovex.kuronomics.economy.bank.BankConfig;
import de.norvovex.kuronomics.economy.bank.CentralBank;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.CashTransactionStore;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.LegacyImporter;
import de.norvovex.kuronomics.economy.data.PlayerShopTransactionStore;
import de.norvovex.kuronomics.economy.data.RecurringPayment;
import de.norvovex.kuronomics.economy.payday.PaydayClock;
import de.norvovex.kuronomics.economy.payday.PaydayReport;
import de.norvovex.kuronomics.economy.payday.PaydayService;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.estate.EstateService;
import de.norvovex.kuronomics.estate.PropertyLockStore;
import de.norvovex.kuronomics.estate.PropertyService;
import de.norvovex.kuronomics.estate.market.RealEstateMarketService;
import de.norvovex.kuronomics.estate.market.RealEstateMarketStore;
import de.norvovex.kuronomics.estate.market.inbox.RealEstateInboxStore;
import de.norvovex.kuronomics.jobs.JobDelivery;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.mailbox.MailboxStore;
import de.norvovex.kuronomics.market.MarketService;
import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.menu.CentralBankMenu;
import de.norvovex.kuronomics.menu.MarketMenu;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;
import de.norvovex.kuronomics.servershop.ServerShopService;
import de.norvovex.kuronomics.servershop.ServerShopStore;
import de.norvovex.kuronomics.util.ModText;
import de.norvovex.kuronomics.util.PlayerNames;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class EconomyEvents {
    /**
     * Set by reload and set back to null in stopped. Until ServerAboutToStartEvent has run,
     * config() throws, and again after ServerStoppedEvent.
     */
    private static EconomyConfig config;
    /**
     * Holds players whose payday has committed but whose settlement callback has not finished yet.
     * processPaydays skips these players, so one player cannot be paid twice while an earlier
     * settlement is still pending.
     */
    private static final Map<MinecraftServer, Set<UUID>> settlingPaydays = new WeakHashMap<>();
    /**
     * This queue keeps insertion order, so players are paid in the order they were queued. Because
     * it is a set, a player added both by queuePayday and by the tick scan appears only once.
     */
    private static final Map<MinecraftServer, LinkedHashSet<UUID>> duePaydays = new WeakHashMap<>();
    /**
     * Holds estate keys from ledger.evictions(). The set is refilled every 1200 ticks and drained
     * one key per processEvictions call.
     */
    private static final Map<MinecraftServer, LinkedHashSet<String>> dueEvictions = new WeakHashMap<>();

    private EconomyEvents() {
    }

    /** Marks one payday onto the server tick queue without running the transaction in the command. */
    public static void queuePayday(ServerPlayer player) {
        // The queue maps are plain, unsynchronized collections that the tick handler also uses on
        // the server thread.
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("Payday requested off server thread");
        }
        EconomyLedger ledger = EconomyLedger.get(player.server);
        if (!ledger.paydayEnabled()) {
            throw new IllegalArgumentException("Payday is disabled. Use /payday enable first.");
        }
        // processPaydays checks score >= paydayTicks again before paying. If the clock has not
        // reached that value, the queued entry is dropped without a payout.
        PaydayClock.ready(player, config().paydayTicks());
        duePaydays.computeIfAbsent(player.server, ignored -> new LinkedHashSet<>()).add(player.getUUID());
    }

    public static EconomyConfig config() {
        if (config == null) throw new IllegalStateException("Economy is not loaded");
        return config;
    }

    /**
     * Both configs are loaded before any field changes. If either load throws, the previous config
     * stays active.
     */
    public static void reload(MinecraftServer server) {
        EconomyConfig replacement = EconomyConfig.load(server);
        BankConfig bank = BankConfig.load();
        PaydayReport.configure(replacement.paydayDetails());
        config = replacement;
        CentralBank.configure(server, bank);
        MarketService.configure(server, replacement.marketplace());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void starting(ServerAboutToStartEvent event) {
        // HIGHEST priority runs recovery before other listeners of this event. Throwing stops
        // startup instead of loading balances over a half-written journal.
        try {
            FinancialJournal.recoverDirectory(
                    event.getServer().getWorldPath(LevelResource.ROOT).resolve("data"));
        } catch (IOException failure) {
            throw new IllegalStateException(
                    "Financial journal recovery failed. Preserve the world data and journal files; "
                            + "economy startup refused to prevent lost or duplicated funds.", failure);
        }
        // Runs only after recovery succeeded, so config() is available to every later lifecycle
        // event.
        reload(event.getServer());
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        LegacyImporter.world(event.getServer());
        EconomyLedger.get(event.getServer()).trimBankActivity(
                CentralBank.config(event.getServer()).historyLimit());
        MarketService.get(event.getServer());
        try {
            // A job configuration error is only logged, so the rest of startup still runs.
            JobService.get(event.getServer()).reload();
        } catch (RuntimeException invalid) {
            LogUtils.getLogger().error("Jobs/task configuration rejected; fix "
                    + "economy_jobs.toml or the reported datapack and use /jobs reload or /reload. "
                    + "Valid TOML jobs are retained on initial task-load failure: {}", invalid.getMessage());
        }
        // Counts estates with no region binding. They are only reported here and left unchanged.
        long unbound = EconomyLedger.get(event.getServer()).estates()
                .stream()
                .filter(e -> e.regionBinding().isEmpty())
                .count();
        if (unbound > 0) {
            LogUtils.getLogger()
                    .warn("{} estate records are preserved and waiting for operator review with /estate setprice",
                            unbound);
        }
        // Each store is validated before the recovery steps below read it.
        MailboxStore.validate(event.getServer());
        CashTransactionStore.validate(event.getServer());
        PlayerShopTransactionStore.validate(event.getServer());
        ServerShopStore.validate(event.getServer());
        AuctionHouseStore.validate(event.getServer());
        AuctionClaimStore.validate(event.getServer());
        PropertyLockStore.validate(event.getServer());
        RealEstateMarketStore.validate(event.getServer());
        RealEstateInboxStore.validate(event.getServer());
        // Drop closed registrations that the live auction state no longer references.
        EconomyLedger.get(event.getServer()).pruneClosedAtStartup(
                AuctionHouseStore.get(event.getServer()).financialReferences());
        new ServerShopService(event.getServer()).processStartup();
        AuctionHouseService auctions =
                new AuctionHouseService(event.getServer());
        // Auction recovery runs before expired auctions are processed. Property listing recovery
        // runs again after RealEstateMarketService.recover, so it also sees the state that step
        // leaves.
        auctions.recoverPropertyListings();
        auctions.recoverBids();
        auctions.recoverSettlements();
        auctions.processExpired();
        new RealEstateMarketService(event.getServer()).recover();
        auctions.recoverPropertyListings();
        // The payday clock is set up only when payday is on. queuePayday and the tick scan also
        // check the same flag.
        if (EconomyLedger.get(event.getServer()).paydayEnabled()) {
            PaydayClock.ensure(event.getServer());
        }
        // The company runtime starts last, after every recovery step has finished.
        CompanyRuntime.start(event.getServer());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        CompanyRuntime.stop(event.getServer());
        FinancialSettlements.stop(event.getServer());
    }

    /**
     * LOWEST priority runs this after other stop listeners. The finally block clears all
     * per-server state and stops services even when FinancialWriter.close throws.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stopped(ServerStoppedEvent event) {
        try {
            FinancialWriter.close(event.getServer());
        } finally {
            EconomyActions.stop(event.getServer());
            config = null;
            duePaydays.remove(event.getServer());
            settlingPaydays.remove(event.getServer());
            dueEvictions.remove(event.getServer());
            JobService.stop(event.getServer());
            CompanyRuntime.stop(event.getServer());
            CentralBank.stop(event.getServer());
            MarketService.stop(event.getServer());
            MarketMenu.stop(event.getServer());
        }
    }

    /**
     * A full data-pack reload (/reload, no joining player) recompiles the data-pack job tasks. A
     * rejected pack keeps the tasks published before.
     */
    @SubscribeEvent
    public static void datapacksReloaded(OnDatapackSyncEvent event) {
        if (event.getPlayer() != null) return;
        try {
            JobService.get(event.getPlayerList().getServer()).refreshDatapacks();
        } catch (RuntimeException invalid) {
            LogUtils.getLogger().error("Datapack job tasks rejected; the previous tasks stay active: {}", invalid.getMessage());
        }
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // Each subsystem recovers whatever it left pending for this player before the ledger
        // records the join tick.
        if (event.getEntity() instanceof ServerPlayer player) {
            LegacyImporter.join(player);
            MarketService.get(player.server).recover(player);
            JobDelivery.recover(player);
            JobService.get(player.server).notifyOnLogin(player);
            new MailboxService(player.server)
                    .remember(player.getUUID(), player.getGameProfile().getName());
            new ServerShopService(player.server).recover(player);
            new AuctionHouseService(player.server).recover(player);
            CashService.recover(player);
            new PlayerShopService(player.server).recover(player);
            EconomyLedger ledger = EconomyLedger.get(player.server);
            // The payday clock reads the ledger before ledger.joined updates the ledger for this
            // session.
            PaydayClock.join(player, ledger);
            ledger.joined(player.getUUID(), player.server.getTickCount());
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EconomyActions.left(player);
            CentralBankMenu.left(player);
            EconomyLedger ledger = EconomyLedger.get(player.server);
            ledger.observe(player.getUUID(), player.server.getTickCount(), true);
            new ServerShopService(player.server)
                    .endEditing(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs on every server tick, after the tick itself.
        MinecraftServer server = event.getServer();
        FinancialMaintenance.tick(server);
        LinkedHashSet<UUID> due = duePaydays.computeIfAbsent(server, ignored -> new LinkedHashSet<>());
        EconomyLedger ledger = EconomyLedger.get(server);
        LinkedHashSet<String> evictions = dueEvictions.computeIfAbsent(server, ignored -> new LinkedHashSet<>());
        // 1200 ticks is one minute at 20 ticks per second. The set keeps out keys that are already
        // queued.
        if (server.getTickCount() % 1200 == 0) evictions.addAll(ledger.evictions());
        // This block runs once a second at 20 ticks per second: bank history trimming, shop
        // rotations and the payday scan.
        if (server.getTickCount() % 20 == 0) {
            BankConfig bank =
                    CentralBank.config(server);
            ledger.retainBankHistory(BankActivity.today(),
                    bank.historyDays(), bank.maxHistoryAccountsPerCategory());
            // Only the shops whose rotation was overdue and has now been processed come back, so
            // only their open terminal menus are refreshed.
            for (UUID shopId : new ServerShopService(server)
                    .processOverdueRotations()) {
                ServerShopTerminalMenu.refreshShop(server, shopId);
            }
            // Sample play time before queueing paydays in the same tick.
            ledger.sampleTick(server.getTickCount());
            if (ledger.paydayEnabled()) {
                for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                    // A player stays at or above the threshold until PaydayClock.reset runs in the
                    // settlement callback. Re-adding that player each second is absorbed by the
                    // set and by the settling check.
                    if (PaydayClock.score(online)
                            >= config().paydayTicks()) {
                        due.add(online.getUUID());
                    }
                }
            }
        }

        // Each category of work is paced separately by the coordinator.
        EconomyWorkCoordinator.run(server,
                () -> FinancialSettlements.tick(server),
                () -> EconomyActions.tick(server),
                () -> CompanyAssetService.get(server).tick(),
                () -> processEvictions(server, ledger, evictions),
                () -> processAuctions(server),
                () -> processPaydays(server, ledger, due));
    }

    private static void processEvictions(MinecraftServer server, EconomyLedger ledger,
                                         LinkedHashSet<String> evictions) {
        if (!evictions.isEmpty()) {
            // Handle one pending eviction per call; failures are logged and not requeued.
            Iterator<String> iterator = evictions.iterator();
            String key = iterator.next();
            iterator.remove();
            Estate estate = ledger.estateByKey(key);
            // Checks again because the key may have been queued up to 1200 ticks earlier, and the
            // ledger may have cleared the eviction since then.
            if (estate != null && ledger.evictionPending(key)) {
                try {
                    new EstateService(server).evict(estate);
                    // The pending mark is cleared only after evict returns. After a failure the
                    // ledger still lists the key, so the next minute's refill adds it back.
                    ledger.clearEviction(key);
                } catch (RuntimeException e) {
                    LogUtils.getLogger()
                            .error("Rental eviction is pending for {}: {}", key, e.getMessage());
                }
            }
        }
    }

    private static void processAuctions(MinecraftServer server) {
        // Defer auction resolution while a financial write is busy.
        if (!FinancialWriter.busy(server)) {
            // processExpired returns the auctions it resolved, and only those menus are refreshed.
            for (UUID auctionId : new AuctionHouseService(server).processExpired()) {
                AuctionMenu.refreshAuction(server, auctionId);
            }
        }
    }

    private static void processPaydays(MinecraftServer server, EconomyLedger ledger,
                                       LinkedHashSet<UUID> due) {
        if (!ledger.paydayEnabled()) {
            due.clear(); // disabling PayDay clears its runtime queue
            return;
        }
        // The queue stays unchanged and is tried again on a later call.
        if (FinancialWriter.busy(server)) {
            return;
        }
        EconomyService economy = new EconomyService(ledger);
        Set<UUID> settling = settlingPaydays.computeIfAbsent(server, ignored -> new HashSet<>());
        // deadline is the coordinator's time limit for this work category, measured in
        // System.nanoTime units.
        long deadline = EconomyWorkCoordinator.deadline();
        int processed = 0;
        // At most four payouts run per call. Only the first payout ignores the deadline, so the
        // queue always moves. For example, with the deadline already passed, exactly one player is
        // paid. Skipped entries do not count toward processed, so a run of offline or settling
        // entries is drained in one call.
        while (!due.isEmpty() && processed < 4 && (processed == 0 || System.nanoTime() < deadline)) {
            Iterator<UUID> iterator = due.iterator();
            UUID id = iterator.next();
            iterator.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The entry is dropped, not requeued. The next once-a-second scan queues the player
            // again if the score still meets the threshold.
            if (player == null || settling.contains(id)) {
                continue;
            }
            try {
                // Requeue and stop when settlement capacity is exhausted.
                FinancialSettlements.requireCapacity(server);
                processed++;
            } catch (IllegalStateException overloaded) {
                // The id was removed from the front, so add puts it at the end of the queue. The
                // loop stops for this call.
                due.add(id);
                return;
            }
            try {
                // Materialize the account before the payday is processed.
                Account account = economy.account(id);
                // Checked again because the entry may be stale. If the clock fell below the
                // threshold after queueing, no payout happens and nothing is requeued.
                if (PaydayClock.score(player) >= config().paydayTicks()) {
                    JobDelivery.recover(player);
                    PaydayService.Interest interest = new PaydayService.Interest(config().interestEnabled(),
                            BigDecimal.valueOf(config().interestPercent()),
                            Money.legacy(config().interestMinimumBalance()),
                            Money.legacy(config().interestMaximumPayment()));
                    // Captured before processing. Afterwards, a contract missing from contracts()
                    // was removed during this payday, and the callback reports it as a non-payment
                    // cancellation.
                    List<CompanyContract> companyAgreements =
                            ledger.companies().outgoing(EconomicOwner.player(id));
                    long paydaySequence = account.paydaySequence();
                    EconomyConfig config = config();
                    PropertyService propertyService = new PropertyService(server);
                    AuctionHouseService auctionService = new AuctionHouseService(server);
                    // The two predicates let PaydayService ask the property and auction services
                    // whether each rent or charge can still be collected.
                    PaydayService.Result result = PaydayService.process(ledger, id, paydaySequence, config,
                            interest, estate -> propertyService.rentUsable(estate),
                            charge -> auctionService.chargeUsable(charge));
                    // Mailbox failures must not abort the committed payday.
                    try {
                        new MailboxService(server).payday(id, result);
                    } catch (RuntimeException notificationFailure) {
                        LogUtils.getLogger().error(
                                "Payday committed but mailbox notification could not be staged", notificationFailure);
                    }
                    // Added before scheduling so the player stays blocked until the callback's
                    // finally or the failure handler removes the id.
                    settling.add(id);
                    // The first lambda runs once settlement succeeds. The second receives the
                    // persistence failure.
                    FinancialSettlements.after(server, () -> {
                        try {
                            try {
                                for (UUID auctionId : new AuctionHouseService(server)
                                        .onPayday(result)) {
                                    AuctionMenu.refreshAuction(server, auctionId);
                                }
                            } catch (RuntimeException settlementFailure) {
                                LogUtils.getLogger()
                                        .error("PayDay completed, but auction settlement recovery is pending",
                                                settlementFailure);
                            }
                            // If payday was switched off meanwhile, the clock is left as it is.
                            if (ledger.paydayEnabled()) {
                                PaydayClock.reset(player);
                            }
                            // Each member with the STATEMENT capability in the recipient company
                            // is told if online. Other members are not.
                            for (var c : companyAgreements) {
                                if (ledger.companies().contracts().get(c.id()) != null) continue; // still active
                                var co = ledger.companies().company(c.recipient().id());
                                for (var e : co.members().entrySet()) {
                                    if (CompanyPermissionService.allowed(co,
                                            e.getKey(), CompanyPermissionService.Capability.STATEMENT)) {
                                        ServerPlayer receiver = server.getPlayerList().getPlayer(e.getKey());
                                        if (receiver != null) {
                                            receiver.sendSystemMessage(Component.literal("Company contract '"
                                                    + c.name() + "' with " + player.getGameProfile().getName()
                                                    + " cancelled due to non-payment: "
                                                    + Money.format(c.amount())));
                                        }
                                    }
                                }
                            }
                    player.sendSystemMessage(Component.literal("======== PayDay Summary ========")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                    player.sendSystemMessage(Component.literal("Old balance: "
                                    + Money.format(result.opening()))
                            .withStyle(ChatFormatting.GRAY));
                    result.lines().forEach(line -> player.sendSystemMessage(ModText.paydayLine(
                            PlayerNames.resolve(server, line))));
                    // opening and closing are in hundredths. For example, 12345 and 15000 become
                    // 123.45 and 150.00, a net change of 26.55.
                    BigDecimal netChange = BigDecimal.valueOf(result.closing(), 2)
                            .subtract(BigDecimal.valueOf(result.opening(), 2));
                    // The German locale uses a comma for decimals and a period for grouping. With
                    // two fraction digits fixed, 1234.5 prints as "1.234,50".
                    NumberFormat netFormat = NumberFormat.getNumberInstance(Locale.GERMANY);
                    netFormat.setMinimumFractionDigits(2);
                    netFormat.setMaximumFractionDigits(2);
                    player.sendSystemMessage(Component.literal("= Net change: $"
                                    + netFormat.format(netChange))
                            .withStyle(ChatFormatting.AQUA));
                    player.sendSystemMessage(Component.literal("New balance: "
                                    + Money.format(result.closing()))
                            .withStyle(ChatFormatting.GREEN));
                    player.sendSystemMessage(Component.literal("===============================")
                            .withStyle(ChatFormatting.GOLD,
                                    ChatFormatting.BOLD));
                    // Only receivers who are online get a message. A null receiver is skipped.
                    for (RecurringPayment cancelled : result.cancelled()) {
                        if (cancelled.receiver() != null) {
                            ServerPlayer receiver = server.getPlayerList().getPlayer(cancelled.receiver());
                            if (receiver != null) {
                                receiver.sendSystemMessage(Component.literal("Contract '"
                                        + cancelled.name() + "' cancelled due to non-payment.")
                                        .withStyle(ChatFormatting.YELLOW));
                            }
                        }
                    }
                        } finally {
                            // Runs even if auction refresh or messaging throws. Without it, the
                            // player would stay blocked from every later payday.
                            settling.remove(id);
                        }
                    }, failure -> {
                        // Persistence failure switches payday off for the whole ledger and removes
                        // the clock, so no further payouts run until an operator re-enables it.
                        settling.remove(id);
                        // Fail closed: disable payday when persistence fails.
                        ledger.paydayEnabled(false);
                        PaydayClock.remove(server);
                        player.sendSystemMessage(Component.literal("Payday storage failed; completion is uncertain. Contact an administrator."));
                        LogUtils.getLogger().error("Payday persistence failed", failure);
                    });
                }
            } catch (ArithmeticException | IllegalArgumentException | IllegalStateException e) {
                // Failed preflights commit no partial payout.
                ledger.paydayEnabled(false);
                PaydayClock.remove(server);
                player.sendSystemMessage(Component.literal("Payday paused: " + e.getMessage())
                        .withStyle(ChatFormatting.RED));
                LogUtils.getLogger().error("Payday failed; no partial payout was committed", e);
                return;
            }
        }
    }
}
