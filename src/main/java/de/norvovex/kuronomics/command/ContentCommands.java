/*
 * Registers standalone economy commands. /price and /checkdefine write an amount onto the held
 * item, and /val (operator level 3) reads a held check's value. /shop, /auction and /realestate
 * open the nearest matching terminal, and /finishauction (level 2) ends every active auction or
 * one chosen by UUID. Each handler is wrapped by EconomyCommands.safe, and amounts are parsed by
 * EconomyCommands.amount.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import de.norvovex.kuronomics.auction.AuctionHouseService;
import de.norvovex.kuronomics.economy.CheckService;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.terminal.AuctionLocator;
import de.norvovex.kuronomics.terminal.RealEstateLocator;
import de.norvovex.kuronomics.terminal.ShopLocator;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.UuidArgument;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Price, check, shop, auction and real-estate commands plus administrative auction finalization. */
@EventBusSubscriber(modid = "kuronomics")
public final class ContentCommands {
    private ContentCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("price").then(Commands.argument("price", StringArgumentType.word())
                .executes(EconomyCommands.safe(c -> { long price = EconomyCommands.amount(c, "price"); Prices.set(c.getSource().getPlayerOrException().getMainHandItem(), price); return EconomyCommands.message(c, "§aPrice set to " + Money.formatPrice(price)); }))));
        event.getDispatcher().register(Commands.literal("checkdefine").then(Commands.argument("value", StringArgumentType.word())
                .executes(EconomyCommands.safe(c -> { long value = EconomyCommands.amount(c, "value"); CheckService.draft(c.getSource().getPlayerOrException().getMainHandItem(), value); return EconomyCommands.message(c, "Check amount defined: §e" + Money.format(value) + "§r. Complete validation at an ATM."); }))));
        event.getDispatcher().register(Commands.literal("val").requires(s -> s.hasPermission(3)).executes(EconomyCommands.safe(c -> {
            var data = Prices.data(c.getSource().getPlayerOrException().getMainHandItem());
            // Items with a "claim" UUID take their value from the ledger's check record; items
            // without one fall back to the stored "worth" double, converted by Money.legacy.
            long value = data.hasUUID("claim") ? EconomyCommands.ledger(c).checkValue(data.getUUID("claim")) : Money.legacy(data.getDouble("worth"));
            return EconomyCommands.message(c, "§e" + Money.format(value));
        })));

        event.getDispatcher().register(Commands.literal("shop").executes(EconomyCommands.safe(c -> {
            var player = c.getSource().getPlayerOrException();
            // An empty result from the locator becomes an IllegalArgumentException carrying the
            // user-facing message.
            ShopLocator.nearest(player).orElseThrow(() -> new IllegalArgumentException("No shop nearby.")).terminal().openShop(player);
            return 1;
        })));
        event.getDispatcher().register(Commands.literal("auction").executes(EconomyCommands.safe(c -> {
            var player = c.getSource().getPlayerOrException();
            AuctionLocator.nearest(player).orElseThrow(() -> new IllegalArgumentException("No auction terminal nearby.")).terminal().open(player);
            return 1;
        })));
        event.getDispatcher().register(Commands.literal("finishauction").requires(s -> s.hasPermission(2))
                .executes(EconomyCommands.safe(c -> {
                    // A new service is built per invocation, reading the server's state each time.
                    var service = new AuctionHouseService(c.getSource().getServer());
                    // The active list is captured before finishing, so the reported count is the
                    // number that were active at the start.
                    var active = service.active();
                    for (var auction : active) service.finishNow(auction.id());
                    // All menus are refreshed once, after the loop, rather than once per auction.
                    AuctionMenu.refreshAll(c.getSource().getServer());
                    return EconomyCommands.message(c, active.isEmpty()
                            ? "§eThere are no active auctions."
                            : "§aFinished §e" + active.size() + "§a active auction" + (active.size() == 1 ? "." : "s."));
                }))
                .then(Commands.argument("auction", UuidArgument.uuid())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                new AuctionHouseService(context.getSource().getServer()).active().stream().map(a -> a.id().toString()), builder))
                        .executes(EconomyCommands.safe(c -> {
                            var service = new AuctionHouseService(c.getSource().getServer());
                            // The single-auction form reports the state of the auction returned by
                            // finishNow and refreshes only that auction's menus.
                            var auction = service.finishNow(UuidArgument.getUuid(c, "auction"));
                            AuctionMenu.refreshAuction(c.getSource().getServer(), auction.id());
                            return EconomyCommands.message(c, "§aFinished auction §e" + auction.id() + "§a. Status: §f" + auction.state());
                        }))));
        event.getDispatcher().register(Commands.literal("realestate").executes(EconomyCommands.safe(c -> {
            var player = c.getSource().getPlayerOrException();
            // Uses the same nearest-terminal pattern as /shop and /auction.
            RealEstateLocator.nearest(player).orElseThrow(() -> new IllegalArgumentException("No Real Estate terminal nearby.")).terminal().open(player);
            return 1;
        })));
    }
}
