/*
 * Registers the player-facing /contract and the permission-gated /bankcontract command trees,
 * which create, cancel and list recurring payments kept in the ledger returned by
 * EconomyCommands.ledger. One loop builds both trees, and its bank flag decides who pays, who
 * receives, which permission checks run and which contracts a caller may see or cancel. The bank
 * tree also gets a company branch for state contracts handled by CompanyService. Suggestions and
 * execution both filter through matches, so they agree. Creation and cancellation both report
 * through contractEvent, which turns a RecurringPayment into a ContractChangedEvent handed to the
 * ledger.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.norvovex.kuronomics.api.ContractApi;
import de.norvovex.kuronomics.api.event.ContractChangedEvent;
import de.norvovex.kuronomics.company.CompanyContract;
import de.norvovex.kuronomics.company.CompanyService;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.bank.CentralBank;
import de.norvovex.kuronomics.economy.data.RecurringPayment;
import de.norvovex.kuronomics.util.ModText;
import de.norvovex.kuronomics.util.PlayerNames;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Subscribing the class lets NeoForge call the static register handler when commands are
 * registered.
 */
@EventBusSubscriber(modid = "kuronomics")
public final class ContractCommands {
    private ContractCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The same builder chain runs twice. The false pass yields /contract between two players.
        // The true pass yields /bankcontract, which requires hides from sources that
        // CentralBank.canContracts rejects.
        for (boolean bank : new boolean[]{false, true}) {
            var root = Commands.literal(bank ? "bankcontract" : "contract")
                    .requires(s -> !bank || CentralBank.canContracts(s));
            // Only the bank tree carries the company subcommands.
            if (bank) root.then(companyContracts());
            root.then(Commands.literal("create")
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", StringArgumentType.word())
                                            .then(Commands.argument("name", StringArgumentType.greedyString())
                                                    .executes(EconomyCommands.safe(c -> {
                                                        // The requires filter only hides the node, so
                                                        // CentralBank.contracts is checked again at run time
                                                        // before anything is read or written.
                                                        if (bank) CentralBank.contracts(c.getSource());
                                                        ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                                        // In /contract the caller pays the named player. In
                                                        // /bankcontract the named player is the payer and
                                                        // the receiver stays null.
                                                        ServerPlayer payer = bank ? target : c.getSource().getPlayerOrException();
                                                        String name = StringArgumentType.getString(c, "name");
                                                        // Names starting with Rent: are refused because
                                                        // cancel turns them away towards /unrent. This test
                                                        // ignores case, so rent:x is refused as well.
                                                        if (name.equalsIgnoreCase("Shop Sale") || name.regionMatches(true, 0, "Rent:", 0, 5)) {
                                                            throw new IllegalArgumentException("Please choose a different contract name.");
                                                        }
                                                        long amount = EconomyCommands.amount(c, "amount");
                                                        // Amounts are in hundredths, so 100 is the $1 in the
                                                        // message. Only player contracts enforce this floor,
                                                        // so bank contracts can be smaller or, as the list
                                                        // colouring allows, negative.
                                                        if (!bank && amount < 100) throw new IllegalArgumentException("Minimum contract amount is $1");
                                                        var payment = new RecurringPayment(payer.getUUID(), bank ? null : target.getUUID(), amount, name);
                                                        // The contract is stored before the event is queued
                                                        // and the target is told, so a failing addContract
                                                        // stops both.
                                                        EconomyCommands.ledger(c).addContract(payment);
                                                        contractEvent(c, payment, ContractChangedEvent.Change.CREATED);
                                                        target.sendSystemMessage(ModText.legacy("§aContract created: §6" + name + " §f(§a" + Money.format(amount) + "§f) per payday."));
                                                        return EconomyCommands.message(c, "§a✔ Contract created.");
                                                    }))))))
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("name", StringArgumentType.greedyString())
                                            .suggests((c, builder) -> {
                                                // Suggestions use the same matches filter as
                                                // execution, so only names the caller could really
                                                // cancel with this player are offered. In the bank
                                                // tree self and target are the same player.
                                                UUID target = EntityArgument.getPlayer(c, "player").getUUID();
                                                UUID self = bank ? target : c.getSource().getPlayerOrException().getUUID();
                                                return SharedSuggestionProvider.suggest(
                                                        EconomyCommands.ledger(c).contracts().stream()
                                                                .filter(p -> matches(p, bank, self, target))
                                                                .map(RecurringPayment::name),
                                                        builder);
                                            })
                                            .executes(EconomyCommands.safe(c -> {
                                                if (bank) CentralBank.contracts(c.getSource());
                                                UUID target = EntityArgument.getPlayer(c, "player").getUUID();
                                                return cancel(c, bank, target);
                                            })))))
                    .then(Commands.literal("cancelid")
                            .then(Commands.argument("id", UuidArgument.uuid())
                                    .then(Commands.argument("name", StringArgumentType.greedyString())
                                            .executes(EconomyCommands.safe(c -> cancel(c, bank, UuidArgument.getUuid(c, "id"))
                                            )))))
                    .then(Commands.literal("list").executes(EconomyCommands.safe(c -> {
                        if (bank) CentralBank.contracts(c.getSource());
                        // The bank list shows every bank contract to anyone who passed the
                        // permission check, so no self is needed.
                        UUID self = bank ? null : c.getSource().getPlayerOrException().getUUID();
                        int count = 0;
                        for (var payment : EconomyCommands.ledger(c).contracts()) {
                            if (payment.bank() != bank) continue;
                            // Player contracts are kept only when the caller is the payer or the
                            // receiver.
                            if (!bank && !payment.payer().equals(self) && !payment.receiver().equals(self)) continue;
                            // other is the party shown and the one the Cancel link targets: the
                            // payer for bank contracts, otherwise whichever side is not the
                            // caller. If Alice pays Bob and Bob lists, other is Alice and the
                            // label reads From.
                            UUID other = bank || payment.receiver().equals(self) ? payment.payer() : payment.receiver();
                            String direction = bank ? "Bank contract for " : payment.payer().equals(self) ? "To " : "From ";
                            var line = ModText.legacy("§7- " + direction + "§b"
                                    + PlayerNames.get(c.getSource().getServer(), other)
                                    + " §7| Name: §6" + payment.name()
                                    + " §7| Amount: " + (payment.amount() >= 0 ? "§a" : "§c") + Money.format(payment.amount()) + " ");
                            // The link only pre-fills a cancelid command with the other party's
                            // UUID and the contract name. cancelid passes that UUID to cancel as
                            // target, so a contract can be cancelled even when the other player is
                            // not online to be picked by the player argument.
                            line.append(Component.literal(" [Cancel]").withStyle(s -> s.withColor(ChatFormatting.RED)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                            "/" + (bank ? "bankcontract" : "contract") + " cancelid " + other + " " + payment.name()))));
                            c.getSource().sendSuccess(() -> line, false);
                            count++;
                        }
                        // An empty list still returns 1, so the command counts as a success.
                        if (count == 0) EconomyCommands.message(c, "§7• No active contracts.");
                        return 1;
                    })));
            event.getDispatcher().register(root);
        }
    }

    /**
     * Builds /bankcontract company, whose two branches create and cancel a company's state
     * contract by name. Both check CentralBank.contracts at run time and pass the acting player's
     * UUID, or null for a non-player source. Both call FinancialPersistence.save right after the
     * service call.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> companyContracts() {
        var root = Commands.literal("company");
        // Here contractName is a single word or a quoted string because amount follows it. In the
        // cancel branch it comes last and is greedy.
        root.then(companyArgument().then(Commands.argument("contractName", StringArgumentType.string())
                .then(Commands.argument("amount", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
                    CentralBank.contracts(c.getSource());
                    var service = CompanyService.get(c.getSource().getServer());
                    var company = service.named(StringArgumentType.getString(c, "company"));
                    UUID admin = c.getSource().getEntity() instanceof ServerPlayer p ? p.getUUID() : null;
                    service.stateContract(admin, company.id(), StringArgumentType.getString(c, "contractName"),
                            EconomyCommands.amount(c, "amount"));
                    FinancialPersistence.save(c.getSource().getServer());
                    return EconomyCommands.message(c, "§aCompany contract created.");
                })))));
        root.then(Commands.literal("cancel").then(companyArgument().then(Commands.argument("contractName", StringArgumentType.greedyString())
                .suggests((c, b) -> {
                    // Suggestions run while the player types, so a missing permission or an
                    // unresolved company name would throw. Any runtime failure is swallowed and
                    // just yields no suggestions.
                    try {
                        CentralBank.contracts(c.getSource());
                        var service = CompanyService.get(c.getSource().getServer());
                        // Only state contracts involving this company's owner are offered.
                        var owner = EconomicOwner.company(service.named(StringArgumentType.getString(c, "company")).id());
                        return SharedSuggestionProvider.suggest(
                                EconomyCommands.ledger(c).companies().involving(owner)
                                        .filter(CompanyContract::stateContract)
                                        .map(CompanyContract::name), b);
                    } catch (RuntimeException failure) {
                        return b.buildFuture();
                    }
                })
                .executes(EconomyCommands.safe(c -> {
                    CentralBank.contracts(c.getSource());
                    var service = CompanyService.get(c.getSource().getServer());
                    UUID admin = c.getSource().getEntity() instanceof ServerPlayer p ? p.getUUID() : null;
                    service.cancelStateContract(admin, service.named(StringArgumentType.getString(c, "company")).id(),
                            StringArgumentType.getString(c, "contractName"));
                    FinancialPersistence.save(c.getSource().getServer());
                    return EconomyCommands.message(c, "§aCompany contract cancelled.");
                })))));
        return root;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> companyArgument() {
        // Names are suggested escaped, so a company name with spaces is offered in quotes and
        // parses back as one string argument.
        return Commands.argument("company", StringArgumentType.string())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(CompanyCommands.companyNames(c.getSource().getServer()).stream().map(StringArgumentType::escapeIfRequired), b));
    }

    /**
     * Bank mode accepts any bank contract whose payer is target. Player mode accepts either
     * direction between self and target: with self Alice and target Bob, Alice-to-Bob and
     * Bob-to-Alice match, but Alice-to-Carol does not. The ternary binds weakest, so the two
     * direction tests are ORed only inside the player branch.
     */
    private static boolean matches(RecurringPayment payment, boolean bank, UUID self, UUID target) {
        return payment.bank() == bank && (bank
                ? payment.payer().equals(target)
                : payment.payer().equals(self) && payment.receiver().equals(target)
                || payment.payer().equals(target) && payment.receiver().equals(self));
    }

    /**
     * Removes every contract that matches the pair and whose name equals the typed name, ignoring
     * case, so duplicates all go at once. A CANCELLED event fires only for contracts the ledger
     * reports as removed. Throws if nothing was removed, otherwise tells the target if online.
     */
    private static int cancel(CommandContext<CommandSourceStack> c, boolean bank, UUID target) throws CommandSyntaxException {
        if (bank) CentralBank.contracts(c.getSource());
        // In bank mode the payer is the target, which is what matches checks. In player mode the
        // caller must be a player.
        UUID self = bank ? target : c.getSource().getPlayerOrException().getUUID();
        String name = StringArgumentType.getString(c, "name");
        boolean removed = false;
        for (var payment : EconomyCommands.ledger(c).contracts()) {
            if (payment.name().equalsIgnoreCase(name) && matches(payment, bank, self, target)) {
                // This prefix test is case-sensitive, unlike the one at creation.
                if (payment.name().startsWith("Rent:")) throw new IllegalArgumentException("Use /unrent to end a rental");
                if (EconomyCommands.ledger(c).removeContract(payment)) {
                    removed = true;
                    contractEvent(c, payment, ContractChangedEvent.Change.CANCELLED);
                }
            }
        }
        if (!removed) throw new IllegalArgumentException("No matching contract found.");
        // The target is the paying player in bank mode and the other party in player mode. The
        // message echoes the name as typed, which may differ in case from the stored one.
        ServerPlayer online = c.getSource().getServer().getPlayerList().getPlayer(target);
        if (online != null) online.sendSystemMessage(ModText.legacy("§cContract '§6" + name + "§c' was cancelled by §e" + c.getSource().getTextName()));
        return EconomyCommands.message(c, "§c✖ Contract cancelled.");
    }

    /**
     * The amount is passed as an absolute value because the from and to owners already carry the
     * direction. A bank contract of -500 becomes player to state for 500, and one of 500 becomes
     * state to player for 500.
     */
    private static void contractEvent(CommandContext<CommandSourceStack> context, RecurringPayment payment, ContractChangedEvent.Change change) {
        EconomicOwner player = EconomicOwner.player(payment.payer()), state = EconomicOwner.STATE;
        // A bank contract with a positive amount is paid by the state to the player; otherwise the player pays.
        var details = new ContractApi.PersonalContract(
                payment.bank() && payment.amount() > 0 ? state : player,
                payment.bank() ? (payment.amount() > 0 ? player : state) : EconomicOwner.player(payment.receiver()),
                Math.abs(payment.amount()), payment.name());
        // The actor is the executing player's UUID, or null when a console or other non-player
        // source ran the command.
        UUID actor = context.getSource().getEntity() instanceof ServerPlayer p ? p.getUUID() : null;
        EconomyCommands.ledger(context).notifyAfterCommit(new ContractChangedEvent(actor, null, change, null, details));
    }
}
