// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(NonNullList.create());
    private static final int MAX_SIZE = 256;
    private final NonNullList<ItemStack> items;

    private ItemContainerContents(NonNullList<ItemStack> items) {
        if (items.size() > MAX_SIZE) throw new IllegalArgumentException("Got " + items.size() + " items, but maximum is " + MAX_SIZE);
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size() - 1;
        while (last >= 0 && items.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        NonNullList<ItemStack> copy = NonNullList.withSize(last + 1, ItemStack.EMPTY);
        for (int i = 0; i <= last; i++) copy.set(i, items.get(i).copy());
        return new ItemContainerContents(copy);
    }

    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy); }
    /** NeoForge: number of stored slots. */
    public int getSlots() { return items.size(); }
    /** NeoForge: a copy of the stack in a slot. */
    public ItemStack getStackInSlot(int slot) { return items.get(slot).copy(); }

    /** NBT form as the game saves it: a list of {slot, item}. */
    public static Tag save(ItemContainerContents contents, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < contents.items.size(); i++) {
            ItemStack stack = contents.items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", stack.save(registries));
            list.add(entry);
        }
        return list;
    }

    public static ItemContainerContents load(ListTag list, HolderLookup.Provider registries) {
        int size = 0;
        for (int i = 0; i < list.size(); i++) size = Math.max(size, list.getCompound(i).getInt("slot") + 1);
        NonNullList<ItemStack> items = NonNullList.withSize(Math.min(size, MAX_SIZE), ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("slot");
            // Slots outside the list are skipped silently here, while the game's codec accepts
            // only slots 0 to 255 and reports an error for others.
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.parseOptional(registries, entry.getCompound("item")));
        }
        return fromItems(items);
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), contents.items.get(i))) return false;
        return true;
    }

    @Override public int hashCode() {
        int hash = 0;
        for (ItemStack stack : items) hash = 31 * hash + ItemStack.hashItemAndComponents(stack) + stack.getCount();
        return hash;
    }
}
