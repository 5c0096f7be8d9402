// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu slot over an item handler that hands out copies; every change is written back with setStackInSlot. */
public class ItemHandlerCopySlot extends Slot {
    private static final Container EMPTY_INVENTORY = new SimpleContainer(0);
    private final IItemHandlerModifiable itemHandler;

    public ItemHandlerCopySlot(IItemHandlerModifiable itemHandler, int index, int xPosition, int yPosition) {
        super(EMPTY_INVENTORY, index, xPosition, yPosition);
        this.itemHandler = itemHandler;
    }

    @Override public boolean mayPlace(ItemStack stack) { return !stack.isEmpty() && itemHandler.isItemValid(getContainerSlot(), stack); }
    @Override public ItemStack getItem() { return itemHandler.getStackInSlot(getContainerSlot()); }

    @Override public void set(ItemStack stack) {
        itemHandler.setStackInSlot(getContainerSlot(), stack);
        setChanged();
    }

    @Override public int getMaxStackSize() { return itemHandler.getSlotLimit(getContainerSlot()); }
    @Override public int getMaxStackSize(ItemStack stack) { return Math.min(stack.getMaxStackSize(), getMaxStackSize()); }
    @Override public boolean mayPickup(Player player) { return !itemHandler.extractItem(getContainerSlot(), 1, true).isEmpty(); }

    @Override public ItemStack remove(int amount) {
        ItemStack stack = getItem();
        ItemStack removed = stack.split(amount);
        set(stack);
        return removed;
    }
}
