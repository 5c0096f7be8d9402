// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.item.trading;

import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;

/** Stand-in without trader levels and xp. */
public interface Merchant {
    void setTradingPlayer(@Nullable Player player);
    @Nullable Player getTradingPlayer();
    MerchantOffers getOffers();
    void overrideOffers(MerchantOffers offers);
    void notifyTrade(MerchantOffer offer);
    boolean isClientSide();

    default boolean stillValid(Player player) { return getTradingPlayer() == player; }

    /** Opens the merchant menu, then sends its offers to the player's client. */
    default void openTradingScreen(Player player, Component displayName) {
        OptionalInt id = player.openMenu(new SimpleMenuProvider((containerId, inventory, p) -> new MerchantMenu(containerId, inventory, this), displayName));
        if (id.isPresent() && !getOffers().isEmpty()) player.sendMerchantOffers(id.getAsInt(), getOffers());
    }
}
