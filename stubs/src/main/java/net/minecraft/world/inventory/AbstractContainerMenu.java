// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    @Nullable private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public int getStateId() { return stateId; }
    public int incrementStateId() { stateId = stateId + 1 & 32767; return stateId; }

    /** Copies every slot and the carried stack as the client's state and sends them all. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = getCarried().copy();
        // An empty data array is always sent, since this stub has no data slots. The game sends
        // the values of the menu's tracked data slots here.
        if (synchronizer != null) synchronizer.sendInitialData(this, remoteSlots, remoteCarried, new int[0]);
    }

    /** On the client: the server's contents of every slot and the carried stack. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    /** On the client: the server's contents of one slot. */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    /** Sends the slots that changed since the last call (run every server tick for open menus). */
    public void broadcastChanges() {
        // Unlike the game, no container listeners are told when a slot differs from lastSlots, and
        // no data slot changes are sent.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), stack)) lastSlots.set(i, stack.copy());
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
            }
        }
        if (!ItemStack.matches(getCarried(), remoteCarried)) {
            remoteCarried = getCarried().copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
    }

    public boolean clickMenuButton(Player player, int id) { return false; }

    public void clicked(int slotId, int button, ClickType clickType, Player player) { doClick(slotId, button, clickType, player); }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        switch (clickType) {
            case PICKUP, QUICK_MOVE -> {
                if (button != 0 && button != 1) return;
                ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (getCarried().isEmpty()) return;
                    if (action == ClickAction.PRIMARY) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                    return;
                }
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (clickType == ClickType.QUICK_MOVE) {
                    if (!slot.mayPickup(player)) return;
                    ItemStack moved = quickMoveStack(player, slotId);
                    while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
                    return;
                }
                pickup(slot, action, player);
            }
            case SWAP -> {
                if (slotId < 0 || !(button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) return;
                Slot slot = slots.get(slotId);
                ItemStack held = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (held.isEmpty() && inSlot.isEmpty()) return;
                if (held.isEmpty()) {
                    if (!slot.mayPickup(player)) return;
                    inventory.setItem(button, inSlot);
                    slot.onSwapCraft(inSlot.getCount());
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, inSlot);
                } else if (inSlot.isEmpty()) {
                    if (!slot.mayPlace(held)) return;
                    int max = slot.getMaxStackSize(held);
                    if (held.getCount() > max) slot.setByPlayer(held.split(max));
                    else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(held);
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
                    int max = slot.getMaxStackSize(held);
                    if (held.getCount() > max) {
                        slot.setByPlayer(held.split(max));
                        slot.onTake(player, inSlot);
                        if (!inventory.add(inSlot)) player.drop(inSlot, true);
                    } else {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(held);
                        slot.onTake(player, inSlot);
                    }
                }
            }
            case CLONE -> {
                if (!player.hasInfiniteMaterials() || !getCarried().isEmpty() || slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
            }
            case THROW -> {
                if (!getCarried().isEmpty() || slotId < 0) return;
                Slot slot = slots.get(slotId);
                int amount = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(amount, Integer.MAX_VALUE, player);
                player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0) return;
                Slot clicked = slots.get(slotId);
                ItemStack carried = getCarried();
                if (carried.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                        Slot slot = slots.get(i);
                        if (!slot.hasItem() || !canItemQuickReplace(slot, carried, true) || !slot.mayPickup(player) || !canTakeItemForPickAll(carried, slot)) continue;
                        ItemStack stack = slot.getItem();
                        if (pass == 0 && stack.getCount() == stack.getMaxStackSize()) continue;
                        ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // Drag clicks are ignored here. In the game they spread the carried stack evenly over
            // the dragged slots, put one item in each, or, in creative, a full stack.
            case QUICK_CRAFT -> {}
        }
    }

    private void pickup(Slot slot, ClickAction action, Player player) {
        // The stack rules run straight away here. The game first lets the carried item and the
        // clicked item handle the click themselves, as a bundle does, and skips these rules when
        // either of them does.
        ItemStack inSlot = slot.getItem();
        ItemStack carried = getCarried();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, action == ClickAction.PRIMARY ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                Optional<ItemStack> taken = slot.tryRemove(amount, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    setCarried(stack);
                    slot.onTake(player, stack);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    setCarried(slot.safeInsert(carried, action == ClickAction.PRIMARY ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    setCarried(inSlot);
                    slot.setByPlayer(carried);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                taken.ifPresent(stack -> {
                    carried.grow(stack.getCount());
                    slot.onTake(player, stack);
                });
            }
        }
        slot.setChanged();
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem()))
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        return empty;
    }

    public void removed(Player player) {
        if (player instanceof ServerPlayer && !getCarried().isEmpty()) {
            dropOrPlaceInInventory(player, getCarried());
            setCarried(ItemStack.EMPTY);
        }
    }

    private static void dropOrPlaceInInventory(Player player, ItemStack stack) {
        // The game also drops the stack for a server player who has disconnected, and places
        // stacks back only for server players. This stub places the stack back for any player that
        // is not removed.
        if (player.isRemoved() && player.getRemovalReason() != Entity.RemovalReason.CHANGED_DIMENSION) player.drop(stack, false);
        else player.getInventory().placeItemBackInInventory(stack);
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) dropOrPlaceInInventory(player, stack);
        }
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public void setCarried(ItemStack stack) { carried = stack; }
    public ItemStack getCarried() { return carried; }

    /** Moves the stack into the slots [start, end) (merging first, then empty slots); true when any of it moved. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int amount = Math.min(stack.getCount(), slot.getMaxStackSize(target) - target.getCount());
                if (amount <= 0) continue;
                stack.shrink(amount);
                target.grow(amount);
                slot.set(target);
                moved = true;
            }
        }
        for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            slot.setByPlayer(stack.split(amount));
            slot.setChanged();
            moved = true;
            break;
        }
        return moved;
    }
}
