// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

/** The trade screen: a button per offer (up to 7, without scrolling) beside the payment, result and inventory slots. */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int NUMBER_OF_OFFER_BUTTONS = 7;
    private int shopItem;
    private final TradeOfferButton[] tradeOfferButtons = new TradeOfferButton[NUMBER_OF_OFFER_BUTTONS];

    public MerchantScreen(MerchantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = 276;
        inventoryLabelX = 107;
    }

    // Chooses the offer here and on the server (ServerboundSelectTradePacket): its costs move into the payment slots.
    private void postButtonClick() {
        menu.setSelectionHint(shopItem);
        menu.tryMoveItems(shopItem);
        minecraft.getConnection().send(listener -> listener.handleSelectTrade(shopItem));
    }

    @Override protected void init() {
        super.init();
        for (int i = 0; i < NUMBER_OF_OFFER_BUTTONS; i++) tradeOfferButtons[i] = addRenderableWidget(new TradeOfferButton(leftPos + 5, topPos + 18 + 20 * i, i, button -> {
            shopItem = ((TradeOfferButton) button).index;
            postButtonClick();
        }));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (TradeOfferButton button : tradeOfferButtons) button.visible = button.index < menu.getOffers().size();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing; the game draws the trade background, the merchant's level and experience bar
     * here.
     */
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

    class TradeOfferButton extends Button {
        final int index;

        TradeOfferButton(int x, int y, int index, Button.OnPress onPress) {
            super(x, y, 88, 20, Component.empty(), onPress);
            this.index = index;
            this.visible = false;
        }

        // The game draws the offer over the button: the costs, an arrow, the result.
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index >= menu.getOffers().size()) return;
            MerchantOffer offer = menu.getOffers().get(index);
            graphics.renderItem(offer.getCostA(), getX() + 5, getY() + 2);
            graphics.renderItem(offer.getCostB(), getX() + 35, getY() + 2);
            graphics.renderItem(offer.getResult(), getX() + 68, getY() + 2);
        }
    }
}
