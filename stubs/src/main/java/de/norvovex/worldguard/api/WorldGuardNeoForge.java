// Stand-in for the WorldGuard NeoForge API (host mod, not available here).
package de.norvovex.worldguard.api;

import com.mojang.logging.LogUtils;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The bridge between the game and WorldGuard: sets up the platform and adapts levels and players. */
public final class WorldGuardNeoForge {
    private static volatile boolean ready;
    private static final Map<ServerLevel, World> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private WorldGuardNeoForge() {}

    /** Installs the WorldGuard platform for a server (regions kept under regionFolder, bypass for operators); the port does this as the server starts. */
    public static synchronized void enable(Path regionFolder) {
        WorldGuard.getInstance().setPlatform(new Platform(new RegionContainer(regionFolder),
                (player, world) -> player.hasPermission("worldguard.region.bypass." + world.getName())));
        ready = true;
    }

    /** Saves every loaded world's regions and marks WorldGuard not ready; the port does this when the server has stopped. */
    public static synchronized void disable() {
        if (!ready) return;
        ready = false;
        for (RegionManager manager : WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded()) {
            try {
                manager.save();
            } catch (StorageException failure) {
                LogUtils.getLogger().error("WorldGuard: failed to save the regions of {}", manager.getName(), failure);
            }
        }
        WORLDS.clear();
    }

    public static boolean isReady() { return ready; }

    /** The WorldEdit world for the level, named by its dimension id. */
    public static World world(ServerLevel level) { return WORLDS.computeIfAbsent(level, LevelWorld::new); }

    public static LocalPlayer player(ServerPlayer player) { return new Player(player); }

    private record Platform(RegionContainer getRegionContainer, SessionManager getSessionManager) implements WorldGuardPlatform {}

    private record LevelWorld(ServerLevel level) implements World {
        @Override public String getName() { return level.dimension().location().toString(); }
    }

    /** Permissions come from the operator level: any WorldGuard permission needs level 2. */
    private record Player(ServerPlayer player) implements LocalPlayer {
        @Override public UUID getUniqueId() { return player.getUUID(); }
        @Override public String getName() { return player.getGameProfile().getName(); }
        @Override public boolean hasPermission(String permission) { return player.hasPermissions(2); }
    }
}
