// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.neoforge.common;

import java.util.Optional;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

public class BasicItemListing implements VillagerTrades.ItemListing {
    protected final ItemStack price;
    protected final ItemStack price2;
    protected final ItemStack forsale;
    protected final int maxTrades;
    protected final int xp;
    protected final float priceMult;

    public BasicItemListing(ItemStack price, ItemStack price2, ItemStack forsale, int maxTrades, int xp, float priceMult) {
        this.price = price; this.price2 = price2; this.forsale = forsale;
        this.maxTrades = maxTrades; this.xp = xp; this.priceMult = priceMult;
    }

    public BasicItemListing(ItemStack price, ItemStack forsale, int maxTrades, int xp, float priceMult) {
        this(price, ItemStack.EMPTY, forsale, maxTrades, xp, priceMult);
    }

    @Override public MerchantOffer getOffer(Entity trader, RandomSource random) {
        Optional<ItemCost> second = price2.isEmpty() ? Optional.empty() : Optional.of(new ItemCost(price2.getItem(), price2.getCount()));
        return new MerchantOffer(new ItemCost(price.getItem(), price.getCount()), second, forsale.copy(), maxTrades, xp, priceMult);
    }
}
