/*
 * Builds the Brigadier command tree for player-run companies when NeoForge fires
 * RegisterCommandsEvent. It covers the /company root, a /company for <company> branch that repeats
 * every action for a named company, personal contract commands under /company contract personal,
 * and the operator-only /companyadmin. Most actions resolve the acting company through selected,
 * build an ActionContext with a fresh operation UUID and check a permission capability. They then
 * either change state and save at once through change, or register a pending request with
 * CompanyService and show a clickable prompt whose /company confirm command later runs confirm.
 * Direct payments go through finance, whose returned notifier is handed to
 * FinancialSettlements.after as its success callback. addConfirmations appends a trailing
 * "confirm" literal under guarded commands so that ask can act without a prompt.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.logging.LogUtils;

import de.norvovex.kuronomics.company.Company;
import de.norvovex.kuronomics.company.CompanyAccess;
import de.norvovex.kuronomics.company.CompanyAssetService;
import de.norvovex.kuronomics.company.CompanyAudit;
import de.norvovex.kuronomics.company.CompanyBook;
import de.norvovex.kuronomics.company.CompanyChat;
import de.norvovex.kuronomics.company.CompanyConfig;
import de.norvovex.kuronomics.company.CompanyContract;
import de.norvovex.kuronomics.company.CompanyPermissionService;
import de.norvovex.kuronomics.company.CompanyRuntime;
import de.norvovex.kuronomics.company.CompanyService;
import de.norvovex.kuronomics.economy.ActionContext;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialSettlements;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.estate.Estate;
import de.norvovex.kuronomics.estate.EstateService;
import de.norvovex.kuronomics.mailbox.MailboxDetail;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.mailbox.MailboxStore;
import de.norvovex.kuronomics.util.ModText;
import de.norvovex.kuronomics.util.PlayerNames;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static members. The annotation makes NeoForge deliver RegisterCommandsEvent to
 * register for the "kuronomics" mod id.
 */
@EventBusSubscriber(modid = "kuronomics")
public final class CompanyCommands {
    /**
     * A command body that returns nothing and may throw a Brigadier syntax error. change wraps one
     * with a save and a success message, so lambdas used with change must not send their own
     * reply.
     */
    @FunctionalInterface private interface Mutation { void run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException; }

    private CompanyCommands() {}

    /**
     * Looks up the CompanyService of the server that ran the command on every call instead of
     * keeping it in a field.
     */
    private static CompanyService service(CommandContext<CommandSourceStack> c) {
        return CompanyService.get(c.getSource().getServer());
    }

    /**
     * Reads the company configuration from CompanyRuntime on every call, so each command sees
     * whatever config object the runtime currently holds.
     */
    private static CompanyConfig config(CommandContext<CommandSourceStack> c) {
        return CompanyRuntime.get(c.getSource().getServer()).config();
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException for non-player sources such as the
     * console, so every path that needs an acting player fails here first.
     */
    private static ServerPlayer actor(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }

    /**
     * The "actingCompany" argument exists only under /company for <company>.
     * CommandContext.getString throws IllegalArgumentException when an argument is absent, so that
     * case is caught and leaves null. CompanyService.acting then picks the company from the
     * player's UUID and the optional requested name.
     */
    private static Company selected(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String requested = null;
        try { requested = StringArgumentType.getString(c, "actingCompany"); } catch (IllegalArgumentException ignored) {}
        return service(c).acting(actor(c).getUUID(), requested);
    }

    /**
     * Every call creates a new random operation UUID, so callers build the context once and pass
     * it along rather than calling this again. The actor is the executing player and the owner is
     * the selected company.
     */
    private static ActionContext context(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return new ActionContext(actor(c).getUUID(), EconomicOwner.company(selected(c).id()), UUID.randomUUID());
    }

    /**
     * Reads all companies from the ledger's company book, drops only CLOSED ones (CLOSING
     * companies still appear) and sorts the names case-insensitively. Used for tab completion.
     */
    public static List<String> companyNames(MinecraftServer server) {
        return EconomyLedger.get(server).companies().companies().values().stream()
                .filter(company -> company.status() != Company.Status.CLOSED).map(Company::name)
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * A TreeSet with case-insensitive ordering both sorts the names and collapses names that
     * differ only in case. Names known to the mailbox store are merged with the names of online
     * players, so a player who is online but not yet stored still appears. List.copyOf returns an
     * unmodifiable list.
     */
    public static List<String> playerNames(MinecraftServer server) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(MailboxStore.get(server).knownPlayers().values());
        server.getPlayerList().getPlayers().forEach(player -> names.add(player.getGameProfile().getName()));
        return List.copyOf(names);
    }

    /**
     * A quoted-string argument with company-name suggestions. escapeIfRequired quotes names that
     * contain spaces or special characters, so a picked suggestion parses back as a single
     * argument.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> companies(String name) {
        return Commands.argument(name, StringArgumentType.string()).suggests((ctx, builder) ->
                SharedSuggestionProvider.suggest(companyNames(ctx.getSource().getServer()).stream()
                        .map(StringArgumentType::escapeIfRequired), builder));
    }

    /**
     * A single-word "player" argument. With members true, suggestions are the acting company's
     * member UUIDs turned into names and sorted. Otherwise they are all known and online players.
     * Any failure while suggesting, such as a console source or an unresolved company, yields an
     * empty suggestion list instead of an error.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> players(boolean members) {
        return Commands.argument("player", StringArgumentType.word()).suggests((ctx, builder) -> {
            try {
                List<String> suggestions = members
                        ? selected(ctx).members().keySet().stream()
                        .map(id -> PlayerNames.get(ctx.getSource().getServer(), id)).sorted().toList()
                        : playerNames(ctx.getSource().getServer());
                return SharedSuggestionProvider.suggest(suggestions, builder);
            } catch (CommandSyntaxException | RuntimeException ignored) { return builder.buildFuture(); }
        });
    }

    /**
     * Resolves a typed name to a UUID. It tries an online player by name first, then the mailbox
     * store's known names compared ignoring case. Exactly one stored match is accepted. No match,
     * or several UUIDs whose stored names are equal ignoring case, both end in the same
     * IllegalArgumentException.
     */
    private static UUID player(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "player");
        MinecraftServer server = c.getSource().getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        List<UUID> known = MailboxStore.get(server).knownPlayers().entrySet().stream()
                .filter(entry -> entry.getValue().equalsIgnoreCase(name)).map(Map.Entry::getKey).toList();
        // A unique stored match wins. An ambiguous or empty result falls through to the error
        // below.
        if (known.size() == 1) return known.getFirst();
        throw new IllegalArgumentException("Can't find that player. They need to have joined this server.");
    }

    /**
     * Reads the "company" argument, resolves it with CompanyService.named and wraps that company's
     * id as a company EconomicOwner.
     */
    private static EconomicOwner targetCompany(CommandContext<CommandSourceStack> c) {
        return EconomicOwner.company(service(c).named(StringArgumentType.getString(c, "company")).id());
    }

    /**
     * Runs the mutation, persists the financial data with FinancialPersistence.save, and replies
     * with a green success text. If the mutation throws, neither the save nor the message happens
     * and the exception propagates into EconomyCommands.safe.
     */
    private static Command<CommandSourceStack> change(Mutation mutation, String success) {
        return EconomyCommands.safe(c -> {
            mutation.run(c);
            FinancialPersistence.save(c.getSource().getServer());
            return EconomyCommands.message(c, "§a" + success);
        });
    }

    /**
     * Sends the component only to the source (false means operators are not notified) and returns
     * 1, the usual Brigadier success count.
     */
    private static int send(CommandContext<CommandSourceStack> c, Component message) {
        c.getSource().sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Overload for requests that carry no contract name.
     */
    private static int ask(CommandContext<CommandSourceStack> c, ActionContext ctx,
                           CompanyService.Decision decision, String target, long amount, Estate estate, String body) {
        return ask(c, ctx, decision, target, amount, estate, null, body);
    }

    /**
     * Registers a pending Confirmation with CompanyService, holding the decision, target string,
     * amount, estate and contract name, using the current config. If the command was reached
     * through the appended "confirm" literal, the request is confirmed immediately. Otherwise the
     * player gets a prompt whose button runs /company confirm with the request UUID, valid for the
     * configured confirmationSeconds.
     */
    private static int ask(CommandContext<CommandSourceStack> c, ActionContext ctx,
                           CompanyService.Decision decision, String target, long amount, Estate estate,
                           String contractName, String body) {
        CompanyService.Confirmation pending = service(c).request(ctx, decision, target, amount, estate, contractName, config(c));
        // Commands invoked through an appended "confirm" literal skip the chat prompt
        if (c.getNodes().getLast().getNode().getName().equals("confirm")) {
            // ask declares no checked exceptions, so a CommandSyntaxException from confirm is
            // rethrown as an IllegalArgumentException carrying the same message.
            try { return confirm(c, pending.request()); } catch (CommandSyntaxException e) { throw new IllegalArgumentException(e.getMessage()); }
        }
        // The prompt title comes from the context owner rather than from selected. For
        // requestTransfer that owner is the estate's owner, so the title names the company that
        // owns the property.
        return send(c, CompanyChat.confirm(selectedName(c, ctx), body, "Confirm", "/company confirm " + pending.request(), config(c).confirmationSeconds()));
    }

    /**
     * Looks the company up by the context owner's id in the ledger's company book.
     */
    private static String selectedName(CommandContext<CommandSourceStack> c, ActionContext ctx) {
        return EconomyCommands.ledger(c).companies().company(ctx.owner().id()).name();
    }

    private static String name(CommandContext<CommandSourceStack> c, UUID id) {
        return PlayerNames.get(c.getSource().getServer(), id);
    }

    /**
     * Projects the debt after spending amount. For example, balance 300 and amount 1000 give
     * resulting -700 and resultingDebt 700, while balance 1500 and amount 1000 give min(0, 500) =
     * 0, so no debt. subtractExact and negateExact throw ArithmeticException on overflow instead
     * of wrapping. The rest of the text quotes the configured fee percent, debt limit and CEO
     * penalty percent.
     */
    private static String debtWarning(CommandContext<CommandSourceStack> c, ActionContext ctx, long amount) {
        long balance = EconomyCommands.ledger(c).account(ctx.owner()).balance();
        long resulting = Math.subtractExact(balance, amount);
        long resultingDebt = Math.negateExact(Math.min(0L, resulting));
        return "§eThis uses the company's credit.\n§7Debt after payment: "
                + "§c" + Money.format(Math.max(0L, resultingDebt)) + "\n"
                + "§7Debt grows by §c" + config(c).debtFeePercent().toPlainString() + "%§7 each payday. At §c"
                + Money.format(config(c).debtLimit()) + "§7, the company closes and the CEO pays §c"
                + config(c).ceoPenaltyPercent().toPlainString() + "%§7 of its debt.";
    }

    /**
     * Requires FINANCE on the owning company, then either creates a recurring contract through
     * CompanyService.contract (when a contract name is given) or transfers the money once with
     * EconomyService.transfer, booked as COMPANY_PAYMENT. The flag after amount is true for every
     * target except STATE. It returns a runnable that notifies the recipient. That runnable does
     * something only when the transfer returned true, the target is not STATE and the mailbox
     * entry was delivered.
     */
    private static Runnable finance(CommandContext<CommandSourceStack> c, ActionContext ctx,
                                    EconomicOwner target, long amount, String contract) {
        CompanyPermissionService.require(service(c).require(ctx.owner().id()), ctx.actor(), CompanyPermissionService.Capability.FINANCE);
        if (contract != null) {
            service(c).contract(ctx, ctx.owner(), target, contract, amount);
        } else if (new EconomyService(EconomyCommands.ledger(c)).transfer(
                ctx.owner(), target, amount, !target.equals(EconomicOwner.STATE), ctx, "COMPANY_PAYMENT", "", true)
                && !target.equals(EconomicOwner.STATE)) {
            // The transfer has already happened here, so a failure while preparing the notice is
            // logged and swallowed. Rethrowing would report an error for a payment that went
            // through.
            try {
                MinecraftServer server = c.getSource().getServer();
                CompanyBook book = EconomyCommands.ledger(c).companies();
                // A player target receives the mail directly. For a company target, the mail goes
                // to that company's CEO.
                UUID recipient = target.isPlayer() ? target.id() : book.company(target.id()).ceo();
                String sender = book.company(ctx.owner().id()).name();
                String title = "Payment from " + sender + (target.isCompany() ? " to " + book.company(target.id()).name() : "");
                // MailboxService.system files an incoming entry tagged with the operation id and
                // the amount, labelled as available at next payday. Its boolean result decides
                // whether a chat notice is sent later.
                boolean delivered = new MailboxService(server).system(recipient, ctx.operation(), title, List.of(
                        new MailboxDetail(MailboxDetail.Kind.INCOMING, "Available at next payday", amount)));
                ServerPlayer online = server.getPlayerList().getPlayer(recipient);
                // The runnable looks the recipient up again when it runs, because it executes
                // after settlement storage completes and the player may have joined or left in the
                // meantime.
                return delivered ? () -> {
                    ServerPlayer active = server.getPlayerList().getPlayer(recipient);
                    if (active != null) {
                        active.sendSystemMessage(ModText.legacy("§a" + title + ": " + Money.format(amount) + " §7(available at next payday)."));
                    }
                } : () -> {};
            } catch (RuntimeException exception) {
                LogUtils.getLogger().error("Company payment committed but recipient notification failed", exception);
                return () -> {};
            }
        }
        // Contract creation, STATE payments and transfers that return false all end here with a
        // no-op notifier.
        return () -> {};
    }

    /**
     * Overload for pay and create branches, which do not restrict contract direction.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> moneyTarget(String kind, boolean terminal, boolean contract) {
        return moneyTarget(kind, terminal, contract, null);
    }

    /**
     * Builds one target branch (player, company, bank or state) under pay, contract create or
     * contract cancel. terminal selects cancellation and contract selects contract creation.
     * outgoing (null, false or true) is passed to CompanyService.cancel and to the name
     * suggestions to restrict which side of the contract the company is on. The single execute
     * command is attached to every executable leaf of the branch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> moneyTarget(String kind, boolean terminal, boolean contract, Boolean outgoing) {
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal(kind);
        Command<CommandSourceStack> execute = EconomyCommands.safe(c -> {
            ActionContext ctx = context(c);
            // Both "bank" and "state" map to EconomicOwner.STATE, so /company pay bank and
            // /company pay state move money to the same owner.
            EconomicOwner target = kind.equals("company") ? targetCompany(c) : kind.equals("player")
                    ? EconomicOwner.player(player(c)) : EconomicOwner.STATE;
            // FINANCE is checked before any cancellation, contract prompt or payment.
            CompanyPermissionService.require(selected(c), ctx.actor(), CompanyPermissionService.Capability.FINANCE);
            if (terminal) {
                // A missing contract name is passed as null, and CompanyService.cancel decides
                // which contract between the two owners is meant.
                service(c).cancel(ctx, ctx.owner(), target, optional(c, "contractName"), outgoing);
                FinancialPersistence.save(c.getSource().getServer());
                return EconomyCommands.message(c, "§aCompany contract cancelled.");
            }
            // The amount text is parsed by EconomyCommands.amount and passed through
            // Money.positive before use.
            long amount = Money.positive(EconomyCommands.amount(c, "amount"));
            String targetName = PlayerNames.owner(c.getSource().getServer(), target);
            if (contract) {
                // The typed name goes through CompanyService.contractName for this owner and
                // target before it is shown, and that returned name is also the one stored in the
                // request.
                String finalName = service(c).contractName(ctx.owner(), target, StringArgumentType.getString(c, "contractName"));
                return ask(c, ctx, CompanyService.Decision.CONTRACT, target.toString(), amount, null, finalName,
                        "§7Start §e" + finalName + "§7?\n§7Pay §e" + targetName + " " + Money.format(amount)
                                + "§7 every company payday.\n§ePayments continue while everyone is offline and can put the company in debt.");
            }
            // A payment covered by the available balance runs at once without a prompt. Only a
            // payment that needs credit asks first, with the debt warning attached. For example,
            // with 200 available, paying 500 asks and paying 200 pays directly.
            if (new EconomyService(EconomyCommands.ledger(c)).getAvailableBalance(ctx.owner()) < amount) {
                return ask(c, ctx, CompanyService.Decision.PAY, target.toString(), amount, null,
                        "§7Pay §e" + targetName + " " + Money.format(amount) + "§7?\n" + debtWarning(c, ctx, amount));
            }
            // Capacity is checked before any money moves, so a refusal leaves the ledger
            // unchanged.
            FinancialSettlements.requireCapacity(c.getSource().getServer());
            Runnable announce = finance(c, ctx, target, amount, null);
            // The success text and recipient notice wait for settlement. On a storage error, the
            // player is told the outcome is uncertain and the notice never runs. The immediate
            // reply only says processing started.
            FinancialSettlements.after(c.getSource().getServer(), () -> {
                announce.run();
                EconomyCommands.message(c, "§aPaid §e" + targetName + " " + Money.format(amount) + "§a.");
            }, error -> c.getSource().sendFailure(Component.literal("Payment storage failed; completion is uncertain. Contact an administrator before retrying.")));
            return EconomyCommands.message(c, "§7Payment processing…");
        });
        // Bank and state payments take only an amount, with no target argument.
        if (kind.equals("state") || kind.equals("bank")) {
            return builder.then(Commands.argument("amount", StringArgumentType.word()).executes(execute));
        }
        RequiredArgumentBuilder<CommandSourceStack, String> targetArg = kind.equals("company")
                ? companies("company") : players(false);
        // A cancellation runs either with just the target or with a greedy contract name that
        // consumes the rest of the input, so names may contain spaces.
        if (terminal) {
            targetArg.executes(execute).then(contractNameArgument(true, kind, outgoing).executes(execute));
        } else if (contract) {
            // Creation needs a contract name (one word or quoted) followed by a single-word
            // amount.
            targetArg.then(Commands.argument("contractName", StringArgumentType.string())
                    .then(Commands.argument("amount", StringArgumentType.word()).executes(execute)));
        } else {
            targetArg.then(Commands.argument("amount", StringArgumentType.word()).executes(execute));
        }
        return builder.then(targetArg);
    }

    /**
     * Turns the target string saved in a Confirmation back into an owner. The STATE string is
     * matched exactly. Any other value must start with an EconomicOwner.Type name and a colon, and
     * the remainder is parsed by UUID.fromString, which throws its own IllegalArgumentException on
     * a malformed id. Targets are saved by ask callers as target.toString(), so this parse has to
     * match that format.
     */
    private static EconomicOwner parseOwner(String value) {
        for (EconomicOwner.Type type : EconomicOwner.Type.values()) {
            if (value.equals(EconomicOwner.STATE.toString())) return EconomicOwner.STATE;
            String prefix = type.name() + ":";
            if (value.startsWith(prefix)) return new EconomicOwner(type, UUID.fromString(value.substring(prefix.length())));
        }
        throw new IllegalArgumentException("That payment confirmation is invalid.");
    }

    /**
     * Handler for /company confirm <confirmation>. A malformed id makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private static int confirm(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return confirm(c, UUID.fromString(StringArgumentType.getString(c, "confirmation")));
    }

    /**
     * Looks the request up for this actor through CompanyService.confirmation. A PAY request takes
     * the asynchronous path: capacity check, transfer, consume, then report through
     * FinancialSettlements. Every other decision runs synchronously in the switch, then saves and
     * consumes. If a decision throws, the request stays unconsumed. Each branch uses the context
     * stored with the request, not a new one.
     */
    private static int confirm(CommandContext<CommandSourceStack> c, UUID requestId) throws CommandSyntaxException {
        CompanyService.Confirmation request = service(c).confirmation(actor(c).getUUID(), requestId);
        ActionContext ctx = request.context();
        CompanyAssetService assets = CompanyAssetService.get(c.getSource().getServer());
        if (request.decision() == CompanyService.Decision.PAY) {
            FinancialSettlements.requireCapacity(c.getSource().getServer());
            Runnable announce = finance(c, ctx, parseOwner(request.target()), request.amount(), null);
            // The request is consumed right after the transfer and before storage finishes, so
            // clicking the same confirmation again cannot start a second payment while settlement
            // is pending.
            service(c).consume(requestId);
            FinancialSettlements.after(c.getSource().getServer(), () -> { announce.run();
                EconomyCommands.message(c, "§aPayment sent."); }, error -> {
                c.getSource().sendFailure(Component.literal("Payment storage failed; completion is uncertain. Contact an administrator before retrying."));
            });
            return EconomyCommands.message(c, "§7Payment processing…");
        }
        String result;
        switch (request.decision()) {
            case CLOSE -> { assets.close(ctx, config(c)); result = "Company closing."; }
            // The handover offer is delivered by chat, so the target must be online at
            // confirmation time as well. CompanyService.offerHandover creates a second request
            // that the target accepts with /company acceptceo.
            case CEO -> {
                UUID target = UUID.fromString(request.target());
                ServerPlayer invited = c.getSource().getServer().getPlayerList().getPlayer(target);
                if (invited == null) throw new IllegalArgumentException("That player is offline.");
                CompanyService.Handover offer = service(c).offerHandover(ctx, target, config(c));
                invited.sendSystemMessage(CompanyChat.confirm("Become CEO · " + request.expected().name(),
                        "§7" + name(c, ctx.actor()) + " wants you to lead the company.\n§eYou'll control it and be personally responsible for its debt.\n§7At " + Money.format(config(c).debtLimit())
                                + " debt, it closes and you're charged " + config(c).ceoPenaltyPercent().toPlainString() + "% of the debt.", "Become CEO", "/company acceptceo " + offer.request(), config(c).confirmationSeconds()));
                result = "CEO offer sent.";
            }
            // Removes the actor saved in the request. The true flag separates leaving from KICK,
            // which passes false.
            case LEAVE -> { service(c).remove(ctx, ctx.actor(), true); result = "You left " + request.expected().name() + "."; }
            case KICK -> { service(c).remove(ctx, UUID.fromString(request.target()), false); result = name(c, UUID.fromString(request.target())) + " no longer works here."; }
            // The PROMOTE target is "<uuid>:<RANK>" built by the promote command. split with limit
            // 2 keeps everything after the first colon as the rank name.
            case PROMOTE -> { String[] parts = request.target().split(":", 2); service(c).rank(ctx, UUID.fromString(parts[0]), Company.Rank.valueOf(parts[1])); result = "Rank updated."; }
            case BUY -> { assets.buy(ctx, request.estate()); result = "Bought " + request.estate().region() + " for the company."; }
            case SELL -> { assets.sell(ctx, request.estate()); result = "Sold " + request.estate().region() + "."; }
            // The TRANSFER target holds the recipient UUID supplied to requestTransfer. The estate
            // travels in the request.
            case TRANSFER -> { assets.transfer(ctx, request.estate(), UUID.fromString(request.target())); result = "Property given to " + name(c, UUID.fromString(request.target())) + "."; }
            case PAY, CONTRACT -> {
                finance(c, ctx, parseOwner(request.target()), request.amount(), request.contractName());
                result = request.decision() == CompanyService.Decision.CONTRACT ? "Company contract created." : "Payment sent.";
            }
            // The salary amount is the one checked and saved when the salary command asked.
            case SALARY -> { service(c).salary(ctx, UUID.fromString(request.target()), request.amount()); result = "Salary set to " + Money.format(request.amount()) + "."; }
            default -> throw new IllegalArgumentException("Unknown confirmation.");
        }
        // Saving happens before consuming, so a request is only removed after its result has been
        // persisted.
        FinancialPersistence.save(c.getSource().getServer());
        service(c).consume(requestId);
        return EconomyCommands.message(c, "§a" + result);
    }

    /**
     * Public entry for giving a company-owned estate to a player. The context owner is the
     * estate's economic owner, and that owner's id is looked up as a company through
     * CompanyService.require before LANDLORD is checked. A debt-free check follows. The amount is
     * 0 because no money changes hands.
     */
    public static int requestTransfer(CommandContext<CommandSourceStack> c, ServerPlayer actor, Estate estate, UUID recipient) {
        ActionContext ctx = new ActionContext(actor.getUUID(), estate.economicOwner(), UUID.randomUUID());
        CompanyPermissionService.require(service(c).require(ctx.owner().id()), ctx.actor(), CompanyPermissionService.Capability.LANDLORD);
        service(c).requireDebtFree(ctx.owner());
        return ask(c, ctx, CompanyService.Decision.TRANSFER, recipient.toString(), 0L, estate,
                "§7Give §e" + estate.region() + "§7 to §e" + name(c, recipient) + "§7?\n§cThe company loses this property. It receives no money.");
    }

    /**
     * Adds every company action under root and returns it. register calls this twice, for
     * "company" and for "selection", so /company <action> and /company for <name> <action> share
     * one definition. Under the second tree, selected finds the actingCompany argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> actions(LiteralArgumentBuilder<CommandSourceStack> root) {
        // balance shows the short insight card for the acting company, without the team and
        // property details.
        root.then(Commands.literal("balance").executes(EconomyCommands.safe(c -> insight(c, selected(c), false))));
        // deposit moves money from the actor's personal account into the company, booked as
        // COMPANY_CAPITAL. It is not in the confirmation set, so it applies and saves immediately
        // through change.
        root.then(Commands.literal("deposit").then(Commands.argument("amount", StringArgumentType.word()).executes(change(c -> {
            ActionContext ctx = context(c);
            new EconomyService(EconomyCommands.ledger(c)).transfer(EconomicOwner.player(ctx.actor()), ctx.owner(),
                    EconomyCommands.amount(c, "amount"), false, ctx, "COMPANY_CAPITAL", "", false);
        }, "Deposit made."))));
        // hire requires the invited player to be online because the invite arrives as a chat
        // prompt. CompanyService.invite creates a request that the player accepts with /company
        // join.
        root.then(Commands.literal("hire").then(players(false).executes(EconomyCommands.safe(c -> {
            ActionContext ctx = context(c);
            UUID target = player(c);
            ServerPlayer invited = c.getSource().getServer().getPlayerList().getPlayer(target);
            if (invited == null) throw new IllegalArgumentException("That player is offline.");
            CompanyService.Invite offer = service(c).invite(ctx, target, config(c));
            invited.sendSystemMessage(CompanyChat.confirm("Job Invite · " + selected(c).name(),
                    "§e" + actor(c).getGameProfile().getName() + "§7 invited you to join as an §fEmployee§7.\n§7Starting salary: §f$0§7.", "Join Company", "/company join " + offer.request(), config(c).confirmationSeconds()));
            return EconomyCommands.message(c, "§aJob invite sent to §e" + name(c, target) + "§a.");
        }))));
        // CompanyPermissionService.fire checks that the actor may fire this target before the
        // membership check below runs.
        root.then(Commands.literal("kick").then(players(true).executes(EconomyCommands.safe(c -> {
            ActionContext ctx = context(c);
            UUID target = player(c);
            CompanyPermissionService.fire(selected(c), ctx.actor(), target);
            if (!selected(c).members().containsKey(target)) throw new IllegalArgumentException("That player doesn't work here.");
            return ask(c, ctx, CompanyService.Decision.KICK, target.toString(), 0, null, "§7Remove §e" + name(c, target) + "§7 from the company?\n§eTheir salary stops. Company property access is removed at payday.");
        }))));
        // The CEO cannot leave. The debt-free check runs first, so an indebted CEO sees the debt
        // error and a debt-free CEO sees the succession message.
        root.then(Commands.literal("leave").executes(EconomyCommands.safe(c -> {
            ActionContext ctx = context(c);
            if (selected(c).ceo().equals(ctx.actor())) {
                service(c).requireDebtFree(ctx.owner());
                throw new IllegalArgumentException("Choose a new CEO or close the company before leaving.");
            }
            return ask(c, ctx, CompanyService.Decision.LEAVE, "", 0, null, "§7Leave §e" + selected(c).name() + "§7?\n§eYour salary stops. Company property access is removed at payday.");
        })));
        // Suggested ranks lie strictly above the target's current rank and strictly below the
        // caller's, by enum ordinal. A non-member caller leaves caller null, and the resulting
        // exception is caught, so no suggestions appear.
        root.then(Commands.literal("promote").then(players(true).then(Commands.argument("rank", StringArgumentType.word())
                .suggests((ctx, builder) -> { try { Company company = selected(ctx); Company.Member target = company.members().get(player(ctx));
                            Company.Member caller = company.members().get(actor(ctx).getUUID()); return SharedSuggestionProvider.suggest(Arrays.stream(Company.Rank.values())
                                    .filter(rank -> target != null && rank.ordinal() > target.rank().ordinal()
                                            && rank.ordinal() < caller.rank().ordinal()).map(Enum::name), builder); }
                        catch (CommandSyntaxException | RuntimeException ignored) { return builder.buildFuture(); } })
                .executes(EconomyCommands.safe(c -> {
            Company company = selected(c);
            UUID target = player(c);
            Company.Rank desired;
            // The rank name is uppercased with Locale.ROOT so that locale-specific casing cannot
            // change the letters. Unknown names get a readable error instead of valueOf's message.
            try { desired = Company.Rank.valueOf(StringArgumentType.getString(c, "rank").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { throw new IllegalArgumentException("Choose Employee, Manager or Director."); }
            Company.Member current = company.members().get(target);
            // Only strictly higher ranks are accepted. The same rank, a lower rank and non-members
            // are all rejected here.
            if (current == null || desired.ordinal() <= current.rank().ordinal()) {
                throw new IllegalArgumentException("Choose a higher rank. Use demote to lower it.");
            }
            ActionContext ctx = context(c);
            CompanyPermissionService.manageRank(company, ctx.actor(), target, desired);
            // Only a promotion to DIRECTOR asks for confirmation. Lower promotions apply and save
            // at once.
            if (desired == Company.Rank.DIRECTOR) {
                return ask(c, ctx, CompanyService.Decision.PROMOTE, target + ":" + desired.name(), 0, null,
                        "§7Make §e" + name(c, target) + "§7 a §6Director§7?\n§eThey can spend company money, manage staff and handle properties.");
            }
            service(c).rank(ctx, target, desired);
            FinancialPersistence.save(c.getSource().getServer());
            return EconomyCommands.message(c, "§a" + name(c, target) + " is now a " + CompanyChat.rank(desired) + ".");
        })))));
        // demote lowers the rank by exactly one ordinal step. EMPLOYEE has no lower step and CEO
        // changes only through /company ceo, so both are rejected along with non-members.
        root.then(Commands.literal("demote").then(players(true).executes(change(c -> {
            Company.Member target = selected(c).members().get(player(c));
            if (target == null || target.rank() == Company.Rank.EMPLOYEE || target.rank() == Company.Rank.CEO) {
                throw new IllegalArgumentException("That rank can't be demoted. Use /company ceo to change the CEO.");
            }
            service(c).rank(context(c), player(c), Company.Rank.values()[target.rank().ordinal() - 1]);
        }, "Rank lowered."))));
        // salary checks the permission first, then requires an amount of 0 or more and a current
        // member. Zero is allowed, and the prompt then says the salary stops.
        root.then(Commands.literal("salary").then(players(true).then(Commands.argument("amount", StringArgumentType.word())
                .executes(EconomyCommands.safe(c -> {
                    ActionContext ctx = context(c);
                    UUID target = player(c);
                    long amount = EconomyCommands.amount(c, "amount");
                    CompanyPermissionService.salary(selected(c), ctx.actor(), target);
                    if (amount < 0 || !selected(c).members().containsKey(target)) {
                        throw new IllegalArgumentException("Choose an employee and a salary of $0 or more.");
                    }
                    return ask(c, ctx, CompanyService.Decision.SALARY, target.toString(), amount, null,
                            "§7Set §e" + name(c, target) + "§7's salary to §e" + Money.format(amount) + "§7 per company payday?\n"
                                    + (amount == 0 ? "§eThis stops their salary." : "§eSalary is paid while they're offline too. It can put the company in debt."));
                })))));
        // ceo needs SUCCESSION, no debt, a different member as target and that member online.
        // leadsOthers asks whether the actor is CEO of another company they belong to, and it only
        // changes the warning text.
        root.then(Commands.literal("ceo").then(players(true).executes(EconomyCommands.safe(c -> {
            ActionContext ctx = context(c);
            UUID target = player(c);
            Company company = selected(c);
            CompanyPermissionService.require(company, ctx.actor(), CompanyPermissionService.Capability.SUCCESSION);
            service(c).requireDebtFree(ctx.owner());
            if (!company.members().containsKey(target) || target.equals(company.ceo())) {
                throw new IllegalArgumentException("Choose another company member.");
            }
            if (c.getSource().getServer().getPlayerList().getPlayer(target) == null) {
                throw new IllegalArgumentException("That player is offline.");
            }
            boolean leadsOthers = EconomyCommands.ledger(c).companies().memberships(ctx.actor()).stream()
                    .anyMatch(id -> !id.equals(company.id()) && EconomyCommands.ledger(c).companies().company(id).ceo().equals(ctx.actor()));
            return ask(c, ctx, CompanyService.Decision.CEO, target.toString(), 0, null,
                    "§7Hand the company to §e" + name(c, target) + "§7?\n§c" + (leadsOthers ? "You'll leave this company because you still lead another one." : "You'll lose CEO control and become a Director.")
                            + "\n§eThe new CEO takes responsibility for company debt and closure.");
        }))));
        // lastpayday needs STATEMENT. A null lastPayday means the company has not had a payday
        // yet, so no statement is built.
        root.then(Commands.literal("lastpayday").executes(EconomyCommands.safe(c -> {
            Company company = selected(c);
            CompanyPermissionService.require(company, actor(c).getUUID(), CompanyPermissionService.Capability.STATEMENT);
            if (company.lastPayday() == null) return EconomyCommands.message(c, "§7This company hasn't had a payday yet.");
            return send(c, CompanyRuntime.statement(c.getSource().getServer(), company, company.lastPayday()));
        })));
        // close checks CLOSE and no debt before asking. The confirmed request runs
        // CompanyAssetService.close.
        root.then(Commands.literal("close").executes(EconomyCommands.safe(c -> {
            ActionContext ctx = context(c);
            CompanyPermissionService.require(selected(c), ctx.actor(), CompanyPermissionService.Capability.CLOSE);
            service(c).requireDebtFree(ctx.owner());
            return ask(c, ctx, CompanyService.Decision.CLOSE, "", 0, null,
                    "§cClose " + selected(c).name() + " for good?\n§7Everyone loses their job here and all company contracts end.\n§7Properties return to the Bank. Remaining money goes to you.\n§eThe founding fee isn't refunded. This can't be undone.");
        })));
        // pay gets four target branches, and bank and state behave identically.
        LiteralArgumentBuilder<CommandSourceStack> payment = Commands.literal("pay");
        for (String kind : List.of("player", "company", "bank", "state")) payment.then(moneyTarget(kind, false, false));
        root.then(payment);
        // Contracts can be created toward a company or a player. Cancel accepts the target
        // directly, which leaves direction open, or under incoming or outgoing.
        LiteralArgumentBuilder<CommandSourceStack> contract = Commands.literal("contract");
        LiteralArgumentBuilder<CommandSourceStack> create = Commands.literal("create");
        LiteralArgumentBuilder<CommandSourceStack> cancel = Commands.literal("cancel");
        for (String kind : List.of("company", "player")) {
            create.then(moneyTarget(kind, false, true));
            cancel.then(moneyTarget(kind, true, true));
        }
        // outgoing true means the acting company is the payer of the contract to cancel.
        for (boolean outgoing : List.of(false, true)) {
            LiteralArgumentBuilder<CommandSourceStack> direction = Commands.literal(outgoing ? "outgoing" : "incoming");
            for (String kind : List.of("company", "player")) direction.then(moneyTarget(kind, true, true, outgoing));
            cancel.then(direction);
        }
        contract.then(create).then(cancel).then(Commands.literal("list").executes(EconomyCommands.safe(c ->
                contractList(c, EconomicOwner.company(selected(c).id())))));
        root.then(contract);
        LiteralArgumentBuilder<CommandSourceStack> property = Commands.literal("estate");
        // buy, sell and info each work with or without an estate argument. Without one,
        // EstateService.find receives the actor and a null key.
        for (String operation : List.of("buy", "sell", "info")) {
            // For buy, suggestions are estates owned by STATE with no tenant. For sell and info,
            // they are estates owned by the acting company. The lambda captures operation, so each
            // pass of the loop gets its own filter.
            RequiredArgumentBuilder<CommandSourceStack, String> estate = Commands.argument("estate", StringArgumentType.string()).suggests((ctx, builder) -> {
                try {
                    EconomicOwner owner = EconomicOwner.company(selected(ctx).id());
                    return SharedSuggestionProvider.suggest(EconomyCommands.ledger(ctx).estates().stream()
                            .filter(candidate -> operation.equals("buy")
                                    ? candidate.economicOwner().equals(EconomicOwner.STATE) && candidate.tenant() == null
                                    : candidate.economicOwner().equals(owner))
                            .map(candidate -> StringArgumentType.escapeIfRequired(candidate.key())), builder); }
                catch (CommandSyntaxException | RuntimeException ignored) { return builder.buildFuture(); }
            });
            // One Command per operation, shared by the bare literal and the form with an estate
            // argument.
            Command<CommandSourceStack> propertyAction = EconomyCommands.safe(c -> {
                ActionContext ctx = context(c);
                Estate value = new EstateService(c.getSource().getServer()).find(actor(c), optionalEstate(c));
                if (operation.equals("info")) {
                    // info needs no capability but only shows estates the acting company owns.
                    if (!value.economicOwner().equals(ctx.owner())) throw new IllegalArgumentException("This property doesn't belong to the company.");
                    return send(c, CompanyChat.finish(CompanyChat.card(value.region(),
                            "§7Owner: §e" + selected(c).name() + "\n§7Price: §a" + Money.format(value.price())
                                    + "\n§7Rent: §a" + Money.format(value.rent()) + "§7 per tenant payday")));
                }
                CompanyPermissionService.require(selected(c), ctx.actor(), CompanyPermissionService.Capability.ASSET);
                // buy always asks, with the price as the request amount. The debt warning is added
                // only when the available balance is below the price.
                if (operation.equals("buy")) {
                    return ask(c, ctx, CompanyService.Decision.BUY, "", value.price(), value,
                            "§7Buy §e" + value.region() + "§7 for §e" + Money.format(value.price()) + "§7?"
                                    + (new EconomyService(EconomyCommands.ledger(c)).getAvailableBalance(ctx.owner()) < value.price()
                                    ? "\n" + debtWarning(c, ctx, value.price()) : ""));
                }
                if (!value.economicOwner().equals(ctx.owner())) throw new IllegalArgumentException("This property doesn't belong to the company.");
                // The shown refund is half the recorded purchase cost using integer division, so a
                // cost of 1001 shows 500.
                CompanyAccess access = EconomyCommands.ledger(c).companies().access().get(value.key());
                return ask(c, ctx, CompanyService.Decision.SELL, "", 0, value,
                        "§7Sell §e" + value.region() + "§7 back to the Bank?\n§7Company refund: §a"
                                + Money.format(access.purchaseCost() / 2));
            });
            property.then(Commands.literal(operation).executes(propertyAction).then(estate.executes(propertyAction)));
        }
        // Lists the acting company's estates by region name, sorted, one per line.
        property.then(Commands.literal("list").executes(EconomyCommands.safe(c -> {
            List<Estate> owned = EconomyCommands.ledger(c).estatesOwned(EconomicOwner.company(selected(c).id()));
            return send(c, CompanyChat.finish(CompanyChat.card("Properties · " + selected(c).name(),
                    "§7" + (owned.isEmpty() ? "No properties yet." : owned.stream().map(Estate::region)
                            .sorted().collect(Collectors.joining("\n§e"))))));
        })));
        root.then(property);
        // history needs FINANCE and keeps audit entries where the company is the owner, the payer
        // or the recipient.
        root.then(Commands.literal("history").executes(EconomyCommands.safe(c -> {
            Company company = selected(c);
            CompanyPermissionService.require(company, actor(c).getUUID(), CompanyPermissionService.Capability.FINANCE);
            EconomicOwner owner = EconomicOwner.company(company.id());
            List<CompanyAudit> entries = EconomyCommands.ledger(c).companies().audit().stream()
                    .filter(entry -> entry.owner().equals(owner) || entry.payer().equals(owner) || entry.recipient().equals(owner)).toList();
            MutableComponent result = CompanyChat.card("Recent Activity · " + company.name(), entries.isEmpty() ? "§7Nothing here yet." : "");
            // Only the latest 15 entries are shown
            for (CompanyAudit entry : entries.subList(Math.max(0, entries.size() - 15), entries.size())) {
                // An entry with no actor is shown as coming from the server.
                result.append(ModText.legacy("§e" + auditLabel(EconomyCommands.ledger(c).companies(), entry)
                        + " §8· §7" + (entry.actor() == null ? "Server" : name(c, entry.actor())) + "\n§7"
                        + PlayerNames.owner(c.getSource().getServer(), entry.payer()) + " → "
                        + PlayerNames.owner(c.getSource().getServer(), entry.recipient())
                        + " §f" + Money.format(entry.amount()) + "\n"));
            }
            return send(c, CompanyChat.finish(result));
        })));
        return root;
    }

    /**
     * Returns null when no estate argument was given, so the lookup falls back to the actor.
     */
    private static String optionalEstate(CommandContext<CommandSourceStack> c) {
        try { return StringArgumentType.getString(c, "estate"); } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Returns null when the named argument is absent from this command path.
     */
    private static String optional(CommandContext<CommandSourceStack> c, String name) {
        try { return StringArgumentType.getString(c, name); } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Adds the contract name to contract audit labels. The category must contain CONTRACT or equal
     * Contract, and the entry's asset must parse as the UUID of a contract in the book. A
     * malformed asset or an unknown id falls back to the plain label.
     */
    private static String auditLabel(CompanyBook book, CompanyAudit entry) {
        String base = CompanyChat.category(entry.category());
        if (entry.category().contains("CONTRACT") || entry.category().equals("Contract")) {
            try {
                CompanyContract contract = book.contracts().get(UUID.fromString(entry.asset()));
                return contract == null ? base : base + " · " + contract.name();
            } catch (IllegalArgumentException ignored) { return base; }
        }
        return base;
    }

    /**
     * Overload without a direction filter.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> contractNameArgument(boolean company, String otherKind) {
        return contractNameArgument(company, otherKind, null);
    }

    /**
     * Greedy contract-name argument for cancellation. company chooses whether the owner is the
     * acting company or the executing player, and otherKind chooses how the counterpart is read.
     * Suggestions are ACTIVE, non-state contracts between owner and counterpart in either
     * direction, narrowed by outgoing when given (true means the owner pays), with duplicate names
     * removed.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> contractNameArgument(boolean company, String otherKind, Boolean outgoing) {
        return Commands.argument("contractName", StringArgumentType.greedyString()).suggests((ctx, builder) -> {
            try {
                EconomicOwner owner = company ? EconomicOwner.company(selected(ctx).id()) : EconomicOwner.player(actor(ctx).getUUID());
                EconomicOwner other = otherKind.equals("company") ? targetCompany(ctx) : EconomicOwner.player(player(ctx));
                return SharedSuggestionProvider.suggest(EconomyCommands.ledger(ctx).companies().involving(owner)
                        .filter(contract -> !contract.stateContract()
                                && (outgoing == null || contract.payer().equals(owner) == outgoing)
                                && contract.status() == CompanyContract.Status.ACTIVE
                                && ((contract.payer().equals(owner) && contract.recipient().equals(other))
                                || (contract.recipient().equals(owner) && contract.payer().equals(other))))
                        .map(CompanyContract::name).distinct().sorted(String.CASE_INSENSITIVE_ORDER), builder);
            } catch (CommandSyntaxException | RuntimeException ignored) { return builder.buildFuture(); }
        });
    }

    /**
     * Company lists require FINANCE, while personal lists have no capability check. Contracts are
     * sorted by name ignoring case and then by id, so equal names keep a fixed order. They are
     * then printed as Incoming and Outgoing groups.
     */
    private static int contractList(CommandContext<CommandSourceStack> c, EconomicOwner owner) throws CommandSyntaxException {
        if (owner.isCompany()) CompanyPermissionService.require(selected(c), actor(c).getUUID(), CompanyPermissionService.Capability.FINANCE);
        List<CompanyContract> contracts = EconomyCommands.ledger(c).companies().involving(owner)
                .sorted(Comparator.comparing(CompanyContract::name, String.CASE_INSENSITIVE_ORDER).thenComparing(CompanyContract::id)).toList();
        MutableComponent result = CompanyChat.card("Contracts", contracts.isEmpty() ? "§7No active contracts." : "");
        for (boolean outgoing : List.of(false, true)) {
            List<CompanyContract> group = contracts.stream().filter(contract -> contract.payer().equals(owner) == outgoing).toList();
            // With no contracts at all, the loop stops before adding headings, because the card
            // already says none exist.
            if (contracts.isEmpty()) break;
            result.append(ModText.legacy("\n§b§l" + (outgoing ? "Outgoing" : "Incoming") + "§r\n"));
            if (group.isEmpty()) result.append(ModText.legacy("§7None.\n"));
            for (CompanyContract contract : group) {
                EconomicOwner counterpart = outgoing ? contract.recipient() : contract.payer();
                result.append(ModText.legacy("§6" + contract.name() + " §8· §7"
                        + (outgoing ? "To " : "From ") + "§e" + PlayerNames.owner(c.getSource().getServer(), counterpart)
                        + " §8· §a" + Money.format(contract.amount()) + "§7 / "
                        + (contract.stateContract() || contract.payer().isCompany() ? "company" : "personal") + " payday "));
                // Only non-state contracts get a Cancel button. The command text is built to match
                // the registered grammar: company owners get /company for <name> contract cancel
                // <direction> <kind> <counterpart>, and players get /company contract personal
                // cancel <direction> <counterpart>. The contract name is appended last and
                // unescaped because that argument is greedy. Company names are escaped, while
                // player names are not, since the player argument is a single word.
                if (!contract.stateContract()) {
                    String relationship = (outgoing ? "outgoing " : "incoming ");
                    String counterpartName = counterpart.isCompany()
                            ? StringArgumentType.escapeIfRequired(EconomyCommands.ledger(c).companies().company(counterpart.id()).name())
                            : PlayerNames.get(c.getSource().getServer(), counterpart.id());
                    String command = owner.isCompany()
                            ? "/company for " + StringArgumentType.escapeIfRequired(EconomyCommands.ledger(c).companies().company(owner.id()).name())
                            + " contract cancel " + relationship + (counterpart.isCompany() ? "company " : "player ") + counterpartName
                            : "/company contract personal cancel " + relationship + counterpartName;
                    result.append(CompanyChat.button("Cancel", command + " " + contract.name(), ChatFormatting.RED));
                }
                result.append(Component.literal("\n"));
            }
        }
        return send(c, CompanyChat.finish(result));
    }

    /**
     * Available capital is balance minus reserved funds, floored at 0. For example, balance 1000
     * with 300 reserved shows 700, and balance -200 with none reserved shows 0. Credit Left
     * appears only for ACTIVE companies and is clamped between 0 and the configured debt limit.
     * Debt appears whenever the balance is negative.
     */
    private static int insight(CommandContext<CommandSourceStack> c, Company company, boolean detailed) {
        EconomicOwner owner = EconomicOwner.company(company.id());
        Account account = EconomyCommands.ledger(c).account(owner);
        long protectedFunds = EconomyCommands.ledger(c).reserved(owner);
        MutableComponent result = CompanyChat.card("Company Insight · " + company.name(),
                "§7Available Capital: §a" + Money.format(Math.max(0, Math.subtractExact(account.balance(), protectedFunds)))
                        + "\n§7Open Payments: §b" + Money.format(account.pendingIncome())
                        + "\n§7Reserved Balance: §e" + Money.format(protectedFunds)
                        + "\n§7Account Balance: " + (account.balance() < 0 ? "§c" : "§a") + Money.format(account.balance()));
        if (company.status() == Company.Status.ACTIVE) {
            result.append(ModText.legacy("\n§7Credit Left: §e" + Money.format(Math.min(config(c).debtLimit(), Math.max(0, EconomyCommands.ledger(c).spendingCapacity(owner))))));
        }
        if (account.balance() < 0) result.append(ModText.legacy("\n§7Debt: §c" + Money.format(Math.negateExact(account.balance()))
                + " §8(+" + config(c).debtFeePercent().toPlainString() + "% each payday)"));
        // The detailed view lists members by rank from highest ordinal down, with ties ordered by
        // UUID. Salary and contract totals use addExact, so an overflowing sum throws instead of
        // wrapping.
        if (detailed) {
            result.append(ModText.legacy("\n\n§7CEO: §6" + name(c, company.ceo())
                    + "\n§7Status: §f" + (company.status() == Company.Status.ACTIVE ? "Open"
                    : company.status() == Company.Status.CLOSING ? "Closing" : "Closed")
                    + "\n§7Employees: §f" + company.members().size() + "\n\n§6Team"));
            for (Map.Entry<UUID, Company.Member> entry : company.members().entrySet().stream()
                    .sorted(Comparator.<Map.Entry<UUID, Company.Member>>comparingInt(e -> e.getValue().rank().ordinal()).reversed()
                            .thenComparing(Map.Entry::getKey)).toList()) {
                result.append(ModText.legacy("\n§e" + name(c, entry.getKey()) + " §8· §f"
                        + CompanyChat.rank(entry.getValue().rank()) + " §8· §a" + Money.format(entry.getValue().salary())
                        + "§7 / company payday"));
            }
            List<Estate> properties = EconomyCommands.ledger(c).estatesOwned(owner);
            long salaries = company.members().values().stream().mapToLong(Company.Member::salary).reduce(0L, Math::addExact);
            // Only outgoing contracts count toward the daily contract total and the active
            // contract count.
            long contracts = EconomyCommands.ledger(c).companies().outgoing(owner).stream().mapToLong(CompanyContract::amount).reduce(0L, Math::addExact);
            result.append(ModText.legacy("\n\n§7Daily Salaries: §e" + Money.format(salaries) + "\n§7Daily Contracts: §e" + Money.format(contracts)));
            result.append(ModText.legacy("\n\n§7Properties: §f" + (properties.isEmpty() ? "None"
                    : properties.stream().map(Estate::region).sorted().collect(Collectors.joining(", ")))
                    + "\n§7Active Contracts: §f" + EconomyCommands.ledger(c).companies().outgoing(owner).size()
                    + "\n§7Last Payday: §f" + (company.lastPayday() == null ? "None yet"
                    : LocalDate.ofEpochDay(company.lastPayday().cycleDay()))));
            if (company.bankruptcy() != null) result.append(ModText.legacy("\n§cBankrupt · CEO penalty: "
                    + Money.format(company.bankruptcy().penalty())));
        }
        return send(c, CompanyChat.finish(result));
    }

    /**
     * Registers /company with all actions, the for branch and the founding, invite, confirm and
     * handover commands. It then registers the personal contract branch and /companyadmin.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = actions(Commands.literal("company"));
        // The "selection" root is never registered itself. Its children, already given confirm
        // literals, are attached as the same node objects under the actingCompany argument.
        LiteralArgumentBuilder<CommandSourceStack> selected = actions(Commands.literal("selection"));
        RequiredArgumentBuilder<CommandSourceStack, String> selectedCompany = companies("actingCompany");
        CommandNode<CommandSourceStack> selectedRoot = withConfirmations(selected.build());
        selectedRoot.getChildren().forEach(selectedCompany::then);
        // Makes every action reachable as /company for <company> <action>.
        root.then(Commands.literal("for").then(selectedCompany));
        // The name is greedy so that unquoted multi-word names work. A leading quote is read with
        // StringReader.readString, and only "confirm" may follow it. Without quotes, a trailing "
        // confirm" is stripped and means acceptance. For example, found Acme Mining confirm founds
        // "Acme Mining" at once, while found "Acme confirm" only quotes the name "Acme confirm".
        root.then(Commands.literal("found").then(Commands.argument("name", StringArgumentType.greedyString()).executes(EconomyCommands.safe(c -> {
            String raw = StringArgumentType.getString(c, "name").strip();
            boolean accepted;
            String name;
            if (raw.startsWith("\"")) {
                StringReader reader = new StringReader(raw);
                name = reader.readString();
                reader.skipWhitespace();
                String tail = reader.getRemaining();
                if (!tail.isEmpty() && !tail.equals("confirm")) {
                    throw new IllegalArgumentException("Use /company found \"Company name\" [confirm].");
                }
                accepted = tail.equals("confirm");
            } else {
                accepted = raw.endsWith(" confirm");
                name = accepted ? raw.substring(0, raw.length() - " confirm".length()).strip() : raw;
            }
            // A quote is always requested. With confirm it is accepted immediately by its request
            // id, otherwise the prompt points to /company accept.
            CompanyService.FoundingQuote quote = service(c).quote(actor(c).getUUID(), name, config(c));
            if (accepted) {
                Company founded = service(c).confirm(actor(c).getUUID(), quote.request());
                FinancialPersistence.save(c.getSource().getServer());
                return EconomyCommands.message(c, "§aFounded §e" + founded.name() + "§a.");
            }
            return send(c, CompanyChat.confirm("Start a Company",
                    "§7Found §e" + quote.name() + "§7 for §e" + Money.format(quote.cost()) + "§7?\n"
                            + "§7You'll be CEO. The company starts with $0.\n§eThe founding fee isn't refunded when you close it.",
                    "Found and Pay", "/company accept " + quote.request(), config(c).confirmationSeconds()));
        }))));
        // accept completes a founding quote by its request id.
        root.then(Commands.literal("accept").then(Commands.argument("confirmation", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
            Company founded = service(c).confirm(actor(c).getUUID(), UUID.fromString(StringArgumentType.getString(c, "confirmation")));
            FinancialPersistence.save(c.getSource().getServer());
            return EconomyCommands.message(c, "§aFounded §e" + founded.name() + "§a.");
        }))));
        // join accepts a hire invite and plays the level-up sound only to the joining player.
        root.then(Commands.literal("join").then(Commands.argument("invitation", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
            Company company = service(c).acceptInvite(actor(c).getUUID(), UUID.fromString(StringArgumentType.getString(c, "invitation")));
            FinancialPersistence.save(c.getSource().getServer());
            actor(c).playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1);
            return send(c, CompanyChat.finish(CompanyChat.card("Welcome to " + company.name(), "§aYou now work at §e" + company.name() + "§a!")));
        }))));
        // confirm executes any pending company decision through the confirm method.
        root.then(Commands.literal("confirm").then(Commands.argument("confirmation", StringArgumentType.word()).executes(EconomyCommands.safe(CompanyCommands::confirm))));
        // After a handover is accepted, unfinished property changes are retried with recover and
        // tick, the same pair /companyadmin recover runs.
        root.then(Commands.literal("acceptceo").then(Commands.argument("confirmation", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
            Company company = service(c).acceptHandover(actor(c).getUUID(), UUID.fromString(StringArgumentType.getString(c, "confirmation")));
            FinancialPersistence.save(c.getSource().getServer());
            CompanyAssetService assets = CompanyAssetService.get(c.getSource().getServer());
            assets.recover();
            assets.tick();
            return EconomyCommands.message(c, "§aYou're now CEO of §e" + company.name() + "§a!");
        }))));
        // info shows the detailed insight for any named company, with no capability check in this
        // command.
        root.then(Commands.literal("info").then(companies("company").executes(EconomyCommands.safe(c ->
                insight(c, service(c).named(StringArgumentType.getString(c, "company")), true)))));
        // The built tree is added straight to the dispatcher root after withConfirmations has
        // added the confirm literals.
        event.getDispatcher().getRoot().addChild(withConfirmations(root.build()));

        // The personal branch is registered separately and merges under the existing /company
        // contract nodes. It does not pass through withConfirmations, so it gets no confirm
        // literals.
        LiteralArgumentBuilder<CommandSourceStack> contract = Commands.literal("personal");
        // Personal contract creation applies immediately through change without a prompt. In its
        // context, both the actor and the owner are the executing player.
        contract.then(Commands.literal("create").then(companies("company").then(Commands.argument("contractName", StringArgumentType.string())
                .then(Commands.argument("amount", StringArgumentType.word()).executes(change(c -> {
                    EconomicOwner owner = EconomicOwner.player(actor(c).getUUID());
                    service(c).contract(new ActionContext(owner.id(), owner, UUID.randomUUID()), owner,
                            targetCompany(c), StringArgumentType.getString(c, "contractName"), EconomyCommands.amount(c, "amount"));
                }, "Company contract created."))))));
        // Personal cancellation names a company, optionally followed by a greedy contract name, or
        // uses an incoming or outgoing prefix.
        LiteralArgumentBuilder<CommandSourceStack> personalCancel = Commands.literal("cancel");
        Command<CommandSourceStack> personalCancelAction = change(c -> {
            EconomicOwner owner = EconomicOwner.player(actor(c).getUUID());
            service(c).cancel(new ActionContext(owner.id(), owner, UUID.randomUUID()), owner,
                    targetCompany(c), optional(c, "contractName"));
        }, "Company contract cancelled.");
        personalCancel.then(companies("company").executes(personalCancelAction)
                .then(contractNameArgument(false, "company").executes(personalCancelAction)));
        for (boolean outgoing : List.of(false, true)) {
            personalCancel.then(Commands.literal(outgoing ? "outgoing" : "incoming").then(companies("company")
                    .then(contractNameArgument(false, "company", outgoing).executes(change(c -> {
                        EconomicOwner owner = EconomicOwner.player(actor(c).getUUID());
                        service(c).cancel(new ActionContext(owner.id(), owner, UUID.randomUUID()),
                                owner, targetCompany(c), optional(c, "contractName"), outgoing);
                    }, "Company contract cancelled.")))));
        }
        contract.then(personalCancel);
        contract.then(Commands.literal("list").executes(EconomyCommands.safe(c ->
                contractList(c, EconomicOwner.player(actor(c).getUUID())))));
        event.getDispatcher().register(Commands.literal("company").then(Commands.literal("contract").then(contract)));

        // /companyadmin requires permission level 2.
        event.getDispatcher().register(Commands.literal("companyadmin").requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload").executes(EconomyCommands.safe(c -> {
                    CompanyRuntime.get(c.getSource().getServer()).reload();
                    return EconomyCommands.message(c, "§aCompany settings reloaded.");
                })))
                .then(Commands.literal("recover").executes(EconomyCommands.safe(c -> {
                    CompanyAssetService assets = CompanyAssetService.get(c.getSource().getServer());
                    assets.recover();
                    assets.tick();
                    return EconomyCommands.message(c, "§aRetried unfinished property changes. §7Still pending: §e" + assets.pendingCount());
                })))
                .then(Commands.literal("dopayday")
                        .executes(EconomyCommands.safe(c -> {
                            // Requests a payday confirmation bound to the executing player's UUID,
                            // or to null for non-player sources. The console also gets the command
                            // as plain text because it cannot click the button.
                            CompanyRuntime runtime = CompanyRuntime.get(c.getSource().getServer());
                            UUID expected = c.getSource().getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
                            UUID request = runtime.requestDebug(expected);
                            if (expected == null) EconomyCommands.message(c, "Confirm with: /companyadmin dopayday confirm " + request);
                            return send(c, CompanyChat.confirm("Run Company Payday",
                                    "§cThis is a real extra payday for every company.\n"
                                            + "§7Salaries, contracts, debt fees and bankruptcies all apply.\n"
                                            + "§eThe normal daily payday will still run.", "Run Payday",
                                    "/companyadmin dopayday confirm " + request, config(c).confirmationSeconds()));
                        }))
                        .then(Commands.literal("confirm").executes(EconomyCommands.safe(c -> {
                            // confirm without an id requests a fresh id and uses it at once, so
                            // the extra payday runs in one step.
                            UUID expected = c.getSource().getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
                            CompanyRuntime runtime = CompanyRuntime.get(c.getSource().getServer());
                            runtime.debug(expected, runtime.requestDebug(expected));
                            return EconomyCommands.message(c, "§aCompany payday completed.");
                        }))
                                .then(Commands.argument("confirmation", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
                                    // With an id, the previously requested payday runs for the
                                    // same source identity.
                                    UUID expected = c.getSource().getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
                                    CompanyRuntime.get(c.getSource().getServer()).debug(expected,
                                            UUID.fromString(StringArgumentType.getString(c, "confirmation")));
                                    return EconomyCommands.message(c, "§aCompany payday completed.");
                                })))))
                .then(Commands.literal("grant").then(companies("company").then(Commands.argument("amount", StringArgumentType.word()).executes(change(c -> {
                    // Credits a company directly. Existence is checked with
                    // CompanyService.require, the amount must pass Money.positive, an ADMIN_GRANT
                    // audit entry lists the company as both payer and recipient, and the balance
                    // is raised with addExact. commitOwners writes the new balance and the audit
                    // under one operation id and a key made of the owner and the amount.
                    EconomicOwner owner = targetCompany(c);
                    service(c).require(owner.id());
                    long amount = Money.positive(EconomyCommands.amount(c, "amount"));
                    UUID operation = UUID.randomUUID();
                    UUID entity = c.getSource().getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
                    EconomyLedger ledger = EconomyCommands.ledger(c);
                    Account current = ledger.account(owner);
                    CompanyBook.Editor editor = ledger.companies().edit();
                    editor.audit(CompanyAudit.of(new ActionContext(entity, owner, operation), owner, owner, "ADMIN_GRANT", amount, ""));
                    long combined = Math.addExact(current.balance(), amount);
                    ledger.commitOwners(operation, "company-debug-grant|" + owner + "|" + amount,
                            Map.of(owner, current.balance(combined)), List.of(), editor.build(), Map.of());
                }, "Company grant added."))))));
    }

    /**
     * Mutates the node tree in place and returns the same node so it can be used inline.
     */
    private static CommandNode<CommandSourceStack> withConfirmations(CommandNode<CommandSourceStack> root) {
        addConfirmations(root, false);
        return root;
    }

    // Adds a "confirm" child to every executable node below a command that normally asks for confirmation
    private static void addConfirmations(CommandNode<CommandSourceStack> node, boolean required) {
        // Existing confirm nodes are neither descended into nor given their own confirm child.
        if (node.getName().equals("confirm")) return;
        // Once any ancestor's name is in the set, every node below it counts as guarded. For
        // example, pay → player → <player> → <amount> gets a confirm child. Matching is by node
        // name only, so both contract create and the estate buy and sell literals are covered.
        required |= Set.of("ceo", "salary", "kick", "leave", "promote", "close", "pay", "create", "buy", "sell")
                .contains(node.getName());
        // The child list is copied first because confirm literals are added to nodes while the
        // tree is being walked.
        for (CommandNode<CommandSourceStack> child : List.copyOf(node.getChildren())) {
            addConfirmations(child, required);
        }
        // Only executable nodes get the literal. It keeps the node's requirement and runs the same
        // command, and ask recognises it by the name of the last parsed node.
        if (required && node.getCommand() != null && node.getChild("confirm") == null) {
            node.addChild(Commands.literal("confirm").requires(node.getRequirement()).executes(node.getCommand()).build());
        }
    }
}
