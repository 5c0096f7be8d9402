/*
 * Registers the mod's economy chat commands with Brigadier when the server raises
 * RegisterCommandsEvent. The commands cover balance and treasury administration, player payments,
 * fees, gifts, jobs, payday control, account suspension and payment reminders. Almost every
 * executor is wrapped by safe, which first runs a storage check and turns the exceptions it
 * catches into red failure feedback that returns 0. Executors build a new EconomyService over the
 * server's EconomyLedger on each run, and several of them call FinancialPersistence.save before
 * notifying players. /pay instead defers its receipt through FinancialSettlements.after.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.FinancialPersistence;
import de.norvovex.kuronomics.economy.FinancialSettlements;
import de.norvovex.kuronomics.economy.FinancialWriter;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.economy.payday.PaydayClock;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.jobs.JobRegistry;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.mailbox.MailboxService;
import de.norvovex.kuronomics.util.ModText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class EconomyCommands {
    private EconomyCommands() {}

    /**
     * Looks the ledger up from the command source's server on every call and caches nothing, so
     * each executor reads whatever EconomyLedger.get returns at that moment.
     */
    public static EconomyLedger ledger(CommandContext<CommandSourceStack> context) {
        return EconomyLedger.get(context.getSource().getServer());
    }

    /**
     * Converts section-sign formatted text through ModText.legacy and sends it as success feedback
     * to the command source only; false stops it from being broadcast to other operators.
     * Returning 1 lets executors end with return message(...) as their Brigadier success count.
     */
    public static int message(CommandContext<CommandSourceStack> context, String legacy) {
        context.getSource().sendSuccess(() -> ModText.legacy(legacy), false);
        return 1;
    }

    /**
     * Decorates an executor so that FinancialWriter.check runs before the body; if that check
     * throws, the body never runs. A CompletionException produces a fixed storage-unavailable
     * message. IllegalArgumentException, ArithmeticException and IllegalStateException produce
     * their own message in red, or "Invalid economy action" when the message is null. Any other
     * exception type, including Brigadier's checked syntax exceptions, passes through untouched.
     */
    public static Command<CommandSourceStack> safe(Command<CommandSourceStack> command) {
        return context -> {
            try {
                FinancialWriter.check(context.getSource().getServer());
                return command.run(context);
            } catch (CompletionException e) {
                context.getSource().sendFailure(Component.literal("Economy storage is unavailable. Please contact an administrator."));
                return 0;
            } catch (IllegalArgumentException | ArithmeticException | IllegalStateException e) {
                // Exact text match: this one message is swapped for a translatable key. If the
                // wording at the throw site changes, the raw English text is shown instead.
                MutableComponent message = "WorldGuard is not installed or unavailable".equals(e.getMessage())
                        ? Component.translatable("kuronomics.property.unavailable")
                        : Component.literal(e.getMessage() == null ? "Invalid economy action" : e.getMessage());
                context.getSource().sendFailure(message.withStyle(ChatFormatting.RED));
                return 0;
            }
        };
    }

    /**
     * Reads the raw word argument and leaves the accepted format to Money.parse. An exception it
     * throws of one of the types caught by safe reaches the player as a failure message.
     */
    public static long amount(CommandContext<CommandSourceStack> context, String name) {
        return Money.parse(StringArgumentType.getString(context, name));
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Shared by both /bal and /bal show. getPlayerOrException makes it fail for non-player
        // sources such as the console.
        Command<CommandSourceStack> selfBalance = safe(c -> {
            UUID id = c.getSource().getPlayerOrException().getUUID();
            long balance = new EconomyService(ledger(c)).getBalance(id);
            return message(c, "§e" + Money.format(balance));
        });
        // The level 2 requirement on the root also gates every child, including statebank, which
        // then raises the bar to level 3.
        LiteralArgumentBuilder<CommandSourceStack> bal = Commands.literal("bal")
                .requires(source -> source.hasPermission(2))
                .executes(selfBalance);
        bal.then(Commands.literal("show").executes(selfBalance).then(Commands.argument("player", EntityArgument.player()).executes(safe(c -> {
            ServerPlayer player = EntityArgument.getPlayer(c, "player");
            long balance = new EconomyService(ledger(c)).getBalance(player.getUUID());
            return message(c, "The balance of §a" + player.getName().getString() + " §ris §e" + Money.format(balance));
        }))));
        // One executor serves all three modes. The lambda captures mode, which is a fresh
        // effectively final variable on each pass of the enhanced for loop. "set" applies the
        // amount without a positivity check, while "add" and "sub" reject zero and negatives. "sub
        // 500" becomes adjust(id, -500).
        for (String mode : new String[]{"set", "add", "sub"}) {
            bal.then(Commands.literal(mode).then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("amount", StringArgumentType.word()).executes(safe(c -> {
                        ServerPlayer player = EntityArgument.getPlayer(c, "player");
                        long amount = amount(c, "amount");
                        EconomyService service = new EconomyService(ledger(c));
                        switch (mode) {
                            case "set" -> service.set(player.getUUID(), amount);
                            case "add" -> {
                                if (amount <= 0) throw new IllegalArgumentException("Enter an amount greater than zero.");
                                service.adjust(player.getUUID(), amount);
                            }
                            case "sub" -> {
                                if (amount <= 0) throw new IllegalArgumentException("Enter an amount greater than zero.");
                                service.adjust(player.getUUID(), -amount);
                            }
                        }
                        // Player notifications follow the save. If save throws, the target player
                        // receives no payment or debit message.
                        FinancialPersistence.save(c.getSource().getServer());
                        if (mode.equals("add")) player.sendSystemMessage(ModText.legacy("§aYou received a payment of §e" + Money.format(amount) + "§a from the §ebank§a."));
                        if (mode.equals("sub")) player.sendSystemMessage(ModText.legacy("§c-" + Money.format(amount) + "§r have been debited from your account."));
                        // Re-reads the balance after the change, so for add and sub the feedback
                        // shows the resulting balance, not the amount moved.
                        return message(c, "The balance of §a" + player.getName().getString() + " §rhas been set to §e" + Money.format(service.getBalance(player.getUUID())));
                    })))));
        }
        // Not registered on its own; it is attached under /bal, making these commands /bal
        // statebank show|set|add|sub.
        LiteralArgumentBuilder<CommandSourceStack> treasury = Commands.literal("statebank").requires(source -> source.hasPermission(3));
        treasury.then(Commands.literal("show").executes(safe(c -> message(c, "Treasury: " + Money.format(StateTreasury.balance(ledger(c)))))));
        for (String mode : new String[]{"set", "add", "sub"}) {
            treasury.then(Commands.literal(mode).then(Commands.argument("amount", StringArgumentType.word()).executes(safe(c -> {
                long amount = amount(c, "amount");
                switch (mode) {
                    case "set" -> StateTreasury.set(ledger(c), amount);
                    case "add" -> StateTreasury.add(ledger(c), amount);
                    // Money.positive(amount) is applied before the subtraction. subtractExact
                    // throws ArithmeticException on long overflow, which safe reports. For
                    // example, a balance of 10000 and "sub 2500" sets the treasury to 7500.
                    case "sub" -> StateTreasury.set(ledger(c), Math.subtractExact(StateTreasury.balance(ledger(c)), Money.positive(amount)));
                }
                FinancialPersistence.save(c.getSource().getServer());
                return message(c, "Treasury: " + Money.format(StateTreasury.balance(ledger(c))));
            }))));
        }
        bal.then(treasury);
        dispatcher.register(bal);

        // No permission requirement, so any player can pay.
        dispatcher.register(Commands.literal("pay").then(Commands.argument("name", EntityArgument.player())
                .then(Commands.argument("amount", StringArgumentType.word()).executes(safe(c -> {
                    ServerPlayer sender = c.getSource().getPlayerOrException();
                    ServerPlayer receiver = EntityArgument.getPlayer(c, "name");
                    long amount = amount(c, "amount");
                    // amounts are in cents, so 500 is $5
                    if (amount < 500L) throw new IllegalArgumentException("Minimum payment is $5");
                    // Runs before any balance is read or changed, so an exception here leaves the
                    // ledger untouched.
                    FinancialSettlements.requireCapacity(sender.server);
                    EconomyService service = new EconomyService(ledger(c));
                    // Captured before the transfer so the receipt can show the balance as it was.
                    long oldBalance = service.getBalance(sender.getUUID());
                    // Money.percent applied to the ledger's fee percentage gives the fee line of
                    // the receipt. Its result is only displayed and is not passed to transfer.
                    long fee = Money.percent(amount, ledger(c).fee());
                    // One random reference ties the ledger transfer to the matching mailbox
                    // payment entry.
                    UUID reference = UUID.randomUUID();
                    // A false result ends the command with 0 and sends no feedback from this
                    // executor.
                    if (!service.transfer(sender.getUUID(), receiver.getUUID(), amount, true, reference)) return 0;
                    MailboxService mailbox = new MailboxService(c.getSource().getServer());
                    // The mailbox records the balances of both sides as they stand after the
                    // transfer.
                    mailbox.payment(reference, sender.getUUID(), receiver.getUUID(), amount, service.getBalance(sender.getUUID()), service.getBalance(receiver.getUUID()), "Direct payment");
                    // Read once here and captured by the deferred callback, so the receipt shows
                    // this value even if the balance changes before the callback runs.
                    long newBalance = service.getBalance(sender.getUUID());
                    // The receipt lines and the receiver's notice are sent only from the success
                    // callback. The failure callback tells the sender the outcome is uncertain.
                    // Meanwhile the command returns at once with a "processing" line.
                    FinancialSettlements.after(sender.server, () -> {
                        receiver.sendSystemMessage(ModText.legacy("§aYou received a payment of §e" + Money.format(amount) + "§a from §e" + sender.getName().getString() + "§a."));
                        message(c, "§aPayment to §e" + receiver.getName().getString() + "§a succeeded.");
                        message(c, "§7------ Bank ------");
                        message(c, "Old balance: §a" + Money.format(oldBalance));
                        message(c, "§c-" + Money.format(amount));
                        message(c, "§c-" + Money.format(fee) + "§r (fee)");
                        message(c, "New balance: §a" + Money.format(newBalance));
                        message(c, "§7------------------");
                    }, e -> c.getSource().sendFailure(Component.literal("Payment storage failed; completion is uncertain. Contact an administrator before retrying.")));
                    return message(c, "§7Payment processing…");
                })))));

        // Not wrapped by safe and open to every source. It prints the BigDecimal in plain notation
        // followed by a percent sign.
        dispatcher.register(Commands.literal("fee").executes(c -> message(c, "Current transfer fee: §a" + ledger(c).fee().toPlainString() + "%")));
        dispatcher.register(Commands.literal("setfee").requires(source -> source.hasPermission(3)).then(Commands.argument("percentage", StringArgumentType.word()).executes(safe(c -> {
            // NumberFormatException is a subclass of IllegalArgumentException, so malformed input
            // such as "abc" is caught by safe and its message is shown in red.
            ledger(c).fee(new BigDecimal(StringArgumentType.getString(c, "percentage")));
            return message(c, "§aTransaction fee updated.");
        }))));

        // EntityArgument.players() accepts selectors, so one command can gift the same amount to
        // several players.
        dispatcher.register(Commands.literal("giftmoney").requires(source -> source.hasPermission(2)).then(Commands.argument("name", EntityArgument.players())
                .then(Commands.argument("amount", StringArgumentType.word()).then(Commands.argument("message", StringArgumentType.greedyString()).executes(safe(c -> {
                    long amount = amount(c, "amount");
                    if (amount <= 0L) throw new IllegalArgumentException("Enter a gift amount greater than zero.");
                    EconomyLedger ledger = ledger(c);
                    Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "name");
                    EconomyService service = new EconomyService(ledger);
                    UUID reference = UUID.randomUUID();
                    // All recipients are credited in a single depositAll call under one reference.
                    // If it returns false, no mailbox entries, save or messages follow.
                    if (!service.depositAll(players.stream().map(Entity::getUUID).toList(), amount, reference, "giftmoney")) return 0;
                    MailboxService mailbox = new MailboxService(c.getSource().getServer());
                    // Each recipient gets a mailbox deposit entry showing their own balance after
                    // the deposit, labelled with the gift message.
                    for (ServerPlayer player : players) mailbox.deposit(player.getUUID(), amount, service.getBalance(player.getUUID()), reference, "Gift: " + StringArgumentType.getString(c, "message"));
                    FinancialPersistence.save(c.getSource().getServer());
                    for (ServerPlayer player : players) player.sendSystemMessage(ModText.legacy("You received §a§l" + Money.format(amount) + "§r: §a" + StringArgumentType.getString(c, "message")));
                    return message(c, "§aGift delivered.");
                }))))));

        dispatcher.register(Commands.literal("setjob").requires(source -> source.hasPermission(3)).then(Commands.argument("player", EntityArgument.players())
                .then(Commands.argument("name", StringArgumentType.word()).suggests((c, builder) -> SharedSuggestionProvider.suggest(JobService.get(c.getSource().getServer()).registry().jobs().keySet(), builder))
                        .executes(safe(c -> {
                            // Lower-casing makes "Miner" and "miner" select the same registry key.
                            // The same key is used for both the assignment and the lookup below.
                            String key = StringArgumentType.getString(c, "name").toLowerCase(Locale.ROOT);
                            new EconomyService(ledger(c));
                            JobService.get(c.getSource().getServer()).assign(EntityArgument.getPlayers(c, "player"), key);
                            // When the key has no registry entry, job is null and the feedback
                            // reports "Unemployed".
                            JobRegistry.Job job = JobService.get(c.getSource().getServer()).registry().jobs().get(key);
                            return message(c, "§aPlayer occupation set to §e" + (job == null ? "Unemployed" : job.name()) + "§a.");
                        })))));

        dispatcher.register(Commands.literal("reloadec").requires(source -> source.hasPermission(3)).executes(safe(c -> {
            EconomyEvents.reload(c.getSource().getServer());
            return message(c, "§aKuronomics config reloaded.");
        })));

        // Bare /payday has no permission requirement, so any source can see the status. The now,
        // enable and disable branches require level 2.
        LiteralArgumentBuilder<CommandSourceStack> payday = Commands.literal("payday").executes(safe(EconomyCommands::paydayStatus));
        payday.then(Commands.literal("now").requires(source -> source.hasPermission(2)).executes(safe(c -> {
            // Without a target, only the executing player is queued. A console source fails at
            // getPlayerOrException.
            EconomyEvents.queuePayday(c.getSource().getPlayerOrException());
            return 1;
        })).then(Commands.argument("players", EntityArgument.players()).executes(safe(c -> {
            for (ServerPlayer player : EntityArgument.getPlayers(c, "players")) EconomyEvents.queuePayday(player);
            return 1;
        }))));
        // Registers enable and disable, each capturing its own boolean for payday(c, enable).
        for (boolean enable : new boolean[]{true, false}) {
            payday.then(Commands.literal(enable ? "enable" : "disable").requires(source -> source.hasPermission(2)).executes(safe(c -> payday(c, enable))));
        }
        dispatcher.register(payday);
        dispatcher.register(Commands.literal("entry").requires(source -> source.hasPermission(2)).then(Commands.argument("name", EntityArgument.player())
                .then(Commands.argument("entry", StringArgumentType.greedyString()).executes(safe(c -> {
                    ServerPlayer player = EntityArgument.getPlayer(c, "name");
                    UUID id = player.getUUID();
                    // Replaces the account's ID record with the whole greedy text argument through
                    // updateAccount.
                    new EconomyService(ledger(c)).updateAccount(id, account -> account.entry(StringArgumentType.getString(c, "entry")));
                    return message(c, "The ID record for §e" + player.getName().getString() + "§r has been changed.");
                })))));
        dispatcher.register(Commands.literal("suspend").requires(source -> source.hasPermission(3)).then(Commands.argument("name", EntityArgument.player())
                .then(Commands.argument("reason", StringArgumentType.greedyString()).executes(safe(c -> {
                    ServerPlayer player = EntityArgument.getPlayer(c, "name");
                    UUID id = player.getUUID();
                    String reason = StringArgumentType.getString(c, "reason");
                    // Stores the suspension flag together with the reason taken from the rest of
                    // the command line.
                    new EconomyService(ledger(c)).updateAccount(id, account -> account.suspension(true, reason));
                    return message(c, "The bank account of §a" + player.getName().getString() + "§r has been §c§lsuspended§r with reason \"§b" + reason + "§r\".");
                })))));
        dispatcher.register(Commands.literal("unsuspend").requires(source -> source.hasPermission(3)).then(Commands.argument("name", EntityArgument.player()).executes(safe(c -> {
            ServerPlayer player = EntityArgument.getPlayer(c, "name");
            UUID id = player.getUUID();
            // Clears suspension and passes an empty reason.
            new EconomyService(ledger(c)).updateAccount(id, account -> account.suspension(false, ""));
            return message(c, "The bank account ban of §a" + player.getName().getString() + "§r has been §b§lrevoked§r.");
        }))));
        // Two commands share one executor, and the captured name picks which account field is
        // reported.
        for (String name : new String[]{"suspendreason", "suspendstatus"}) {
            dispatcher.register(Commands.literal(name).requires(source -> source.hasPermission(3)).then(Commands.argument("name", EntityArgument.player()).executes(safe(c -> {
                ServerPlayer player = EntityArgument.getPlayer(c, "name");
                Account account = new EconomyService(ledger(c)).account(player.getUUID());
                return message(c, name.equals("suspendreason") ? "The last reason for the account suspension of §a" + player.getName().getString() + "§r was \"§e" + account.suspensionReason() + "§r\"." : "The account of §a" + player.getName().getString() + "§r is currently " + (account.suspended() ? "§c§lsuspended§r." : "§a§lnot suspended§r."));
            }))));
        }
        // Moves no money and writes nothing to the ledger; it only validates the amount and
        // messages the receiver. The sender must be a player.
        dispatcher.register(Commands.literal("remind").then(Commands.argument("name", EntityArgument.player()).then(Commands.argument("amount", StringArgumentType.word())
                .then(Commands.argument("comment", StringArgumentType.greedyString()).executes(safe(c -> {
                    ServerPlayer sender = c.getSource().getPlayerOrException();
                    long amount = amount(c, "amount");
                    if (amount <= 0) throw new IllegalArgumentException("Enter a reminder amount greater than zero.");
                    ServerPlayer receiver = EntityArgument.getPlayer(c, "name");
                    receiver.sendSystemMessage(ModText.legacy("§b" + sender.getName().getString() + " §ehas reminded you of a payment due of §a§l" + Money.format(amount) + "§e with comment: §f\"§b" + StringArgumentType.getString(c, "comment") + "§f\""));
                    return message(c, "§eReminder successfully sent to §b" + receiver.getName().getString() + "§e.");
                }))))));
    }

    /**
     * When the ledger already has the requested state, it only re-syncs the clock (ensure or
     * remove) and reports status, without saving. Otherwise every online player is observed at the
     * current server tick before the flag flips. Enabling creates the clock before setting the
     * flag and then joins each online player. Disabling removes the clock before clearing the
     * flag.
     */
    private static int payday(CommandContext<CommandSourceStack> context, boolean enable) {
        EconomyLedger ledger = ledger(context);
        MinecraftServer server = context.getSource().getServer();
        if (ledger.paydayEnabled() == enable) {
            if (enable) PaydayClock.ensure(server); else PaydayClock.remove(server);
            return paydayStatus(context);
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) ledger.observe(player.getUUID(), server.getTickCount(), false);
        if (enable) {
            PaydayClock.ensure(server);
            ledger.paydayEnabled(true);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) PaydayClock.join(player, ledger);
        } else {
            PaydayClock.remove(server);
            ledger.paydayEnabled(false);
        }
        FinancialPersistence.save(server);
        return message(context, enable ? "§a✔ PayDay-System activated." : "§c✖ PayDay-System deactivated.");
    }

    /**
     * Paused payday short-circuits everything else. Non-player sources that pass the paused check
     * only get "PayDays are active."
     */
    private static int paydayStatus(CommandContext<CommandSourceStack> c) {
        if (!ledger(c).paydayEnabled()) return message(c, "§ePayDays are paused.");
        if (c.getSource().getEntity() instanceof ServerPlayer player) {
            // 1200 ticks make one minute
            int total = EconomyEvents.config().paydayTicks();
            // Clamps the player's score into 0..total so the remaining time never goes negative or
            // exceeds a full cycle.
            int score = Math.max(0, Math.min(total, PaydayClock.score(player)));
            // Rounds the remaining ticks up to whole minutes. With total 72000 and score 1000,
            // (71000 + 1199) / 1200 = 60.
            long minutes = (total - score + 1199L) / 1200L;
            // Shows the cycle length in minutes with up to two decimals and trailing zeros
            // removed. 72000 ticks gives "60" and 1000 ticks gives "0.83". The progress figure
            // score / 1200 uses integer division, so 1000 ticks shows 0.
            String required = BigDecimal.valueOf(total).divide(BigDecimal.valueOf(1200), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            return message(c, "§6Next PayDay in §e" + minutes + (minutes == 1 ? " minute" : " minutes") + " §8(§7" + (score / 1200) + "/" + required + " minutes§8)");
        }
        return message(c, "PayDays are active.");
    }
}
