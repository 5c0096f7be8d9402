// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

// The client's connection state: the tab list (PlayerInfo by UUID) that the screens read, and the
// in-process link to the server's side of this player's connection.
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    // A serverbound packet: handled by the server's listener for this player on the server thread.
    public void send(Consumer<ServerGamePacketListenerImpl> packet) {
        serverPlayer.server.execute(() -> {
            if (serverPlayer.connection != null && serverPlayer.connection.getConnection().isConnected()) packet.accept(serverPlayer.connection);
        });
    }
}
