// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Merchant merchant;

    public MerchantResultSlot(Player player, Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.merchant = merchant;
        this.slots = slots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    /** Taking the result makes the trade: the active offer's costs leave the payment slots. */
    @Override public void onTake(Player player, ItemStack stack) {
        // Unlike Minecraft, taking a trade here awards no stat, no trader experience and no
        // crafted-by callback.
        MerchantOffer offer = slots.getActiveOffer();
        if (offer == null) return;
        ItemStack a = slots.getItem(0), b = slots.getItem(1);
        if (offer.take(a, b) || offer.take(b, a)) {
            merchant.notifyTrade(offer);
            slots.setItem(0, a);
            slots.setItem(1, b);
        }
    }
}
