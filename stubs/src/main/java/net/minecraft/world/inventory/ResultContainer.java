// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's ResultContainer, this stub does not implement RecipeCraftingHolder, so it
 * keeps no record of the recipe that produced its single item.
 */
public class ResultContainer implements Container {
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(1, ItemStack.EMPTY);

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return itemStacks.get(0).isEmpty(); }
    @Override public ItemStack getItem(int slot) { return itemStacks.get(0); }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.takeItem(itemStacks, 0); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(itemStacks, 0); }
    @Override public void setItem(int slot, ItemStack stack) { itemStacks.set(0, stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { itemStacks.clear(); }
}
