// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs;

import com.mojang.logging.LogUtils;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.ScriptManager;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.slf4j.Logger;

/**
 * KubeJS on the server: creates the plugins listed in every kubejs.plugins.txt on the class path (a class name a
 * line, optionally followed by mod ids that must be loaded; # starts a comment), calls their init and
 * registerEvents, and runs <gameDir>/kubejs/server_scripts/*.js as the server starts and again on /reload.
 */
@Mod("kubejs")
public final class KubeJS {
    private static final Logger LOGGER = LogUtils.getLogger();

    public KubeJS() {
        List<KubeJSPlugin> plugins = loadPlugins();
        List<EventGroup> groups = new ArrayList<>();
        plugins.forEach(KubeJSPlugin::init);
        plugins.forEach(plugin -> plugin.registerEvents(groups::add));
        ScriptManager scripts = new ScriptManager(plugins, groups);
        // Only kubejs/server_scripts is ever run in this stub, whereas KubeJS also runs
        // startup_scripts as the game starts and client_scripts on the client.
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, event -> scripts.load(FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("server_scripts")));
        NeoForge.EVENT_BUS.addListener(OnDatapackSyncEvent.class, event -> {
            if (event.getPlayer() == null) scripts.load(FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("server_scripts"));
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> scripts.unload());
    }

    private static List<KubeJSPlugin> loadPlugins() {
        List<KubeJSPlugin> plugins = new ArrayList<>();
        try {
            for (URL url : Collections.list(KubeJS.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
                        if (words[0].isEmpty() || !Arrays.stream(words).skip(1).allMatch(ModList.get()::isLoaded)) continue;
                        try {
                            plugins.add(Class.forName(words[0]).asSubclass(KubeJSPlugin.class).getDeclaredConstructor().newInstance());
                        } catch (ReflectiveOperationException | LinkageError | ClassCastException failure) {
                            LOGGER.error("Failed to load KubeJS plugin {}", words[0], failure);
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        LOGGER.info("Loaded {} KubeJS plugin(s)", plugins.size());
        return plugins;
    }
}
