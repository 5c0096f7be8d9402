// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /**
     * Operators live only in memory here; the game keeps them in ops.json with a permission level
     * for each.
     */
    private final Set<UUID> ops = new HashSet<>();
    private final PlayerDataStorage playerIo;
    protected final int maxPlayers;

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo, int maxPlayers) {
        this.server = server;
        this.playerIo = playerIo;
        this.maxPlayers = maxPlayers;
    }

    /** Joins a player: reads the saved player file, remembers the profile, adds the player to its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        GameProfile profile = player.getGameProfile();
        GameProfileCache cache = server.getProfileCache();
        if (cache != null) cache.add(profile);
        playerIo.load(player);
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        sendPlayerPermissionLevel(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        // No join message is broadcast here, unlike the game, which announces the player in chat
        // to everyone.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    public MinecraftServer getServer() { return server; }

    /**
     * Only posts the sync event; the game also resends tags and recipes to every player.
     */
    public void reloadResources() { NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null)); }

    protected void save(ServerPlayer player) { playerIo.save(player); }

    public void saveAll() { for (ServerPlayer player : List.copyOf(players)) save(player); }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection != null) player.connection.getConnection().disconnect(net.minecraft.network.chat.Component.literal("Server closed"));
            remove(player);
        }
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
        if (getPlayer(profile.getId()) != null) sendPlayerPermissionLevel(getPlayer(profile.getId()));
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        if (getPlayer(profile.getId()) != null) sendPlayerPermissionLevel(getPlayer(profile.getId()));
    }

    /** Tells the player's client its operator level, as the game's entity event (24 + level) does on joining and on op/deop. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        NetworkRegistry.ClientHook client = NetworkRegistry.client;
        int level = player.getPermissionLevel();
        if (client != null) client.deliver(player, local -> {
            if (local instanceof LocalPlayer self) self.setPermissionLevel(level);
        });
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
}
