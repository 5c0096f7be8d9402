// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** /gamemode <mode> [target]: sets the players' game type; the game's English messages. */
public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamemode").requires(source -> source.hasPermission(2));
        for (GameType type : GameType.values())
            root.then(Commands.literal(type.getName())
                    .executes(context -> setMode(context, List.of(context.getSource().getPlayerOrException()), type))
                    .then(Commands.argument("target", EntityArgument.players())
                            .executes(context -> setMode(context, EntityArgument.getPlayers(context, "target"), type))));
        dispatcher.register(root);
    }

    private static int setMode(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players, GameType type) {
        CommandSourceStack source = context.getSource();
        String mode = type.getName().substring(0, 1).toUpperCase() + type.getName().substring(1) + " Mode";
        int changed = 0;
        for (ServerPlayer player : players) {
            if (!player.setGameMode(type)) continue;
            if (source.getEntity() == player) source.sendSuccess(() -> Component.literal("Set own game mode to " + mode), true);
            else {
                // The game tells the player too while sendCommandFeedback is on (its default).
                player.sendSystemMessage(Component.literal("Your game mode has been updated to " + mode));
                // The game names the target by display name, which a team or a custom name can
                // change, while this uses the profile name.
                source.sendSuccess(() -> Component.literal("Set " + player.getGameProfile().getName() + "'s game mode to " + mode), true);
            }
            changed++;
        }
        return changed;
    }
}
