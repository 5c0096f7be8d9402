// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    public void tick() {
        player.doTick();
    }

    public void disconnect(Component reason) {
        if (!connection.isConnected()) return;
        connection.disconnect(reason);
        server.execute(() -> onDisconnect(reason));
    }

    public void onDisconnect(Component reason) {
        LogUtils.getLogger().info("{} lost connection: {}", player.getName().getString(), reason.getString());
        server.getPlayerList().remove(player);
    }
}
