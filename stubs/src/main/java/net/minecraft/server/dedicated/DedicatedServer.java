// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.dedicated;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server with a console: lines are queued from any thread and run on the server thread each tick. */
public class DedicatedServer extends MinecraftServer {
    private static final String USAGE = "Console: /<command> | <player> /<command> | join <player> [op] | leave <player> | stop";
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();

    public DedicatedServer(Thread serverThread, Path worldPath) { super(serverThread, worldPath); }

    public void handleConsoleInput(String line) { consoleInput.add(line); }

    public void handleConsoleInputs() {
        for (String line; (line = consoleInput.poll()) != null; ) runConsoleLine(line);
    }

    @Override public void tickChildren(BooleanSupplier hasTimeLeft) {
        super.tickChildren(hasTimeLeft);
        handleConsoleInputs();
    }

    /** One console line, on the server thread. */
    public void runConsoleLine(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().substring(words[0].length()).trim();
        if (words[0].isEmpty()) return;
        if (words[0].startsWith("/")) getCommands().performPrefixedCommand(createCommandSourceStack(), line.trim());
        else if (words[0].equals("stop") && words.length == 1) halt(false);
        else if (words[0].equals("join") && (words.length == 2 || words.length == 3 && words[2].equals("op"))) join(words[1], words.length == 3);
        else if (words[0].equals("leave") && words.length == 2) leave(words[1]);
        else if (rest.startsWith("/")) {
            ServerPlayer player = getPlayerList().getPlayerByName(words[0]);
            if (player == null) sendSystemMessage(Component.literal(words[0] + " is not online"));
            else getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        } else sendSystemMessage(Component.literal(USAGE));
    }

    /** Logs a player in with the offline-mode UUID; op gives permission level 4. */
    public ServerPlayer join(String name, boolean op) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            sendSystemMessage(Component.literal("Invalid player name: " + name));
            return null;
        }
        ServerPlayer online = getPlayerList().getPlayerByName(name);
        if (online != null) {
            sendSystemMessage(Component.literal(name + " is already online"));
            return online;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) getPlayerList().op(profile);
        ServerPlayer player = createPlayer(profile);
        getPlayerList().placeNewPlayer(new Connection(), player);
        LogUtils.getLogger().info("{} joined the game", name);
        return player;
    }

    protected ServerPlayer createPlayer(GameProfile profile) { return new ServerPlayer(this, overworld(), profile); }

    public void leave(String name) {
        ServerPlayer player = getPlayerList().getPlayerByName(name);
        if (player == null) sendSystemMessage(Component.literal(name + " is not online"));
        else player.connection.disconnect(Component.literal("Disconnected"));
    }
}
