/*
 * Moves money between cash note items in a player's inventory and their ledger account, and also
 * pays for purchases in cash and hands out cash. ATM deposits and withdrawals are journaled in
 * CashTransactionStore under a reference with a fingerprint, and are prepared and saved before
 * anything changes. The execute methods then record two phases, physical (inventory) and money
 * (ledger), so that a repeated call or recover can resume an interrupted transaction. A per-player
 * marker in persistent data records that the inventory change already happened, so a resume does
 * not apply it twice. Completion clears the journal entry and, last of all, the marker.
 */
package de.norvovex.kuronomics.economy;

import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.economy.data.CashTransactionStore;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.registry.ModContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CashService {
    /**
     * Compound in the player's persistent data, mapping reference strings to true for inventory
     * changes already made. It is stored with the player rather than with the journal.
     */
    private static final String PLAYER_MARKERS = "kuronomicsCashTransactions";

    private CashService() {}

    /**
     * Holds the live inventory stack, so shrinking it changes the inventory directly.
     */
    private record Note(int slot, ItemStack stack) {}
    /**
     * Records how many items to take from the stack in a slot when paying.
     */
    private record Removal(int slot, ItemStack stack, int amount) {}

    /**
     * Returns the total cash in cents: value × 100 × count summed over every slot, with non-cash
     * items adding 0. Two $50 notes and three $10 notes give 13000.
     */
    public static long available(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        long cents = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            cents = Math.addExact(cents, ModContent.cashValue(stack) * 100L * stack.getCount());
        }
        return cents;
    }

    /**
     * A fresh random reference means the call never matches an earlier journal entry.
     */
    public static void deposit(ServerPlayer player, int denomination) {
        deposit(player, denomination, UUID.randomUUID());
    }

    public static void deposit(ServerPlayer player, int denomination, UUID reference) {
        // Denomination 0 means all cash notes, and a positive value means a single note of that
        // value. Negative values are rejected.
        if (denomination < 0) throw new IllegalArgumentException("Invalid cash denomination.");
        // Ties the reference to player, type and denomination, so reusing a reference with
        // different values throws in requireFingerprint.
        String fingerprint = fingerprint(player.getUUID(), CashTransactionStore.Type.DEPOSIT, denomination);
        CashTransactionStore journal = CashTransactionStore.get(player.server);
        // Replaying a finished deposit with the same values only removes any leftover marker.
        if (completed(journal, reference, fingerprint)) { clearMarker(player, reference); return; }
        CashTransactionStore.Transaction pending = journal.pending(reference);
        // A pending entry under this reference is resumed instead of being prepared again.
        if (pending != null) { requireFingerprint(pending.fingerprint(), fingerprint); executeDeposit(player, pending); return; }

        EconomyLedger ledger = EconomyLedger.get(player.server);
        EconomyService economy = new EconomyService(ledger);
        // executeDeposit skips the ledger credit when the reference is already processed, so a
        // reference taken by another operation would remove cash without crediting it.
        if (economy.isTransactionProcessed(reference)) throw new IllegalArgumentException("Transaction reference was already used by another operation.");
        economy.requireActive(player.getUUID());
        // The amount is fixed here and stored in the journal. executeDeposit selects again and
        // requires the same total.
        var selection = select(player.getInventory(), denomination);
        long amount = selection.amount();
        // No matching notes gives an amount of 0, which is rejected.
        if (amount <= 0L) throw new IllegalArgumentException("Choose some cash to deposit.");
        pending = new CashTransactionStore.Transaction(reference, fingerprint, player.getUUID(), CashTransactionStore.Type.DEPOSIT, denomination, amount, false, false);
        journal.prepare(pending);
        // The journal entry is persisted before the inventory or ledger changes, so an
        // interruption leaves a pending record that can be resumed.
        saveData(player);
        executeDeposit(player, pending);
    }

    public static void withdraw(ServerPlayer player, long dollars) {
        withdraw(player, dollars, UUID.randomUUID());
    }

    public static void withdraw(ServerPlayer player, long dollars, UUID reference) {
        // multiplyExact throws ArithmeticException on overflow. The check below rejects zero and
        // negatives, so for example 250 dollars becomes 25000 cents.
        long cents = Math.multiplyExact(dollars, 100);
        if (cents <= 0L) throw new IllegalArgumentException("Choose an amount to withdraw.");
        if (dollars > 100000L) throw new IllegalArgumentException("Maximum withdrawal is $100,000");
        // For withdrawals the fingerprint value is the cents, not a denomination.
        String fingerprint = fingerprint(player.getUUID(), CashTransactionStore.Type.WITHDRAWAL, cents);
        CashTransactionStore journal = CashTransactionStore.get(player.server);
        if (completed(journal, reference, fingerprint)) { clearMarker(player, reference); return; }
        CashTransactionStore.Transaction pending = journal.pending(reference);
        if (pending != null) { requireFingerprint(pending.fingerprint(), fingerprint); executeWithdrawal(player, pending); return; }

        EconomyService economy = new EconomyService(EconomyLedger.get(player.server));
        if (economy.isTransactionProcessed(reference)) throw new IllegalArgumentException("Transaction reference was already used by another operation.");
        economy.requireActive(player.getUUID());
        // This is an early check against the available balance. The ledger withdrawal inside
        // executeWithdrawal can still throw.
        if (economy.getAvailableBalance(player.getUUID()) < cents) throw new IllegalArgumentException("Your current balance is insufficient.");
        List<ItemStack> cash = cashOutputs(cents);
        // Simulates whether the notes fit before anything is journaled. No cash is removed, so the
        // check passes an empty removal list and no purchased item.
        if (!canReceive(player.getInventory(), List.of(), cash, ItemStack.EMPTY)) throw new IllegalArgumentException("Not enough inventory space!");
        // Withdrawals always store denomination 0, and both phase flags start false.
        pending = new CashTransactionStore.Transaction(reference, fingerprint, player.getUUID(), CashTransactionStore.Type.WITHDRAWAL, 0, cents, false, false);
        journal.prepare(pending);
        saveData(player);
        executeWithdrawal(player, pending);
    }

    /**
     * Resumes every pending ATM transaction of this player according to its type. A failure is
     * logged and the entry stays pending, so the other transactions are still attempted.
     */
    public static void recover(ServerPlayer player) {
        CashTransactionStore journal = CashTransactionStore.get(player.server);
        for (CashTransactionStore.Transaction pending : journal.pendingFor(player.getUUID())) {
            try {
                if (pending.type() == CashTransactionStore.Type.DEPOSIT) executeDeposit(player, pending);
                else executeWithdrawal(player, pending);
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("ATM transaction {} recovery is pending", pending.reference(), error);
            }
        }
    }

    private static void executeDeposit(ServerPlayer player, CashTransactionStore.Transaction original) {
        CashTransactionStore journal = CashTransactionStore.get(player.server);
        // Re-reads the current journal entry because the passed object may carry outdated phase
        // flags. requireNonNull fails if the entry is no longer pending.
        CashTransactionStore.Transaction pending = Objects.requireNonNull(journal.pending(original.reference()));
        if (!pending.player().equals(player.getUUID()) || pending.type() != CashTransactionStore.Type.DEPOSIT) throw new IllegalArgumentException("ATM transaction belongs to another player.");
        if (!pending.physicalApplied()) {
            // A marker means the notes were already removed but the journal was not updated, so
            // removing them again would take cash twice.
            if (!hasMarker(player, pending.reference())) {
                var selection = select(player.getInventory(), pending.denomination());
                // Throws if the player moved or spent the selected cash since preparation. The
                // entry then stays pending.
                if (selection.amount() != pending.amount()) throw new IllegalStateException("The cash selected for this pending deposit has changed.");
                // Denomination 0 empties each selected stack, and a single denomination takes one
                // note from its one selected stack.
                for (Note note : selection.notes()) { if (pending.denomination() == 0) note.stack().setCount(0); else note.stack().shrink(1); }
                player.getInventory().setChanged(); mark(player, pending.reference()); player.inventoryMenu.sendAllDataToRemote();
            }
            // The player is saved with the removal and its marker before the journal records the
            // physical phase. If the journal update is lost, the saved marker still prevents a
            // second removal.
            savePlayer(player); pending = pending.progress(true, pending.moneyApplied()); journal.update(pending);
        }
        if (!pending.moneyApplied()) {
            EconomyService economy = new EconomyService(EconomyLedger.get(player.server));
            // The credit is skipped when the ledger already holds this reference, that is, when an
            // earlier attempt credited the money but the phase was not recorded.
            if (!economy.isTransactionProcessed(pending.reference())) economy.deposit(player.getUUID(), pending.amount(), pending.reference(), "cash deposit");
            pending = pending.progress(true, true); journal.update(pending);
        }
        EconomyService economy = new EconomyService(EconomyLedger.get(player.server));
        new MailboxService(player.server).deposit(player.getUUID(), pending.amount(), economy.getBalance(player.getUUID()), pending.reference(), "ATM cash deposit");
        // The journal entry is completed and saved before the marker is removed, so the marker
        // lasts as long as the transaction is pending.
        journal.complete(pending.reference()); saveData(player); clearMarker(player, pending.reference());
        player.playNotifySound(ModContent.sound("atm_print"), SoundSource.BLOCKS, 0.25f, 1f);
    }

    /**
     * Runs in the opposite order to a deposit. The ledger is debited and saved before notes are
     * handed out, so cash never appears without the recorded debit.
     */
    private static void executeWithdrawal(ServerPlayer player, CashTransactionStore.Transaction original) {
        CashTransactionStore journal = CashTransactionStore.get(player.server);
        CashTransactionStore.Transaction pending = Objects.requireNonNull(journal.pending(original.reference()));
        if (!pending.player().equals(player.getUUID()) || pending.type() != CashTransactionStore.Type.WITHDRAWAL) throw new IllegalArgumentException("ATM transaction belongs to another player.");
        EconomyService economy = new EconomyService(EconomyLedger.get(player.server));
        if (!pending.moneyApplied()) {
            if (!economy.isTransactionProcessed(pending.reference())) economy.withdraw(player.getUUID(), pending.amount(), pending.reference(), "cash withdrawal");
            pending = pending.progress(pending.physicalApplied(), true); journal.update(pending); saveData(player);
        }
        if (!pending.physicalApplied()) {
            if (!hasMarker(player, pending.reference())) {
                List<ItemStack> cash = cashOutputs(pending.amount());
                // With a full inventory this throws, and the entry stays pending with the debit
                // already recorded until a later attempt finds room.
                if (!canReceive(player.getInventory(), List.of(), cash, ItemStack.EMPTY)) throw new IllegalStateException("Not enough inventory space to recover the pending withdrawal.");
                deliver(player, cash); mark(player, pending.reference()); player.inventoryMenu.sendAllDataToRemote();
            }
            // As with deposits, the player (inventory and marker) is saved before the journal
            // marks the physical phase done.
            savePlayer(player); pending = pending.progress(true, true); journal.update(pending);
        }
        // The mailbox notice carries the balance after the debit.
        new MailboxService(player.server).withdrawal(player.getUUID(), pending.amount(), economy.getBalance(player.getUUID()), pending.reference(), "ATM cash withdrawal");
        journal.complete(pending.reference()); saveData(player); clearMarker(player, pending.reference());
        player.playNotifySound(ModContent.sound("atm_print"), SoundSource.BLOCKS, 0.25f, 1f);
    }

    /**
     * The chosen notes and their total in cents.
     */
    private record Selection(List<Note> notes, long amount) {}

    /**
     * Denomination 0 selects every cash stack at full count. Any other value selects only the
     * first stack of exactly that value and counts one note. For example, 3×$10 and 2×$50 give
     * 13000 with denomination 0, and 5000 with denomination 50.
     */
    private static Selection select(Inventory inventory, int denomination) {
        List<Note> selected = new ArrayList<>();
        long amount = 0L;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i); int value = ModContent.cashValue(stack);
            if (value > 0 && (denomination == 0 || denomination == value)) {
                selected.add(new Note(i, stack)); amount = Math.addExact(amount, value * 100L * (denomination == 0 ? stack.getCount() : 1));
                if (denomination != 0) break;
            }
        }
        // The list is immutable but its stacks stay live, which executeDeposit relies on to shrink
        // them.
        return new Selection(List.copyOf(selected), amount);
    }

    private static String fingerprint(UUID player, CashTransactionStore.Type type, long value) { return type + "|" + player + "|" + value; }
    private static void requireFingerprint(String actual, String expected) { if (!actual.equals(expected)) throw new IllegalArgumentException("ATM transaction reference was already used for different values."); }

    /**
     * Returns true for a completed entry with matching values, throws for a completed entry with
     * different values, and returns false when there is no completed entry.
     */
    private static boolean completed(CashTransactionStore journal, UUID reference, String fingerprint) {
        CashTransactionStore.Completed completed = journal.completed(reference);
        if (completed == null) return false;
        requireFingerprint(completed.fingerprint(), fingerprint);
        return true;
    }

    private static boolean hasMarker(ServerPlayer player, UUID reference) {
        return player.getPersistentData().getCompound(PLAYER_MARKERS).getBoolean(reference.toString());
    }

    private static void mark(ServerPlayer player, UUID reference) {
        // The compound is put back because getCompound may hand back a detached empty tag when the
        // key is missing.
        CompoundTag markers = player.getPersistentData().getCompound(PLAYER_MARKERS);
        markers.putBoolean(reference.toString(), true);
        player.getPersistentData().put(PLAYER_MARKERS, markers);
    }

    private static void clearMarker(ServerPlayer player, UUID reference) {
        // Waits on FinancialWriter before touching the marker.
        FinancialWriter.await(player.server);
        CompoundTag markers = player.getPersistentData().getCompound(PLAYER_MARKERS);
        if (!markers.contains(reference.toString())) return;
        markers.remove(reference.toString());
        // The whole compound is dropped once no markers remain.
        if (markers.isEmpty()) player.getPersistentData().remove(PLAYER_MARKERS);
        else player.getPersistentData().put(PLAYER_MARKERS, markers);
    }

    private static void saveData(ServerPlayer player) { FinancialPersistence.save(player.server); }
    private static void savePlayer(ServerPlayer player) { PlayerPersistence.save(player); }

    /**
     * Takes cash for a whole-dollar price and gives change. Nothing is modified until the space
     * check passes, so any failure leaves the inventory as it was. purchased is used only for that
     * check and is not placed here.
     */
    public static void pay(ServerPlayer player, long cents, ItemStack purchased) {
        if (cents <= 0L) throw new IllegalArgumentException("This item does not have a valid price.");
        if (cents % 100L != 0L) throw new IllegalArgumentException("Cash purchases require a whole-dollar price");
        Inventory inventory = player.getInventory();
        Map<Integer, List<Note>> notes = new HashMap<>();
        long available = 0L;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            int value = ModContent.cashValue(stack);
            if (value == 0) continue;
            notes.computeIfAbsent(value, unused -> new ArrayList<>()).add(new Note(i, stack));
            available = Math.addExact(available, value * 100L * stack.getCount());
        }
        if (available < cents) throw new IllegalArgumentException("Not enough cash");

        List<Removal> removed = new ArrayList<>();
        long remaining = cents;
        // Denominations are consumed in the iteration order of ModContent.CASH's keys.
        for (int denomination : ModContent.CASH.keySet()) {
            for (Note note : notes.getOrDefault(denomination, List.of())) {
                if (remaining <= 0L) break;
                long noteValue = denomination * 100L;
                // Ceiling division takes just enough notes from this stack. For a $120 price
                // (12000 cents) and a stack of 3×$50, it takes min(3, ceil(12000/5000)) = 3,
                // leaving remaining at -3000.
                int needed = (int) Math.min(note.stack().getCount(), (remaining + noteValue - 1L) / noteValue);
                removed.add(new Removal(note.slot(), note.stack(), needed));
                remaining -= needed * noteValue;
            }
        }
        // A negative remainder is overpayment returned as change. -3000 becomes cashOutputs(3000),
        // which is one stack of 3×$10.
        List<ItemStack> change = remaining < 0L ? cashOutputs(-remaining) : List.of();
        // Simulates the removals, then the change, then the purchased item on copies of the slots.
        if (!canReceive(inventory, removed, change, purchased))
            throw new IllegalArgumentException("Not enough inventory space!");
        for (Removal removal : removed) removal.stack().shrink(removal.amount());
        deliver(player, change);
        inventory.setChanged();
    }

    public static void give(ServerPlayer player, long cents) {
        // cashOutputs rejects negative or non-whole-dollar amounts. No space check is made here.
        deliver(player, cashOutputs(cents));
    }

    /**
     * Splits whole dollars greedily from the largest note down, in stacks of at most 64. $1,234
     * gives 2×$500, 2×$100, 3×$10 and 4×$1, and $100,000 gives $500 stacks of 64, 64, 64 and 8.
     */
    private static List<ItemStack> cashOutputs(long cents) {
        if (cents < 0L || cents % 100L != 0L) throw new IllegalArgumentException("Invalid cash amount");
        long dollars = cents / 100L;
        List<ItemStack> result = new ArrayList<>();
        for (int denomination : new int[]{500,100,50,10,5,1}) {
            while (dollars >= denomination) {
                int count = (int) Math.min(64L, dollars / denomination);
                dollars -= (long) count * denomination;
                result.add(new ItemStack(ModContent.CASH.get(denomination).get(), count));
            }
        }
        return result;
    }

    private static void deliver(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) player.getInventory().placeItemBackInInventory(stack);
    }

    private static boolean canReceive(Inventory inventory, List<Removal> removed, List<ItemStack> cash, ItemStack purchased) {
        // Copies every slot so the simulation never touches the real inventory.
        ItemStack[] free = new ItemStack[inventory.getContainerSize()];
        for (int i = 0; i < free.length; i++) free[i] = inventory.getItem(i).copy();
        for (Removal removal : removed) free[removal.slot()].shrink(removal.amount());
        for (ItemStack stack : cash) if (!simulateInsert(inventory, free, stack)) return false;
        // An empty purchased stack has count 0 and always passes.
        return simulateInsert(inventory, free, purchased);
    }

    /**
     * Follows a fixed search order: the stack in the selected slot, then slot 40, then the first
     * stackable match in the main items, then the first empty main slot. Each pass fills as much
     * as fits and repeats until the incoming count is placed or no slot is left.
     */
    private static boolean simulateInsert(Inventory inventory, ItemStack[] free, ItemStack incoming) {
        int remaining = incoming.getCount();
        while (remaining > 0) {
            int slot = mergeSlot(inventory, free, inventory.selected, incoming);
            if (slot < 0) slot = mergeSlot(inventory, free, 40, incoming);
            if (slot < 0) for (int i = 0; i < inventory.items.size(); i++) { slot = mergeSlot(inventory, free, i, incoming); if (slot >= 0) break; }
            if (slot < 0) for (int i = 0; i < inventory.items.size(); i++) if (free[i].isEmpty()) { slot = i; break; }
            if (slot < 0) return false;
            // The room left is measured against the incoming item's max stack size. A slot with no
            // room ends the simulation as failed rather than trying other slots.
            int delta = Math.min(remaining, incoming.getMaxStackSize() - free[slot].getCount());
            if (delta <= 0) return false;
            if (free[slot].isEmpty()) free[slot] = incoming.copyWithCount(delta); else free[slot].grow(delta);
            remaining -= delta;
        }
        return true;
    }

    /**
     * Returns the slot when its copy holds the same item and components, is stackable and is below
     * the inventory's stack limit for it. Otherwise returns -1.
     */
    private static int mergeSlot(Inventory inventory, ItemStack[] free, int slot, ItemStack incoming) {
        ItemStack existing = free[slot];
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, incoming) && existing.isStackable() && existing.getCount() < inventory.getMaxStackSize(existing) ? slot : -1;
    }
}
