// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.items.wrapper;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** The slots a WorldlyContainer exposes to one face, as an item handler. */
public class SidedInvWrapper implements IItemHandlerModifiable {
    protected final WorldlyContainer inv;
    @Nullable protected final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
    }

    public static int getSlot(WorldlyContainer inv, int slot, @Nullable Direction side) {
        int[] slots = inv.getSlotsForFace(side);
        return slot >= 0 && slot < slots.length ? slots[slot] : -1;
    }

    @Override public int getSlots() { return inv.getSlotsForFace(side).length; }

    @Override public ItemStack getStackInSlot(int slot) {
        int index = getSlot(inv, slot, side);
        return index == -1 ? ItemStack.EMPTY : inv.getItem(index);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        int index = getSlot(inv, slot, side);
        if (index == -1 || !inv.canPlaceItemThroughFace(index, stack, side) || !inv.canPlaceItem(index, stack)) return stack;
        ItemStack existing = inv.getItem(index);
        int limit = Math.min(stack.getMaxStackSize(), getSlotLimit(slot));
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        int inserted = Math.min(limit, stack.getCount());
        if (!simulate) setInventorySlotContents(index, stack.copyWithCount(existing.getCount() + inserted));
        return stack.copyWithCount(stack.getCount() - inserted);
    }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        int index = getSlot(inv, slot, side);
        if (index != -1) setInventorySlotContents(index, stack);
    }

    private void setInventorySlotContents(int index, ItemStack stack) {
        inv.setChanged();
        inv.setItem(index, stack);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.EMPTY;
        int index = getSlot(inv, slot, side);
        if (index == -1) return ItemStack.EMPTY;
        ItemStack existing = inv.getItem(index);
        if (existing.isEmpty() || !inv.canTakeItemThroughFace(index, existing, side)) return ItemStack.EMPTY;
        if (simulate) return existing.copyWithCount(Math.min(amount, existing.getCount()));
        ItemStack removed = inv.removeItem(index, Math.min(amount, existing.getCount()));
        inv.setChanged();
        return removed;
    }

    @Override public int getSlotLimit(int slot) { return inv.getMaxStackSize(); }

    @Override public boolean isItemValid(int slot, ItemStack stack) {
        int index = getSlot(inv, slot, side);
        // A slot index that maps to no container slot (getSlot gives -1) counts as valid here.
        // NeoForge's SidedInvWrapper returns false for it.
        return index == -1 || inv.canPlaceItem(index, stack);
    }
}
