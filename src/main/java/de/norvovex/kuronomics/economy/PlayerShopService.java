/*
 * Runs a shop purchase as a recorded transaction that can be retried until it finishes. buy checks
 * the shop, price, inventory room and funds, stores a pending Trade and saves it before execute
 * does any work, and recover replays execute for each pending trade of a player. execute moves
 * through fixed stages: payment, stock removal, delivery, mail and completion. A
 * processed-reference check, a shop marker, a player NBT marker or a progress flag guards each
 * stage, so a replay after a crash repeats nothing already done. Every public call must run on the
 * server thread.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.data.PlayerShopTransactionStore;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.mailbox.MailboxService;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Shop purchase payment and recovery coordinator. */
public final class PlayerShopService {
    /**
     * NBT key in the player's persistent data that lists the references of trades whose item was
     * already placed in the inventory.
     */
    private static final String PLAYER_MARKERS = "kuronomicsPlayerShopTransactions";
    private final MinecraftServer server;
    private final PlayerShopTransactionStore store;

    public PlayerShopService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server);
        this.store = PlayerShopTransactionStore.get(server);
    }

    public ItemStack buy(ServerPlayer player, MachineBlockEntity shop, int slot) {
        checkThread();
        Objects.requireNonNull(player);
        Objects.requireNonNull(shop);
        // Rejects a shop from another server or dimension, and a block entity whose kind is not a
        // shop.
        if (player.server != server || shop.getLevel() != player.serverLevel() || !shop.kind.shop()) {
            throw new IllegalArgumentException("This shop is no longer available.");
        }
        // A company shop with an unfinished trade at this position takes no new purchase until
        // recovery ends that trade.
        if (shop.kind == MachineKind.COMPANY_SHOP && store.pendingAt(player.serverLevel().dimension()
                .location().toString(), shop.getBlockPos().asLong())) {
            throw new IllegalArgumentException("This shop has a purchase waiting for recovery.");
        }
        ItemStack stock = shop.getItem(slot);
        long price = Prices.get(stock);
        if (price <= 0) throw new IllegalArgumentException("This item does not have a valid price.");

        // Whole-stack shops sell the entire slot for the single price, e.g. a slot of 16 sells all
        // 16 items; other shops sell one item.
        int quantity = shop.kind.wholeStack() ? stock.getCount() : 1;
        ItemStack bought = Prices.clear(stock.copyWithCount(quantity));
        if (!hasCapacity(player.getInventory(), bought))
            throw new IllegalArgumentException("Not enough inventory space!");
        UUID seller = shop.companyId();
        // Server and company shops carry a null owner, and every other kind must name a player
        // owner.
        UUID owner = shop.kind == MachineKind.SERVER_SHOP || shop.kind == MachineKind.COMPANY_SHOP
                ? null : shop.owner();
        if (shop.kind == MachineKind.COMPANY_SHOP && seller == null)
            throw new IllegalArgumentException("Shop has no company.");
        if (shop.kind != MachineKind.SERVER_SHOP && shop.kind != MachineKind.COMPANY_SHOP
                && owner == null)
            throw new IllegalArgumentException("Shop has no owner");
        EconomyService economy = new EconomyService(EconomyLedger.get(server));
        economy.requireActive(player.getUUID());
        if (economy.getAvailableBalance(player.getUUID()) < price)
            throw new IllegalArgumentException("Not enough money!");
        // The sums are discarded: Math.addExact only throws ArithmeticException if crediting the
        // price would overflow the recipient's pending income, and this happens before any trade
        // is recorded.
        if (owner != null)
            Math.addExact(economy.account(owner).pendingIncome(), price);
        if (seller != null) {
            economy.requireActive(EconomicOwner.company(seller));
            Math.addExact(economy.account(EconomicOwner.company(seller)).pendingIncome(), price);
        }

        // This random reference identifies the trade in the store, in the ledger, in the shop
        // marker and in the player marker.
        UUID reference = UUID.randomUUID();
        String dimension = player.serverLevel().dimension().location().toString();
        String fingerprint = String.join("|", player.getUUID().toString(), String.valueOf(owner),
                dimension, shop.getBlockPos().toShortString(), Integer.toString(slot),
                Integer.toString(quantity), Long.toString(price));
        PlayerShopTransactionStore.Trade trade = new PlayerShopTransactionStore.Trade(reference,
                fingerprint, player.getUUID(), owner, dimension, shop.getBlockPos().asLong(),
                shop.kind, slot, stock.copyWithCount(1), bought, price, shop.kind.unlimited(),
                false, false, seller);
        // The pending trade is saved before execute runs, so a failure or crash after this point
        // leaves a trade that recover can finish.
        store.prepare(trade);
        saveData();
        execute(player, trade);
        return bought;
    }

    /** Retries every pending purchase of the player; failures stay pending and are logged. */
    public void recover(ServerPlayer player) {
        checkThread();
        for (PlayerShopTransactionStore.Trade trade : store.pendingFor(player.getUUID())) {
            // Each trade is tried on its own, so one failing trade does not stop the rest.
            try { execute(player, trade); } catch (RuntimeException error) {
                LogUtils.getLogger().error(
                        "Player-shop transaction {} recovery is pending", trade.reference(), error);
            }
        }
    }

    /**
     * Reloads the stored trade because the caller's copy may hold stale progress flags; a trade
     * missing from the store fails here. A throw at any stage leaves the trade pending, with the
     * stages already done kept on record.
     */
    private void execute(ServerPlayer player, PlayerShopTransactionStore.Trade original) {
        PlayerShopTransactionStore.Trade trade = Objects.requireNonNull(
                store.trade(original.reference()));
        if (!trade.buyer().equals(player.getUUID()))
            throw new IllegalArgumentException("Shop transaction belongs to another player.");
        // For a sale that pays the state, the sum is discarded; the call only throws if the
        // treasury balance plus the price would overflow.
        if (trade.company() == null && trade.owner() == null && !new EconomyService(
                EconomyLedger.get(server)).isTransactionProcessed(trade.reference()))
            Math.addExact(StateTreasury.balance(EconomyLedger.get(server)), trade.price());
        if (trade.company() != null && !new EconomyService(EconomyLedger.get(server))
                .isTransactionProcessed(trade.reference())) {
            Company seller = EconomyLedger.get(server).companies().company(trade.company());
            // A missing or inactive company ends the trade at once, with no payment, no stock
            // removal and no delivery.
            if (seller == null || seller.status() != Company.Status.ACTIVE) {
                store.complete(trade.progress(false, false, true));
                saveData();
                return;
            }
            // The trade reference is passed as the transaction id, which is the same id the
            // processed check above tests.
            new EconomyService(EconomyLedger.get(server)).fundedSale(
                    trade.buyer(), EconomicOwner.company(trade.company()), trade.price(),
                    BigDecimal.ZERO, trade.reference(), "Shop Sales",
                    EconomyLedger.get(server).market());
            saveData();
        }

        ServerLevel level = level(trade.dimension());
        BlockPos position = BlockPos.of(trade.position());
        // Only a block entity of the trade's kind counts; anything else at the position is treated
        // as a missing shop.
        MachineBlockEntity shop = level.getBlockEntity(position) instanceof MachineBlockEntity value
                && value.kind == trade.kind() ? value : null;
        if (!trade.kind().unlimited()) {
            if (shop == null) throw new IllegalStateException("The shop for this pending purchase is unavailable.");
            // The shop-side marker lets stock be removed only once: after a crash between removal
            // and the stock flag, the retry sees the marker and does not remove stock again.
            if (!shop.hasShopTransaction(trade.reference())) {
                ItemStack current = shop.getItem(trade.slot());
                // The slot must still hold the same item with at least the bought count, e.g. a
                // 16-item trade fails if only 10 remain.
                if (!ItemStack.isSameItemSameComponents(current.copyWithCount(1), trade.stockItem())
                        || current.getCount() < trade.boughtItem().getCount())
                    throw new IllegalStateException("The stock for this pending purchase changed.");
                shop.removeItem(trade.slot(), trade.boughtItem().getCount());
                shop.markShopTransaction(trade.reference());
            }
            // The chunk is written at once, so the removed stock and the marker are stored before
            // the stock flag is set.
            if (!trade.stockApplied()) ShopChunkPersistence.save(level, position);
        }
        if (!trade.stockApplied()) {
            trade = trade.progress(true, trade.delivered(), false);
            store.update(trade);
        }

        EconomyService economy = new EconomyService(EconomyLedger.get(server));
        if (!economy.isTransactionProcessed(trade.reference())) {
            // A null owner sends the price to collectState, and a player owner is paid through
            // shopSale. The processed check keeps a retry from charging twice.
            if (trade.owner() == null)
                economy.collectState(trade.buyer(), trade.price(), trade.reference(),
                        "server shop purchase");
            else
                economy.shopSale(trade.buyer(), trade.owner(), trade.price(), trade.reference());
            saveData();
        }

        if (!trade.delivered()) {
            // The player marker covers a crash after the item was placed but before the delivered
            // flag was stored, so the item is not given twice.
            if (!hasPlayerMarker(player, trade.reference())) {
                // Missing room leaves the trade pending, and recover can deliver it later.
                if (!hasCapacity(player.getInventory(), trade.boughtItem()))
                    throw new IllegalStateException("The purchased item is awaiting inventory space.");
                player.getInventory().placeItemBackInInventory(trade.boughtItem());
                markPlayer(player, trade.reference());
                player.inventoryMenu.sendAllDataToRemote();
                player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                        0.7F, 1.1F);
            }
            // Saving the player stores the new items and the marker together before the delivered
            // flag is updated.
            PlayerPersistence.save(player);
            trade = trade.progress(true, true, false);
            store.update(trade);
        }

        // Company trades get no mailbox payment notice; a null owner gets the bank shop title.
        if (trade.company() == null)
            new MailboxService(server).payment(trade.reference(), trade.buyer(), trade.owner(),
                    trade.price(), economy.getBalance(trade.buyer()), null, (trade.owner() == null
                    ? "Bank Shop Purchase: " : "Shop: ") + trade.boughtItem().getHoverName()
                    .getString());
        trade = trade.progress(true, true, true);
        store.update(trade);
        store.complete(trade);
        saveData();
        // The player marker is removed only after completion is saved; if it were cleared earlier,
        // a crash could let a retry deliver the item again.
        clearPlayerMarker(player, trade.reference());
        if (shop != null && shop.hasShopTransaction(trade.reference()))
            shop.clearShopTransaction(trade.reference());
    }

    /**
     * Turns the stored dimension id back into a loaded level; an unknown or unloaded dimension
     * fails the stage.
     */
    private ServerLevel level(String dimension) {
        ServerLevel result = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(dimension)));
        if (result == null) throw new IllegalStateException("Shop dimension is unavailable.");
        return result;
    }

    /**
     * Adds up the space the main inventory slots offer for the incoming stack, capped by the
     * smaller of the inventory and item stack limits, and returns true as soon as it is enough.
     * Example: with a limit of 64, one matching slot holding 40 plus one empty slot give 24 + 64 =
     * 88, so a 100-item purchase fails.
     */
    private static boolean hasCapacity(Inventory inventory, ItemStack incoming) {
        long room = 0;
        int max = Math.min(inventory.getMaxStackSize(incoming), incoming.getMaxStackSize());
        for (ItemStack stack : inventory.items) {
            if (stack.isEmpty()) room += max;
            else if (ItemStack.isSameItemSameComponents(stack, incoming))
                room += Math.max(0, max - stack.getCount());
            if (room >= incoming.getCount()) return true;
        }
        return false;
    }

    /**
     * Checks whether the reference is among the UUID int arrays stored under the marker key.
     */
    private static boolean hasPlayerMarker(ServerPlayer player, UUID reference) {
        for (Tag raw : player.getPersistentData().getList(PLAYER_MARKERS, Tag.TAG_INT_ARRAY))
            if (reference.equals(NbtUtils.loadUUID(raw))) return true;
        return false;
    }

    private static void markPlayer(ServerPlayer player, UUID reference) {
        ListTag markers = player.getPersistentData().getList(PLAYER_MARKERS, Tag.TAG_INT_ARRAY);
        // The put keeps the list attached to the player data when the key was absent and getList
        // returned a fresh list.
        if (!hasPlayerMarker(player, reference)) markers.add(NbtUtils.createUUID(reference));
        player.getPersistentData().put(PLAYER_MARKERS, markers);
    }

    private static void clearPlayerMarker(ServerPlayer player, UUID reference) {
        FinancialWriter.await(player.server);
        ListTag markers = player.getPersistentData().getList(PLAYER_MARKERS, Tag.TAG_INT_ARRAY);
        // Nothing is written when the reference was not marked, and an emptied list removes the
        // key altogether.
        if (!markers.removeIf(raw -> reference.equals(NbtUtils.loadUUID(raw)))) return;
        if (markers.isEmpty()) player.getPersistentData().remove(PLAYER_MARKERS);
        else player.getPersistentData().put(PLAYER_MARKERS, markers);
    }

    private void saveData() {
        FinancialPersistence.save(server);
    }

    /**
     * Guards every public entry point, so the store, the ledger and the world are only touched
     * from the server thread.
     */
    private void checkThread() {
        if (!server.isSameThread()) throw new IllegalStateException(
                "Player shops accessed off server thread");
    }
}
