// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** A trade: payment slots 0 and 1, result 2, main inventory 3-29, hotbar 30-38. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Inventory playerInventory) { this(containerId, playerInventory, new ClientSideMerchant(playerInventory.player)); }

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(playerInventory.player, trader, tradeContainer, 2, 220, 37));
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(playerInventory, column + row * 9 + 9, 108 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(playerInventory, column, 108 + column * 18, 142));
    }

    public void setSelectionHint(int currentRecipeIndex) { tradeContainer.setSelectionHint(currentRecipeIndex); }

    @Override public boolean stillValid(Player player) { return trader.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index == 2) {
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
            // Minecraft also plays the trade sound here; this stub plays none.
            slot.onQuickCraft(stack, moved);
        } else if (index >= 3 && index < 30) {
            if (!moveItemStackTo(stack, 30, 39, false)) return ItemStack.EMPTY;
        } else if (index >= 30) {
            if (!moveItemStackTo(stack, 3, 30, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 3, 39, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == moved.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return moved;
    }

    /** The trader is free again; what is left in the payment slots goes back to the player. */
    @Override public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        // Minecraft drops both payment stacks on the ground when the player is dead or a
        // disconnected ServerPlayer; this stub always tries to put them back into the inventory of
        // a ServerPlayer.
        if (!trader.isClientSide() && player instanceof ServerPlayer) {
            player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(0));
            player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(1));
        }
    }

    /** The chosen offer: the payment slots are emptied into the inventory, then filled with its costs from the inventory. */
    public void tryMoveItems(int selectedMerchantRecipe) {
        if (selectedMerchantRecipe < 0 || selectedMerchantRecipe >= getOffers().size()) return;
        for (int payment = 0; payment < 2; payment++) {
            ItemStack stack = tradeContainer.getItem(payment);
            if (stack.isEmpty()) continue;
            if (!moveItemStackTo(stack, 3, 39, true)) return;
            tradeContainer.setItem(payment, stack);
        }
        if (tradeContainer.getItem(0).isEmpty() && tradeContainer.getItem(1).isEmpty()) {
            MerchantOffer offer = getOffers().get(selectedMerchantRecipe);
            moveFromInventoryToPaymentSlot(0, offer.getItemCostA());
            offer.getItemCostB().ifPresent(cost -> moveFromInventoryToPaymentSlot(1, cost));
        }
    }

    private void moveFromInventoryToPaymentSlot(int paymentSlotIndex, ItemCost payment) {
        for (int i = 3; i < 39; i++) {
            ItemStack stack = slots.get(i).getItem();
            ItemStack paid = tradeContainer.getItem(paymentSlotIndex);
            if (stack.isEmpty() || !payment.test(stack) || !paid.isEmpty() && !ItemStack.isSameItemSameComponents(stack, paid)) continue;
            int max = stack.getMaxStackSize();
            int count = Math.min(max - paid.getCount(), stack.getCount());
            ItemStack filled = stack.copyWithCount(paid.getCount() + count);
            stack.shrink(count);
            tradeContainer.setItem(paymentSlotIndex, filled);
            if (filled.getCount() >= max) break;
        }
    }

    /** On the client: the offers the server sent. */
    public void setOffers(MerchantOffers offers) { trader.overrideOffers(offers); }

    public MerchantOffers getOffers() { return trader.getOffers(); }
}
