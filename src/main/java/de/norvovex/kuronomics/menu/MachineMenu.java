/*
 * Runs the container menu for placed machines: ATMs, player and company shops, vending machines
 * and price printers. The server builds it from the block entity, while the client rebuilds it
 * from the buffer written in open, so the write order there must match the read order in the
 * buffer constructor. Stock clicks on shops and vending machines become purchases, and button
 * actions arrive through action(); both route failures through attempt, which turns them into chat
 * messages. broadcastChanges sends a MachineSnapshot when balance, profit, price, suspension or
 * manager status changes, and on page 4 it resends the mailbox at most every 100 ticks.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.economy.CashService;
import de.norvovex.kuronomics.economy.CheckService;
import de.norvovex.kuronomics.economy.EconomyActions;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.PlayerShopService;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.mailbox.MailboxView;
import de.norvovex.kuronomics.network.MachineSnapshot;
import de.norvovex.kuronomics.network.MailboxSnapshot;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.util.ModText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MachineMenu extends AbstractContainerMenu {
    /**
     * For the ATM, page 0 is the start page, 1 is deposit, 2 is withdraw, 3 is checks and 4 is the
     * mailbox, as the page checks in action show. manager is fixed when the menu opens; on the
     * client it is the only source for canManage.
     */
    public final MachineKind kind; public final BlockPos pos; public final boolean manager; public boolean removalAllowed; public final int page;
    /**
     * These display values come from the opening buffer on the client; on the server they keep
     * their defaults.
     */
    public final MachineLayout layout; public long balance, profit, price = -1L; public String suspensionReason = "";
    public boolean suspended; public final List<MailboxView> mailbox = new ArrayList<>(); private final int machineSlots;
    private final Container inventory; private final MachineBlockEntity machine; private final Player viewer; private final EconomyLedger ledger;
    /**
     * These hold the values last compared in broadcastChanges. The -1 and Long.MIN_VALUE starts
     * never matter, because lastSnapshot is null at first and that forces the first send.
     */
    private MachineSnapshot lastSnapshot; private long seenAccountVersion = -1, seenProfit = -1, seenPrice = Long.MIN_VALUE; private boolean seenManager;
    /**
     * The server overwrites this with the opening tick, so the first mailbox resend comes 100
     * ticks after opening; the buffer already carried the first list.
     */
    private int lastMailboxReconcileTick = -100;

    /**
     * This is the client constructor. It reads pos, kind, manager and page, then balance,
     * suspension, reason, profit and price, then the mailbox only on page 4, and removalAllowed
     * last, exactly as open writes them. Because machine is null here, the slots sit on a local
     * SimpleContainer.
     */
    public MachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf data) {
        this(id, inv, data.readBlockPos(), data.readEnum(MachineKind.class), data.readBoolean(), data.readVarInt(), null);
        balance = data.readLong(); suspended = data.readBoolean(); suspensionReason = data.readUtf(2048); profit = data.readLong(); price = data.readLong();
        if (page == 4) mailbox.addAll(MailboxView.readList(data));
        removalAllowed = data.readBoolean();
    }

    /**
     * This server constructor always opens page 0.
     */
    public MachineMenu(int id, Inventory inv, MachineBlockEntity machine) {
        this(id, inv, machine.getBlockPos(), machine.kind, machine.canManage(inv.player), 0, machine);
    }

    private MachineMenu(int id, Inventory inv, BlockPos pos, MachineKind kind, boolean manager, int page, MachineBlockEntity machine) {
        super(ModContent.MACHINE_MENU.get(), id);
        this.kind = kind; this.pos = pos; this.manager = manager; this.machine = machine; viewer = inv.player;
        // The ledger exists only on the server with a real machine, and broadcastChanges does
        // nothing without it.
        removalAllowed = machine != null && machine.removalRole(viewer); ledger = machine != null && viewer instanceof ServerPlayer serverPlayer
                ? EconomyLedger.get(serverPlayer.server) : null;
        if (viewer instanceof ServerPlayer serverPlayer) lastMailboxReconcileTick = serverPlayer.server.getTickCount();
        // ATMs use a separate container for each viewer even on the server, so one player's checks
        // are never in another's menu; removed() hands them back.
        this.inventory = machine == null || kind == MachineKind.ATM ? new SimpleContainer(kind.slots) : machine;
        /* On the check page, items left in the ATM are moved into this menu's own container. */
        if (machine != null && kind == MachineKind.ATM && page == 3) {
            // removeItemNoUpdate empties the ATM's own slots, so the items exist only in this menu
            // until removed() returns them to the player.
            for (int i = 0; i < kind.slots; i++) inventory.setItem(i, machine.removeItemNoUpdate(i));
            machine.setChanged();
        }
        // ATM pages other than 3 have no machine slots, so the player inventory slots start at
        // index 0 there.
        this.page = page; this.layout = MachineLayout.of(kind, page); machineSlots = kind == MachineKind.ATM && page != 3 ? 0 : kind.slots;

        for (int i = 0; i < machineSlots; i++) {
            final int index = i;
            addSlot(new Slot(inventory, i, MachineLayout.slotX(kind, i), MachineLayout.slotY(kind, i)) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Shops and vending machines accept only items whose Prices.get value is zero
                    // or more, placed by a manager. ATM slot 0 is the redeem input and slot 2 is
                    // the validate input, so only checks go there; slots 1 and 3 are output only.
                    if (kind.shop() || kind.vending()) return canManage(inv.player) && Prices.get(stack) >= 0;
                    if (kind == MachineKind.ATM) return (index == 0 || index == 2) && stack.is(ModContent.CHECK.get());
                    return true;
                }
                @Override public boolean mayPickup(Player player) { return (!kind.shop() && !kind.vending()) || canManage(player); }
            });
        }

        // The three main inventory rows hold inventory indices 9 to 35. The hotbar row holds
        // indices 0 to 8 and sits 58 pixels below the first row, which is three rows of 18 plus a
        // 4 pixel gap.
        if (layout.playerInventory()) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9,
                        layout.inventoryX() + c * 18, layout.inventoryY() + r * 18));
            }
            for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, layout.inventoryX() + c * 18, layout.inventoryY() + 58));
        }
        // This server-side fill on page 4 matches the list open writes into the buffer for the
        // client.
        if (machine != null && page == 4 && viewer instanceof ServerPlayer player) mailbox.addAll(
                new MailboxService(player.server).atmSnapshot(player.getUUID()));
    }

    /**
     * Unassigned machines go to CompanyShopMenu.assignOrOpen instead. Opening a page while another
     * machine menu is open replaces it, which is how ATM page changes work.
     */
    public static void open(ServerPlayer player, MachineBlockEntity machine, int page) {
        if (!machine.assigned()) { CompanyShopMenu.assignOrOpen(player, machine); return; }
        EconomyService economy = new EconomyService(EconomyLedger.get(player.server));
        Account account = economy.account(player.getUUID());
        player.openMenu(new SimpleMenuProvider((id, inv, ignored) -> new MachineMenu(id, inv,
                machine.getBlockPos(), machine.kind, machine.canManage(player), page, machine),
                machine.getDisplayName()), data -> {
            data.writeBlockPos(machine.getBlockPos()); data.writeEnum(machine.kind);
            data.writeBoolean(machine.canManage(player)); data.writeVarInt(page);
            data.writeLong(economy.getBalance(player.getUUID())); data.writeBoolean(account.suspended());
            // The reason is cut to 2048 characters, because writeUtf with that limit rejects
            // longer strings and the client reads with the same limit.
            data.writeUtf(account.suspensionReason().substring(0, Math.min(2048, account.suspensionReason().length())), 2048);
            // Non-managers receive 0 as profit, so the client never learns a machine's earnings
            // unless it manages it.
            data.writeLong(machine.canManage(player) ? machine.profit() : 0L); data.writeLong(machine.price());
            if (page == 4) MailboxView.writeList(data,
                    new MailboxService(player.server).atmSnapshot(player.getUUID()));
            data.writeBoolean(machine.removalRole(player));
        });
    }

    /** Adds one entry at the front on the mailbox page, keeping at most 16 entries. */
    public void addMailboxEntry(MailboxView entry) {
        // Calls on other pages are ignored. The newest entry goes first, so removeLast drops the
        // oldest; adding to 16 entries gives 17, and one is removed.
        if (page != 4) return;
        mailbox.addFirst(entry);
        while (mailbox.size() > 16) mailbox.removeLast();
    }

    /** Replaces all mailbox entries on the mailbox page. */
    public void replaceMailbox(java.util.List<MailboxView> entries) {
        if (page != 4) return;
        mailbox.clear(); mailbox.addAll(entries);
    }

    /**
     * On the client machine is null, so the manager flag from the buffer answers.
     */
    public boolean canManage(Player player) { return machine == null ? manager : machine.canManage(player); }

    @Override public void removed(Player player) {
        super.removed(player);
        // Only the ATM's per-menu container is emptied back to the player. For other kinds,
        // inventory is the machine itself and must keep its stock.
        if (player instanceof ServerPlayer && kind == MachineKind.ATM) clearContainer(player, inventory);
    }

    @Override public void broadcastChanges() {
        super.broadcastChanges();
        if (!(viewer instanceof ServerPlayer player) || machine == null || ledger == null) return;
        // At 20 ticks a second this is every five seconds or more; a menu opened at tick 1000
        // resends at tick 1100.
        if (page == 4 && player.server.getTickCount() - lastMailboxReconcileTick >= 100) {
            lastMailboxReconcileTick = player.server.getTickCount();
            PacketDistributor.sendToPlayer(player, new MailboxSnapshot(containerId,
                    new MailboxService(player.server).atmSnapshot(player.getUUID())));
        }
        long version = ledger.accountVersion(player.getUUID());
        // A company shop keeps the manager flag from opening instead of checking again every tick.
        boolean manages = kind == MachineKind.COMPANY_SHOP ? manager : canManage(player);
        long currentProfit = manages ? machine.profit() : 0L;
        long currentPrice = machine.price();
        // This cheap comparison skips building a snapshot when none of the inputs changed.
        if (lastSnapshot != null && version == seenAccountVersion && currentProfit == seenProfit
                && currentPrice == seenPrice && manages == seenManager) return;
        EconomyService economy = new EconomyService(ledger);
        Account account = economy.account(player.getUUID());
        String reason = account.suspensionReason();
        MachineSnapshot snapshot = new MachineSnapshot(containerId, economy.getBalance(player.getUUID()),
                currentProfit, currentPrice, account.suspended(),
                reason.substring(0, Math.min(2048, reason.length())));
        // The seen values are stored before the equality check, so a version bump that leaves the
        // balance unchanged is still recorded and is not compared again.
        seenAccountVersion = version; seenProfit = currentProfit; seenPrice = currentPrice; seenManager = manages;
        if (snapshot.equals(lastSnapshot)) return;
        lastSnapshot = snapshot;
        PacketDistributor.sendToPlayer(player, snapshot);
    }

    @Override public boolean stillValid(Player player) {
        /* A company shop that is no longer assigned closes the menu. */
        if (kind == MachineKind.COMPANY_SHOP && machine != null && !machine.assigned()) return false;
        // The block at pos must still be this kind's block, and the player must be within 8 blocks
        // of its centre, since 64 is 8 squared.
        return player.level().getBlockState(pos).is(ModContent.block(kind))
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        // Clicks after the menu stops being valid are ignored entirely.
        if (!stillValid(player)) return;
        if ((kind.shop() || kind.vending()) && slot >= 0 && slot < kind.slots) {
            /* A left click on stock with an empty cursor is a purchase, handled instead of the vanilla click. */
            if (player instanceof ServerPlayer serverPlayer && type == ClickType.PICKUP && button == 0
                    && inventory.getItem(slot).getCount() > 0 && getCarried().isEmpty()) {
                // The copy lets the deferred check spot any change to the slot between the click
                // and the moment the submitted purchase runs.
                ItemStack expected = inventory.getItem(slot).copy();
                EconomyActions.submit(serverPlayer, this, UUID.randomUUID(), () -> attempt(serverPlayer, () -> {
                    /* Buy only if the cursor is still empty and the stock is unchanged. */
                    if (!getCarried().isEmpty() || !ItemStack.isSameItemSameComponents(expected, inventory.getItem(slot))
                            || kind.wholeStack() && expected.getCount() != inventory.getItem(slot).getCount())
                        throw new IllegalArgumentException("This shop item changed. Review it and try again.");
                    purchase(serverPlayer, slot);
                }));
                return;
            }
            /* Only managers may change stock; a right click takes the stack back without its price. */
            if (!canManage(player)) return;
            if (player instanceof ServerPlayer && type == ClickType.PICKUP && button == 1 && getCarried().isEmpty()) {
                // Prices.clear strips the price from the returned stack. broadcastChanges then
                // resyncs the emptied slot.
                ItemStack removed = Prices.clear(inventory.removeItemNoUpdate(slot));
                inventory.setChanged();
                player.getInventory().placeItemBackInInventory(removed);
                broadcastChanges();
                return;
            }
        }
        // Every other click falls through to vanilla handling: manager clicks with a carried item,
        // player inventory clicks and all clicks on machines that are not shops.
        super.clicked(slot, button, type, player);
    }

    private void purchase(ServerPlayer player, int slot) {
        ItemStack stock = inventory.getItem(slot); long price = Prices.get(stock);
        // A price of 0 passes mayPlace but is refused here, so only positive prices can be bought.
        if (price <= 0) throw new IllegalArgumentException("This item does not have a valid price.");
        // One price buys either one item or the whole stack. For a stack of 10 at 50, a
        // whole-stack kind hands over all 10 for 50, and any other kind hands over 1 for 50.
        ItemStack bought = Prices.clear(stock.copyWithCount(kind.wholeStack() ? stock.getCount() : 1));
        String boughtName = bought.getHoverName().getString();
        if (!kind.vending() && !hasRoomFor(player.getInventory(), bought)) throw new IllegalArgumentException("Not enough inventory space!");
        if (kind.vending()) {
            // addExact runs before paying, so an overflowing profit throws ArithmeticException,
            // which attempt reports, before any money moves.
            long profit = Math.addExact(machine.profit(), price);
            CashService.pay(player, price, bought); machine.profit(profit);
            // Unlimited kinds keep their stock after every sale.
            if (!kind.unlimited()) inventory.removeItem(slot, bought.getCount());
            player.getInventory().placeItemBackInInventory(bought);
            // sendAllDataToRemote resyncs the player's inventory menu after the item was added
            // outside this menu's slots.
            inventory.setChanged(); broadcastChanges(); player.inventoryMenu.sendAllDataToRemote();
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7F, 1.1F);
        } else {
            // Player shops leave stock, payment and delivery to PlayerShopService.buy, and the
            // name is read again from the stack it returns. The message still uses the price read
            // above.
            bought = new PlayerShopService(player.server).buy(player, machine, slot);
            boughtName = bought.getHoverName().getString();
        }
        player.sendSystemMessage(ModText.legacy("§aYou bought §e" + boughtName + "§a for §e" + Money.format(price) + "§a!"));
    }

    private static boolean hasRoomFor(Inventory inventory, ItemStack incoming) {
        // Any empty main slot is enough; otherwise only free space in matching partial stacks
        // counts.
        if (inventory.getFreeSlot() != -1) return true;
        int room = mergeRoom(inventory, inventory.getItem(Inventory.SLOT_OFFHAND), incoming);
        // With 5 incoming and two matching stacks at 62 of 64, room is 2 + 2 = 4, which is below
        // 5, so the check fails.
        for (ItemStack stack : inventory.items) room += mergeRoom(inventory, stack, incoming);
        return room >= incoming.getCount();
    }

    private static int mergeRoom(Inventory inventory, ItemStack stack, ItemStack incoming) {
        // Empty slots, unstackable items and stacks with different items or components give no
        // room.
        return stack.isEmpty() || !stack.isStackable() || !ItemStack.isSameItemSameComponents(stack, incoming)
                ? 0 : Math.max(0, inventory.getMaxStackSize(stack) - stack.getCount());
    }

    public void action(ServerPlayer player, String action, long value) {
        // Each call without a reference gets a fresh random one.
        action(player, action, value, java.util.UUID.randomUUID());
    }

    /** The reference is passed on to {@link CashService} for deposits and withdrawals. */
    public void action(ServerPlayer player, String action, long value, java.util.UUID reference) {
        // Actions for a menu the player no longer has open, or that is no longer valid, are
        // dropped silently.
        if (player.containerMenu != this || !stillValid(player)) return;
        attempt(player, () -> {
            if (kind == MachineKind.ATM) {
                if (action.equals("page")) {
                    // Pages 0 and 4 stay open to suspended accounts.
                    if (value < 0 || value > 4)
                        throw new IllegalArgumentException("Invalid ATM page");
                    /* Pages 1 to 3 require an active account. */
                    if (value > 0 && value < 4)
                        new EconomyService(EconomyLedger.get(player.server)).requireActive(player.getUUID());
                    // Reopening closes this menu, so removed() returns any check items before the
                    // new page opens; the return also skips the broadcastChanges below.
                    open(player, machine, (int) value); return;
                }
                // Only balance works while the account is suspended.
                if (!action.equals("balance")) new EconomyService(EconomyLedger.get(player.server)).requireActive(player.getUUID());
                // Balance and unknown actions fall back to the current page, so they pass this
                // check; unknown actions are then rejected by the switch default.
                int requiredPage = switch (action) {
                    case "deposit" -> 1; case "withdraw" -> 2;
                    case "blank", "validate", "redeem" -> 3; default -> page;
                };
                if (page != requiredPage) throw new IllegalArgumentException("Open the appropriate ATM page first");
                switch (action) {
                    // toIntExact throws ArithmeticException for amounts outside the int range, and
                    // attempt reports it.
                    case "deposit" -> CashService.deposit(player, Math.toIntExact(value), reference);
                    case "withdraw" -> CashService.withdraw(player, value, reference);
                    case "blank" -> {
                        // A blank check is printed only while output slot 3 is empty; otherwise
                        // the action does nothing.
                        if (inventory.getItem(3).isEmpty()) {
                            inventory.setItem(3, new ItemStack(ModContent.CHECK.get()));
                            ModContent.play(player.level(), pos, "atm_print");
                        }
                    }
                    case "validate" -> {
                        if (!inventory.getItem(1).isEmpty())
                            throw new IllegalArgumentException("Take the validated check first");
                        // Validation runs before the input is removed, so a failed validation
                        // leaves the check in slot 2.
                        ItemStack validated = CheckService.validate(player, inventory.getItem(2)); inventory.removeItem(2, 1); inventory.setItem(1, validated); ModContent.play(player.level(), pos, "atm_print");
                    }
                    case "redeem" -> { CheckService.redeem(player, inventory.getItem(0)); inventory.setChanged(); }
                    case "balance" -> player.sendSystemMessage(ModText.legacy("Balance: §a" + Money.format(
                            new EconomyService(EconomyLedger.get(player.server)).getBalance(player.getUUID()))));
                    default -> throw new IllegalArgumentException("Unknown ATM action");
                }
            } else if (kind == MachineKind.PRINTER && action.equals("price")) {
                if (!canManage(player)) throw new IllegalArgumentException("Only the owner may set this printer's price");
                machine.price(value);
                // A value of 0 turns the printer off, as its message says.
                player.sendSystemMessage(ModText.legacy(value == 0 ? "§ePrice printer disabled." : "§aPrice set to §e" + Money.format(value)));
            } else if (action.equals("collect") && kind.vending()) {
                if (!canManage(player)) throw new IllegalArgumentException("Only the owner may collect profits");
                if (machine.profit() <= 0) throw new IllegalArgumentException("This vending machine has not made any money yet!");
                // A free slot is required before the check is issued, and profit is set to zero
                // only after the check has been created.
                if (player.getInventory().getFreeSlot() == -1) throw new IllegalArgumentException("Not enough inventory space!");
                ItemStack check = CheckService.issue(EconomyLedger.get(player.server), machine.profit()); machine.profit(0L);
                player.getInventory().placeItemBackInInventory(check); ModContent.play(player.level(), pos, "atm_print");
            } else if (action.equals("remove") && (kind.shop() || kind.vending())) {
                if (!machine.canRemove(player)) throw new IllegalArgumentException(
                        "Only an authorized owner may remove this machine; company shops must be empty.");
                if (machine.profit() > 0) throw new IllegalArgumentException("Collect the profits first");
                // The menu is closed before the block is destroyed, and the block drops its items.
                player.closeContainer(); player.level().destroyBlock(pos, true, player);
            } else throw new IllegalArgumentException("Invalid machine action");
            // This runs only after a successful action; a thrown exception skips it.
            broadcastChanges();
        });
    }

    /**
     * Only IllegalArgumentException and ArithmeticException are caught; any other exception
     * escapes. The no-profit message shows in dark red and everything else in red, with a fallback
     * text when the message is null, followed by the error sound.
     */
    private static void attempt(ServerPlayer player, Runnable action) {
        try { action.run(); }
        catch (IllegalArgumentException | ArithmeticException exception) {
            ChatFormatting color = exception.getMessage() != null
                    && exception.getMessage().startsWith("This vending machine has not made") ? ChatFormatting.DARK_RED : ChatFormatting.RED;
            player.sendSystemMessage(Component.literal(exception.getMessage() != null ? exception.getMessage() : "Could not complete that action.").withStyle(color));
            ModContent.play(player.level(), player.blockPosition(), "error");
        }
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()
                || (kind.shop() || kind.vending()) && !canManage(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(); ItemStack original = stack.copy();
        // Machine slots move into the player inventory, filling from the end; player slots move
        // into the machine slots. On ATM pages with no machine slots the range 0 to 0 is empty, so
        // nothing moves and EMPTY is returned.
        if (index < machineSlots ? !moveItemStackTo(stack, machineSlots, slots.size(), true) : !moveItemStackTo(stack, 0, machineSlots, false)) return ItemStack.EMPTY;
        // The copy from before the move is returned, as the vanilla shift-click handling expects.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); return original;
    }
}
