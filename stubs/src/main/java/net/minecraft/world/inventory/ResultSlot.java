// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    @Override public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    @Override protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    @Override protected void onSwapCraft(int numItemsCrafted) { removeCount += numItemsCrafted; }

    /**
     * Minecraft also fires crafted-by callbacks and awards used recipes here; this stub only
     * resets the count.
     */
    @Override protected void checkTakeAchievements(ItemStack stack) { removeCount = 0; }

    /** Takes the crafted result: one of each ingredient in the grid is used up. */
    @Override public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        // Unlike Minecraft, no recipe remainders are returned.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) if (!craftSlots.getItem(i).isEmpty()) craftSlots.removeItem(i, 1);
        super.onTake(player, stack);
    }
}
