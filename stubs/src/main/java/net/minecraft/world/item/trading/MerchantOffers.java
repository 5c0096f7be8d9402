// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    /** The offer the payment stacks pay for: the one at the hint when it is chosen, else the first that matches. */
    @Nullable public MerchantOffer getRecipeFor(ItemStack stackA, ItemStack stackB, int index) {
        if (index > 0 && index < size()) return get(index).satisfiedBy(stackA, stackB) ? get(index) : null;
        for (MerchantOffer offer : this) if (offer.satisfiedBy(stackA, stackB)) return offer;
        return null;
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }
}
