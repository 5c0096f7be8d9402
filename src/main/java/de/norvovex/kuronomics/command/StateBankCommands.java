/*
 * Registers the operator command tree /statebank, which reads or changes the state treasury
 * balance held in the command source's ledger. Each subcommand wraps its work in
 * EconomyCommands.safe, and every reply reports the balance as formatted by Money.format. The
 * register method is found through the event-bus annotation, so nothing else needs to call it.
 */
package de.norvovex.kuronomics.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.StateTreasury;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "kuronomics")
public final class StateBankCommands {
    private StateBankCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so it gates every subcommand beneath it,
        // including the read-only balance query.
        var root = Commands.literal("statebank").requires(s -> s.hasPermission(3));
        root.then(Commands.literal("balance").executes(EconomyCommands.safe(c -> EconomyCommands.message(c, "Treasury: " + Money.format(StateTreasury.balance(EconomyCommands.ledger(c)))))));
        // Builds three sibling subcommands that share one executor body; each lambda captures its
        // own loop value of action, so the switch always picks the branch that matches its
        // literal.
        for (String action : new String[]{"set", "add", "remove"}) {
            // The amount is taken as one raw word and turned into a number by
            // EconomyCommands.amount, not by a numeric Brigadier argument type.
            root.then(Commands.literal(action).then(Commands.argument("amount", StringArgumentType.word()).executes(EconomyCommands.safe(c -> {
                long value = EconomyCommands.amount(c, "amount");
                switch (action) {
                    case "set" -> StateTreasury.set(EconomyCommands.ledger(c), value);
                    case "add" -> StateTreasury.add(EconomyCommands.ledger(c), value);
                    case "remove" -> StateTreasury.remove(EconomyCommands.ledger(c), value);
                }
                // The balance is read again after the change, so the reply shows the result of
                // set, add or remove.
                return EconomyCommands.message(c, "Treasury: " + Money.format(StateTreasury.balance(EconomyCommands.ledger(c))));
            }))));
        }
        event.getDispatcher().register(root);
    }
}
