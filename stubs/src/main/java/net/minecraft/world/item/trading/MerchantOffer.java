// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int uses;

    /**
     * Uses always start at zero in this stub, while the game's constructors can also take a
     * starting use count and demand.
     */
    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA; this.costB = costB; this.result = result;
        this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() { return baseCostA; }
    public Optional<ItemCost> getItemCostB() { return costB; }
    public ItemStack getResult() { return result; }
    public int getMaxUses() { return maxUses; }
    public int getXp() { return xp; }
    public float getPriceMultiplier() { return priceMultiplier; }

    // Stand-in without demand and special prices: the costs are the base costs.
    public ItemStack getCostA() { return baseCostA.itemStack(); }
    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }
    public void increaseUses() { uses++; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public ItemStack assemble() { return result.copy(); }

    public boolean satisfiedBy(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!baseCostA.test(playerOfferA) || playerOfferA.getCount() < baseCostA.count()) return false;
        return costB.isEmpty() ? playerOfferB.isEmpty() : costB.get().test(playerOfferB) && playerOfferB.getCount() >= costB.get().count();
    }

    /** Takes the costs from the payment stacks when they pay for this offer. */
    public boolean take(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!satisfiedBy(playerOfferA, playerOfferB)) return false;
        playerOfferA.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) playerOfferB.shrink(getCostB().getCount());
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, costB, result.copy(), maxUses, xp, priceMultiplier);
        copy.uses = uses;
        return copy;
    }
}
