// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** An item handler whose slots live in an ItemContainerContents component of a stack (the stand-in takes the stack itself). */
public class ComponentItemHandler implements IItemHandlerModifiable {
    protected final ItemStack parent;
    protected final DataComponentType<ItemContainerContents> component;
    protected final int size;

    public ComponentItemHandler(ItemStack parent, DataComponentType<ItemContainerContents> component, int size) {
        this.parent = parent;
        this.component = component;
        this.size = size;
    }

    @Override public int getSlots() { return size; }

    @Override public ItemStack getStackInSlot(int slot) { return getStackFromContents(getContents(), slot); }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        validateSlotIndex(slot);
        if (!isItemValid(slot, stack)) throw new RuntimeException("Invalid stack " + stack + " for slot " + slot + ")");
        ItemContainerContents contents = getContents();
        if (!ItemStack.matches(stack, getStackFromContents(contents, slot))) updateContents(contents, stack, slot);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        validateSlotIndex(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!isItemValid(slot, stack)) return stack;
        ItemContainerContents contents = getContents();
        ItemStack existing = getStackFromContents(contents, slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        int inserted = Math.min(limit, stack.getCount());
        if (!simulate) updateContents(contents, stack.copyWithCount(existing.getCount() + inserted), slot);
        return stack.copyWithCount(stack.getCount() - inserted);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        validateSlotIndex(slot);
        if (amount == 0) return ItemStack.EMPTY;
        ItemContainerContents contents = getContents();
        ItemStack existing = getStackFromContents(contents, slot);
        if (existing.isEmpty()) return ItemStack.EMPTY;
        int extracted = Math.min(Math.min(amount, existing.getMaxStackSize()), existing.getCount());
        if (!simulate) updateContents(contents, existing.copyWithCount(existing.getCount() - extracted), slot);
        return existing.copyWithCount(extracted);
    }

    @Override public int getSlotLimit(int slot) { return Item.ABSOLUTE_MAX_STACK_SIZE; }

    @Override public boolean isItemValid(int slot, ItemStack stack) { return stack.getItem().canFitInsideContainerItems(); }

    protected void onContentsChanged(int slot, ItemStack oldStack, ItemStack newStack) {}

    protected ItemContainerContents getContents() { return parent.getOrDefault(component, ItemContainerContents.EMPTY); }

    protected ItemStack getStackFromContents(ItemContainerContents contents, int slot) {
        validateSlotIndex(slot);
        return contents.getSlots() <= slot ? ItemStack.EMPTY : contents.getStackInSlot(slot);
    }

    protected void updateContents(ItemContainerContents contents, ItemStack stack, int slot) {
        validateSlotIndex(slot);
        NonNullList<ItemStack> items = NonNullList.withSize(Math.max(contents.getSlots(), getSlots()), ItemStack.EMPTY);
        contents.copyInto(items);
        ItemStack old = items.get(slot);
        items.set(slot, stack);
        parent.set(component, ItemContainerContents.fromItems(items));
        onContentsChanged(slot, old, stack);
    }

    protected final void validateSlotIndex(int slot) {
        if (slot < 0 || slot >= getSlots()) throw new RuntimeException("Slot " + slot + " not in valid range - [0," + getSlots() + ")");
    }
}
