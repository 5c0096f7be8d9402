// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.mojang.logging.LogUtils;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Starts the server: [--gameDir run] [--world world]; the console reads standard input, one line at a time, each
 * line's work done before the next is read (its end stops the server).
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("run");
        String world = "world";
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 < args.length && args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            else if (i + 1 < args.length && args[i].equals("--world")) world = args[i + 1];
            else throw new IllegalArgumentException("Usage: [--gameDir <folder>] [--world <name>]");
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        // Loaded as a client, as single-player is: the process also runs each joined player's client half.
        FMLLoader.load(Dist.CLIENT);
        Path worldPath = gameDir.resolve(world);
        DedicatedServer server = MinecraftServer.spin(thread -> new DedicatedServer(thread, worldPath));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.halt(true), "Server Shutdown Thread"));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.handleConsoleInput(line);
            } catch (IOException failure) {
                LogUtils.getLogger().error("Exception handling console input", failure);
            }
            // The game's console thread just ends when input runs out and its server keeps
            // running, while this stub sends stop instead.
            server.handleConsoleInput("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.getRunningThread().join();
        System.exit(server.isReady() ? 0 : 1);
    }
}
