// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.SummonCommand;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only these four commands are registered, and the constructor takes no arguments, whereas the
     * game's Commands is built from a command selection and build context and registers its whole
     * command set.
     */
    public Commands() {
        GameModeCommand.register(dispatcher);
        GameRuleCommand.register(dispatcher);
        ReloadCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component message ? message : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String before = (cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor);
                source.sendFailure(Component.literal(before).withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(e.getInput().substring(cursor) + "<--[HERE]").withStyle(ChatFormatting.RED)));
            }
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
}
