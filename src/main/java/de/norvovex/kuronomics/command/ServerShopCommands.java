/*
 * Registers the /svshop tree for creating, listing, inspecting, editing and deleting server shops.
 * Each handler builds a new ServerShopService from the command source's server and wraps its work
 * in EconomyCommands.safe. create and delete call ServerShopTerminalMenu.refreshAll after the
 * change. info and list only read shop data and turn it into chat lines.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import de.norvovex.kuronomics.menu.ServerShopEditorMenu;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;
import de.norvovex.kuronomics.servershop.ServerShop;
import de.norvovex.kuronomics.servershop.ServerShopService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class ServerShopCommands {
  private ServerShopCommands() {
  }

  private static ServerShopService service(CommandSourceStack source) {
    return new ServerShopService(source.getServer());
  }

  /**
   * Only called under branches where name is a required argument, so getString finds it there.
   */
  private static String name(CommandContext<CommandSourceStack> context) {
    return StringArgumentType.getString(context, "name");
  }

  /**
   * Suggests the names of existing shops, quoted where needed. create uses a plain string argument
   * instead, since a new name has nothing to suggest.
   */
  private static RequiredArgumentBuilder<CommandSourceStack, String> existingName() {
    return Commands.argument("name", StringArgumentType.string())
      .suggests((context, builder) -> SharedSuggestionProvider.suggest(
        service(context.getSource()).names().stream().map(StringArgumentType::escapeIfRequired),
        builder));
  }

  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    // The permission-level-2 check sits on the root, so it covers every subcommand.
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("svshop")
      .requires(source -> source.hasPermission(2));
    root.then(Commands.literal("create")
      .then(Commands.argument("name", StringArgumentType.string())
        .executes(EconomyCommands.safe(context -> {
          ServerShop shop = service(context.getSource()).create(name(context));
          ServerShopTerminalMenu.refreshAll(context.getSource().getServer());
          return EconomyCommands.message(context,
            "§aServer shop '§e" + shop.name() + "§a' created.");
        }))));
    root.then(Commands.literal("list").executes(EconomyCommands.safe(context -> {
      List<ServerShop> shops = service(context.getSource()).shops().stream()
        .sorted(Comparator.comparing(ServerShop::name, String.CASE_INSENSITIVE_ORDER)).toList();
      if (shops.isEmpty()) {
        return EconomyCommands.message(context, "§7No server shops have been created.");
      }
      EconomyCommands.message(context, "§6Server shops (§e" + shops.size() + "§6):");
      for (ServerShop shop : shops) {
        // Offer counts are pluralized: 1 gives "1 offer", while 0 and 3 give "0 offers" and "3
        // offers".
        EconomyCommands.message(context, "§e" + shop.name()
          + " §7- §f" + mode(shop.mode()) + "§7, §f" + shop.offers().size()
          + " offer" + (shop.offers().size() == 1 ? "" : "s"));
      }
      return 1;
    })));
    root.then(Commands.literal("info").then(existingName().executes(EconomyCommands.safe(context -> {
      ServerShop shop = service(context.getSource()).find(name(context))
        .orElseThrow(() -> new IllegalArgumentException("That server shop does not exist."));
      // Offers outside the rotation pool count as permanent and the rest as rotating, so the two
      // numbers always add up to the offer total.
      long permanent = shop.offers().stream().filter(offer -> !offer.rotationPool()).count();
      long pool = shop.offers().size() - permanent;
      // Only SHARED stock is counted here; every other stock mode is shown as infinite.
      long shared = shop.offers().stream()
        .filter(offer -> offer.stock().mode() == ServerShop.StockMode.SHARED).count();
      EconomyCommands.message(context, "§6Server shop: §e" + shop.name());
      EconomyCommands.message(context, "§7Mode: §f" + mode(shop.mode())
        + " §8| §7Offers: §f" + shop.offers().size()
        + " §8(§f" + permanent + " permanent§8, §f" + pool + " rotating§8)");
      EconomyCommands.message(context, "§7Stock: §f" + shared + " shared§8, §f"
        + (shop.offers().size() - shared) + " infinite");
      if (shop.rotation().enabled()) {
        EconomyCommands.message(context, "§7Rotation: §aEnabled §8| §f"
          + shop.rotation().visibleOffers() + " active every "
          + Math.max(1, shop.rotation().durationMillis() / 60_000) + " min");
      } else {
        EconomyCommands.message(context, "§7Rotation: §cDisabled");
      }
      return 1;
    }))));
    root.then(Commands.literal("edit").then(existingName()
      .executes(EconomyCommands.safe(context -> {
        ServerShopService shopService = service(context.getSource());
        // beginEditing runs first and returns a session. The shop is then looked up again by the
        // session's id, and if it is gone the command fails with IllegalStateException instead of
        // opening the editor.
        ServerShopService.EditorSession session = shopService.beginEditing(
          context.getSource().getPlayerOrException(), name(context));
        ServerShop shop = shopService.find(session.shopId())
          .orElseThrow(() -> new IllegalStateException("This server shop no longer exists."));
        ServerShopEditorMenu.open(context.getSource().getPlayerOrException(), shop);
        return 1;
      }))));
    root.then(Commands.literal("delete").then(existingName()
      .executes(EconomyCommands.safe(context -> {
        // delete returns a ServerShop, and that shop's name is what the message shows.
        ServerShop shop = service(context.getSource()).delete(name(context));
        ServerShopTerminalMenu.refreshAll(context.getSource().getServer());
        return EconomyCommands.message(context,
          "§cServer shop '§e" + shop.name() + "§c' deleted.");
      }))));
    event.getDispatcher().register(root);
  }

  /**
   * A switch expression with no default: it covers the three Mode constants, and a new constant
   * would stop it compiling until a label is added.
   */
  private static String mode(ServerShop.Mode mode) {
    return switch (mode) {
      case PLAYER_BUYS -> "Player buys";
      case PLAYER_SELLS -> "Player sells";
      case BOTH -> "Buy and sell";
    };
  }
}
