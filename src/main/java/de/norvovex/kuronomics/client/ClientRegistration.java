/*
 * Client-side event hooks: one rewrites item tooltips to show a price, and one links each mod menu
 * type to its screen class. For priced items, the tooltip handler restores the plain name if it
 * was generated, removes any price lines already present, and inserts one price line after the
 * name. If reading or formatting the price throws, it adds an "Invalid price" line instead.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.registry.ModContent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "kuronomics", value = Dist.CLIENT)
public final class ClientRegistration {
    private ClientRegistration() {}

    /**
     * LOWEST priority makes this listener run after the others, so it sees their lines and its own
     * price line is the one kept.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tooltip(ItemTooltipEvent event) {
        try {
            long price = Prices.get(event.getItemStack());
            // A negative price means the item has no price, and the tooltip is left unchanged.
            if (price >= 0) {
                ItemStack stack = event.getItemStack();
                List<Component> lines = event.getToolTip();
                if (!lines.isEmpty() && Prices.hasGeneratedName(stack)) lines.set(0, Prices.unpricedName(stack));
                // Removing existing price lines by translation key prevents duplicates when
                // another source has already added one.
                lines.removeIf(line -> line.getContents() instanceof TranslatableContents text
                        && text.getKey().equals("kuronomics.tooltip.price"));
                // Inserts right after the name at index 1, or at index 0 if the list is empty.
                lines.add(Math.min(1, lines.size()), Component.translatable("kuronomics.tooltip.price",
                        Component.literal(Money.formatPrice(price)).withStyle(ChatFormatting.GREEN))
                        .withStyle(ChatFormatting.GRAY));
            }
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            // Only these two exception types are caught, so the tooltip still renders with an
            // error line.
            event.getToolTip().add(Component.literal("Invalid price").withStyle(ChatFormatting.RED));
        }
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(ModContent.MACHINE_MENU.get(), MachineScreen::new);
        event.register(ModContent.WALLET_MENU.get(), WalletScreen::new);
        event.register(ModContent.DOCUMENT_MENU.get(), DocumentScreen::new);
        event.register(ModContent.SERVER_SHOP_TERMINAL_MENU.get(), ServerShopTerminalScreen::new);
        event.register(ModContent.SERVER_SHOP_EDITOR_MENU.get(), ServerShopEditorScreen::new);
        event.register(ModContent.AUCTION_MENU.get(), AuctionScreen::new);
        event.register(ModContent.REAL_ESTATE_MENU.get(), RealEstateScreen::new);
        event.register(ModContent.JOB_MENU.get(), JobScreen::new);
        event.register(ModContent.MARKET_MENU.get(), MarketScreen::new);
        event.register(ModContent.CENTRAL_BANK_MENU.get(), CentralBankScreen::new);
    }
}
