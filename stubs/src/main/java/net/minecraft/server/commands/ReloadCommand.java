// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
            CommandSourceStack source = context.getSource();
            source.sendSuccess(() -> Component.literal("Reloading!"), true);
            // Passes no pack list; the game discovers new data packs and passes the selected ones.
            source.getServer().reloadResources().exceptionally(failure -> {
                LogUtils.getLogger().warn("Failed to execute reload", failure);
                source.sendFailure(Component.literal("Reload failed; keeping old data"));
                return null;
            });
            return 0;
        }));
    }
}
