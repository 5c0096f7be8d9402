// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends LivingEntity implements Merchant {
    @Nullable private Player tradingPlayer;
    @Nullable protected MerchantOffers offers;

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    @Override public void setTradingPlayer(@Nullable Player player) { tradingPlayer = player; }
    @Override @Nullable public Player getTradingPlayer() { return tradingPlayer; }
    public boolean isTrading() { return tradingPlayer != null; }

    /** The offers, made from the trade listings the first time they are asked for. */
    @Override public MerchantOffers getOffers() {
        if (level().isClientSide) throw new IllegalStateException("Cannot load Villager offers on the client");
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    @Override public void overrideOffers(MerchantOffers offers) {}
    /**
     * Only counts the use, whereas the game's villager also grants trade experience and fires the
     * trade advancement trigger.
     */
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    @Override public boolean isClientSide() { return level().isClientSide; }

    // As Mob.interact.
    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    protected abstract void updateTrades();

    /** Adds offers from up to maxNumbers of the listings, chosen at random. */
    protected void addOffersFromItemListings(MerchantOffers givenMerchantOffers, VillagerTrades.ItemListing[] newTrades, int maxNumbers) {
        List<VillagerTrades.ItemListing> listings = new ArrayList<>(List.of(newTrades));
        for (int added = 0; added < maxNumbers && !listings.isEmpty(); ) {
            // Draws from the level's random source; the game uses the villager's own.
            MerchantOffer offer = listings.remove(level().getRandom().nextInt(listings.size())).getOffer(this, level().getRandom());
            if (offer != null) {
                givenMerchantOffers.add(offer);
                added++;
            }
        }
    }
}
