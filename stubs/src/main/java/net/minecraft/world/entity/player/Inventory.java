// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("container.inventory"); }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public static int getSelectionSize() { return SELECTION_SIZE; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin) && destination.isStackable()
                && destination.getCount() < getMaxStackSize(destination);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }

    /** Adds as much of the stack as fits (into the given slot, or anywhere for -1); true when any of it was taken. */
    public boolean add(int slot, ItemStack stack) {
        // Damaged stacks merge like any other here; the game moves a damaged stack whole into a
        // free slot or the given one.
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        int remaining;
        do {
            remaining = stack.getCount();
            stack.setCount(slot == NOT_FOUND_INDEX ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < remaining);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    /**
     * No pop time is set on the grown stack, as the game does.
     */
    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack target = getItem(slot);
        if (target.isEmpty()) {
            target = stack.copyWithCount(0);
            setItem(slot, target);
        }
        int moved = Math.min(count, getMaxStackSize(target) - target.getCount());
        if (moved <= 0) return count;
        target.grow(moved);
        return count - moved;
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    /**
     * sendPacket is ignored; the game sends each changed slot to a server player's client.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) {
                player.drop(stack, false);
                break;
            }
            int space = getMaxStackSize(stack) - getItem(slot).getCount();
            add(slot, stack.split(space));
        }
    }

    private NonNullList<ItemStack> compartment(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartment(index);
        return list != null && !list.get(index[0]).isEmpty() ? ContainerHelper.removeItem(list, index[0], amount) : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartment(index);
        if (list == null || list.get(index[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack stack = list.get(index[0]);
        list.set(index[0], ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartment(index);
        if (list != null) list.set(index[0], stack);
    }

    @Override public ItemStack getItem(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = compartment(index);
        return list == null ? ItemStack.EMPTY : list.get(index[0]);
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override public void setChanged() { timesChanged++; }

    @Override public boolean stillValid(Player player) { return !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0; }

    @Override public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }

    public ListTag save(ListTag list) {
        saveCompartment(list, items, 0);
        saveCompartment(list, armor, 100);
        saveCompartment(list, offhand, 150);
        return list;
    }

    private void saveCompartment(ListTag list, NonNullList<ItemStack> stacks, int firstSlot) {
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) (firstSlot + i));
            list.add(stacks.get(i).save(player.registryAccess(), entry));
        }
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), entry).orElse(ItemStack.EMPTY);
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + offhand.size()) offhand.set(slot - 150, stack);
        }
    }
}
