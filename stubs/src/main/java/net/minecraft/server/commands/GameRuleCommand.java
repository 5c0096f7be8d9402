// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/** /gamerule <rule> [value]: tells or sets a registered game rule. */
public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(source -> source.hasPermission(2));
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override public <T extends GameRules.Value<T>> void visit(GameRules.Key<T> key, GameRules.Type<T> type) {
                root.then(Commands.literal(key.getId()).executes(context -> queryRule(context.getSource(), key))
                        .then(type.createArgument("value").executes(context -> setRule(context, key))));
            }
        });
        dispatcher.register(root);
    }

    static <T extends GameRules.Value<T>> int setRule(CommandContext<CommandSourceStack> context, GameRules.Key<T> key) {
        T rule = context.getSource().getServer().getGameRules().getRule(key);
        rule.setFromArgument(context, "value");
        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + rule), true);
        // Always 1 here, while the game returns the rule's command result: an integer rule's
        // value, or 1 or 0 for a boolean rule.
        return 1;
    }

    static <T extends GameRules.Value<T>> int queryRule(CommandSourceStack source, GameRules.Key<T> key) {
        T rule = source.getServer().getGameRules().getRule(key);
        source.sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + rule), false);
        return 1;
    }
}
