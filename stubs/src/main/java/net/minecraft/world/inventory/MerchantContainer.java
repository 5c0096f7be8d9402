// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The merchant menu's slots: 0 and 1 the payment, 2 the result of the offer they pay for. */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) { this.merchant = merchant; }

    @Override public int getContainerSize() { return itemStacks.size(); }
    @Override public boolean isEmpty() { return itemStacks.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int index) { return itemStacks.get(index); }

    @Override public ItemStack removeItem(int index, int count) {
        ItemStack stack = itemStacks.get(index);
        if (index == 2 && !stack.isEmpty()) return ContainerHelper.removeItem(itemStacks, index, stack.getCount());
        ItemStack removed = ContainerHelper.removeItem(itemStacks, index, count);
        if (!removed.isEmpty() && isPaymentSlot(index)) updateSellItem();
        return removed;
    }

    private boolean isPaymentSlot(int slot) { return slot == 0 || slot == 1; }

    @Override public ItemStack removeItemNoUpdate(int index) { return ContainerHelper.takeItem(itemStacks, index); }

    @Override public void setItem(int index, ItemStack stack) {
        itemStacks.set(index, stack);
        stack.limitSize(getMaxStackSize(stack));
        if (isPaymentSlot(index)) updateSellItem();
    }

    @Override public boolean stillValid(Player player) { return merchant.getTradingPlayer() == player; }
    @Override public void setChanged() { updateSellItem(); }

    /** Puts the result of the offer the payment pays for into slot 2 (or empties it). */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack a = itemStacks.get(0).isEmpty() ? itemStacks.get(1) : itemStacks.get(0);
        ItemStack b = itemStacks.get(0).isEmpty() ? ItemStack.EMPTY : itemStacks.get(1);
        if (a.isEmpty()) {
            setItem(2, ItemStack.EMPTY);
            return;
        }
        // Minecraft also records the offer's experience as future trade XP and, once a payment is
        // present, calls merchant.notifyTradeUpdated with slot 2; this stub does neither.
        MerchantOffers offers = merchant.getOffers();
        if (offers.isEmpty()) return;
        MerchantOffer offer = offers.getRecipeFor(a, b, selectionHint);
        if (offer == null || offer.isOutOfStock()) {
            activeOffer = offer;
            offer = offers.getRecipeFor(b, a, selectionHint);
        }
        if (offer != null && !offer.isOutOfStock()) {
            activeOffer = offer;
            setItem(2, offer.assemble());
        } else setItem(2, ItemStack.EMPTY);
    }

    @Nullable public MerchantOffer getActiveOffer() { return activeOffer; }

    public void setSelectionHint(int currentRecipeIndex) {
        selectionHint = currentRecipeIndex;
        updateSellItem();
    }

    @Override public void clearContent() { itemStacks.clear(); }
}
