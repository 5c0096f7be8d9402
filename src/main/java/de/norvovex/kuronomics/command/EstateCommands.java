/*
 * Registers the /estate, /rent, /unrent and /landlord command trees when NeoForge fires
 * RegisterCommandsEvent, and turns each call into EstateService operations on the ledger's
 * estates. Most leaves are built by optional() and execute(). optional() accepts the same command
 * with or without a trailing estate name. execute() wraps the command in EconomyCommands.safe,
 * creates an EstateService, resolves the calling player and the named or default estate, runs an
 * Action, then may report the change. Estate-name arguments suggest only estates that
 * EstateService.canSuggest allows for the command's SuggestionUse.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.estate.EstateService;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class EstateCommands {
  private EstateCommands() {
  }

  /**
   * Builds a new service bound to the current server on every call; this class keeps no service
   * between commands.
   */
  private static EstateService service(CommandContext<CommandSourceStack> c) {
    return new EstateService(c.getSource().getServer());
  }

  /**
   * Returns the estate argument, or null when the command ran through the literal without it.
   * Brigadier's getString throws IllegalArgumentException for an argument that was not parsed, and
   * that becomes null so EstateService.find can apply its own default.
   */
  private static String optionalName(CommandContext<CommandSourceStack> c) {
    try {
      return StringArgumentType.getString(c, "estate");
    } catch (IllegalArgumentException absent) {
      return null;
    }
  }

  private static com.mojang.brigadier.Command<CommandSourceStack> execute(Action action) {
    return execute(action, true);
  }

  /**
   * The estate is resolved before the action runs, so a missing player or a failed lookup ends the
   * command before the action starts. With report true the result is that of the "Estate updated"
   * message. With report false nothing is sent here and 1 is returned, which suits actions that
   * send their own message.
   */
  private static com.mojang.brigadier.Command<CommandSourceStack> execute(Action action,
      boolean report) {
    return EconomyCommands.safe(c -> {
      EstateService s = service(c);
      ServerPlayer p = c.getSource().getPlayerOrException();
      Estate e = s.find(p, optionalName(c));
      action.run(s, p, e, c);
      return report
          ? EconomyCommands.message(c,
              "§6◆ §e§lESTATE §6◆ §7Estate updated: §b§l" + e.region())
          : 1;
    });
  }

  private static RequiredArgumentBuilder<CommandSourceStack, String> estateArgument() {
    return estateArgument(EstateService.SuggestionUse.OWNER);
  }

  /**
   * Sources that are not players get an empty suggestion list. The use value decides, through
   * canSuggest, which estates this argument offers.
   */
  private static RequiredArgumentBuilder<CommandSourceStack, String> estateArgument(
      EstateService.SuggestionUse use) {
    return Commands.argument("estate", StringArgumentType.string())
        .suggests((c, builder) -> {
          if (c.getSource().getEntity() instanceof ServerPlayer player) {
            EstateService service = service(c);
            // An estate in the player's current dimension is suggested by its region name, any
            // other by its full key, quoted when needed. So a player in the overworld sees an
            // overworld estate as its region but a nether estate as its key.
            return SharedSuggestionProvider.suggest(
                EconomyCommands.ledger(c).estates().stream()
                    .filter(estate -> service.canSuggest(player, estate, use))
                    .map(e -> StringArgumentType.escapeIfRequired(
                        e.dimension().equals(player.level().dimension().location().toString())
                            ? e.region() : e.key())),
                builder);
          }
          return builder.buildFuture();
        });
  }

  private static LiteralArgumentBuilder<CommandSourceStack> optional(String name,
      com.mojang.brigadier.Command<CommandSourceStack> action) {
    return optional(name, action, EstateService.SuggestionUse.OWNER);
  }

  /**
   * Attaches the same command to the bare literal and to the literal followed by an estate name.
   * Both forms behave the same except for what optionalName returns.
   */
  private static LiteralArgumentBuilder<CommandSourceStack> optional(String name,
      com.mojang.brigadier.Command<CommandSourceStack> action,
      EstateService.SuggestionUse use) {
    return Commands.literal(name).executes(action)
        .then(estateArgument(use).executes(action));
  }

  /**
   * An estate with no region binding first gets a note that it awaits pricing with /estate
   * setprice. Guest names are resolved and then sorted alphabetically.
   */
  private static void info(CommandContext<CommandSourceStack> c, Estate e) {
    if (e.regionBinding().isEmpty())
      EconomyCommands.message(c, "§eThis estate is waiting for administrator review with /estate setprice.");
    EconomyCommands.message(c,
        "§6◆ §e§lESTATE §6◆ §b§l" + e.region() + " §7| " + e.dimension());
    EconomyCommands.message(c, "§7Price: §a§l" + Money.format(e.price())
        + " §7| Rent: §a§l" + Money.format(e.rent()));
    EconomyCommands.message(c, "§7Owner: §e"
        + PlayerNames.owner(c.getSource().getServer(), e.economicOwner())
        + " §7| Tenant: §e"
        + (e.tenant() == null ? "None" : PlayerNames.get(c.getSource().getServer(), e.tenant()))
        + " §7| Rent locked: "
        + (e.locked() ? "§c§lYes" : "§a§lNo"));
    EconomyCommands.message(c, "§7Building: "
        + (e.buildingAllowed() ? "§aAllowed" : "§cDisallowed"));
    EconomyCommands.message(c, "§7Interaction guests: " + (e.guests().isEmpty() ? "None"
        : e.guests().stream().map(id -> PlayerNames.get(c.getSource().getServer(), id)).sorted()
            .collect(Collectors.joining(", "))));
  }

  /**
   * Sorts by region ignoring case, then by dimension, so same-named regions in different
   * dimensions keep a fixed order. The count header is sent even when it is zero. An empty list
   * returns the result of the last message; otherwise the number of estates listed is returned.
   */
  private static int landlordList(CommandContext<CommandSourceStack> c)
      throws CommandSyntaxException {
    ServerPlayer player = c.getSource().getPlayerOrException();
    List<Estate> owned = EconomyCommands.ledger(c).estates().stream()
        .filter(e -> service(c).isLandlord(player, e))
        .sorted(Comparator.comparing(Estate::region, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Estate::dimension))
        .toList();
    EconomyCommands.message(c,
        "§6◆ §e§lLANDLORD §6◆ §7Owned estates: §b§l" + owned.size());
    if (owned.isEmpty()) return EconomyCommands.message(c, "§7You do not currently own any estates.");
    for (Estate e : owned) {
      String tenant = e.tenant() == null ? "§aAvailable"
          : "§eRented to "
              + PlayerNames.get(c.getSource().getServer(), e.tenant());
      String lock = e.locked() ? "§cLocked" : "§aUnlocked";
      EconomyCommands.message(c, "§8• §b§l" + e.region() + " §8[" + lock
          + "§8] §7| Rent: §a" + Money.format(e.rent()) + " §7| " + tenant
          + " §7| Owner: "
          + PlayerNames.owner(c.getSource().getServer(), e.economicOwner())
          + " §8| " + e.dimension());
    }
    return owned.size();
  }

  /**
   * Builds three kinds of roots: /estate, top-level /rent and /unrent, and /landlord. Only
   * setprice and remove require permission level 2; the other branches have no requires check,
   * though execute needs a player source.
   */
  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    var estate = Commands.literal("estate");
    estate.then(Commands.literal("setprice").requires(s -> s.hasPermission(2))
        .then(Commands.argument("price", StringArgumentType.word())
            .executes(EconomyCommands.safe(c -> {
              // No estate name is taken here, so the estate is left to EstateService.price to
              // choose from the player. The one-argument form passes null as rent.
              service(c).price(
                  c.getSource().getPlayerOrException(),
                  EconomyCommands.amount(c, "price"),
                  null
              );
              return EconomyCommands.message(c, "§6◆ §e§lESTATE §6◆ §7Estate price set.");
            }))
            .then(Commands.argument("rent", StringArgumentType.word())
                .executes(EconomyCommands.safe(c -> {
                  service(c).price(
                      c.getSource().getPlayerOrException(),
                      EconomyCommands.amount(c, "price"),
                      EconomyCommands.amount(c, "rent")
                  );
                  return EconomyCommands.message(c, "§6◆ §e§lESTATE §6◆ §7Estate price and rent set.");
                })))));
    // requires is set on the literal returned by optional, so it also guards the form with an
    // estate name.
    estate.then(optional("remove", execute((s, p, e, c) -> s.remove(p, e)), EstateService.SuggestionUse.REMOVE)
        .requires(s -> s.hasPermission(2)));
    estate.then(optional("info", execute((s, p, e, c) -> info(c, e), false), EstateService.SuggestionUse.INFO));
    estate.then(optional("buy", execute((s, p, e, c) -> {
          s.buy(p, e);
          EconomyCommands.message(c, "§6◆ §e§lESTATE §6◆ §7You bought §b§l" + e.region()
              + " §7for §a§l" + Money.format(e.price()) + "§7.");
        }, false), EstateService.SuggestionUse.BUY));
    estate.then(optional("sell", execute((s, p, e, c) -> {
          s.sell(p, e);
          // The amount shown is half of e.price(), computed here rather than returned by sell.
          EconomyCommands.message(c, "§6◆ §e§lESTATE §6◆ §7You sold §b§l" + e.region()
              + " §7for §a§l" + Money.format(e.price() / 2) + "§7.");
        }, false)));
    event.getDispatcher().register(estate);

    event.getDispatcher().register(optional("rent", execute((s, p, e, c) -> {
          s.rent(p, e);
          EconomyCommands.message(c, "§6◆ §e§lRENT §6◆ §7You are now renting §b§l"
              + e.region() + " §7for §a§l" + Money.format(e.rent()) + "§7.");
        }, false), EstateService.SuggestionUse.RENT));
    // Not built with execute: the estate comes from EstateService.rented rather than find, and the
    // message is sent only after unrent returns.
    event.getDispatcher().register(optional("unrent", EconomyCommands.safe(c -> {
      EstateService s = service(c);
      ServerPlayer p = c.getSource().getPlayerOrException();
      Estate e = s.rented(p, optionalName(c));
      s.unrent(p, e);
      return EconomyCommands.message(c, "§6◆ §e§lRENT §6◆ §7You are no longer renting §b§l" + e.region() + "§7.");
    }), EstateService.SuggestionUse.UNRENT));

    var landlord = Commands.literal("landlord");
    var properties = Commands.literal("estate");
    var building = Commands.literal("building");
    // The enhanced for gives each pass its own allow variable, so the allow and disallow lambdas
    // capture true and false respectively.
    for (boolean allow : new boolean[]{true, false}) {
      building.then(optional(
        allow ? "allow" : "disallow",
        execute((s, p, e, c) -> s.building(p, e, allow)),
        EstateService.SuggestionUse.BUILDING
      ));
    }
    properties.then(building);
    properties.then(Commands.literal("list")
        .executes(EconomyCommands.safe(EstateCommands::landlordList)));
    properties.then(optional("lock", execute((s, p, e, c) -> s.lock(p, e, true))));
    properties.then(optional("unlock", execute((s, p, e, c) -> s.lock(p, e, false))));
    properties.then(optional("info",
        execute((s, p, e, c) -> {
          // The owner check runs before info, so a caller who fails it gets the failure instead of
          // the estate details.
          s.requireOwner(p, e);
          info(c, e);
        }, false), EstateService.SuggestionUse.OWNER_INFO));
    // One command object serves both "/landlord estate rent <amount>" and the form with an estate
    // name. The amount is read from the context in both.
    Command<CommandSourceStack> rent = execute((s, p, e, c) ->
        s.rentPrice(p, e, EconomyCommands.amount(c, "amount")));
    properties.then(Commands.literal("rent")
        .then(Commands.argument("amount", StringArgumentType.word())
            .executes(rent)
            .then(estateArgument()
                .executes(rent))));
    Command<CommandSourceStack> transfer = EconomyCommands.safe(c -> {
      EstateService s = service(c);
      ServerPlayer p = c.getSource().getPlayerOrException();
      Estate e = s.find(p, optionalName(c));
      ServerPlayer target = EntityArgument.getPlayer(c, "player");
      // Company-owned estates are handed to CompanyCommands.requestTransfer with the target's
      // UUID, and its result is returned. Any other estate goes straight to transfer.
      if (e.economicOwner().isCompany())
        return CompanyCommands.requestTransfer(c, p, e, target.getUUID());
      s.transfer(p, e, target);
      return EconomyCommands.message(c, "§aProperty given to "
          + target.getGameProfile().getName() + ".");
    });
    // The plain and confirm forms run the same command object. The lambda itself does not check
    // for confirm, but it passes the context on to requestTransfer.
    properties.then(Commands.literal("transfer")
        .then(estateArgument()
            .then(Commands.argument("player", EntityArgument.player())
                .executes(transfer)
                .then(Commands.literal("confirm").executes(transfer)))));
    landlord.then(properties);
    var members = Commands.literal("permit");
    for (boolean add : new boolean[]{true, false}) {
      var member = execute((s, p, e, c) -> s.member(p, e, EntityArgument.getPlayer(c, "player"), add));
      // Here the player argument comes before the optional estate name, and both the form with and
      // the form without the estate name run the same member command.
      members.then(Commands.literal(add ? "add" : "remove").then(Commands.argument("player", EntityArgument.player())
          .executes(member).then(estateArgument().executes(member))));
    }
    landlord.then(members);
    event.getDispatcher().register(landlord);
  }

  /**
   * Lets estate actions throw the checked CommandSyntaxException, which the java.util.function
   * types cannot, so execute can pass failures on to EconomyCommands.safe.
   */
  @FunctionalInterface
  private interface Action {
    void run(EstateService s, ServerPlayer p, Estate e, CommandContext<CommandSourceStack> c) throws CommandSyntaxException;
  }
}
