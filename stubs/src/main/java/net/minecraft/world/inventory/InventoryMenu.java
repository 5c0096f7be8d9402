// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: crafting result 0, grid 1-4, armor 5-8, main 9-35, hotbar 36-44, offhand 45. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;
    public final boolean active;
    /**
     * Changes to this 2x2 grid never fill the result slot here, because slotsChanged is not
     * overridden. The game recomputes the crafting result on each grid change.
     */
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++) for (int column = 0; column < 2; column++)
            addSlot(new Slot(craftSlots, column + row * 2, 98 + column * 18, 18 + row * 18));
        // Plain slots here take any item in the armor row. The game uses armor slots that accept
        // only items worn there, and its quickMoveStack sends armor and shields to those slots,
        // which this quickMoveStack does not.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide) clearContainer(player, craftSlots);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        if (index == RESULT_SLOT) moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, true);
        else if (index < ARMOR_SLOT_END) moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        else if (index < INV_SLOT_END) moved = moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false);
        else if (index < USE_ROW_SLOT_END) moved = moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false);
        else moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        if (!moved) return ItemStack.EMPTY;
        if (index == RESULT_SLOT) slot.onQuickCraft(stack, original);
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, original);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

}
