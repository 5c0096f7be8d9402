// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The trader of a merchant menu on the client: the offers the server sent. */
public class ClientSideMerchant implements Merchant {
    private final Player source;
    private MerchantOffers offers = new MerchantOffers();

    public ClientSideMerchant(Player source) { this.source = source; }

    @Override public Player getTradingPlayer() { return source; }
    @Override public void setTradingPlayer(@Nullable Player player) {}
    @Override public MerchantOffers getOffers() { return offers; }
    @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    @Override public boolean isClientSide() { return true; }
}
