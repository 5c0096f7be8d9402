/*
 * Registers the /bank command tree: the bare command opens the bank menu, and subcommands send
 * money (pay, debit, invest, loan), show a nearby player's balance, reload settings and change
 * bank staff ranks. Each subcommand node is gated twice. Its requires predicate uses
 * CentralBank.can to hide it from sources that lack the rank, and its handler calls
 * CentralBank.require again on the executing player. Transfers resolve the recipient with
 * CentralBank.resolve and hand the work to CentralBank.executeAsync, which reports success through
 * a callback. Staff commands compute a new rank from 0 to 3 and assign the matching job through
 * JobService.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.bank.CentralBank;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.menu.CentralBankMenu;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /bank operations. */
@EventBusSubscriber(modid = "kuronomics")
public final class CentralBankCommands {
    /**
     * Builds the shared "recipient" string argument. For companies, suggestions are company names
     * passed through escapeIfRequired, so names that need quoting can be picked; otherwise they
     * are online player names.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> target(boolean company) {
        return Commands.argument("recipient", StringArgumentType.string()).suggests((c, b) -> SharedSuggestionProvider.suggest(company ?
                CompanyCommands.companyNames(c.getSource().getServer()).stream().map(StringArgumentType::escapeIfRequired).toList() :
                c.getSource().getOnlinePlayerNames(), b));
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bare command checks the "gui" permission at rank 1 before opening the menu, so the
        // menu cannot be reached without it.
        var root = Commands.literal("bank").executes(EconomyCommands.safe(c -> { CentralBank.require(c.getSource().getPlayerOrException(), "gui", 1); CentralBankMenu.open(c.getSource().getPlayerOrException()); return 1; }));
        // Reload needs both operator level 3 and the bank's own "reload" permission.
        root.then(Commands.literal("reload").requires(s -> s.hasPermission(3) && CentralBank.can(s, "reload", 1)).executes(EconomyCommands.safe(c -> { CentralBank.reload(c.getSource().getServer()); return EconomyCommands.message(c, "Bank settings reloaded."); })));
        for (var kind : List.of(CentralBank.Kind.PAY, CentralBank.Kind.DEBIT, CentralBank.Kind.INVEST)) {
            // The lower-case kind name doubles as the literal and the permission key. INVEST needs
            // rank 3 and targets companies; PAY and DEBIT need rank 1 and target players.
            String name = kind.name().toLowerCase(Locale.ROOT); int rank = kind == CentralBank.Kind.INVEST ? 3 : 1;
            // These kinds are not loans, so transfer gets zero terms and zero interest.
            root.then(Commands.literal(name).requires(s -> CentralBank.can(s, name, rank)).then(target(kind == CentralBank.Kind.INVEST).then(Commands.argument("amount", StringArgumentType.word()).executes(EconomyCommands.safe(c -> transfer(c, kind, 0, BigDecimal.ZERO))))));
        }
        root.then(Commands.literal("balance").requires(s -> CentralBank.can(s, "balance", 1)).then(target(false).executes(EconomyCommands.safe(c -> {
            // The owner is resolved by name first, and the live player is then looked up by id, so
            // an offline player yields null and is rejected below.
            var actor = c.getSource().getPlayerOrException(); CentralBank.require(actor, "balance", 1); var owner = CentralBank.resolve(actor.server, false, StringArgumentType.getString(c, "recipient")); var target = actor.server.getPlayerList().getPlayer(owner.id());
            // Proximity check on squared distance: 100 allows 10 blocks (10² = 100), while 11
            // blocks gives 121 and fails.
            if (target == null || target.serverLevel() != actor.serverLevel() || target.distanceToSqr(actor) > 100) throw new IllegalArgumentException("The player must be near you!");
            return EconomyCommands.message(c, "§b" + target.getGameProfile().getName() + " §8· §a" + Money.format(EconomyCommands.ledger(c).account(owner).balance()));
        }))));
        var loan = Commands.literal("loan").requires(s -> CentralBank.can(s, "loan", 2));
        // Loans need rank 2 and come in a player and a company variant. Paydays must be at least
        // 1, and interest is parsed from a word into a BigDecimal.
        for (boolean company : new boolean[] {false, true}) loan.then(Commands.literal(company ? "company" : "player").then(target(company).then(Commands.argument("amount", StringArgumentType.word()).then(Commands.argument("paydays", IntegerArgumentType.integer(1)).then(Commands.argument("interest", StringArgumentType.word()).executes(EconomyCommands.safe(c -> transfer(c, CentralBank.Kind.LOAN, IntegerArgumentType.getInteger(c, "paydays"), new BigDecimal(StringArgumentType.getString(c, "interest")), company))))))));
        root.then(loan);
        for (String management : List.of("promote", "demote", "fire")) {
            var node = target(false).executes(EconomyCommands.safe(c -> staff(c, management, null)));
            // Only promote and demote accept an explicit job; without one, the rank moves by a
            // single step.
            if (!management.equals("fire")) node.then(Commands.argument("job", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("banker", "bank_chairman", "central_bank_governor"), b)).executes(EconomyCommands.safe(c -> staff(c, management, StringArgumentType.getString(c, "job")))));
            root.then(Commands.literal(management).requires(s -> CentralBank.can(s, management, 3)).then(node));
        }
        event.getDispatcher().register(root);
    }

    /**
     * Derives the company flag: only INVEST goes to a company.
     */
    private static int transfer(CommandContext<CommandSourceStack> c, CentralBank.Kind kind, int terms, BigDecimal interest) throws CommandSyntaxException {
        return transfer(c, kind, terms, interest, kind == CentralBank.Kind.INVEST);
    }

    private static int transfer(CommandContext<CommandSourceStack> c, CentralBank.Kind kind, int terms, BigDecimal interest, boolean company) throws CommandSyntaxException {
        // Repeats the same rank mapping as the requires predicates (INVEST 3, LOAN 2, others 1).
        var actor = c.getSource().getPlayerOrException(); CentralBank.require(actor, kind.name().toLowerCase(Locale.ROOT), kind == CentralBank.Kind.INVEST ? 3 : (kind == CentralBank.Kind.LOAN ? 2 : 1));
        var recipient = CentralBank.resolve(actor.server, company, StringArgumentType.getString(c, "recipient"));
        // The amount must be positive, and each call gets a fresh random UUID as its transaction
        // id. When executeAsync returns false, the command returns 0 and sends no message here.
        if (!CentralBank.executeAsync(actor, kind, recipient, Money.positive(EconomyCommands.amount(c, "amount")), terms, interest, UUID.randomUUID(),
                () -> EconomyCommands.message(c, "§a" + switch (kind) { case PAY -> "Payment sent."; case DEBIT -> "Debit completed."; case INVEST -> "Investment sent."; case LOAN -> "Loan granted."; }))) return 0;
        // This message goes out right away; the success text follows later through the callback.
        return EconomyCommands.message(c, "§7Bank transaction processing…");
    }

    private static int staff(CommandContext<CommandSourceStack> c, String management, String requested) throws CommandSyntaxException {
        var actor = c.getSource().getPlayerOrException(); CentralBank.require(actor, management, 3); var target = CentralBank.resolve(actor.server, false, StringArgumentType.getString(c, "recipient")); var service = JobService.get(actor.server);
        // Rank 0 with a job other than "unemployed" means a non-bank job, which blocks any change.
        // Rank 0 while unemployed allows only promote.
        var current = EconomyCommands.ledger(c).account(target).job(); int old = CentralBank.rank(current); if (old == 0 && !current.equals("unemployed")) throw new IllegalArgumentException("That player must quit their current job first."); if (old == 0 && !management.equals("promote")) throw new IllegalArgumentException("That player does not work for the bank.");
        // Fire always targets rank 0; otherwise the requested job's rank is used, or the old rank
        // plus or minus one, e.g. promote from 1 gives 2.
        int next = management.equals("fire") ? 0 : requested == null ? old + (management.equals("promote") ? 1 : -1) : CentralBank.rank(requested);
        // Because && binds tighter than ||, a requested non-bank job (rank 0), a rank outside 0–3,
        // a promote that does not rise or a demote that does not fall is rejected. Demoting from 1
        // to 0 passes and produces the "no longer work" message. The display name falls back to
        // the job id when the registry lacks a definition.
        if (requested != null && next == 0 || next < 0 || next > 3 || management.equals("promote") && next <= old || management.equals("demote") && next >= old) throw new IllegalArgumentException("Choose a valid " + (management.equals("promote") ? "higher" : "lower") + " bank position."); String job = CentralBank.job(next); var definition = service.registry().jobs().get(job); String jobName = (definition == null ? job : definition.name()); String message = next == 0 ? "§cYou no longer work for the bank." : (management.equals("promote") ? "§aYou got promoted to §6" + jobName + "§a!" : "§eYou got demoted to §6" + jobName + "§e."); service.assignNotified(target.id(), job, message); return EconomyCommands.message(c, "§aBank position updated.");
    }
}
