/*
 * Registers /market, which opens the market menu for the calling player, plus two
 * permission-level-2 subcommands: reload asks MarketService to reload its settings, and recover
 * reclaims one listing by UUID.
 */
package de.norvovex.kuronomics.command;

import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.market.MarketService;
import de.norvovex.kuronomics.menu.MarketMenu;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class MarketCommands {
  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    event.getDispatcher().register(Commands.literal("market")
      .executes(EconomyCommands.safe(c -> {
        MarketMenu.open(c.getSource().getPlayerOrException());
        return 1;
      }))
      .then(Commands.literal("reload")
        .requires(source -> source.hasPermission(2))
        .executes(EconomyCommands.safe(c -> {
          MarketService.get(c.getSource().getServer()).reload();
          return EconomyCommands.message(c, "Marketplace settings reloaded.");
        }))
      )
      .then(Commands.literal("recover")
        .requires(source -> source.hasPermission(2))
        .then(Commands.argument("listing", UuidArgument.uuid())
          .suggests((c, b) -> {
            MarketService service = MarketService.get(c.getSource().getServer());
            EconomyLedger.get(c.getSource().getServer()).market().listings().values().stream()
              .filter(listing -> listing.seller().isCompany() && !service.active(listing.seller()))
              .limit(100)
              .forEach(listing -> b.suggest(listing.id().toString(),
                Component.literal(listing.item().getHoverName().getString())));
            return b.buildFuture();
          })
          .executes(EconomyCommands.safe(c -> {
            ServerPlayer player = c.getSource().getPlayerOrException();
            // A new random UUID is passed as the third argument on every run.
            MarketService.get(player.server).reclaim(player,
              UuidArgument.getUuid(c, "listing"), UUID.randomUUID());
            return EconomyCommands.message(c, "Closed-company stock recovered.");
          }))
        )
      )
    );
  }

  private MarketCommands() {
  }
}
