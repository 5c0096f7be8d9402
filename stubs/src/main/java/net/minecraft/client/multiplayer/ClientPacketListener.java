// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The client's connection state; the tab list (PlayerInfo by UUID) is what the screens read from it.
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }
}
